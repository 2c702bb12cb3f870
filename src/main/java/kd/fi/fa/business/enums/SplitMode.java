/*
 * How a depreciation split is redone for bills that already have split results.
 */
package kd.fi.fa.business.enums;

public enum SplitMode {
    /** 删除已有拆分结果后重新拆分 */
    DELEINCOUCHER,
    /** 明细增加冲回行 */
    DETAILADDREVERSE
}

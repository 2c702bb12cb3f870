/*
 * Kind of depreciation run recorded in the operation log.
 */
package kd.fi.fa.business.enums.depre;

public enum FaOperationOpTypeEnum {
    /** 立即计提 */
    IMMEDIATELY,
    /** 预提 */
    PREDICTED,
    /** 重新分摊 */
    RESPLIT
}

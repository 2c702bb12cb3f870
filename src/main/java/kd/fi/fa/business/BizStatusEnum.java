/*
 * Business status of a real card (fa_card_real.bizstatus); the name is the stored code.
 */
package kd.fi.fa.business;

public enum BizStatusEnum {
    /** 新增 */
    ADD,
    /** 正常 */
    READY,
    /** 变更中 */
    CHG,
    /** 全部清理 */
    CLEAR_ALL,
    /** 部分清理 */
    CLEAR_PART,
    /** 删除 */
    DELETE
}

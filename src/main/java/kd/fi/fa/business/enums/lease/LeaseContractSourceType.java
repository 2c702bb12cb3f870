/*
 * Where a lease contract came from; the constant names are the codes stored in sourcetype.
 */
package kd.fi.fa.business.enums.lease;

/**
 * 租赁合同来源类型
 */
public enum LeaseContractSourceType {
    /**
     * 新增合同
     */
    A,
    /**
     * 初始化合同
     */
    B,
    /**
     * 变更生成的合同（备份或中间版本）
     */
    C
}

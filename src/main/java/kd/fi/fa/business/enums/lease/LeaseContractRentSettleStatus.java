/*
 * Rent settlement states of a lease contract; the constant names are the codes stored in
 * rentsettlestatus.
 */
package kd.fi.fa.business.enums.lease;

/**
 * 租金计息状态
 */
public enum LeaseContractRentSettleStatus {
    /**
     * 待计息
     */
    A,
    /**
     * 无需计息
     */
    B,
    /**
     * 已计息
     */
    C
}

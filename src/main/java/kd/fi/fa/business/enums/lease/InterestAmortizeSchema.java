/*
 * Values of the system parameter interest_amortize_schema; the constant names are the stored codes.
 */
package kd.fi.fa.business.enums.lease;

/**
 * 利息摊销方案
 */
public enum InterestAmortizeSchema {
    /**
     * 按付款计划计息
     */
    A,
    /**
     * 按受益期间的自然月摊销
     */
    B
}

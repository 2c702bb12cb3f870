/*
 * Base date of a pay rule's relative pay date; the constant names are the codes stored in paypoint.
 */
package kd.fi.fa.business.enums.lease;

/**
 * 付款时点
 */
public enum PayPoint {
    /**
     * 期初
     */
    A,
    /**
     * 期末
     */
    B
}

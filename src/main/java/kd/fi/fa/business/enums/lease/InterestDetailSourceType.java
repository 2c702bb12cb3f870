/*
 * Origin of an interest-detail or rent-settlement row; the constant names are the codes stored in
 * sourcetype.
 */
package kd.fi.fa.business.enums.lease;

/**
 * 利息明细来源类型
 */
public enum InterestDetailSourceType {
    /**
     * 计息生成
     */
    A,
    /**
     * 终止生成
     */
    B
}

/*
 * Transition plans for stock contracts at the first execution day; the constant names are the codes
 * stored in transitionplan and in the system parameter of the same name.
 */
package kd.fi.fa.business.enums.lease;

/**
 * 过渡方案
 */
public enum TransitionPlan {
    /**
     * 使用权资产按租赁期开始日折现，并补提至首次执行日的累计折旧
     */
    A,
    /**
     * 使用权资产等于租赁负债
     */
    B,
    /**
     * 使用权资产按租赁期开始日折现，折现率按租赁期开始日取
     */
    C
}

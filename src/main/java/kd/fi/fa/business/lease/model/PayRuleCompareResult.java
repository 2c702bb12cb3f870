/*
 * Result of LeaseChangeUtil.comparePayRule: the pay items and classes whose plans changed, and
 * whether (and which) plans dated before the effective date changed.
 */
package kd.fi.fa.business.lease.model;

import java.util.HashSet;
import java.util.Set;

/**
 * 付款规则比较结果
 */
public class PayRuleCompareResult {
    /**
     * 发生变化的付款项目
     */
    private final Set<Long> changedPayItemIds = new HashSet<>();

    /**
     * 发生变化的付款项目核算类别
     */
    private final Set<String> changedPayItemClass = new HashSet<>();

    /**
     * 生效日之前是否发生变化
     */
    private boolean changedBeforeEffective;

    /**
     * 生效日之前发生变化的付款计划编码
     */
    private final Set<String> changedPlanNumberBeforeEffective = new HashSet<>();

    /**
     * Returns the live set rather than a copy, so anything a caller adds to it becomes part of
     * this result.
     */
    public Set<Long> getChangedPayItemIds() {
        return changedPayItemIds;
    }

    /**
     * The id is boxed into a HashSet, so adding the same pay item twice leaves one entry.
     */
    public void addChangedPayItemIds(long payItemId) {
        changedPayItemIds.add(payItemId);
    }

    /**
     * Duplicate class values collapse into one set element.
     */
    public void addChangedPayItemClass(String payItemClass) {
        changedPayItemClass.add(payItemClass);
    }

    public boolean isChangedBeforeEffective() {
        return changedBeforeEffective;
    }

    /**
     * The flag is kept apart from the plan-number set: setting it adds no numbers, and adding
     * numbers does not set it.
     */
    public void setChangedBeforeEffective(boolean changedBeforeEffective) {
        this.changedBeforeEffective = changedBeforeEffective;
    }

    /**
     * Returns the live set, so changes by the caller are seen by every later reader of this
     * result.
     */
    public Set<String> getChangedPlanNumberBeforeEffective() {
        return changedPlanNumberBeforeEffective;
    }

    public void addChangedPlanNumberBeforeEffective(String planNumber) {
        changedPlanNumberBeforeEffective.add(planNumber);
    }

    /**
     * The sets print in HashSet iteration order, so two equal results may print their members in
     * different orders.
     */
    @Override
    public String toString() {
        return "PayRuleCompareResult{changedPayItemIds=" + changedPayItemIds + ", changedPayItemClass="
                + changedPayItemClass + ", changedBeforeEffective=" + changedBeforeEffective
                + ", changedPlanNumberBeforeEffective=" + changedPlanNumberBeforeEffective + "}";
    }
}

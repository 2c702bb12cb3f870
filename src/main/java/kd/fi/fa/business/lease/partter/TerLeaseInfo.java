/*
 * Holds the lease-debt result of calcTerLeaseInfo. The *Bal fields are the unscaled totals from the
 * effective date on; their companions are the proportion-scaled amounts at the currency precision.
 */
package kd.fi.fa.business.lease.partter;

import java.math.BigDecimal;

/**
 * 终止租赁负债信息
 */
public class TerLeaseInfo {
    /**
     * 本次终止支付租赁款项（原币）
     */
    private BigDecimal leaseDebtOrigin;

    /**
     * 本次终止租赁负债成本金额（原币）
     */
    private BigDecimal leaseDebtPresent;

    /**
     * 本次终止未确认融资费用金额（原币）
     */
    private BigDecimal noConfirmFinCost;

    /**
     * 支付租赁款项余额
     */
    private BigDecimal leaseDebtOriginBal;

    /**
     * 租赁负债期初余额
     */
    private BigDecimal leaseDebtPresentBal;

    /**
     * 未确认融资费用余额
     */
    private BigDecimal noConfirmFinCostBal;

    /**
     * Null until setLeaseDebtOrigin is called; no field of this class starts at zero, so callers
     * must set every amount before doing arithmetic on it.
     */
    public BigDecimal getLeaseDebtOrigin() {
        return leaseDebtOrigin;
    }

    /**
     * BigDecimal is immutable, so storing the caller's reference means later work on that value
     * cannot change this field.
     */
    public void setLeaseDebtOrigin(BigDecimal leaseDebtOrigin) {
        this.leaseDebtOrigin = leaseDebtOrigin;
    }

    public BigDecimal getLeaseDebtPresent() {
        return leaseDebtPresent;
    }

    public void setLeaseDebtPresent(BigDecimal leaseDebtPresent) {
        this.leaseDebtPresent = leaseDebtPresent;
    }

    public BigDecimal getNoConfirmFinCost() {
        return noConfirmFinCost;
    }

    public void setNoConfirmFinCost(BigDecimal noConfirmFinCost) {
        this.noConfirmFinCost = noConfirmFinCost;
    }

    /**
     * Null until set; this total is not scaled by the termination proportion, unlike
     * leaseDebtOrigin.
     */
    public BigDecimal getLeaseDebtOriginBal() {
        return leaseDebtOriginBal;
    }

    public void setLeaseDebtOriginBal(BigDecimal leaseDebtOriginBal) {
        this.leaseDebtOriginBal = leaseDebtOriginBal;
    }

    /**
     * Null until set; it is read next to leaseDebtPresent, which is the scaled amount at currency
     * precision.
     */
    public BigDecimal getLeaseDebtPresentBal() {
        return leaseDebtPresentBal;
    }

    public void setLeaseDebtPresentBal(BigDecimal leaseDebtPresentBal) {
        this.leaseDebtPresentBal = leaseDebtPresentBal;
    }

    /**
     * Null until set, like the other balance fields.
     */
    public BigDecimal getNoConfirmFinCostBal() {
        return noConfirmFinCostBal;
    }

    public void setNoConfirmFinCostBal(BigDecimal noConfirmFinCostBal) {
        this.noConfirmFinCostBal = noConfirmFinCostBal;
    }
}

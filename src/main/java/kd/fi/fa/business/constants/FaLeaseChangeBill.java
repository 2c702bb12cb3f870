/*
 * Keys for the lease change bill. It links a lease contract to its before, after and backup
 * copies, and records effective date, amortization cut-off and period, and remarks. The push
 * status field takes one of the three one-letter codes declared at the end.
 */
package kd.fi.fa.business.constants;

public class FaLeaseChangeBill extends FaBill {
    public static final String ENTITY_NAME = "fa_lease_change_bill";
    public static final String BILL_NO = "billno";
    public static final String ORG = "org";
    /**
     * ACCT_ORG is a separate field from ORG.
     */
    public static final String ACCT_ORG = "acctorg";
    public static final String LEASE_CONTRACT = "leasecontract";
    /** 生效日期 */
    public static final String EFFECTIVE_DATE = "effectivedate";
    /** 变更信息 */
    public static final String CHANGE_ITEMS = "changeitems";
    /** 摊销截止日期 */
    public static final String AMORTIZATION_DATE = "amortizationdate";
    /** 摊销期间 */
    public static final String AMORTIZATION_PERIOD = "amortizationperiod";
    public static final String REMARK = "remark";
    /**
     * BEF_CONTRACT, AFT_CONTRACT and CHANGE_BAK_CONTRACT are three further contract references
     * beside LEASE_CONTRACT.
     */
    public static final String BEF_CONTRACT = "befcontract";
    public static final String AFT_CONTRACT = "aftcontract";
    /** 变更备份合同 */
    public static final String CHANGE_BAK_CONTRACT = "changebakcontract";
    /** 传外部系统提交状态 */
    public static final String PUSH_STATUS = "pushstatus";
    /** 传外部系统提交状态 ->未提交*/
    public static final String PUSH_STATUS_A = "A";
    /** 传外部系统提交状态 ->提交中*/
    public static final String PUSH_STATUS_B = "B";
    /** 传外部系统提交状态 ->已提交*/
    public static final String PUSH_STATUS_C = "C";
}

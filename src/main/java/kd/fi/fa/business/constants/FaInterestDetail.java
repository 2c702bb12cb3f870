/*
 * Keys for the lease interest detail entity. The header holds organization, lease contract, daily
 * rate and currency, and a detail entry holds per-date rows of opening balance, lease payment,
 * interest, closing balance and real rate. Each row is also tagged with source type, amortization
 * period, contract version and a latest-data flag.
 */
package kd.fi.fa.business.constants;

public class FaInterestDetail extends FaBill {
    /**
     * Besides field keys, the class holds an int display scale. A daily rate kept to 4 decimals is
     * shown with DAILY_RATE_SCALE_4_SHOW, that is 8, places.
     */
    public static final String ENTITY_NAME = "fa_interest_detail";
    /** 组织 */
    public static final String ORG = "org";
    /** 租赁合同 */
    public static final String LEASE_CONTRACT = "leasecontract";
    /** 日利率 */
    public static final String DAILY_RATE = "dailyrate";
    /** 币别 */
    public static final String CURRENCY = "currency";
    /** 明细分录 */
    public static final String DETAIL_ENTRY = "detailentry";
    /** 序号 */
    public static final String SEQ = "seq";
    /** 日期 */
    public static final String DATE = "date";
    /** 期初余额 */
    public static final String BEGIN_BALANCE = "beginbalance";
    /** 支付租赁负债 */
    public static final String LEASE_LIAB_PAY = "leaseliabpay";
    /** 计入租赁负债的利息 */
    public static final String LEASE_LIAB_INT = "leaseliabint";
    /** 期末余额 */
    public static final String END_BALANCE = "endbalance";
    /** 实际利率 */
    public static final String REAL_DAILY_RATE = "realdailyrate";
    /** 来源类型
     * 取值：契约0 取值范围：0:契约 1:修改 */
    public static final String SOURCE_TYPE = "sourcetype";
    /** 摊销期间 */
    public static final String AMORTIZATION_PERIOD = "amortizationperiod";
    /** 是否最新数据
     * 取值：否 1 取值范围：0:否 1:是 */
    public static final String LATEST_DATA = "latestdata";
    /** 合同版本号 */
    public static final String CONTRACT_VERSION = "contractversion";

    /** 日利率保留4位小数的话界面显示应该为8位 */
    public static final int DAILY_RATE_SCALE_4_SHOW = 8;
}

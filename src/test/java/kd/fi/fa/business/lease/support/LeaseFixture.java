package kd.fi.fa.business.lease.support;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Database;
import kd.fi.fa.business.calc.DynamicObjectWrapper;
import kd.fi.fa.business.lease.LeaseContractCal;
import kd.fi.fa.business.lease.utils.LeaseUtil;
import kd.fi.fa.business.depreciation.support.DepreFixture;

/**
 * Seeds one lease org in the stand-in (or takes the org of a DepreFixture): its own period type
 * with the monthly periods of 2023 to 2026, a currency with 2 decimals, a pay item that accrues interest (class A) and the org's lease
 * init whose current period is given. contract(...) builds an unsaved contract with one monthly
 * pay rule.
 */
public class LeaseFixture {

    /**
     * Set by the constructors: a new org, or the DepreFixture's org.
     */
    public final long org;
    /**
     * Fresh ids for the rows that init inserts.
     */
    public final long currency = Database.newId();
    public final long payItem = Database.newId();
    public final long periodType;
    public final long leaseInit = Database.newId();
    /** yyyyMM → period id */
    public final Map<Integer, Long> periods;

    public LeaseFixture(int curPeriod) {
        // The standalone constructor creates its own org and period type.
        org = Database.newId();
        periodType = Database.newId();
        periods = new LinkedHashMap<>();
        Database.update("insert into t_bd_periodtype (fid, fnumber) values (?, ?)", periodType, "PT" + periodType);
        // 48 monthly periods, 2023 to 2026. For 2023-02 the begin date is 2023-02-01 and the end
        // date is begin + 1 month - 1 day = 2023-02-28.
        for (int year = 2023; year <= 2026; year++) {
            for (int month = 1; month <= 12; month++) {
                long id = Database.newId();
                LocalDate begin = LocalDate.of(year, month, 1);
                Database.update("insert into t_bd_period (fid, fnumber, fname, fperiodyear, fperiodnumber, fbegindate, fenddate,"
                        + " fisadjustperiod, fperiodtypeid) values (?, ?, ?, ?, ?, ?, ?, '0', ?)",
                        id, year + "-" + month, year + "-" + month, year, month, Timestamp.valueOf(begin.atStartOfDay()),
                        Timestamp.valueOf(begin.plusMonths(1).minusDays(1).atStartOfDay()), periodType);
                // The key is year * 100 + month, so March 2023 is 202303. The LinkedHashMap keeps
                // the months in order.
                periods.put(year * 100 + month, id);
            }
        }
        Database.update("insert into t_org_org (fid, fnumber, fname) values (?, ?, ?)", org, "ORG" + org, "org" + org);
        // init runs last because it looks up periods that the loop above has just added.
        init(curPeriod);
    }

    /**
     * The lease side of an org that DepreFixture seeded (its main book, periods of 2023 and 2024).
     */
    public LeaseFixture(DepreFixture fx, int curPeriod) {
        // The org and the periods come from fx. The map is the same object as fx.periods, not a
        // copy.
        org = fx.org;
        periods = fx.periods;
        // The period type is read from the book of fx, so the lease init uses the book's period
        // type.
        periodType = ((Number) Database.query("select fperiodtypeid from t_fa_assetbook where fid = ?", fx.book).get(0)
                .get("fperiodtypeid")).longValue();
        init(curPeriod);
    }

    private void init(int curPeriod) {
        // Inserts a currency with precision 2, a pay item of accounting class A, and a lease init
        // of status C with start period 202301 and the given current period.
        Database.update("insert into t_bd_currency (fid, fnumber, famtprecision) values (?, 'CNY', 2)", currency);
        Database.update("insert into t_fa_lease_payitem (fid, fnumber, faccountingclass) values (?, ?, 'A')", payItem, "R" + payItem);
        Database.update("insert into t_fa_lease_init (fid, forgid, fperiodtypeid, fcurperiodid, fstartperiodid, fstatus)"
                + " values (?, ?, ?, ?, ?, 'C')", leaseInit, org, periodType, periods.get(curPeriod), periods.get(202301));
    }

    public static Date date(String text) {
        // Gives midnight of the date in the JVM's default time zone, since Timestamp.valueOf reads
        // the LocalDateTime as local time.
        return new Date(Timestamp.valueOf(LocalDate.parse(text).atStartOfDay()).getTime());
    }

    /**
     * An unsaved new contract (source type A) from start to end with one rule paying amount on the
     * last day of every month, at the given annual rate in percent.
     */
    public DynamicObject contract(String start, String end, String amount, String rate) {
        DynamicObject contract = BusinessDataServiceHelper.newDynamicObject("fa_lease_contract");
        // The number is made unique from a fresh id.
        contract.set("number", "LC" + Database.newId());
        contract.set("org", BusinessDataServiceHelper.loadSingle(org, "bos_org"));
        contract.set("currency", BusinessDataServiceHelper.loadSingle(currency, "bd_currency"));
        contract.set("billstatus", "C");
        contract.set("bizstatus", "A");
        contract.set("sourcetype", "A");
        contract.set("rentsettlestatus", "C");
        contract.set("version", "V1");
        contract.set("leasestartdate", date(start));
        contract.set("leaseenddate", date(end));
        contract.set("discountrate", new BigDecimal(rate));
        // The one pay rule spans the whole contract, with zero tax rate and zero tax, and is not
        // deductible.
        DynamicObject rule = contract.getDynamicObjectCollection("payruleentryentity").addNew();
        rule.set("seq", 1);
        rule.set("rule_payitem", BusinessDataServiceHelper.loadSingle(payItem, "fa_lease_payitem"));
        rule.set("frequency", "A");
        rule.set("rule_startdate", date(start));
        rule.set("rule_enddate", date(end));
        rule.set("paypoint", "B");
        rule.set("relativepaydate", 0);
        rule.set("rule_invoicetype", "A");
        rule.set("rule_deductible", false);
        rule.set("rule_taxrate", BigDecimal.ZERO);
        rule.set("amount", new BigDecimal(amount));
        rule.set("rule_tax", BigDecimal.ZERO);
        return contract;
    }

    /** A saved contract of 1,000 a month at 5 % with derived fields and plan, and its card in the main book of fx. */
    public long savedContract(DepreFixture fx, String start, String end) {
        DynamicObject contract = contract(start, end, "1000", "5");
        DynamicObjectWrapper wrapper = new DynamicObjectWrapper(contract);
        // The derived fields are set on the wrapper first, then the pay plan is generated and the
        // amounts are computed, all before the save.
        LeaseContractCal.setLeaseTermStartDate(wrapper);
        LeaseContractCal.setInitConfirmDate(wrapper);
        LeaseContractCal.setIsExempt(wrapper);
        LeaseContractCal.setTransitionPlan(wrapper);
        LeaseContractCal.setDepreMonths(wrapper);
        LeaseContractCal.setDailyDiscountRate(wrapper);
        LeaseUtil.generatePayPlan(contract);
        LeaseUtil.calLeaseContractAmount4Submit(contract);
        SaveServiceHelper.save(new DynamicObject[]{contract});
        long id = contract.getLong("id");
        // Setting fmasterid to the contract's own id makes it its own master. The backup test
        // expects a copy's fmasterid to point here.
        Database.update("update t_fa_lease_contract_new set fmasterid = fid where fid = ?", id);
        // A card in the main book of fx, numbered after the contract. Its 24,000 and 2,000
        // arguments match the card amounts the partial-termination test expects.
        long finId = fx.card("LC" + id, fx.method("7"), start, 202301, 202302, "24000", "0", "24", "2000", "2", "1000", "2000");
        // The card's real record, found through the fin card, gets the contract as its source bill
        // and an asset amount of 1.
        Database.update("update t_fa_card_real set fsrcbillid = ?, fassetamount = 1 where fid = (select frealcardid from t_fa_card_fin where fid = ?)",
                id, finId);
        return id;
    }

    public long settle(long contractId, String settleDate, int period, String interest) {
        long id = Database.newId();
        // Writes the settlement straight to the table with status C, source type A and rent 1,000,
        // not through LeaseUtil.saveRentSettle. The period argument is a yyyyMM key of periods.
        Database.update("insert into t_fa_lease_rent_settle (fid, fbillno, forgid, fleasecontractid, famortizationperiodid, fbillstatus,"
                + " fsourcetype, fsettledate, frent, finterest) values (?, ?, ?, ?, ?, 'C', 'A', ?, 1000, ?)",
                id, "RS" + id, org, contractId, periods.get(period), date(settleDate), new BigDecimal(interest));
        return id;
    }

    /** Interest rows {date, beginbalance, leaseliabint, leaseliabpay}, all latest and of source type A. */
    public void interest(long contractId, String[]... rows) {
        // Each call inserts a new header for the contract, so two calls give two headers.
        long id = Database.newId();
        Database.update("insert into t_fa_interest_detail (fid, forgid, fleasecontractid, fcurrencyid) values (?, ?, ?, ?)",
                id, org, contractId, currency);
        // Entries are numbered from 1 in the order of the given rows. Each row's strings are
        // parsed as a date and three BigDecimals.
        int seq = 1;
        for (String[] r : rows) {
            Database.update("insert into t_fa_interest_detail_e (fentryid, fid, fseq, fdate, fsourcetype, flatestdata, fbeginbalance,"
                    + " fleaseliabint, fleaseliabpay) values (?, ?, ?, ?, 'A', '1', ?, ?, ?)", Database.newId(), id, seq++,
                    date(r[0]), new BigDecimal(r[1]), new BigDecimal(r[2]), new BigDecimal(r[3]));
        }
    }
}

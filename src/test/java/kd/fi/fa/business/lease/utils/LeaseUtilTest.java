/*
 * Tests the lease calculations: pay plan generation from the contract's pay rules, and the present
 * values, liability and asset computed on submit. It also covers plan numbering when a changed
 * contract is regenerated against the original, the internal rate of return, and database helpers
 * for termination periods, id batching and upgrade fills of amortization periods. Contracts pass
 * through derived, which runs the LeaseContractCal setters on a wrapper before any plan or amount
 * is computed. The database tests insert raw rows and read the results back with SQL.
 */
package kd.fi.fa.business.lease.utils;

import static kd.fi.fa.business.lease.support.LeaseFixture.date;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.standin.Database;
import kd.fi.fa.business.calc.DynamicObjectWrapper;
import kd.fi.fa.business.lease.LeaseContractCal;
import kd.fi.fa.business.lease.support.LeaseFixture;

/**
 * A contract's pay plan and present values, the internal rate of return and the
 * termination periods of contracts.
 */
class LeaseUtilTest {

    /**
     * Returns a contract with the same "1000" and "5" fixture arguments for every test and its
     * derived fields filled. No plan rows are generated here, so each test calls generatePayPlan
     * or generatePayPlan4Chg itself.
     */
    private static DynamicObject derived(LeaseFixture fx, String start, String end) {
        DynamicObject contract = fx.contract(start, end, "1000", "5");
        DynamicObjectWrapper wrapper = new DynamicObjectWrapper(contract);
        LeaseContractCal.setLeaseTermStartDate(wrapper);
        LeaseContractCal.setInitConfirmDate(wrapper);
        LeaseContractCal.setIsExempt(wrapper);
        LeaseContractCal.setTransitionPlan(wrapper);
        LeaseContractCal.setDepreMonths(wrapper);
        LeaseContractCal.setDailyDiscountRate(wrapper);
        return contract;
    }

    @Test
    void thirtySixMonthsInArrearsGivesPlanAndPresentValueOfLiability() {
        LeaseFixture fx = new LeaseFixture(202301);
        DynamicObject contract = derived(fx, "2023-01-01", "2025-12-31");
        LeaseUtil.generatePayPlan(contract);
        // Submit amounts are computed after the plan and come from its rows: the undiscounted
        // liability 36000 is 36 rows of 1000.
        LeaseUtil.calLeaseContractAmount4Submit(contract);

        DynamicObjectCollection plan = contract.getDynamicObjectCollection("payplanentryentity");
        assertEquals(36, plan.size());
        DynamicObject first = plan.get(0);
        assertEquals("R" + fx.payItem + "-001", first.getString("plannumber"));
        assertEquals(date("2023-01-31"), first.getDate("plan_enddate"));
        assertEquals(date("2023-01-31"), first.getDate("planpaydate"));
        // January's row runs from 2023-01-01 to 2023-01-31 and is paid at its end, which gives 30
        // discount days. Its present value is 1000 / 1.0040182014 = 995.998, which rounds to
        // 996.00.
        assertEquals(30, first.getInt("discountdays"));
        assertEquals(new BigDecimal("1.0040182014"), first.getBigDecimal("discountfactor"));
        assertEquals(new BigDecimal("996.00"), first.getBigDecimal("presentvalue").setScale(2));
        assertEquals(date("2025-12-31"), plan.get(35).getDate("planpaydate"));
        assertEquals("C", first.getString("billstatus"));

        assertEquals(0, new BigDecimal("36000").compareTo(contract.getBigDecimal("leaseliabori")));
        // The discounted liability of 33426.54 lies below the undiscounted 36000, and the initial
        // asset equals it here.
        assertEquals(0, new BigDecimal("33426.54").compareTo(contract.getBigDecimal("leaseliab")));
        assertEquals(0, new BigDecimal("33426.54").compareTo(contract.getBigDecimal("leaseassets")));
    }

    @Test
    void payFrequencyAndPayPointShapeThePeriods() {
        LeaseFixture fx = new LeaseFixture(202301);
        DynamicObject contract = derived(fx, "2023-01-15", "2023-12-31");
        DynamicObject rule = contract.getDynamicObjectCollection("payruleentryentity").get(0);
        // quarterly, paid 5 days into the period: base = period start, + (5 - 1) days
        rule.set("frequency", "B");
        rule.set("paypoint", "A");
        rule.set("relativepaydate", 5);
        LeaseUtil.generatePayPlan(contract);
        DynamicObjectCollection plan = contract.getDynamicObjectCollection("payplanentryentity");
        // Quarters from 2023-01-15 give four periods: 01-15 to 04-14, 04-15 to 07-14, 07-15 to
        // 10-14, and a last one from 10-15 cut at 12-31. The first pay date is 01-15 + (5 - 1)
        // days = 01-19.
        assertEquals(4, plan.size());
        assertEquals(date("2023-04-14"), plan.get(0).getDate("plan_enddate"));
        assertEquals(date("2023-01-19"), plan.get(0).getDate("planpaydate"));
        // the last period is cut at the rule end
        assertEquals(date("2023-12-31"), plan.get(3).getDate("plan_enddate"));

        // F: one period over the whole rule
        rule.set("frequency", "F");
        LeaseUtil.generatePayPlan(contract);
        // Regenerating fills the same collection, so plan, fetched before, now holds the single
        // row.
        assertEquals(1, plan.size());
        assertEquals(date("2023-12-31"), plan.get(0).getDate("plan_enddate"));

        rule.set("frequency", "X");
        // An unknown frequency code is rejected with IllegalArgumentException instead of producing
        // a plan.
        assertThrows(IllegalArgumentException.class, () -> LeaseUtil.generatePayPlan(contract));
    }

    @Test
    void transitionPlanADiscountsTheAssetFromTermStartAndAccruesDepreciation() {
        LeaseFixture fx = new LeaseFixture(202301);
        DynamicObject contract = derived(fx, "2020-01-01", "2022-12-31");
        // Set after derived, so it overrides whatever setTransitionPlan chose for this term from
        // 2020 to 2022.
        contract.set("transitionplan", "A");
        LeaseUtil.generatePayPlan(contract);
        LeaseUtil.calLeaseContractAmount4Submit(contract);
        DynamicObjectCollection plan = contract.getDynamicObjectCollection("payplanentryentity");
        // rows paid before the first execution day carry no unpaid rent but count for the asset
        assertEquals(0, BigDecimal.ZERO.compareTo(plan.get(0).getBigDecimal("unpaidrent")));
        assertEquals(30, plan.get(0).getInt("discountdays2"));
        // Only the 24 months from 2021 on enter the undiscounted liability, 24 × 1000 = 24000. The
        // asset is discounted from the term start and ends up above the liability.
        assertEquals(0, new BigDecimal("24000").compareTo(contract.getBigDecimal("leaseliabori")));
        BigDecimal assets = contract.getBigDecimal("leaseassets");
        assertTrue(assets.compareTo(contract.getBigDecimal("leaseliab")) > 0);
        // 12 of 36 months lie before 2021-01-01
        assertEquals(assets.divide(new BigDecimal(3), 2, BigDecimal.ROUND_HALF_UP), contract.getBigDecimal("assetsaccumdepre").setScale(2));
    }

    @Test
    void changedContractKeepsNumbersOfUnchangedPlanRows() {
        LeaseFixture fx = new LeaseFixture(202301);
        DynamicObject ori = derived(fx, "2023-01-01", "2023-06-30");
        LeaseUtil.generatePayPlan(ori);
        DynamicObject chg = derived(fx, "2023-01-01", "2023-06-30");
        // from April on the rent rises, so those rows are new and numbered after 003
        DynamicObject rule = chg.getDynamicObjectCollection("payruleentryentity").get(0);
        // The first rule is cut at 2023-03-31, so January to March keep rent 1000 and match the
        // original rows.
        rule.set("rule_enddate", date("2023-03-31"));
        DynamicObject rule2 = chg.getDynamicObjectCollection("payruleentryentity").addNew();
        // Copies the rule's other fields so the second rule differs only in its dates and its
        // amount of 1200.
        for (String f : new String[]{"rule_payitem", "frequency", "paypoint", "relativepaydate", "rule_invoicetype",
                "rule_deductible", "rule_taxrate", "rule_tax"}) {
            rule2.set(f, rule.get(f));
        }
        rule2.set("rule_startdate", date("2023-04-01"));
        rule2.set("rule_enddate", date("2023-06-30"));
        rule2.set("amount", new BigDecimal("1200"));
        // Passing the original lets matching rows reuse its plan numbers, so rows 0 to 2 keep 001
        // to 003.
        LeaseUtil.generatePayPlan4Chg(chg, ori);
        DynamicObjectCollection plan = chg.getDynamicObjectCollection("payplanentryentity");
        assertEquals("R" + fx.payItem + "-003", plan.get(2).getString("plannumber"));
        assertEquals("R" + fx.payItem + "-004", plan.get(3).getString("plannumber"));
    }

    @Test
    void irrFindsTheRateOrNaN() {
        // For -1000, 300, 400, 500, the rate r with 300/(1+r) + 400/(1+r)^2 + 500/(1+r)^3 = 1000
        // is about 0.0889634. For -100, 110 it is exactly 0.1, since 110 / 1.1 = 100.
        assertEquals(0.0889634, LeaseUtil.irr(new double[]{-1000, 300, 400, 500}), 1e-6);
        assertEquals(0.1, LeaseUtil.irr(new double[]{-100, 110}), 1e-9);
        // Flows with no positive value, or ones starting with zero, give NaN instead of a rate.
        assertTrue(Double.isNaN(LeaseUtil.irr(new double[]{-100, 0, -5})));
        assertTrue(Double.isNaN(LeaseUtil.irr(new double[]{0, 100, -5})));
    }
    @Test
    void terminationPeriodsComeFromLiveTerminationRecords() {
        LeaseFixture fx = new LeaseFixture(202303);
        // These ids serve only as contract ids on the inserted records; no contract rows are
        // created for them.
        long live = Database.newId();
        long undone = Database.newId();
        Database.update("insert into t_fa_lease_term_records (fid, fleasecontractid, famortizationperiodid, fundotermination)"
                + " values (?, ?, ?, '0')", Database.newId(), live, fx.periods.get(202303));
        Database.update("insert into t_fa_lease_term_records (fid, fleasecontractid, famortizationperiodid, fundotermination)"
                + " values (?, ?, ?, '1')", Database.newId(), undone, fx.periods.get(202304));

        // Only the record with fundotermination '0' is returned, mapped from contract id to its
        // period; the undone April record is dropped.
        Map<Long, Long> periods = LeaseUtil.calTerminationAmortizationPeriodId(new HashSet<>(Arrays.asList(live, undone)));
        assertEquals(Collections.singletonMap(live, fx.periods.get(202303)), periods);

        Set<Long> many = new HashSet<>();
        for (long i = 1; i <= 4000; i++) {
            many.add(i);
        }
        // The 4000 ids are split into groups of at most 1999: 1999 + 1999 + 2.
        List<Set<Long>> groups = LeaseUtil.set2GroupList4Input(many);
        assertEquals(Arrays.asList(1999, 1999, 2), groups.stream().map(Set::size).collect(Collectors.toList()));

        // The parameter value is a bracketed list of ids, which queryOldTerminaBillparam reads
        // back as longs.
        Database.update("insert into t_fa_billparam (fid, fparam, fvalue_tag) values (?, 'oldTerminalLeaseIdForReportQuery', '[11, 12]')",
                Database.newId());
        assertTrue(LeaseUtil.queryOldTerminaBillparam().containsAll(Arrays.asList(11L, 12L)));
    }
    @Test
    void upgradesFillMissingAmortizationPeriodsByDateOrByTheClearPeriod() {
        LeaseFixture fx = new LeaseFixture(202303);
        long contract = Database.newId();
        long clearBill = Database.newId();
        // The clear bill's period 202303 is the fallback for rows without a date. The contract is
        // linked to this bill and marked not exempt.
        Database.update("insert into t_fa_clrbill (fid, fclearperiodid) values (?, ?)", clearBill, fx.periods.get(202303));
        Database.update("insert into t_fa_lease_contract_new (fid, forgid, fclearbillid, fisexempt) values (?, ?, ?, '0')",
                contract, fx.org, clearBill);
        long detail = Database.newId();
        Database.update("insert into t_fa_interest_detail (fid, forgid, fleasecontractid) values (?, ?, ?)", detail, fx.org, contract);
        long[] rows = {Database.newId(), Database.newId(), Database.newId()};
        // Source types with dates in February, March and April. Each amortization period starts as
        // 0, the value the upgrade fills.
        String[][] values = {{"A", "2023-02-15"}, {"B", "2023-03-20"}, {"B", "2023-04-10"}};
        for (int i = 0; i < 3; i++) {
            Database.update("insert into t_fa_interest_detail_e (fentryid, fid, fseq, fsourcetype, fdate, famortizationperiodid)"
                    + " values (?, ?, ?, ?, ?, 0)", rows[i], detail, i + 1, values[i][0], date(values[i][1]));
        }
        long undated = Database.newId();
        Database.update("insert into t_fa_interest_detail_e (fentryid, fid, fseq, fsourcetype, famortizationperiodid)"
                + " values (?, ?, 4, 'B', 0)", undated, detail);
        long settleA = Database.newId();
        long settleB = Database.newId();
        Database.update("insert into t_fa_lease_rent_settle (fid, forgid, fleasecontractid, fsourcetype, fsettledate, famortizationperiodid)"
                + " values (?, ?, ?, 'A', ?, 0)", settleA, fx.org, contract, date("2023-02-28"));
        Database.update("insert into t_fa_lease_rent_settle (fid, forgid, fleasecontractid, fsourcetype, fsettledate, famortizationperiodid)"
                + " values (?, ?, ?, 'B', ?, 0)", settleB, fx.org, contract, date("2023-03-20"));

        // Both upgrades take no arguments, so they select the rows to fill from the tables
        // themselves.
        LeaseUtil.upgradeLeaseInterestDetailPeriod();
        LeaseUtil.upgradeRentSettlePeriod();

        // Each dated row gets the period containing its date: 02-15 → 202302, 03-20 → 202303,
        // 04-10 → 202304.
        int[] expected = {202302, 202303, 202304};
        for (int i = 0; i < 3; i++) {
            assertEquals(fx.periods.get(expected[i]), ((Number) Database.query("select famortizationperiodid from t_fa_interest_detail_e"
                    + " where fentryid = ?", rows[i]).get(0).get("famortizationperiodid")).longValue());
        }
        // a termination row without an interest date takes the clear period
        assertEquals(fx.periods.get(202303), ((Number) Database.query("select famortizationperiodid from t_fa_interest_detail_e"
                + " where fentryid = ?", undated).get(0).get("famortizationperiodid")).longValue());
        // Rent settlements are filled by settle date in the same way: 02-28 → 202302, 03-20 →
        // 202303.
        assertEquals(fx.periods.get(202302), ((Number) Database.query("select famortizationperiodid from t_fa_lease_rent_settle where fid = ?",
                settleA).get(0).get("famortizationperiodid")).longValue());
        assertEquals(fx.periods.get(202303), ((Number) Database.query("select famortizationperiodid from t_fa_lease_rent_settle where fid = ?",
                settleB).get(0).get("famortizationperiodid")).longValue());
        // the contract terminated before the upgrade is remembered for the report
        assertTrue(LeaseUtil.queryOldTerminaBillparam().contains(contract));
    }
}

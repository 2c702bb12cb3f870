/*
 * Runs LeaseContractCal's setters on contracts built by LeaseFixture. Each contract is wrapped in
 * a DynamicObjectWrapper, and the derived fields are read back from the DynamicObject. derive
 * applies the setters in a fixed sequence. Each test then changes one input and reruns only the
 * setter it checks. The discount-rate test also seeds dated rate tables with term tiers for the
 * fixture's org and currency.
 */
package kd.fi.fa.business.lease;

import static kd.fi.fa.business.lease.support.LeaseFixture.date;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Database;
import kd.fi.fa.business.calc.DynamicObjectWrapper;
import kd.fi.fa.business.calc.IObjWrapper;
import kd.fi.fa.business.lease.support.LeaseFixture;

/**
 * A lease contract's term fields, derived in the order LeaseContractCal asks for.
 */
class LeaseContractCalTest {

    private static void derive(IObjWrapper wrapper) {
        LeaseContractCal.setLeaseMonths(wrapper);
        LeaseContractCal.setFreeLeaseMonths(wrapper);
        LeaseContractCal.setLeaseTermStartDate(wrapper);
        LeaseContractCal.setInitConfirmDate(wrapper);
        LeaseContractCal.setIsExempt(wrapper);
        LeaseContractCal.setTransitionPlan(wrapper);
        LeaseContractCal.setDepreMonths(wrapper);
        LeaseContractCal.setDailyDiscountRate(wrapper);
    }

    @Test
    void newContractGetsTermFieldsAndCompoundDailyRate() {
        LeaseFixture fx = new LeaseFixture(202301);
        DynamicObject contract = fx.contract("2023-02-01", "2026-01-31", "1000", "5");
        // A free period starting 2023-01-01, one month before the lease itself, gives one free
        // month and moves the term start and confirmation date back to 2023-01-01.
        contract.set("freeleasestartdate", date("2023-01-01"));
        derive(new DynamicObjectWrapper(contract));

        // February 2023 through January 2026 is 36 months. The 37 depreciation months below are
        // those 36 plus the free month.
        assertEquals(36, contract.getInt("leasemonths"));
        assertEquals(1, contract.getInt("freeleasemonths"));
        assertEquals(date("2023-01-01"), contract.getDate("leasetermstartdate"));
        assertEquals(date("2023-01-01"), contract.getDate("initconfirmdate"));
        assertEquals(false, contract.getBoolean("isexempt"));
        // The contract begins within the fixture's year, so it gets no transition plan.
        assertNull(contract.get("transitionplan"));
        assertEquals(37, contract.getInt("depremonths"));
        // (365th root of 1.05 - 1) x 100
        assertEquals(new BigDecimal("0.01336806"), contract.getBigDecimal("dailydiscountrate"));
    }

    @Test
    void stockContractConfirmsAtFirstExecutionDayAndTakesDefaultPlan() {
        LeaseFixture fx = new LeaseFixture(202301);
        DynamicObject contract = fx.contract("2019-01-01", "2025-12-31", "1000", "5");
        derive(new DynamicObjectWrapper(contract));

        // Plan B counts from this date, so 2021-01 through 2025-12 gives 60 months.
        assertEquals(date("2021-01-01"), contract.getDate("initconfirmdate"));
        assertEquals("B", contract.getString("transitionplan"));
        assertEquals(60, contract.getInt("depremonths"));

        // under plan A a new contract counts its depreciation months from the term start
        contract.set("transitionplan", "A");
        LeaseContractCal.setDepreMonths(new DynamicObjectWrapper(contract));
        // Counting from 2019-01 through 2025-12 gives 84 months.
        assertEquals(84, contract.getInt("depremonths"));
    }

    @Test
    void twelveMonthsOrLessIsExemptAndDayBasisCountsDays() {
        LeaseFixture fx = new LeaseFixture(202301);
        // The calendar year 2023 is 12 months, so the contract is exempt. With depretype B the
        // depreciation term is counted in days, giving 365.
        DynamicObject contract = fx.contract("2023-01-01", "2023-12-31", "1000", "5");
        contract.set("depretype", "B");
        derive(new DynamicObjectWrapper(contract));

        assertEquals(true, contract.getBoolean("isexempt"));
        assertEquals(365, contract.getInt("depremonths"));
        // Ending on 2024-01-31 makes 13 months, so the contract is no longer exempt.
        contract.set("leaseenddate", date("2024-01-31"));
        assertEquals(false, LeaseContractCal.getIsExempt(new DynamicObjectWrapper(contract)));
    }
    /**
     * termRates come in pairs of a term in months followed by its annualized rate, e.g. "12",
     * "4.35". An odd count throws on termRates[i + 1]. fseq takes the even index i.
     */
    private static void discountRates(long org, long currency, String effectiveDate, String... termRates) {
        long id = Database.newId();
        Database.update("insert into t_fa_discount_rate (fid, forgid, fcurrencyid, feffectivedate, fenable) values (?, ?, ?, ?, '1')",
                id, org, currency, date(effectiveDate));
        for (int i = 0; i < termRates.length; i += 2) {
            Database.update("insert into t_fa_discount_rate_entry (fentryid, fid, fseq, fterm, fannualizedrate) values (?, ?, ?, ?, ?)",
                    Database.newId(), id, i, Integer.valueOf(termRates[i]), new BigDecimal(termRates[i + 1]));
        }
    }

    @Test
    void discountRateIsTheFirstTermTierReachingTheDepreciationTerm() {
        LeaseFixture fx = new LeaseFixture(202301);
        // Two rate tables are seeded, effective 2022 and 2024. The contract starts in 2023, so the
        // 2022 table applies. Its 36-month term first reaches the 60 tier, giving 4.75 rather than
        // 4.9 or 3.
        discountRates(fx.org, fx.currency, "2022-01-01", "12", "4.35", "60", "4.75", "120", "4.9");
        discountRates(fx.org, fx.currency, "2024-01-01", "12", "3", "60", "3", "120", "3");
        DynamicObject contract = fx.contract("2023-01-01", "2025-12-31", "1000", "0");
        derive(new DynamicObjectWrapper(contract));
        LeaseContractCal.setDiscountRate(new DynamicObjectWrapper(contract));
        assertEquals(0, new BigDecimal("4.75").compareTo(contract.getBigDecimal("discountrate")));

        // counted in days, the term is still compared in months
        contract.set("depretype", "B");
        // Counted in days the term is 1096, yet the rate stays at the 60-month tier.
        LeaseContractCal.setDepreMonths(new DynamicObjectWrapper(contract));
        LeaseContractCal.setDiscountRate(new DynamicObjectWrapper(contract));
        assertEquals(0, new BigDecimal("4.75").compareTo(contract.getBigDecimal("discountrate")));

        // an org without rates takes those of its nearest superior
        long child = Database.newId();
        // The child org has fx.org as its parent and no rates of its own.
        Database.update("insert into t_org_org (fid, fnumber, fparentid) values (?, ?, ?)", child, "C" + child, fx.org);
        contract.set("org", BusinessDataServiceHelper.loadSingle(child, "bos_org"));
        contract.set("depretype", "A");
        LeaseContractCal.setDepreMonths(new DynamicObjectWrapper(contract));
        // The rate is reset to zero first, so the assertion shows a fresh lookup rather than the
        // value left from before.
        contract.set("discountrate", BigDecimal.ZERO);
        LeaseContractCal.setDiscountRate(new DynamicObjectWrapper(contract));
        assertEquals(0, new BigDecimal("4.75").compareTo(contract.getBigDecimal("discountrate")));
    }
}

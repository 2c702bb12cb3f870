/*
 * Tests the lease change helpers on contracts built by LeaseFixture with a generated six-month pay
 * plan. One test compares a contract with a copy whose plan rows are edited after and before an
 * effective date. Another builds a change backup contract, saves it, sets its status through a
 * change bill and then deletes it. The last derives amortization dates and periods for change
 * bills from the fixture's current period, and checks that enabling the lease initialization makes
 * checkLeaseInit pass.
 */
package kd.fi.fa.business.lease.utils;

import static kd.fi.fa.business.lease.support.LeaseFixture.date;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.Database;
import kd.fi.fa.business.enums.lease.LeaseContractBizStatus;
import kd.fi.fa.business.lease.model.PayRuleCompareResult;
import kd.fi.fa.business.lease.support.LeaseFixture;

/**
 * Lease change bill support: pay plan comparison, backup contract, amortization date.
 */
class LeaseChangeUtilTest {

    /**
     * Builds a contract from 2023-01-01 to 2023-06-30 and sets its initial confirm date to the
     * term start before the plan is generated. The six rows then run from index 0 for January to
     * index 5 for June.
     */
    private static DynamicObject planned(LeaseFixture lf) {
        DynamicObject contract = lf.contract("2023-01-01", "2023-06-30", "1000", "5");
        contract.set("initconfirmdate", date("2023-01-01"));
        LeaseUtil.generatePayPlan(contract);
        return contract;
    }

    @Test
    void changedPlanRowsAreFoundAndThoseBeforeTheEffectiveDateNamed() {
        LeaseFixture lf = new LeaseFixture(202301);
        DynamicObject bef = planned(lf);
        DynamicObject aft = planned(lf);
        // Two plans built from the same fixture data compare as equal, so no pay item is reported
        // changed.
        PayRuleCompareResult same = LeaseChangeUtil.comparePayRule(bef, aft, date("2023-04-01"));
        assertTrue(same.getChangedPayItemIds().isEmpty());

        // May's rent changes after the effective date
        aft.getDynamicObjectCollection("payplanentryentity").get(4).set("rent", new BigDecimal("1200"));
        PayRuleCompareResult later = LeaseChangeUtil.comparePayRule(bef, aft, date("2023-04-01"));
        // Only one row differs, and its pay item is the whole set; the edit lies after 2023-04-01,
        // so no change before the effective date is flagged.
        assertEquals(Collections.singleton(lf.payItem), later.getChangedPayItemIds());
        assertFalse(later.isChangedBeforeEffective());

        // February's pay date moves: a change before the effective date
        aft.getDynamicObjectCollection("payplanentryentity").get(1).set("planpaydate", date("2023-02-20"));
        PayRuleCompareResult earlier = LeaseChangeUtil.comparePayRule(bef, aft, date("2023-04-01"));
        assertTrue(earlier.isChangedBeforeEffective());
        // Only the February row, number 002, is named here. The May edit still present in aft
        // stays out of this set because it falls after the effective date.
        assertEquals(Collections.singleton("R" + lf.payItem + "-002"), earlier.getChangedPlanNumberBeforeEffective());
    }

    @Test
    void backupContractIsSavedAsChangeCopyAndDeletedWithItsBill() {
        LeaseFixture lf = new LeaseFixture(202301);
        DynamicObject contract = planned(lf);
        contract.set("version", "V3");
        // The copy takes the version plus the suffix _chg, so V3 becomes V3_chg, along with source
        // type C and the backup flag.
        DynamicObject bak = LeaseChangeUtil.buildChangeBakContract(contract);
        assertEquals("V3_chg", bak.getString("version"));
        assertEquals("C", bak.getString("sourcetype"));
        assertTrue(bak.getBoolean("isbak"));
        Change2ContrServiceHelper.save(new DynamicObject[]{bak});
        long bakId = bak.getLong("id");
        // Reloading the saved copy by its id shows that all six plan rows were stored with it.
        assertEquals(6, BusinessDataServiceHelper.loadSingle(bakId, "fa_lease_contract").getDynamicObjectCollection("payplanentryentity").size());

        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("fa_lease_change_bill");
        bill.set("leasecontract", BusinessDataServiceHelper.loadSingle(bakId, "fa_lease_contract"));
        // Both bill fields point at the backup, so the status update and the delete below act on
        // that one contract row.
        bill.set("changebakcontract", bill.getDynamicObject("leasecontract"));
        LeaseChangeUtil.batchUpdateContractBizStatus(new DynamicObject[]{bill}, LeaseContractBizStatus.C);
        assertEquals("C", BusinessDataServiceHelper.loadSingle(bakId, "fa_lease_contract").getString("bizstatus"));
        LeaseChangeUtil.deleteChangeBakContract(new DynamicObject[]{bill});
        // After the delete, the backup id no longer exists in fa_lease_contract.
        assertFalse(QueryServiceHelper.exists("fa_lease_contract", bakId));
    }

    @Test
    void amortizationStartsNoEarlierThanTheCurrentPeriod() {
        LeaseFixture lf = new LeaseFixture(202303);
        DynamicObject contract = planned(lf);
        DynamicObject early = BusinessDataServiceHelper.newDynamicObject("fa_lease_change_bill");
        early.set("leasecontract", contract);
        early.set("effectivedate", date("2023-02-10"));
        DynamicObject inPeriod = BusinessDataServiceHelper.newDynamicObject("fa_lease_change_bill");
        inPeriod.set("leasecontract", contract);
        inPeriod.set("effectivedate", date("2023-04-10"));

        // The fixture's current period is March 2023. An effective date before it, 2023-02-10, is
        // moved to the period start 2023-03-01 with period 202303. The date 2023-04-10 is kept as
        // it is and takes period 202304.
        LeaseChangeUtil.setAmortizationDate(new DynamicObject[]{early, inPeriod}, false);

        assertEquals(date("2023-03-01"), early.getDate("amortizationdate"));
        assertEquals(lf.periods.get(202303).longValue(), early.getLong("amortizationperiod_id"));
        assertEquals(date("2023-04-10"), inPeriod.getDate("amortizationdate"));
        assertEquals(lf.periods.get(202304).longValue(), inPeriod.getLong("amortizationperiod_id"));
        // Marks the fixture's lease initialization row as enabled, after which checkLeaseInit
        // returns true for the organization.
        Database.update("update t_fa_lease_init set fenable = '1' where fid = ?", lf.leaseInit);
        assertTrue(LeaseChangeUtil.checkLeaseInit(lf.org));
    }
}

/*
 * Runs LeaseTerminationHandler on a one-contract batch built from a LeaseTerminationParam and
 * checks what a termination writes: contract status and balances, a clear bill, a reversing
 * settlement, a termination record and black-listing of a later settlement. A renewal date in the
 * param links a new renewal contract that starts without the source's results. A lock on the
 * contract held by another bill type makes handle() throw and leaves the contract unchanged. Each
 * test seeds its own DepreFixture and LeaseFixture with March 2023 as the current period.
 */
package kd.fi.fa.business.lease;

import static kd.fi.fa.business.lease.support.LeaseFixture.date;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Database;
import kd.fi.fa.business.depreciation.support.DepreFixture;
import kd.fi.fa.business.lease.support.LeaseFixture;
import kd.fi.fa.business.model.LeaseTerminationParam;

/**
 * Terminating a batch of lease contracts.
 */
class LeaseTerminationHandlerTest {

    /**
     * Inserts a change mode whose number is built from its new id, so each call gives a distinct
     * row, and returns the id for the param.
     */
    private static long changeMode() {
        long id = Database.newId();
        Database.update("insert into t_fa_changemode (fid, fnumber) values (?, ?)", id, "CM" + id);
        return id;
    }

    @Test
    void earlyTerminationClearsReversesRecordsAndBlacklists() {
        DepreFixture fx = new DepreFixture(202303);
        LeaseFixture lf = new LeaseFixture(fx, 202303);
        long contractId = lf.savedContract(fx, "2023-01-01", "2024-12-31");
        // March and April settlements carry interest 110 and 100. April's id is kept to check its
        // black-list row and status.
        lf.settle(contractId, "2023-03-31", 202303, "110");
        long aprSettle = lf.settle(contractId, "2023-04-30", 202304, "100");
        // The interest rows start at the termination date with opening balance 30,000 and carry
        // interest 50 + 60 + 100 = 210 and payments 0 + 1,000 + 1,000.
        lf.interest(contractId, new String[]{"2023-03-15", "30000", "50", "0"}, new String[]{"2023-03-31", "30050", "60", "1000"},
                new String[]{"2023-04-30", "29110", "100", "1000"});
        long changeMode = changeMode();

        // A null last argument means no renewal date, unlike the expiry test below.
        new LeaseTerminationHandler(Collections.singletonList(
                new LeaseTerminationParam(contractId, date("2023-03-15"), changeMode, null))).handle();

        DynamicObject contract = BusinessDataServiceHelper.loadSingle(contractId, "fa_lease_contract");
        assertEquals("B", contract.getString("bizstatus"));
        assertEquals(date("2023-03-15"), contract.getDate("leaseterminationdate"));
        // The expected original balance 30,210 is the opening balance 30,000 plus the interest
        // 210. The present balance stays at the opening 30,000.
        assertEquals(0, new BigDecimal("30210").compareTo(contract.getBigDecimal("leaseliaboribalance")));
        assertEquals(0, new BigDecimal("30000").compareTo(contract.getBigDecimal("leaseliabbalance")));
        // the clear bill of the contract carries the balances
        List<Map<String, Object>> clear = Database.query("select c.fid, d.fleasedebtorigin, d.fleasedebtpresent, d.fnoconfirmfincost"
                + " from t_fa_clrbill c join t_fa_clrbillentry_d d on d.fid = c.fid where c.fsourcebillid = ?", contractId);
        assertEquals(1, clear.size());
        assertEquals(((Number) clear.get(0).get("fid")).longValue(), contract.getLong("clearbill_id"));
        // The unconfirmed finance cost 210 is the gap between the two balances, 30,210 - 30,000.
        assertEquals(0, new BigDecimal("210").compareTo((BigDecimal) clear.get(0).get("fnoconfirmfincost")));
        // the interest settled after the termination date is reversed in March
        List<Map<String, Object>> reversal = Database.query("select finterest, famortizationperiodid from t_fa_lease_rent_settle"
                + " where fleasecontractid = ? and fsourcetype = 'B'", contractId);
        // The expected -160 matches 60 + 100, the interest of the two interest rows dated after
        // 2023-03-15, on a settlement row of source type B.
        assertEquals(0, new BigDecimal("-160").compareTo((BigDecimal) reversal.get(0).get("finterest")));
        assertEquals(lf.periods.get(202303), ((Number) reversal.get(0).get("famortizationperiodid")).longValue());
        // termination record in the current period, April's settlement blacklisted and closed
        List<Map<String, Object>> records = Database.query("select * from t_fa_lease_term_records where fleasecontractid = ?", contractId);
        assertEquals(lf.periods.get(202303), ((Number) records.get(0).get("famortizationperiodid")).longValue());
        assertEquals("0", records.get(0).get("fundotermination"));
        assertEquals(1, Database.query("select fid from t_fa_lease_rent_settle_dapn where fsourcebillid = ?", aprSettle).size());
        assertEquals("D", Database.query("select fbillstatus from t_fa_lease_rent_settle where fid = ?", aprSettle).get(0).get("fbillstatus"));
    }

    @Test
    void expiryRenewalStartsNewWithoutTheTerminationResults() {
        DepreFixture fx = new DepreFixture(202303);
        LeaseFixture lf = new LeaseFixture(fx, 202303);
        long contractId = lf.savedContract(fx, "2023-01-01", "2023-03-31");
        // The bill number and both balances are written directly, so the test can show that none
        // of them carries over to the renewal.
        Database.update("update t_fa_lease_contract_new set fbillno = 'B1', fleaseliaboribalance = 30210, fleaseliabbalance = 30000"
                + " where fid = ?", contractId);

        // Terminating on the lease end date with a renewal date of 2023-12-31 links a new contract
        // through renewalcontractid.
        new LeaseTerminationHandler(Collections.singletonList(
                new LeaseTerminationParam(contractId, date("2023-03-31"), changeMode(), date("2023-12-31")))).handle();

        long renewalId = BusinessDataServiceHelper.loadSingle(contractId, "fa_lease_contract").getLong("renewalcontractid");
        DynamicObject renewal = BusinessDataServiceHelper.loadSingle(renewalId, "fa_lease_contract");
        // The renewal has no bill number, rent settle status A and zero balances, instead of B1,
        // 30,210 and 30,000 from the source.
        assertEquals(null, renewal.getString("billno"));
        assertEquals("A", renewal.getString("rentsettlestatus"));
        assertEquals(0, BigDecimal.ZERO.compareTo(renewal.getBigDecimal("leaseliaboribalance")));
        assertEquals(0, BigDecimal.ZERO.compareTo(renewal.getBigDecimal("leaseliabbalance")));
    }

    @Test
    void contractHeldByAnotherLockIsNotTerminated() {
        DepreFixture fx = new DepreFixture(202303);
        LeaseFixture lf = new LeaseFixture(fx, 202303);
        long contractId = lf.savedContract(fx, "2023-01-01", "2024-12-31");
        // A lock row on this contract held by a fa_lease_change_bill, type P, inserted straight
        // into the lock table.
        Database.update("insert into t_fa_pc_lock_n (fid, flockedentityname, flockeddatamasterid, flockeddatanum, fusepurpose,"
                + " fholdlockentityname, fholdlockdataid, ftype) values (?, 'fa_lease_contract', ?, 'X', 'default', 'fa_lease_change_bill', 1, 'P')",
                Database.newId(), contractId);
        RuntimeException e = assertThrows(RuntimeException.class, () -> new LeaseTerminationHandler(Collections.singletonList(
                new LeaseTerminationParam(contractId, date("2023-03-15"), changeMode(), null))).handle());
        // The exception message names the holding bill type, and bizstatus stays A, so the failed
        // batch leaves the contract untouched.
        assertTrue(e.getMessage().contains("租赁变更单"));
        assertEquals("A", BusinessDataServiceHelper.loadSingle(contractId, "fa_lease_contract").getString("bizstatus"));
    }
}

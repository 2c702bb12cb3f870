/*
 * Checks that rent settlements move between the DAP white list table (…_dapw) and black list table
 * (…_dapn) as they are saved, blacklisted by a contract's termination period, taken off the black
 * list and deleted. One contract gets settlements for March, April and May 2023. The steps run in
 * order on shared database state, so each assertion depends on the ones before it.
 */
package kd.fi.fa.business.lease;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Database;
import kd.fi.fa.business.lease.support.LeaseFixture;
import kd.fi.fa.business.lease.utils.LeaseUtil;

/**
 * Saving and deleting rent settlements keeps the DAP white and black lists in step.
 */
class LeaseRentSettleDapListServiceTest {

    /**
     * Builds an unsaved settlement of source type A with interest 100. The bill number is "RS"
     * plus the new id, so the black-list row's fsourcebillno can be checked against it later.
     */
    private static DynamicObject settle(LeaseFixture lf, long contractId, int period) {
        DynamicObject settle = BusinessDataServiceHelper.newDynamicObject("fa_lease_rent_settle");
        settle.set("id", Database.newId());
        settle.set("billno", "RS" + settle.getLong("id"));
        settle.set("org_id", lf.org);
        settle.set("leasecontract_id", contractId);
        settle.set("amortizationperiod_id", lf.periods.get(period));
        settle.set("sourcetype", "A");
        settle.set("interest", new BigDecimal("100"));
        return settle;
    }

    /**
     * Counts the rows of a list table that point at the given settlement. The table name is joined
     * into the SQL, so only the two fixed list tables are passed.
     */
    private static int rows(String table, long sourceId) {
        return Database.query("select fid from " + table + " where fsourcebillid = ?", sourceId).size();
    }

    @Test
    void settlementsFollowTheListsThroughSaveTerminationAndDelete() {
        LeaseFixture lf = new LeaseFixture(202303);
        long contractId = Database.newId();
        DynamicObject march = settle(lf, contractId, 202303);
        DynamicObject april = settle(lf, contractId, 202304);
        DynamicObject may = settle(lf, contractId, 202305);
        // May already has a voucher tracker row, so it is not whitelisted again
        Database.update("insert into t_ai_daptracker (fid, fsourcebillid, fbilltype) values (?, ?, 'fa_lease_rent_settle')",
                Database.newId(), may.getLong("id"));

        // Saving the three together whitelists March and April but not May, whose tracker row was
        // inserted just above.
        LeaseUtil.saveRentSettle(new DynamicObject[]{march, april, may}, true);
        assertEquals(1, rows("t_fa_lease_rent_settle_dapw", march.getLong("id")));
        assertEquals(1, rows("t_fa_lease_rent_settle_dapw", april.getLong("id")));
        assertEquals(0, rows("t_fa_lease_rent_settle_dapw", may.getLong("id")));

        // terminated in March: the later settlements leave the white list for the black list
        LeaseRentSettleDapListService service = new LeaseRentSettleDapListService();
        // Terminating at March takes April off the white list and puts both April and May on the
        // black list. March, in the termination period itself, stays whitelisted.
        service.addToBlacklist(Collections.singletonMap(contractId, lf.periods.get(202303)));
        assertEquals(1, rows("t_fa_lease_rent_settle_dapw", march.getLong("id")));
        assertEquals(0, rows("t_fa_lease_rent_settle_dapw", april.getLong("id")));
        assertEquals(1, rows("t_fa_lease_rent_settle_dapn", april.getLong("id")));
        assertEquals(1, rows("t_fa_lease_rent_settle_dapn", may.getLong("id")));
        assertEquals("RS" + april.getLong("id"), Database.query("select fsourcebillno from t_fa_lease_rent_settle_dapn"
                + " where fsourcebillid = ?", april.getLong("id")).get(0).get("fsourcebillno"));

        // the termination undone: back to the white list
        service.removeFromBlacklist(Collections.singletonMap(contractId, lf.periods.get(202303)));
        // Removing the same contract-to-period entry deletes April's black-list row and restores
        // its white-list row.
        assertEquals(0, rows("t_fa_lease_rent_settle_dapn", april.getLong("id")));
        assertEquals(1, rows("t_fa_lease_rent_settle_dapw", april.getLong("id")));

        // The contract is blacklisted again from April, then every settlement of the contract is
        // deleted by a contract filter. This clears the settlements and their rows in both lists.
        service.addToBlacklist(Collections.singletonMap(contractId, lf.periods.get(202304)));
        LeaseUtil.deleteRentSettle(new QFilter("leasecontract", "=", contractId).toArray(), true);
        assertEquals(0, Database.query("select fid from t_fa_lease_rent_settle where fleasecontractid = ?", contractId).size());
        assertEquals(0, rows("t_fa_lease_rent_settle_dapw", march.getLong("id")));
        assertEquals(0, rows("t_fa_lease_rent_settle_dapn", may.getLong("id")));
    }
}

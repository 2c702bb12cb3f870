/*
 * Copies one lease contract with LeaseContractAllDataCopy and checks the backup. The copy is a new
 * contract row flagged as a backup of the original, with its own pay plan, a copy of the rent
 * settlement placed on the DAP black list, and copies of the interest detail entries. The original
 * keeps its own settlement.
 */
package kd.fi.fa.business.lease.backup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Database;
import kd.fi.fa.business.depreciation.support.DepreFixture;
import kd.fi.fa.business.lease.support.LeaseFixture;

/**
 * A full backup of lease contracts with their rent settlements and interest details.
 */
class LeaseContractAllDataCopyTest {

    @Test
    void backupCarriesSettlementsAndInterestDetailsOfTheContract() {
        DepreFixture fx = new DepreFixture(202303);
        LeaseFixture lf = new LeaseFixture(fx, 202303);
        long contractId = lf.savedContract(fx, "2023-01-01", "2024-12-31");
        // A non-zero share source id, so the assertion below can show that the backup writes 0
        // instead of copying it.
        Database.update("update t_fa_lease_contract_new set fsettlesharesrcid = 99 where fid = ?", contractId);
        long settleId = lf.settle(contractId, "2023-03-31", 202303, "110");
        lf.interest(contractId, new String[]{"2023-03-15", "30000", "50", "0"}, new String[]{"2023-03-31", "30050", "60", "1000"});

        // copy takes contract ids and here returns one backup object for the one contract.
        List<DynamicObject> backups = new LeaseContractAllDataCopy().copy(Collections.singletonList(contractId));

        assertEquals(1, backups.size());
        long backupId = backups.get(0).getLong("id");
        assertNotEquals(contractId, backupId);
        Map<String, Object> backup = Database.query("select * from t_fa_lease_contract_new where fid = ?", backupId).get(0);
        // The backup is flagged with fisbak "1", points back to the original through fmasterid and
        // gets a backup time.
        assertEquals("1", backup.get("fisbak"));
        assertEquals(contractId, ((Number) backup.get("fmasterid")).longValue());
        assertEquals(0L, ((Number) backup.get("fsettlesharesrcid")).longValue());
        assertTrue(backup.get("fbacktime") != null);
        // There are 24 plan entries, one per month from 2023-01 to 2024-12.
        assertEquals(24, Database.query("select fentryid from t_fa_lease_contract_plan where fid = ?", backupId).size());

        List<Map<String, Object>> settles = Database.query("select fid, fsrcid from t_fa_lease_rent_settle where fleasecontractid = ?", backupId);
        assertEquals(1, settles.size());
        // The copied settlement keeps the original settlement's id in fsrcid.
        assertEquals(settleId, ((Number) settles.get(0).get("fsrcid")).longValue());
        // the copied settlement is kept out of the intelligent accounting
        assertEquals(1, Database.query("select fid from t_fa_lease_rent_settle_dapn where fsourcebillid = ?", settles.get(0).get("fid")).size());
        // Both interest entries are copied under a header that belongs to the backup contract.
        assertEquals(2, Database.query("select e.fentryid from t_fa_interest_detail d join t_fa_interest_detail_e e on e.fid = d.fid"
                + " where d.fleasecontractid = ?", backupId).size());
        // the original keeps its own data
        assertEquals(1, Database.query("select fid from t_fa_lease_rent_settle where fleasecontractid = ?", contractId).size());
    }
}

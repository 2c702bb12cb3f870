/*
 * Seeds one org's lease contracts and rent settlements, each with a whitelist row, and runs
 * FaLeaseRentSettleDapBlacklistUpgradeServiceImpl. It then compares which settlement ids end up in
 * the blacklist table and which stay on the whitelist. A second test renames the whitelist table
 * to show that the flag passed to execute decides whether a missing table throws.
 */
package kd.fi.fa.business.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;

class FaLeaseRentSettleDapBlacklistUpgradeServiceImplTest {

    private static final DBRoute FA = DBRoute.of("fa");

    /**
     * Ids come from the platform generator, so each run works on fresh rows.
     */
    private static long id() {
        return DB.genLongId("t_test");
    }

    private static void sql(String sql, Object... params) {
        DB.execute(FA, sql, params);
    }

    private static long settle(long org, long contract, long period) {
        long fid = id();
        sql("insert into t_fa_lease_rent_settle (fid,fbillno,forgid,fleasecontractid,famortizationperiodid) values (?,?,?,?,?)",
                fid, "RS-" + fid, org, contract, period);
        // Every settlement starts on the whitelist, keyed by fsourcebillid.
        sql("insert into t_fa_lease_rent_settle_dapw (fid,fsourcebillid,forgid,fbilltype) values (?,?,?,?)",
                id(), fid, org, "fa_lease_rent_settle");
        return fid;
    }

    private static List<Long> ids(String table, long org) {
        return DB.query(FA, "select fsourcebillid from " + table + " where forgid = ? order by fsourcebillid", new Object[]{org}, rs -> {
            List<Long> list = new ArrayList<>();
            while (rs.next()) {
                list.add(rs.getLong(1));
            }
            return list;
        });
    }

    @Test
    void movesSettlementsOfBackupAndTerminatedContractsToTheBlacklist() {
        long org = id(), backup = id(), live = id(), ended = id();
        sql("insert into t_fa_lease_init (fid,forgid) values (?,?)", id(), org);
        sql("insert into t_fa_lease_contract_new (fid,forgid,fisbak) values (?,?,?)", backup, org, "1");
        sql("insert into t_fa_lease_contract_new (fid,forgid,fisbak) values (?,?,?)", live, org, "0");
        sql("insert into t_fa_lease_contract_new (fid,forgid,fisbak) values (?,?,?)", ended, org, "0");
        // The termination is recorded at 202103 and not undone; periods here are plain numbers,
        // and the contract's 202103 settlement stays on the whitelist while its 202104 one is
        // blacklisted.
        sql("insert into t_fa_lease_term_records (fid,fleasecontractid,famortizationperiodid,fundotermination) values (?,?,?,?)",
                id(), ended, 202103L, "0");
        long ofBackup = settle(org, backup, 202101L);
        long liveOpen = settle(org, live, 202101L);
        long liveVouchered = settle(org, live, 202102L);
        long endedBefore = settle(org, ended, 202103L);
        long endedAfter = settle(org, ended, 202104L);
        // A voucher tracker on this settlement takes it off both lists.
        sql("insert into t_ai_daptracker (fid,fsourcebillid,fbilltype) values (?,?,?)", id(), liveVouchered, "fa_lease_rent_settle");

        new FaLeaseRentSettleDapBlacklistUpgradeServiceImpl().execute(true);

        assertEquals(List.of(ofBackup, endedAfter), ids("t_fa_lease_rent_settle_dapn", org));
        assertEquals(List.of(liveOpen, endedBefore), ids("t_fa_lease_rent_settle_dapw", org));

        // a second run finds nothing new
        new FaLeaseRentSettleDapBlacklistUpgradeServiceImpl().execute(true);
        assertEquals(List.of(ofBackup, endedAfter), ids("t_fa_lease_rent_settle_dapn", org));
    }

    @Test
    void aMissingWhitelistFailsOnlyWhenAskedTo() {
        sql("alter table t_fa_lease_rent_settle_dapw rename to t_fa_lease_rent_settle_dapw_off");
        try {
            assertThrows(KDBizException.class, () -> new FaLeaseRentSettleDapBlacklistUpgradeServiceImpl().execute(true));
            new FaLeaseRentSettleDapBlacklistUpgradeServiceImpl().execute(false);
        } finally {
            // Restores the table name whether or not the assertions pass, so later tests still
            // find the whitelist.
            sql("alter table t_fa_lease_rent_settle_dapw_off rename to t_fa_lease_rent_settle_dapw");
        }
    }
}

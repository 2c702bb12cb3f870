/*
 * Tests manualRefreshData, which re-splits depreciation from the pending change records of an
 * organization, depreciation use and period, and logs the run in t_fa_mq_asyn_rds. pendingRecord
 * builds such a record for a clear bill, with one entry for the card's real master. The tests
 * check the depreciation sums, the record's audit status and the log's status, result and remark
 * in three cases: a normal run, a period before the book's current one, and a run with nothing
 * pending.
 */
package kd.fi.fa.business.mq.utils;

import static kd.fi.fa.business.depreciation.support.DepreFixture.dec;
import static kd.fi.fa.business.depreciation.support.DepreFixture.fin;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.standin.Database;
import kd.fi.fa.business.depreciation.support.DepreFixture;

/**
 * The manual refresh of the depreciation split from the pending change records of a book's
 * period, logged in fa_mq_asyn_rds.
 */
class FaMqAsynUtilsTest {

    /** A clear bill's change record of the card, audited and waiting for the split refresh. */
    private static long pendingRecord(DepreFixture fx, long finId) {
        // The record starts with audit status '0', which the first test expects the refresh to
        // turn into '2', and with the fixture's current period 202403.
        long id = Database.newId();
        Database.update("insert into t_fa_busy_chg_record (fid, fbillid, forgid, fdepreuseid, fperiodid, fbillentityname,"
                + " fbillmodifytime, fauditasynstatus, funauditasynstatus) values (?, ?, ?, ?, ?, 'fa_clearbill', ?, '0', '7')",
                id, Database.newId(), fx.org, fx.depreUse, fx.periods.get(202403), new Timestamp(System.currentTimeMillis()));
        Database.update("insert into t_fa_busy_chg_record_e (fentryid, fid, fseq, frealcardmasterid) values (?, ?, 1, ?)",
                Database.newId(), id, fin(finId).get("frealcardmasterid"));
        return id;
    }

    private static List<Map<String, Object>> logs(DepreFixture fx) {
        // Filtered by the fixture's organization so that log rows from other tests don't count.
        return Database.query("select * from t_fa_mq_asyn_rds where forgid = ?", fx.org);
    }

    @Test
    void manualRefreshReSplitsTheBookAndLogsTheRun() {
        DepreFixture fx = new DepreFixture(202403);
        Database.update("update t_fa_assetbook set fmasterid = fid where fid = ?", fx.book);
        long finId = fx.card("MQ1", fx.method("7"), "2024-01-15", 202401, 202403, "12000", "600", "120", "190", "2", "95", "190");
        long recordId = pendingRecord(fx, finId);

        // The refresh targets the book's current period 202403.
        FaMqAsynUtils.manualRefreshData(fx.org, fx.depreUse, fx.periods.get(202403));

        List<Map<String, Object>> sums = Database.query("select * from t_fa_depre where forgid = ?", fx.org);
        assertEquals(1, sums.size());
        // One split row results, holding the total of 95 from the card's data.
        assertEquals(new BigDecimal("95"), dec(sums.get(0).get("ftotaldepreamount")));
        assertEquals("2", Database.query("select fauditasynstatus from t_fa_busy_chg_record where fid = ?", recordId).get(0)
                .get("fauditasynstatus"));
        List<Map<String, Object>> logs = logs(fx);
        assertEquals(1, logs.size());
        assertEquals("S", logs.get(0).get("fstatus"));
        // A manual run is logged once, with status S and business type ALL.
        assertEquals("ALL", logs.get(0).get("fbusytype"));
    }

    @Test
    void refreshOfAPeriodBeforeTheBooksCurrentOneIsLoggedAsFailed() {
        DepreFixture fx = new DepreFixture(202403);
        long finId = fx.card("MQ2", fx.method("7"), "2024-01-15", 202401, 202402, "12000");
        // Moves the pending record to February so that the refresh below targets a period before
        // the book's current March.
        Database.update("update t_fa_busy_chg_record set fperiodid = ? where fid = ?", fx.periods.get(202402), pendingRecord(fx, finId));

        FaMqAsynUtils.manualRefreshData(fx.org, fx.depreUse, fx.periods.get(202402));

        Map<String, Object> log = logs(fx).get(0);
        assertEquals("F", log.get("fstatus"));
        String full = (String) log.get("fresult_tag");
        // The full failure text is kept in fresult_tag and holds the period error message.
        assertTrue(full.contains("重新分摊期间小于账簿当前期间"));
        // the short result keeps the first 100 characters of a longer text
        assertTrue(full.length() > 100);
        assertEquals(full.substring(0, 100), log.get("fresult"));
    }

    @Test
    void nothingPendingLogsASuccessfulEmptyRun() {
        DepreFixture fx = new DepreFixture(202403);

        // No change record is inserted for this organization.
        FaMqAsynUtils.manualRefreshData(fx.org, fx.depreUse, fx.periods.get(202403));

        Map<String, Object> log = logs(fx).get(0);
        assertEquals("S", log.get("fstatus"));
        // An empty run still writes a log row, with status S and a fixed remark.
        assertEquals("不存在需要后台刷新的数据。", log.get("fremark"));
    }
}

/*
 * Runs a full depreciation re-split on a fixture book whose current period is March 2024. The
 * tests check the summary row it writes, the asynchronous run log, and the operation log on
 * failure. Each test builds its own fixture through book(), so the run log for the org holds only
 * that test's run.
 */
package kd.fi.fa.business.utils.split;

import static kd.fi.fa.business.depreciation.support.DepreFixture.dec;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.standin.Database;
import kd.fi.fa.business.depreciation.support.DepreFixture;

/**
 * The full re-split of a book's depreciation in its current period.
 */
class FaDepreSplitUtilsTest {

    private static DepreFixture book() {
        DepreFixture fx = new DepreFixture(202403);
        Database.update("update t_fa_assetbook set fmasterid = fid where fid = ?", fx.book);
        // One card in the book; its figures give the total of 95 asserted for the March summary.
        fx.card("RS1", fx.method("7"), "2024-01-15", 202401, 202403, "12000", "600", "120", "190", "2", "95", "190");
        return fx;
    }

    /**
     * Returns the single run-log row for the fixture org, and fails if the run logged no rows or
     * several.
     */
    private static Map<String, Object> log(DepreFixture fx) {
        List<Map<String, Object>> logs = Database.query("select * from t_fa_mq_asyn_rds where forgid = ?", fx.org);
        assertEquals(1, logs.size());
        return logs.get(0);
    }

    @Test
    void reSplitRebuildsTheSummaryOfTheCurrentPeriodAndLogsTheRun() {
        DepreFixture fx = book();

        FaDepreSplitUtils.depreReSplit(fx.loadBook(), false);

        // After the re-split, exactly one summary row exists for the org in the current period.
        List<Map<String, Object>> sums = Database.query("select * from t_fa_depre where forgid = ? and fperiodid = ?", fx.org,
                fx.periods.get(202403));
        assertEquals(1, sums.size());
        assertEquals(new BigDecimal("95"), dec(sums.get(0).get("ftotaldepreamount")));
        // "S" marks a successful run, and the remark names the refresh of all cards.
        assertEquals("S", log(fx).get("fstatus"));
        assertEquals("刷新分摊-全部卡片", log(fx).get("fremark"));
    }

    @Test
    void summaryWithAVoucherStopsTheReSplitAndIsLoggedAsFailed() {
        DepreFixture fx = book();
        long sumId = Database.newId();
        // A summary for the current period, already in status 'C', exists before the re-split.
        Database.update("insert into t_fa_depre (fid, forgid, fdepreuseid, fperiodid, fbillstatus) values (?, ?, ?, ?, 'C')",
                sumId, fx.org, fx.depreUse, fx.periods.get(202403));
        // The tracker row makes this summary the source of a fa_depre_sum bill, which is what
        // stops the re-split.
        Database.update("insert into t_ai_daptracker (fid, fsourcebillid, fbilltype) values (?, ?, 'fa_depre_sum')", Database.newId(), sumId);

        FaDepreSplitUtils.depreReSplit(fx.loadBook(), false);

        // The failed run is logged as "F". An operation-log row for the org, found by the name
        // "org" plus its id, is marked FAILED, and its parameters start with the calling plugin
        // method.
        assertEquals("F", log(fx).get("fstatus"));
        List<Map<String, Object>> ops = Database.query("select * from t_fa_operationlog where forgname = ?", "org" + fx.org);
        assertEquals(1, ops.size());
        assertEquals("FAILED", ops.get(0).get("fstatus"));
        assertTrue(((String) ops.get(0).get("fparams")).startsWith("FaDepreEditPlugin.reSplit -> "));
    }
}

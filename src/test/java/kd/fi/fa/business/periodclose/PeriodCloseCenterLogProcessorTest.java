/*
 * Calls PeriodCloseCenterLogProcessor.createOrUpdateCloseLog for the fixture's book in March 2024.
 * It reads the boolean verdict and the errors and message that the call leaves on the plugin's
 * operation result. Most tests set the book's auto-close flag, add one blocking row, such as an
 * unaudited change bill, a card still to depreciate or a pending split record, and check the
 * numbered failure text. The last two check side effects of closing: purging old deleted busy
 * records and versioning a fin card for a later-dated change.
 */
package kd.fi.fa.business.periodclose;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.standin.Database;
import kd.fi.fa.business.depreciation.support.DepreFixture;

/**
 * The period-close center log of one book in March 2024 and whether the book may close.
 */
class PeriodCloseCenterLogProcessorTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own plugin and error list.
     */
    private final AbstractOperationServicePlugIn plugin = new AbstractOperationServicePlugIn();

    private static DepreFixture book(boolean autoClose) {
        DepreFixture fx = new DepreFixture(202403);
        // Auto-close is stored as '1' or '0'; with it off, the change-bill test expects a second
        // numbered failure after the change-bill one.
        Database.update("update t_fa_assetbook set fautoclose = ? where fid = ?", autoClose ? "1" : "0", fx.book);
        return fx;
    }

    private boolean close(DepreFixture fx) {
        return new PeriodCloseCenterLogProcessor(plugin).createOrUpdateCloseLog(fx.loadBook(), null);
    }

    private String error() {
        // Reads only the first error; the failures of one check are numbered inside that single
        // message and joined by semicolons.
        return plugin.getOperationResult().getAllErrorInfo().get(0).getMessage();
    }

    @Test
    void cleanBookThatClosesAutomaticallyMayClose() {
        DepreFixture fx = book(true);

        assertTrue(close(fx));
        assertTrue(plugin.getOperationResult().getAllErrorInfo().isEmpty());
    }

    @Test
    void unauditedChangeBillAndUnclosedPeriodAreListedAsFailures() {
        DepreFixture fx = book(false);
        Database.update("insert into t_fa_changebill (fid, fbillno, forgid, fbillstatus, fchangedate) values (?, 'CH', ?, 'A', ?)",
                Database.newId(), fx.org, DepreFixture.date("2024-03-10"));

        assertFalse(close(fx));
        assertEquals("1. 变更单未审核; 2. 当期未关账", error());
    }

    @Test
    void cardStillToDepreciateInThePeriodBlocksTheClose() {
        DepreFixture fx = book(true);
        long finId = fx.card("ND1", fx.method("7"), "2024-01-15", 202401, 202403, "12000", "600", "120", "190", "2", "95", "190");
        Database.update("update t_fa_card_fin set fbillstatus = 'C' where fid = ?", finId);

        assertFalse(close(fx));
        assertEquals("1. 需提折旧", error());
        // The number of the offending card goes into the result message, not into the error.
        assertTrue(plugin.getOperationResult().getMessage().contains("ND1"));
    }

    @Test
    void pendingSplitRefreshOfThePeriodFailsTheSplitItem() {
        DepreFixture fx = book(true);
        // A busy record of a clear bill in March, with audit status '0' and unaudit status '7', is
        // what the split check treats as pending.
        Database.update("insert into t_fa_busy_chg_record (fid, forgid, fdepreuseid, fperiodid, fbillentityname, fauditasynstatus,"
                + " funauditasynstatus) values (?, ?, ?, ?, 'fa_clearbill', '0', '7')", Database.newId(), fx.org, fx.depreUse,
                fx.periods.get(202403));

        assertFalse(close(fx));
        assertEquals("1. 分摊数据异常", error());
    }

    @Test
    void finCardWithoutRealCardMasterIdStopsTheClose() {
        DepreFixture fx = book(true);
        long finId = fx.card("NM1", fx.method("7"), "2024-01-15", 202401, 202401, "12000");
        Database.update("update t_fa_card_fin set frealcardmasterid = 0 where fid = ?", finId);

        // A fin card whose master id is 0 makes the close throw instead of listing a failure.
        assertThrows(KDBizException.class, () -> close(fx));
    }

    @Test
    void deletedBusyRecordsSixPeriodsBackArePurged() {
        DepreFixture fx = book(true);
        for (int period : new int[] {202309, 202310}) {
            // Deleted records in September and October 2023 are six and five months before March
            // 2024; only the older one is purged, so the cut-off lies between them.
            Database.update("insert into t_fa_busy_chg_record (fid, forgid, fdepreuseid, fperiodid, fisdelete) values (?, ?, ?, ?, '1')",
                    Database.newId(), fx.org, fx.depreUse, fx.periods.get(period));
        }

        // The verdict is ignored here; only the purge is checked.
        close(fx);

        List<Object> left = Database.query("select fperiodid from t_fa_busy_chg_record where forgid = ?", fx.org).stream()
                .map(row -> row.get("fperiodid")).collect(Collectors.toList());
        assertEquals(List.of(fx.periods.get(202310)), left);
    }

    @Test
    void laterDatedChangeReachingThePeriodGivesTheFinCardAVersionOnTheLiveRealCard() {
        DepreFixture fx = book(true);
        long finId = fx.card("FC1", fx.method("7"), "2024-01-15", 202401, 202402, "12000", "600", "120", "190", "2", "95", "190");
        Database.update("update t_fa_card_fin set faccumdepre = 285 where fid = ?", finId);
        long oldReal = ((Number) DepreFixture.fin(finId).get("frealcardid")).longValue();
        long liveReal = Database.newId();
        // The old real card becomes a backup and a new live real card takes it as master; the
        // close acts on the March future-change row, which is not yet generated.
        Database.update("update t_fa_card_real set fisbak = '1' where fid = ?", oldReal);
        Database.update("insert into t_fa_card_real (fid, fnumber, forgid, fmasterid, fisbak) values (?, 'FC1', ?, ?, '0')", liveReal, fx.org, oldReal);
        Database.update("insert into t_fa_future_chg_fin_rel (fid, forgid, fdepreuseid, fchgdateperiodid, fmasterid, fisgenfin, fisdeleted)"
                + " values (?, ?, ?, ?, ?, '0', '0')", Database.newId(), fx.org, fx.depreUse, fx.periods.get(202403), oldReal);

        close(fx);

        Map<String, Object> live = DepreFixture.fin(finId);
        assertEquals(liveReal, live.get("frealcardid"));
        assertEquals(fx.periods.get(202403), live.get("fbizperiodid"));
        List<Map<String, Object>> old = Database.query("select * from t_fa_card_fin where frealcardmasterid = ? and fendperiodid = ?",
                oldReal, fx.periods.get(202403));
        // The close leaves the original fin card id on the live real card from March, keeps a row
        // on the backup ending in March, and marks the future-change row as generated.
        assertEquals(oldReal, old.get(0).get("frealcardid"));
        assertEquals("1", Database.query("select fisgenfin from t_fa_future_chg_fin_rel where fmasterid = ?", oldReal).get(0).get("fisgenfin"));
    }
}

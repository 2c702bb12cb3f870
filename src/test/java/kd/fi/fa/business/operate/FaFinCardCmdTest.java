/*
 * Runs FaFinCardCmd audit and unaudit over fin cards built by DepreFixture for March 2024. It
 * checks the real card's business status, its dynamic rows and the amounts that unaudit rolls
 * back. Each test starts from auditedCard, a fin card already in status C on a real card in status
 * ADD. It then adds only the rows its case needs: an unaudited sibling fin card, the initial-card
 * flag, or the parameter, tracker, entry and attachment rows of a current-period split.
 */
package kd.fi.fa.business.operate;

import static kd.fi.fa.business.depreciation.support.DepreFixture.date;
import static kd.fi.fa.business.depreciation.support.DepreFixture.fin;
import static kd.fi.fa.business.operate.support.Amounts.amount;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.standin.Database;
import kd.fi.fa.business.utils.FaBillParamUtils;
import kd.fi.fa.business.depreciation.support.DepreFixture;

/**
 * Audit and unaudit of fin cards by FaFinCardCmd.
 */
class FaFinCardCmdTest {

    private static long realId(long finId) {
        return ((Number) fin(finId).get("frealcardid")).longValue();
    }

    private static String bizStatus(long realId) {
        return (String) Database.query("select fbizstatus from t_fa_card_real where fid = ?", realId).get(0).get("fbizstatus");
    }

    /** A card entered with 190 depreciated, 95 of it in the current month (March 2024). */
    private static long auditedCard(DepreFixture fx) {
        // The number takes a fresh id so that several cards made in one fixture do not clash.
        long finId = fx.card("FC" + Database.newId(), fx.method("7"), "2024-01-15", 202401, 202403, "12000", "600", "120", "190", "2", "95", "190");
        // The fin card is put in status C and its real card in ADD; audit is expected to move the
        // real card to READY and unaudit to move it back.
        Database.update("update t_fa_card_fin set fbillstatus = 'C' where fid = ?", finId);
        Database.update("update t_fa_card_real set fbizstatus = 'ADD' where fid = ?", realId(finId));
        return finId;
    }

    @Test
    void auditReadiesTheRealCardAndUnauditRollsTheMonthBack() {
        DepreFixture fx = new DepreFixture(202403);
        long finId = auditedCard(fx);
        long realId = realId(finId);

        new FaFinCardCmd(new Object[]{finId}).doAudit();

        assertEquals("READY", bizStatus(realId));
        List<Map<String, Object>> dynamics = Database.query("select * from t_fa_card_dynamic where frealcardid = ?", realId);
        assertEquals(1, dynamics.size());
        assertEquals(fx.book, dynamics.get(0).get("fassetbookid"));
        // Dates are compared in epoch milliseconds because the column comes back as a
        // java.util.Date; the dynamic row is expected on 1 January 2024, not on the 15 January
        // passed to the fixture.
        assertEquals(date("2024-01-01").getTime(), ((java.util.Date) dynamics.get(0).get("fdate")).getTime());

        new FaFinCardCmd(new Object[]{finId}).doUnaudit();

        Map<String, Object> card = fin(finId);
        // Unaudit takes this month's 95 back out: accumulated and year-to-date 190 − 95 = 95,
        // depreciated periods 2 − 1 = 1, month depreciation 0 and net 12000 − 95 = 11905, with the
        // card flagged to depreciate again.
        amount("95", card.get("faccumdepre"));
        amount("1", card.get("fdepredamount"));
        amount("95", card.get("faddupyeardepre"));
        amount("0", card.get("fmonthdepre"));
        amount("11905", card.get("fnetworth"));
        amount("11905", card.get("fnetamount"));
        assertEquals("1", card.get("fisneeddepre"));
        assertEquals("ADD", bizStatus(realId));
        assertTrue(Database.query("select * from t_fa_card_dynamic where frealcardid = ?", realId).isEmpty());
    }

    @Test
    void realCardWithAnUnauditedFinCardStaysAsItIs() {
        DepreFixture fx = new DepreFixture(202403);
        long finId = auditedCard(fx);
        long realId = realId(finId);
        long other = Database.newId();
        // A second fin card in status A on the same real card and master, open-ended through
        // 99999999999, is enough to keep audit from readying the real card.
        Database.update("insert into t_fa_card_fin (fid, fnumber, forg, frealcardid, frealcardmasterid, fbillstatus, fendperiodid)"
                + " values (?, ?, ?, ?, ?, 'A', 99999999999)", other, "FO" + other, fx.org, realId, realId);

        new FaFinCardCmd(new Object[]{finId}).doAudit();

        assertEquals("ADD", bizStatus(realId));
    }

    @Test
    void unauditKeepsTheOpeningValuesOfAnInitialCard() {
        DepreFixture fx = new DepreFixture(202403);
        long finId = auditedCard(fx);
        Database.update("update t_fa_card_real set finitialcard = '1' where fid = ?", realId(finId));

        new FaFinCardCmd(new Object[]{finId}).doUnaudit();

        Map<String, Object> card = fin(finId);
        // For an initial card, unaudit keeps the entered 190 and 2 but still zeroes the month's
        // depreciation.
        amount("190", card.get("faccumdepre"));
        amount("2", card.get("fdepredamount"));
        amount("0", card.get("fmonthdepre"));
    }

    @Test
    void withCurrentPeriodSplitAnOriginalCardGetsALiveCopyThatTakesItsLinks() {
        DepreFixture fx = new DepreFixture(202403);
        long oriFin = auditedCard(fx);
        long realId = realId(oriFin);
        long oriReal = Database.newId();
        // The card is marked as original data and given a backup real card (fisbak 1) whose master
        // is the current real card; audit is expected to move the original fin card onto that
        // backup.
        Database.update("update t_fa_card_fin set foriginaldata = '1' where fid = ?", oriFin);
        Database.update("insert into t_fa_card_real (fid, fnumber, forgid, fmasterid, fisbak, foriginaldata) values (?, 'ORI', ?, ?, '1', '1')",
                oriReal, fx.org, realId);
        // Enables the current-period split parameter for the org, with depreciation use 0 and a
        // blank entity.
        Database.update("insert into t_fa_billparam (fid, fbizcloud, fbizapp, fparam, forgid, fdepreuseid, fentityid, fvalue, fenable)"
                + " values (?, ?, ?, 'split.currentperiod.enable', ?, 0, ' ', 'true', '1')", Database.newId(), FaBillParamUtils.CLOUD_ID_FIN,
                FaBillParamUtils.APP_ID_FA, fx.org);
        long finTable = EntityMetadataCache.loadTableDefine("fa_card_fin", "fa_card_fin").getTableId();
        // A tracker row, an asset fin entry and an attachment all point at the original card, so
        // the test can see audit move or copy each link to the live copy; the tracker's source ids
        // 1 and 2 let the row be found again.
        Database.update("insert into t_botp_billtracker (fid, fstableid, fsbillid, fttableid, ftbillid) values (?, 1, 2, ?, ?)",
                Database.newId(), finTable, oriFin);
        Database.update("insert into t_fa_asset_finentry (fentryid, ffincardid, foriginalfincardid) values (?, ?, ?)", Database.newId(), oriFin, oriFin);
        Database.update("insert into t_bd_attachment (fid, fbilltype, finterid, fattachmentpanel, fname) values (?, 'fa_card_fin', ?, 'attachmentpanel', 'a.pdf')",
                Database.newId(), String.valueOf(oriFin));

        new FaFinCardCmd(new Object[]{oriFin}).doAudit();

        List<Map<String, Object>> live = Database.query("select * from t_fa_card_fin where frealcardmasterid = ? and foriginaldata = '0'", realId);
        assertEquals(1, live.size());
        Object liveId = live.get(0).get("fid");
        assertEquals(realId, live.get(0).get("frealcardid"));
        assertEquals(99999999999L, live.get(0).get("fendperiodid"));
        assertEquals(oriReal, fin(oriFin).get("frealcardid"));
        // The original card is closed in its own business period, while the live copy stays
        // open-ended on the current real card.
        assertEquals(fin(oriFin).get("fbizperiodid"), fin(oriFin).get("fendperiodid"));
        assertEquals(liveId, Database.query("select ftbillid from t_botp_billtracker where fsbillid = 2").get(0).get("ftbillid"));
        assertEquals(liveId, Database.query("select ffincardid from t_fa_asset_finentry where foriginalfincardid = ?", oriFin).get(0).get("ffincardid"));
        assertEquals(1, Database.query("select * from t_bd_attachment where finterid = ? and fname = 'a.pdf'", String.valueOf(liveId)).size());
        assertEquals("READY", bizStatus(realId));

        new FaFinCardCmd(new Object[]{oriFin}).doUnaudit();

        // Unaudit deletes the live copy, reopens the original card and points the fin entry back
        // at it.
        assertTrue(Database.query("select * from t_fa_card_fin where fid = ?", liveId).isEmpty());
        assertEquals(99999999999L, fin(oriFin).get("fendperiodid"));
        assertEquals(oriFin, Database.query("select ffincardid from t_fa_asset_finentry where foriginalfincardid = ?", oriFin).get(0).get("ffincardid"));
    }
}

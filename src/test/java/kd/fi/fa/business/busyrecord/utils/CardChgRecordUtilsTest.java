/*
 * Calls CardChgRecordUtils' audit and unaudit writers directly on fin cards and depreciation split
 * setups, then reads t_fa_card_chg_rds by bill id. Split setups are inserted by SQL spanning
 * periods 202403 to 202406 and loaded back as fa_depresplitsetup objects, while fin cards come
 * from a DepreFixture. The tests check which master id and period a record carries and how audit,
 * invalid and unaudit set its status columns.
 */
package kd.fi.fa.business.busyrecord.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Database;
import kd.fi.fa.business.depreciation.support.DepreFixture;

/**
 * Card and split-setup change records (fa_card_chg_rds) on audit and unaudit.
 */
class CardChgRecordUtilsTest {

    private static List<Map<String, Object>> records(long billId) {
        // Ordered by fid so repeated reads list rows in a stable order.
        return Database.query("select * from t_fa_card_chg_rds where fbillid = ? order by fid", billId);
    }

    private static DynamicObject setup(DepreFixture fx, long realId) {
        long id = Database.newId();
        // Each setup begins in 202403, ends in 202406 and has status A; callers pass a fresh id as
        // the real card, not a stored card.
        Database.update("insert into t_fa_depresplitsetup (fid, fnumber, forgid, frealcardid, fdepreuseid, fbeginperiodid, fendperiodid,"
                + " fstatus) values (?, 'S1', ?, ?, ?, ?, ?, 'A')", id, fx.org, realId, fx.depreUse, fx.periods.get(202403),
                fx.periods.get(202406));
        return BusinessDataServiceHelper.loadSingle(id, "fa_depresplitsetup");
    }

    @Test
    void auditedFinCardGetsARecordOfItsMasterAndPeriodPendingForTheSplit() {
        DepreFixture fx = new DepreFixture(202403);
        long finId = fx.card("CR1", fx.method("7"), "2024-03-05", 202403, 202403, "12000");
        // The card is marked C in the table before it is loaded, so the object passed to the
        // writer carries that status.
        Database.update("update t_fa_card_fin set fbillstatus = 'C' where fid = ?", finId);
        DynamicObject card = BusinessDataServiceHelper.loadSingle(finId, "fa_card_fin");

        CardChgRecordUtils.cardChgRecord4SetupAudit("fa_card_fin", "audit", new DynamicObject[]{card});

        Map<String, Object> record = records(finId).get(0);
        // The record's frealcardid holds the card's master id, not the fin card id.
        assertEquals(DepreFixture.fin(finId).get("frealcardmasterid"), record.get("frealcardid"));
        assertEquals(fx.periods.get(202403), record.get("fperiodid"));
        assertEquals("C", record.get("fbillstatus"));
        assertEquals("0", record.get("fauditasynstatus"));
        assertEquals("7", record.get("funauditasynstatus"));
    }

    @Test
    void invalidSetupIsRecordedInItsEndPeriod() {
        DepreFixture fx = new DepreFixture(202403);
        DynamicObject setup = setup(fx, Database.newId());

        CardChgRecordUtils.cardChgRecord4SetupAudit("fa_depresplitsetup", "invalid", new DynamicObject[]{setup});

        // The invalid operation records the setup in its end period 202406, not its begin period
        // 202403.
        assertEquals(fx.periods.get(202406), records((Long) setup.getPkValue()).get(0).get("fperiodid"));
    }

    @Test
    void unauditOfASetupMarksItsRecordAndRecordsASetupWithoutOne() {
        DepreFixture fx = new DepreFixture(202403);
        DynamicObject recorded = setup(fx, Database.newId());
        DynamicObject unrecorded = setup(fx, Database.newId());
        CardChgRecordUtils.cardChgRecord4SetupAudit("fa_depresplitsetup", "audit", new DynamicObject[]{recorded});

        // Both setups go to unaudit, but only the first already has a record from the audit above.
        CardChgRecordUtils.cardChgRecord4SetupUndit("fa_depresplitsetup", new DynamicObject[]{recorded, unrecorded});

        List<Map<String, Object>> rows = records((Long) recorded.getPkValue());
        // The recorded setup still has a single row, now flagged with fisunaudit 1.
        assertEquals(1, rows.size());
        assertEquals("1", rows.get(0).get("fisunaudit"));
        assertEquals("0", rows.get(0).get("funauditasynstatus"));
        rows = records((Long) unrecorded.getPkValue());
        // The setup without a record gets one written by the unaudit call itself.
        assertEquals(1, rows.size());
        assertEquals("7", rows.get(0).get("fauditasynstatus"));
        assertEquals("0", rows.get(0).get("funauditasynstatus"));
    }
}

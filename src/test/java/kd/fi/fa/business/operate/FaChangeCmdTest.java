/*
 * Tests FaChangeCmd auditing and unauditing change bills on cards that DepreFixture creates with
 * March 2024 as the book's current period. changeBill saves a bill with one real entry, one fin
 * entry and one field row holding a field with its before and after values. Each test audits
 * through a new FaChangeCmd for the bill id, checks the fin card, real card, backups and relation
 * rows, and expects unaudit to restore them. Later tests cover re-depreciation with a shorter
 * life, a change dated after the current period, and an audit refused for a bad fin card id.
 */
package kd.fi.fa.business.operate;

import static kd.fi.fa.business.depreciation.support.DepreFixture.date;
import static kd.fi.fa.business.depreciation.support.DepreFixture.fin;
import static kd.fi.fa.business.operate.support.Amounts.amount;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Database;
import kd.fi.fa.business.depreciation.support.DepreFixture;

/**
 * A change bill applied to the cards by FaChangeCmd on audit and reversed on unaudit.
 */
class FaChangeCmdTest {

    private static long realId(long finId) {
        // Reads the real card id stored on the fin card row.
        return ((Number) fin(finId).get("frealcardid")).longValue();
    }

    private static String bizStatus(long realId) {
        return (String) Database.query("select fbizstatus from t_fa_card_real where fid = ?", realId).get(0).get("fbizstatus");
    }

    /** A change bill of one field row on the card, dated in the book's current period (March 2024). */
    private static long changeBill(DepreFixture fx, long finId, String field, String before, String after) {
        long typeId = Database.newId();
        // Each bill gets its own change type, not a system one, and the number built from the new
        // id keeps these numbers from clashing.
        Database.update("insert into t_fa_changetype (fid, fnumber, fissystem) values (?, ?, '0')", typeId, "T" + typeId);
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("fa_change_dept");
        bill.set("billno", "CH" + finId);
        bill.set("org_id", fx.org);
        // The bill is saved in status B, which is the status a refused audit keeps in the last
        // test.
        bill.set("billstatus", "B");
        bill.set("changedate", date("2024-03-10"));
        bill.set("chtypedetail", "3");
        bill.set("changetype_id", typeId);
        DynamicObject realEntry = bill.getDynamicObjectCollection("realentry").addNew();
        realEntry.set("realcard_id", realId(finId));
        DynamicObject finEntry = realEntry.getDynamicObjectCollection("finentry").addNew();
        finEntry.set("fincard_id", finId);
        finEntry.set("depreuse_id", fx.depreUse);
        DynamicObject fieldEntry = bill.getDynamicObjectCollection("fieldentry").addNew();
        fieldEntry.set("field", field);
        fieldEntry.set("beforevalue", before);
        fieldEntry.set("aftervalue", after);
        // The field row repeats the real card, fin card and depreciation use, so the field change
        // is tied to the same card as the entries.
        fieldEntry.set("realcard1_id", realId(finId));
        fieldEntry.set("fincard1_id", finId);
        fieldEntry.set("depreuse1_id", fx.depreUse);
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return (Long) bill.getPkValue();
    }

    @Test
    void raisingTheOriginalValueVersionsTheCardAndUnauditRestoresIt() {
        DepreFixture fx = new DepreFixture(202403);
        long finId = fx.card("CH" + fx.book, fx.method("7"), "2024-01-15", 202401, 202403, "12000", "600", "120", "190", "2", "95", "190");
        long realId = realId(finId);
        // Status CHG is the state the audit turns into READY and unaudit restores.
        Database.update("update t_fa_card_real set fbizstatus = 'CHG' where fid = ?", realId);
        long billId = changeBill(fx, finId, "fa_card_fin.originalval", "12000", "15000");

        new FaChangeCmd(billId).doAudit();

        Map<String, Object> card = fin(finId);
        amount("15000", card.get("foriginalval"));
        // The month's original value change is 15000 - 12000 = 3000.
        amount("3000", card.get("fmonthorigvalchg"));
        // re-depreciated this month on the new value: net worth follows the new accumulated depreciation
        BigDecimal monthDepre = (BigDecimal) card.get("fmonthdepre");
        assertTrue(monthDepre.compareTo(new BigDecimal("95")) > 0);
        // Accumulated depreciation is the 95 kept from earlier months plus the new month amount.
        // Net worth is 15000 - 95 = 14905 minus that amount.
        amount(new BigDecimal("95").add(monthDepre).toPlainString(), card.get("faccumdepre"));
        amount(new BigDecimal("14905").subtract(monthDepre).toPlainString(), card.get("fnetworth"));
        amount(new BigDecimal("14905").subtract(monthDepre).toPlainString(), card.get("fnetamount"));
        assertEquals("READY", bizStatus(realId));
        // The old version survives as a second fin card with the same number and the original
        // value of 12000.
        List<Map<String, Object>> backups = Database.query("select * from t_fa_card_fin where fnumber = ? and fid <> ?", card.get("fnumber"), finId);
        assertEquals(1, backups.size());
        amount("12000", backups.get(0).get("foriginalval"));
        assertEquals(2, Database.query("select * from t_fa_changebak_fin where fchangebillid = ?", billId).size());
        List<Map<String, Object>> rels = Database.query("select * from t_fa_future_chg_fin_rel where fchangebillid = ?", billId);
        assertEquals(1, rels.size());
        // The relation is filed under the period of the change date, 2024-03-10, which is 202403.
        assertEquals(fx.periods.get(202403), rels.get(0).get("fchgdateperiodid"));

        new FaChangeCmd(billId).doUnaudit();

        card = fin(finId);
        amount("12000", card.get("foriginalval"));
        amount("0", card.get("fmonthorigvalchg"));
        amount("190", card.get("faccumdepre"));
        // Unaudit brings back the original 12000 with no month change, accumulated 190 and net
        // 12000 - 190 = 11810.
        amount("11810", card.get("fnetamount"));
        assertEquals("CHG", bizStatus(realId));
        assertTrue(Database.query("select * from t_fa_changebak_fin where fchangebillid = ?", billId).isEmpty());
        // The relation row is kept and marked deleted.
        assertEquals("1", Database.query("select fisdeleted from t_fa_future_chg_fin_rel where fchangebillid = ?", billId)
                .get(0).get("fisdeleted"));
    }

    @Test
    void changingARealCardFieldKeepsTheOldVersionAsBackup() {
        DepreFixture fx = new DepreFixture(202403);
        long finId = fx.card("CR" + fx.book, fx.method("7"), "2024-01-15", 202401, 202403, "12000", "600", "120", "190", "2", "95", "190");
        long realId = realId(finId);
        // The name Old is set here so the backup made by the audit can be told apart from the live
        // card.
        Database.update("update t_fa_card_real set fbizstatus = 'CHG', fname = 'Old' where fid = ?", realId);
        long billId = changeBill(fx, finId, "fa_card_real.name", "Old", "New");

        new FaChangeCmd(billId).doAudit();

        assertEquals("New", Database.query("select fname from t_fa_card_real where fid = ?", realId).get(0).get("fname"));
        // The backup shares fmasterid with the live card but has its own id.
        List<Map<String, Object>> backups = Database.query("select * from t_fa_card_real where fmasterid = ? and fid <> ?", realId, realId);
        assertEquals(1, backups.size());
        assertEquals("Old", backups.get(0).get("fname"));
        Map<String, Object> entry = Database.query("select * from t_fa_changerealentry where fid = ?", billId).get(0);
        // After audit, the bill's real entry points at the backup as before-card and at the live
        // card as after-card; unaudit points it back at the live card.
        assertEquals(backups.get(0).get("fid"), entry.get("frealcardid"));
        assertEquals(realId, entry.get("faftrealcardid"));
        // A real card field change leaves the fin amounts as they were.
        amount("12000", fin(finId).get("foriginalval"));

        new FaChangeCmd(billId).doUnaudit();

        assertEquals("Old", Database.query("select fname from t_fa_card_real where fid = ?", realId).get(0).get("fname"));
        assertEquals(realId, Database.query("select * from t_fa_changerealentry where fid = ?", billId).get(0).get("frealcardid"));
        assertEquals("CHG", bizStatus(realId));
    }

    @Test
    void auditOfABillInStatusBReDepreciatesWithItsShorterLife() {
        DepreFixture fx = new DepreFixture(202403);
        long finId = fx.card("CL" + fx.book, fx.method("7"), "2023-05-15", 202305, 202403, "24000", "0", "60", "4000", "10", "0", "800");
        long billId = changeBill(fx, finId, "fa_card_fin.preusingamount", "60", "40");
        // Marks the bill's field rows to adjust depreciation, dated 2024-03-10, with the real card
        // as their master.
        Database.update("update t_fa_changefieldentry set frealcardmasterid = frealcardid, fisadjustdepre = '1', fbizdate = ? where fid = ?",
                date("2024-03-10"), billId);

        new FaChangeCmd(billId).doAudit();

        // dynamic from the change: (24000 - 4000) / (40 - 10)
        amount("666.67", fin(finId).get("fmonthdepre"));
    }

    @Test
    void unauditOfALaterDatedChangePointsTheFinCardBackToTheLiveRealCard() {
        DepreFixture fx = new DepreFixture(202403);
        long finId = fx.card("CF" + fx.book, fx.method("7"), "2024-01-15", 202401, 202403);
        long realId = realId(finId);
        long billId = changeBill(fx, finId, "fa_card_real.name", "", "New");
        // Moves the change date to April, after the book's current period of March.
        Database.update("update t_fa_changebill set fchangedate = ? where fid = ?", date("2024-04-10"), billId);

        new FaChangeCmd(billId).doAudit();
        new FaChangeCmd(billId).doUnaudit();

        // After audit and unaudit, the fin card points at its original real card again.
        assertEquals(realId, realId(finId));
    }

    @Test
    void aRefusedAuditLeavesTheBillInItsEarlierStatus() {
        DepreFixture fx = new DepreFixture(202403);
        long finId = fx.card("CX" + fx.book, fx.method("7"), "2024-01-15", 202401, 202403, "12000", "600", "120", "190", "2", "95", "190");
        long billId = changeBill(fx, finId, "fa_card_fin.preresidualval", "600", "700");
        // Points the fin entry at id 8999, which is not one of this test's cards.
        Database.update("update t_fa_changefinentry set ffincardid = 8999 where fentryid in "
                + "(select fentryid from t_fa_changerealentry where fid = ?)", billId);

        KDBizException refused = assertThrows(KDBizException.class, () -> new FaChangeCmd(billId).doAudit());

        assertTrue(refused.getMessage().contains("8999"));
        // The refused audit leaves the bill in status B.
        assertEquals("B", Database.query("select fbillstatus from t_fa_changebill where fid = ?", billId).get(0).get("fbillstatus"));
    }
}

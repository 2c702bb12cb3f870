/*
 * Checks DefaultCheckTask, which runs a list of check items for one book in March 2024 and logs
 * the outcome. Each item names a business entity. The task writes a log header and one log entry
 * per item, and it advances the book's maximum closed period only when every item passes. The
 * helpers seed a book whose master id equals its own id, a change bill dated 10 March with a given
 * status, and check items for entities registered on demand. The tests then read the log and the
 * book back.
 */
package kd.fi.fa.business.closebook;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Database;
import kd.fi.fa.business.depreciation.support.DepreFixture;

/**
 * The close-book check of one book in March 2024 over the check items of change bills, clear
 * bills and fin cards.
 */
class DefaultCheckTaskTest {

    private static List<DynamicObject> checkItems(String... entities) {
        List<DynamicObject> items = new ArrayList<>();
        for (String entity : entities) {
            // The entity row is inserted only when it is missing, since tests reuse the same
            // entity names and one row per name is enough.
            if (Database.query("select fid from t_meta_entityobject where fid = ?", entity).isEmpty()) {
                Database.update("insert into t_meta_entityobject (fid, fnumber) values (?, ?)", entity, entity);
            }
            long id = Database.newId();
            // Every check item gets a fresh id and a number built from it, so items from different
            // tests never clash.
            Database.update("insert into t_fa_checkitem (fid, fnumber, fbizobjectid) values (?, ?, ?)", id, "CI" + id, entity);
            items.add(BusinessDataServiceHelper.loadSingle(id, "fa_checkitem"));
        }
        return items;
    }

    private static DepreFixture book() {
        DepreFixture fx = new DepreFixture(202403);
        // Sets the book's master id to its own id.
        Database.update("update t_fa_assetbook set fmasterid = fid where fid = ?", fx.book);
        return fx;
    }

    private static void changeBill(DepreFixture fx, String status) {
        Database.update("insert into t_fa_changebill (fid, fbillno, forgid, fbillstatus, fchangedate) values (?, 'CH', ?, ?, ?)",
                Database.newId(), fx.org, status, DepreFixture.date("2024-03-10"));
    }

    private static CheckResult check(DepreFixture fx, List<DynamicObject> items) throws Exception {
        // call() runs the check in the test thread and returns the CheckResult for the given book
        // and period.
        return new DefaultCheckTask<CheckResult>(fx.book, fx.periods.get(202403), fx.loadBook(), items).call();
    }

    private static List<Map<String, Object>> logRows(DepreFixture fx) {
        // Entries are ordered by fseq so that row i lines up with the i-th check item passed in.
        return Database.query("select e.fcheckstatus, e.fbizfilterjson, h.fclosingstatus, h.foptstatus from t_fa_closeopenbooks h"
                + " join t_fa_closeopenbooks_e e on e.fid = h.fid where h.fassetbookid = ? order by e.fseq", fx.book);
    }

    private static long maxClosePeriod(DepreFixture fx) {
        return ((Number) Database.query("select fmxcloseperiodid from t_fa_assetbook where fid = ?", fx.book).get(0)
                .get("fmxcloseperiodid")).longValue();
    }

    @Test
    void unauditedChangeBillInThePeriodFailsThatItemAndPassesTheOthers() throws Exception {
        DepreFixture fx = book();
        // Status "A" leaves the March change bill unaudited, which is what fails the change item.
        changeBill(fx, "A");

        // The item order fa_clearbill, fa_change_dept, fa_card_fin puts the failing item in the
        // middle. This shows that one failure does not stop the items after it.
        CheckResult result = check(fx, checkItems("fa_clearbill", "fa_change_dept", "fa_card_fin"));

        assertFalse(result.isSuccess());
        assertEquals(fx.book, result.getID());
        assertTrue(result.getDescription().contains("org" + fx.org));
        List<Map<String, Object>> rows = logRows(fx);
        assertEquals(3, rows.size());
        // fcheckstatus 1 marks a passed item and 0 a failed one. The failed entry keeps its filter
        // JSON, which names the change date.
        assertEquals(1, rows.get(0).get("fcheckstatus"));
        assertEquals(0, rows.get(1).get("fcheckstatus"));
        assertTrue(((String) rows.get(1).get("fbizfilterjson")).contains("changedate"));
        assertEquals(1, rows.get(2).get("fcheckstatus"));
        // With one item failing, the closing status is F and the book's maximum closed period
        // stays 0.
        assertEquals("F", rows.get(0).get("fclosingstatus"));
        assertEquals(0L, maxClosePeriod(fx));
    }

    @Test
    void allItemsPassingClosesTheBookPeriod() throws Exception {
        DepreFixture fx = book();
        // An audited change bill leaves nothing for the items to object to.
        changeBill(fx, "C");

        CheckResult result = check(fx, checkItems("fa_change_dept", "fa_clearbill", "fa_depreadjustbill", "fa_lease_change_bill"));

        assertTrue(result.isSuccess());
        Map<String, Object> row = logRows(fx).get(0);
        // Closing status S with operation status "1" comes with the book's maximum closed period
        // moving to March.
        assertEquals("S", row.get("fclosingstatus"));
        assertEquals("1", row.get("foptstatus"));
        assertEquals(fx.periods.get(202403), maxClosePeriod(fx));
    }
}

/*
 * Checks how ClearBillGeneratorHelper reports cards whose depreciation was adjusted in the same
 * period as an earlier clear. The constructor seeds one card plus an audited depreciation
 * adjustment of its real card in March, audited at 2024-03-15 10:00. Each test saves an audited
 * clear bill with its own audit time and adjustment flag, then an unaudited one, and passes the
 * unaudited bill to the helper. getCardDepReAdjust maps depreuse id + "_" + real card id to the
 * adjustment's audit time. That map feeds checkDepAdjustAfterFinCardClear, while
 * getAdjustClearCard reports on its own, and both return "" when nothing is found.
 */
package kd.fi.fa.business.clear;

import static kd.fi.fa.business.depreciation.support.DepreFixture.fin;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Database;
import kd.fi.fa.business.depreciation.support.DepreFixture;

/**
 * A clear bill checked against depreciation adjustments of its cards in the clearing period.
 */
class ClearBillGeneratorHelperTest {

    /**
     * These fields are set per instance, and JUnit builds a new instance for each test, so every
     * test gets its own fixture, card and adjustment.
     */
    private final DepreFixture fx = new DepreFixture(202403);
    private final long realId;
    /**
     * The same number is given to the fin card and to the clear bill detail rows, and it starts
     * the expected "number: U" message.
     */
    private final String number = "AD" + fx.book;

    ClearBillGeneratorHelperTest() {
        long finId = fx.card(number, fx.method("7"), "2024-01-15", 202401, 202403, "12000");
        realId = ((Number) fin(finId).get("frealcardid")).longValue();
        long adjust = Database.newId();
        Database.update("insert into t_fa_depreadjustbill (fid, fbillno, forgid, fdepreuseid, fperiodid, fbillstatus, fauditdate)"
                + " values (?, ?, ?, ?, ?, 'C', ?)", adjust, "ADJ" + adjust, fx.org, fx.depreUse, fx.periods.get(202403),
                Timestamp.valueOf("2024-03-15 10:00:00"));
        Database.update("insert into t_fa_depreadjustentry (fentryid, fid, fseq, frealcardid) values (?, ?, 1, ?)", Database.newId(), adjust, realId);
        // The name U is what the helper's messages show after the card number.
        Database.update("update t_fa_depreuse set fname = 'U' where fid = ?", fx.depreUse);
    }

    /** A clear bill of the fixture's card in March 2024, saved with the given status and audit time. */
    private DynamicObject clearBill(String billStatus, String auditDate, boolean adjustDepre) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("fa_clearbill");
        bill.set("billno", "CL" + Database.newId());
        bill.set("org_id", fx.org);
        bill.set("billstatus", billStatus);
        bill.set("clearperiod_id", fx.periods.get(202403));
        if (auditDate != null) {
            bill.set("auditdate", Timestamp.valueOf(auditDate));
        }
        DynamicObject row = bill.getDynamicObjectCollection("detail_entry").addNew();
        row.set("realcard_id", realId);
        row.set("depreuse_id", fx.depreUse);
        row.set("number", number);
        row.set("isadjustdepre", adjustDepre);
        SaveServiceHelper.save(new DynamicObject[]{bill});
        // The bill is reloaded after saving, so the helper sees it as it was persisted, with its
        // primary key set.
        return BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "fa_clearbill");
    }

    @Test
    void anAuditedClearAfterTheAdjustmentIsReported() {
        // This clear was audited on the 16th, after the adjustment on the 15th, and it is flagged
        // as adjusting depreciation. Both checks on the later bill must therefore name the card.
        clearBill("C", "2024-03-16 09:00:00", true);
        DynamicObject bill = clearBill("A", null, false);

        Map<String, java.util.Date> adjusted = ClearBillGeneratorHelper.getCardDepReAdjust(bill);

        assertEquals(1, adjusted.size());
        // The map key joins the depreciation use id and the real card id with an underscore, and
        // its value is the adjustment's audit time.
        assertEquals(Timestamp.valueOf("2024-03-15 10:00:00").getTime(), adjusted.get(fx.depreUse + "_" + realId).getTime());
        assertTrue(ClearBillGeneratorHelper.checkDepAdjustAfterFinCardClear(bill, adjusted).contains(number + ": U"));
        assertTrue(ClearBillGeneratorHelper.getAdjustClearCard(bill).contains(number + ": U"));
    }

    @Test
    void aClearAuditedBeforeTheAdjustmentWithoutAdjustedDepreciationPasses() {
        // This clear was audited on the 14th, before the adjustment, and it is not flagged as
        // adjusting depreciation. Both checks return an empty string.
        clearBill("C", "2024-03-14 09:00:00", false);
        DynamicObject bill = clearBill("A", null, false);

        assertEquals("", ClearBillGeneratorHelper.checkDepAdjustAfterFinCardClear(bill, ClearBillGeneratorHelper.getCardDepReAdjust(bill)));
        assertEquals("", ClearBillGeneratorHelper.getAdjustClearCard(bill));
    }
}

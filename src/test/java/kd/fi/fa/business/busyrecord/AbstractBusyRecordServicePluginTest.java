/*
 * Runs the busy-record operation plug-in through the host's event order on bills built from a
 * DepreFixture, then reads t_fa_busy_chg_record and its entry table by SQL to check what was
 * written. Each test makes its own fixture for period 202403 and saves a bill dated inside that
 * period, so records can find rows by the saved bill's primary key. The cases are a repeated
 * submit followed by an audit of one clear bill, a change bill whose row names no depreciation
 * use, a clear bill flagged as tax business, and a save followed by a delete.
 */
package kd.fi.fa.business.busyrecord;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Database;
import kd.fi.fa.business.depreciation.support.DepreFixture;

/**
 * Busy-period change records written by the operation plug-in as the host runs save, submit,
 * audit and delete on a clear bill.
 */
class AbstractBusyRecordServicePluginTest {

    /** A saved clear bill of one card of the fixture's book, dated 20 March 2024. */
    private static DynamicObject clearBill(DepreFixture fx, boolean taxBusy) {
        // A fresh id makes the card number differ on each call; the fin card id is used only to
        // read the card's frealcardid for the detail row.
        long finId = fx.card("BR" + Database.newId(), fx.method("7"), "2024-01-15", 202401, 202403, "12000");
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("fa_clearbill");
        bill.set("billno", "CL" + finId);
        bill.set("org_id", fx.org);
        bill.set("billstatus", "A");
        bill.set("cleardate", DepreFixture.date("2024-03-20"));
        // True marks the bill as tax business, the case where taxBusinessBillWritesNoRecord
        // expects no record.
        bill.set("taxbusy", taxBusy);
        DynamicObject row = bill.getDynamicObjectCollection("detail_entry").addNew();
        // The row points at the real card, not the fin card, and carries the fixture's
        // depreciation use, which the submit test expects back in fdepreuseid.
        row.set("realcard_id", DepreFixture.fin(finId).get("frealcardid"));
        row.set("depreuse_id", fx.depreUse);
        row.set("clearqty", BigDecimal.ONE);
        // Saving gives the bill the primary key that records filters on through fbillid.
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return bill;
    }

    /** Runs the plug-in's events in the host's order for one operation. */
    private static void operate(String operationKey, DynamicObject bill) {
        DynamicObject[] bills = {bill};
        // A new plug-in per call, so instance fields never carry over from one operation to the
        // next.
        AbstractBusyRecordServicePlugin plugin = new AbstractBusyRecordServicePlugin();
        // The entity type comes from the bill's own entity name, so the same helper serves both
        // fa_clearbill and fa_change_dept.
        plugin.setBillEntityType(EntityMetadataCache.getDataEntityType(bill.getDataEntityType().getName()));
        plugin.onPreparePropertys(new PreparePropertysEventArgs());
        plugin.onAddValidators(new AddValidatorsEventArgs(bills));
        plugin.beforeExecuteOperationTransaction(new BeforeOperationArgs(bills));
        plugin.beginOperationTransaction(new BeginOperationTransactionArgs(bills));
        // Only this last event receives the operation key; the earlier events see just the bills.
        plugin.endOperationTransaction(new EndOperationTransactionArgs(operationKey, bills));
    }


    private static List<Map<String, Object>> records(DynamicObject bill) {
        return Database.query("select * from t_fa_busy_chg_record where fbillid = ?", bill.getPkValue());
    }

    @Test
    void submitThenAuditKeepsOneRecordWithThePeriodAndStatusOfTheBill() {
        DepreFixture fx = new DepreFixture(202403);
        DynamicObject bill = clearBill(fx, false);
        // operate does not touch billstatus, so the test sets the status the bill would have when
        // submitted.
        bill.set("billstatus", "B");
        operate("submit", bill);
        // The second submit must not add a row: one record is expected below.
        operate("submit", bill);

        List<Map<String, Object>> rows = records(bill);
        assertEquals(1, rows.size());
        Map<String, Object> record = rows.get(0);
        // The bill is dated 2024-03-20, so the record falls in the fixture's period 202403.
        assertEquals(fx.periods.get(202403), record.get("fperiodid"));
        assertEquals(fx.depreUse, record.get("fdepreuseid"));
        assertEquals("B", record.get("fbillstatus"));
        assertEquals("7", record.get("fauditasynstatus"));
        // The entry table holds the real card's master id, found here through the record's fid.
        long masterId = ((Number) Database.query("select frealcardmasterid from t_fa_busy_chg_record_e where fid = ?",
                record.get("fid")).get(0).get("frealcardmasterid")).longValue();
        assertEquals(((DynamicObject) bill.getDynamicObjectCollection("detail_entry").get(0).get("realcard")).getLong("masterid"), masterId);

        bill.set("billstatus", "C");
        bill.set("auditdate", DepreFixture.date("2024-03-25"));
        operate("audit", bill);

        // Audit changes the same record rather than adding one, moving its status to C.
        record = records(bill).get(0);
        assertEquals("C", record.get("fbillstatus"));
        assertEquals("0", record.get("fauditasynstatus"));
        // Audit also writes one t_fa_rpt_mediate row for the bill.
        assertEquals(1, Database.query("select * from t_fa_rpt_mediate where fbillid = ?", bill.getPkValue()).size());
    }

    @Test
    void changeBillRowWithoutDepreUseIsRecordedInTheOrgsBook() {
        DepreFixture fx = new DepreFixture(202403);
        long finId = fx.card("BC" + Database.newId(), fx.method("7"), "2024-01-15", 202401, 202403, "12000");
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("fa_change_dept");
        bill.set("org_id", fx.org);
        bill.set("billstatus", "B");
        bill.set("changedate", DepreFixture.date("2024-03-20"));
        DynamicObject row = bill.getDynamicObjectCollection("fieldentry").addNew();
        row.set("field", "fa_card_real.headusedept");
        // Only the real card is set on the row, no depreciation use; the record must still get the
        // depreciation use of the org's book, fx.depreUse here.
        row.set("realcard1_id", DepreFixture.fin(finId).get("frealcardid"));
        SaveServiceHelper.save(new DynamicObject[]{bill});
        operate("submit", bill);
        assertEquals(fx.depreUse, records(bill).get(0).get("fdepreuseid"));
    }

    @Test
    void taxBusinessBillWritesNoRecord() {
        DynamicObject bill = clearBill(new DepreFixture(202403), true);
        operate("submit", bill);
        // A bill flagged as tax business leaves no record at all after submit.
        assertTrue(records(bill).isEmpty());
    }

    @Test
    void deleteMarksTheRecordDeleted() {
        DynamicObject bill = clearBill(new DepreFixture(202403), false);
        // Save comes first so that a record exists for delete to mark.
        operate("save", bill);
        operate("delete", bill);
        // Delete keeps the row and sets its fisdelete to 1.
        assertEquals("1", records(bill).get(0).get("fisdelete"));
    }
}

/*
 * Tests FaChangeBillUtil with fa_change_dept bills built in memory; their field rows name a card
 * property as topic.field and carry before and after text. Cards, books and depreciation uses come
 * from DepreFixture, and extra rows such as change items, change types, inventory records and
 * later fin-card versions are inserted with Database.update. Bills are passed straight to the
 * util, or first saved with SaveServiceHelper where the util reads stored bills. Assertions then
 * inspect the entries, sets, dates or grid styles the util produced.
 */
package kd.fi.fa.business.utils;

import static kd.fi.fa.business.depreciation.support.DepreFixture.date;
import static kd.fi.fa.business.depreciation.support.DepreFixture.fin;
import static kd.fi.fa.business.operate.support.Amounts.amount;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.ControlFilter;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Database;
import kd.fi.fa.business.depreciation.support.DepreFixture;
import kd.fi.fa.business.enums.BusyTypeDetailEnum;

/**
 * Change-bill values, main/other-book entries, later change bills, inventory records and form helpers of FaChangeBillUtil.
 */
class FaChangeBillUtilTest {

    /**
     * rows is read in groups of four strings (field, before value, after value, real-card id), so
     * each four strings add one field row.
     */
    private static DynamicObject bill(long orgId, String billStatus, String changeDate, String chTypeDetail, String... rows) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("fa_change_dept");
        bill.set("billno", "CB" + Database.newId());
        bill.set("org_id", orgId);
        bill.set("billstatus", billStatus);
        bill.set("changedate", date(changeDate));
        bill.set("chtypedetail", chTypeDetail);
        DynamicObjectCollection fieldEntries = bill.getDynamicObjectCollection("fieldentry");
        for (int i = 0; i < rows.length; i += 4) {
            DynamicObject row = fieldEntries.addNew();
            row.set("field", rows[i]);
            row.set("beforevalue", rows[i + 1]);
            row.set("aftervalue", rows[i + 2]);
            row.set("realcard1_id", Long.valueOf(rows[i + 3]));
        }
        return bill;
    }

    @Test
    void valuesAreParsedByPropertyTypeAndRowsClassified() {
        // Values are typed by the property after the topic: originalval parses to BigDecimal,
        // depreuse to a Long id, capitdate to a Date, and number stays a String. Empty text gives
        // null in the decimal and reference cases.
        assertEquals(new BigDecimal("12.5"), FaChangeBillUtil.parseValue("fa_card_fin.originalval", "12.5"));
        assertNull(FaChangeBillUtil.parseValue("fa_card_fin.originalval", ""));
        assertEquals(77L, FaChangeBillUtil.parseValue("fa_card_fin.depreuse", "77"));
        assertNull(FaChangeBillUtil.parseValue("fa_card_fin.depreuse", ""));
        assertEquals(date("2024-03-01").getTime(), ((Date) FaChangeBillUtil.parseValue("fa_card_fin.capitdate", "2024-03-01")).getTime());
        assertEquals("A-1", FaChangeBillUtil.parseValue("fa_card_real.number", "A-1"));

        DepreFixture fx = new DepreFixture(202403);
        long finId = fx.card("CU" + fx.book, fx.method("7"), "2024-01-15", 202401, 202403, "12000");
        DynamicObject card = BusinessDataServiceHelper.loadSingle(finId, "fa_card_fin");
        assertEquals(0, new BigDecimal("12000").compareTo((BigDecimal) FaChangeBillUtil.getValueFromDy(card, "originalval")));
        assertEquals(fx.depreUse, FaChangeBillUtil.getValueFromDy(card, "depreuse"));
        // For capitdate, getValueFromDy returns text formatted as yyyy-MM-dd, not a Date.
        assertEquals("2024-01-15", FaChangeBillUtil.getValueFromDy(card, "capitdate"));

        long realId = ((Number) fin(finId).get("frealcardid")).longValue();
        DynamicObjectCollection rows = bill(fx.org, "A", "2024-03-10", "1", "fa_card_real.name", "a", "b", String.valueOf(realId))
                .getDynamicObjectCollection("fieldentry");
        // Rows touching only fa_card_real give REAL_CHG. Adding one fa_card_fin row makes the
        // result REAL_FIN_CHG, and groupFieldEntry then yields two groups for these two rows.
        assertEquals(BusyTypeDetailEnum.REAL_CHG, FaChangeBillUtil.getChangeTypeDetail(rows));
        rows.addNew().set("field", "fa_card_fin.originalval");
        assertEquals(BusyTypeDetailEnum.REAL_FIN_CHG, FaChangeBillUtil.getChangeTypeDetail(rows));
        assertEquals(2, FaChangeBillUtil.groupFieldEntry(rows).size());

        // a reference emptied is a change only where changeNo allows it
        DynamicObject emptied = bill(fx.org, "A", "2024-03-10", "1", "fa_card_real.headusedept", "101", "", String.valueOf(realId))
                .getDynamicObjectCollection("fieldentry").get(0);
        assertFalse(FaChangeBillUtil.checkChangeStatus(emptied, false));
        assertTrue(FaChangeBillUtil.checkChangeStatus(emptied, true));
    }

    /**
     * Registers a change item whose topic and number match the topic.field text of a field row.
     */
    private static long changeItem(String topic, String number) {
        long id = Database.newId();
        Database.update("insert into t_fa_change_item (fid, fnumber, ftopic) values (?, ?, ?)", id, number, topic);
        return id;
    }

    /**
     * Unlike bill(), this also sets the row's fin card and depreciation use; the test relies on
     * the depreciation use to decide which entry a row lands in.
     */
    private static DynamicObject fieldRow(DynamicObject bill, String field, String before, String after, long realId, long finId, long depreUse) {
        DynamicObject row = bill.getDynamicObjectCollection("fieldentry").addNew();
        row.set("field", field);
        row.set("beforevalue", before);
        row.set("aftervalue", after);
        row.set("realcard1_id", realId);
        row.set("fincard1_id", finId);
        row.set("depreuse1_id", depreUse);
        return row;
    }

    @Test
    void fieldRowsAreSpreadIntoMainAndOtherBookEntries() {
        DepreFixture fx = new DepreFixture(202403);
        long finId = fx.card("SP" + fx.book, fx.method("7"), "2024-01-15", 202401, 202403, "12000");
        long realId = ((Number) fin(finId).get("frealcardid")).longValue();
        long otherUse = Database.newId();
        Database.update("insert into t_fa_depreuse (fid, fnumber) values (?, ?)", otherUse, "U" + otherUse);
        long valItem = changeItem("fa_card_fin", "originalval");
        long deptItem = changeItem("fa_card_real", "headusedept");
        long type = Database.newId();
        Database.update("insert into t_fa_changetype (fid, fnumber) values (?, ?)", type, "T" + type);
        // The change type lists both items, so the bill's changeitem entry gets headusedept even
        // though no field row names it.
        Database.update("insert into t_fa_changetype_entry (fentryid, fid, fseq, fchangeitemid) values (?, ?, 1, ?), (?, ?, 2, ?)",
                Database.newId(), type, valItem, Database.newId(), type, deptItem);
        DynamicObject bill = bill(fx.org, "A", "2024-03-10", "2");
        bill.set("changetype_id", type);
        // Two rows for the same card: the one under the book's depreciation use lands in
        // main_changebillentry, and the one under otherUse lands in other_changebillentry.
        fieldRow(bill, "fa_card_fin.originalval", "12000", "15000", realId, finId, fx.depreUse).set("reason", "raise");
        fieldRow(bill, "fa_card_fin.originalval", "12000", "11000", realId, finId, otherUse);

        FaChangeBillUtil.addField2ChangeEntry(bill, fx.loadBook());

        assertEquals(new HashSet<>(Arrays.asList(valItem, deptItem)), bill.getDynamicObjectCollection("changeitem").stream()
                .map(r -> r.getLong("fbasedataid_id")).collect(Collectors.toSet()));
        DynamicObjectCollection main = bill.getDynamicObjectCollection("main_changebillentry");
        assertEquals(1, main.size());
        DynamicObject m = main.get(0);
        assertEquals(realId, m.getLong("m_realcard_id"));
        assertEquals("raise", m.getString("m_reason"));
        amount("12000", m.get("m_bef_originalval"));
        amount("15000", m.get("m_aft_originalval"));
        // The change is after minus before: 15000 - 12000 = 3000 here, and 11000 - 12000 = -1000
        // for the other-book row.
        amount("3000", m.get("m_originalval_chg"));
        // an item without a field row shows the card's value before; after stays empty (org keeps no change-empty setting)
        assertEquals(fx.org, m.getLong("m_bef_headusedept_id"));
        assertEquals(0L, m.getLong("m_aft_headusedept_id"));
        DynamicObjectCollection other = bill.getDynamicObjectCollection("other_changebillentry");
        assertEquals(1, other.size());
        assertEquals(otherUse, other.get(0).getLong("o_depreuse_id"));
        amount("-1000", other.get(0).get("o_originalval_chg"));

        // Repeating the call on the same bill must not add a second main row.
        FaChangeBillUtil.addField2ChangeEntry(bill, fx.loadBook());
        assertEquals(1, main.size());
    }

    @Test
    void laterRealChangeBillsAndConfirmedAccountDatesAreFound() {
        DepreFixture fx = new DepreFixture(202403);
        long finId = fx.card("FU" + fx.book, fx.method("7"), "2024-01-15", 202401, 202403, "12000");
        long realId = ((Number) fin(finId).get("frealcardid")).longValue();
        Map<Long, String> realId2Number = Collections.singletonMap(realId, "FU" + fx.book);
        Date periodEnd = date("2024-03-31");
        // Before any bill is saved, the check returns null rather than an empty set.
        assertNull(FaChangeBillUtil.checkhaveFutureRealChangeBill(fx.org, periodEnd, realId2Number));

        // The saved bill is audited (status C) and dated 2024-04-02, after the period end
        // 2024-03-31. It changes realaccountdate, so the card shows up as having a later change
        // bill and as having a confirmed account date.
        SaveServiceHelper.save(new DynamicObject[]{
                bill(fx.org, "C", "2024-04-02", "1", "fa_card_real.realaccountdate", "2024-01-15", "2024-01-20", String.valueOf(realId))});

        assertEquals(Collections.singleton("FU" + fx.book), FaChangeBillUtil.checkhaveFutureRealChangeBill(fx.org, periodEnd, realId2Number));
        assertEquals(Collections.singletonList(realId), FaChangeBillUtil.getAccdatedList(Collections.singletonList(realId)));
        assertTrue(FaChangeBillUtil.getIsAccdate(realId));
    }

    @Test
    void inventoryRecordsFollowTheUserOfTheChangeBill() {
        DepreFixture fx = new DepreFixture(202403);
        long finId = fx.card("IN" + fx.book, fx.method("7"), "2024-01-15", 202401, 202403, "12000");
        long realId = ((Number) fin(finId).get("frealcardid")).longValue();
        long record = Database.newId();
        long done = Database.newId();
        // Two records of the same card both start with user 11. Only the one in state B follows
        // the bill's headuseperson change from 11 to 22, and unaudit puts 11 back.
        Database.update("insert into t_fa_inventory_record (fid, frealcardid, fheadusepersonid, finventorystate) values (?, ?, 11, 'B')", record, realId);
        Database.update("insert into t_fa_inventory_record (fid, frealcardid, fheadusepersonid, finventorystate) values (?, ?, 11, 'C')", done, realId);
        DynamicObject bill = bill(fx.org, "C", "2024-03-10", "1", "fa_card_real.headuseperson", "11", "22", String.valueOf(realId));
        SaveServiceHelper.save(new DynamicObject[]{bill});
        // The bill is reloaded after saving, so the util receives it in stored form with its
        // primary key.
        DynamicObject[] bills = {BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "fa_change_dept")};

        FaChangeBillUtil.updateInventoryRecord(bills);
        assertEquals(22L, user(record));
        assertEquals(11L, user(done));

        FaChangeBillUtil.updateInventoryRecordUnaudit(bills);
        assertEquals(11L, user(record));
    }

    private static long user(long recordId) {
        List<Map<String, Object>> rows = Database.query("select fheadusepersonid from t_fa_inventory_record where fid = ?", recordId);
        return ((Number) rows.get(0).get("fheadusepersonid")).longValue();
    }

    @Test
    void controlFilterValuesAreFlattenedAndExportLayoutRecognised() {
        // Filter values mix a Java list, a JSON array, a plain string and an empty string. The
        // first element of each list is kept and the empty strings drop out, giving {1L, 2, "3"};
        // a key with no filter gives an empty set.
        Map<String, ControlFilter> filters = Collections.singletonMap("org",
                new ControlFilter(Arrays.asList(Arrays.asList(1L, ""), JSONArray.parseArray("[2,\"\"]"), "3", "")));
        assertEquals(new HashSet<>(Arrays.asList(1L, 2, "3")), FaChangeBillUtil.getValuesFromControlFilter(filters, "org"));
        assertTrue(FaChangeBillUtil.getValuesFromControlFilter(filters, "depreuse").isEmpty());

        DynamicObject changeBill = BusinessDataServiceHelper.newDynamicObject("fa_change_dept");
        DynamicObject card = BusinessDataServiceHelper.newDynamicObject("fa_card_fin");
        // The export event counts as the main/other entry template when its rows are fa_card_fin
        // objects, and not when they are change bills.
        assertFalse(FaChangeBillUtil.isMainOtherEntryTemplate(new AfterQueryOfExportEvent(new DynamicObject[]{changeBill})));
        assertTrue(FaChangeBillUtil.isMainOtherEntryTemplate(new AfterQueryOfExportEvent(new DynamicObject[]{card})));
    }

    @Test
    void changedAfterCellsAreMarkedBlueAndUnchangedOnesWhite() {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("fa_change_dept");
        bill.getDynamicObjectCollection("changeitem").addNew().set("fbasedataid_id", changeItem("fa_card_fin", "originalval"));
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("main_changebillentry");
        // Row 1 changes 100 to 150. Row 2 differs only in scale, 100 against 100.00, and is still
        // styled as unchanged.
        String[][] values = {{"100", "150"}, {"100", "100.00"}};
        for (int i = 0; i < values.length; i++) {
            DynamicObject row = rows.addNew();
            row.set("seq", i + 1);
            row.set("m_bef_originalval", values[i][0]);
            row.set("m_aft_originalval", values[i][1]);
        }
        // Each implemented model method answers from the in-memory bill.
        IDataModel model = new IDataModel() {
            public DynamicObject getDataEntity() {
                return bill;
            }

            public DynamicObject getDataEntity(boolean includeEntry) {
                return bill;
            }

            public Object getValue(String key) {
                return bill.get(key);
            }

            public DynamicObjectCollection getEntryEntity(String entryKey) {
                return bill.getDynamicObjectCollection(entryKey);
            }
        };
        EntryGrid grid = new EntryGrid();

        FaChangeBillUtil.setEntryCellStyleChange(false, false, model, grid, "changeitem", "main_changebillentry", "m_", null, null);

        // The after cell of grid row 0 gets background #DEE5F7 and that of row 1 gets #ffffff;
        // grid rows count from 0, while seq starts at 1.
        assertEquals(Arrays.asList("m_aft_originalval@0#DEE5F7", "m_aft_originalval@1#ffffff"), grid.getCellStyles().stream()
                .map(c -> c.getFieldKey() + "@" + c.getRow() + c.getBackColor()).collect(Collectors.toList()));
    }

    @Test
    void finCardOfTheCurrentPeriodIsNotReplacedByALaterVersion() {
        DepreFixture fx = new DepreFixture(202403);
        long finId = fx.card("LV" + fx.book, fx.method("7"), "2024-01-15", 202401, 202403, "12000");
        long realId = ((Number) fin(finId).get("frealcardid")).longValue();
        long later = Database.newId();
        // Ending the current card at period 202404 and inserting a version from 202404 with the
        // open end period 99999999999 gives two versions. The lookup for the book must still
        // return the original id.
        Database.update("update t_fa_card_fin set fendperiodid = ? where fid = ?", fx.periods.get(202404), finId);
        Database.update("insert into t_fa_card_fin (fid, fnumber, forg, frealcardid, frealcardmasterid, fassetbookid, fdepreuseid,"
                + " fbizperiodid, fendperiodid, foriginalval) values (?, ?, ?, ?, ?, ?, ?, ?, 99999999999, 15000)",
                later, "LV" + fx.book, fx.org, realId, realId, fx.book, fx.depreUse, fx.periods.get(202404));
        Map<Object, DynamicObject> realCards = Collections.singletonMap(realId, BusinessDataServiceHelper.loadSingle(realId, "fa_card_real"));

        Map<String, DynamicObject> cards = FaChangeBillUtil.getFinCardByRealAndBook(Collections.singletonList(realId), realCards,
                Collections.singletonList(fx.loadBook()), null);

        // Result keys join the real-card id and the depreciation-use id with an underscore.
        assertEquals(finId, cards.get(realId + "_" + fx.depreUse).getPkValue());
    }
}

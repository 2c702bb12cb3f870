/*
 * Checks DepreSplitSum's split and summary for one period, using rows built by DepreFixture and
 * read back with SQL. Each test builds its own fixture whose current period is March 2024 and
 * whose card depreciates 95 a month. It then calls updateDepreSplit4ChangeBill,
 * updateDepreSplit4SetUp or deduct and checks the detail rows, the t_fa_depre summaries and their
 * t_fa_depresplitsum entries. Amounts are compared through dec, so scale does not matter.
 * Summaries are listed by fid, and the tests take index 1 as the summary a re-split adds.
 */
package kd.fi.fa.business.depretask;

import static kd.fi.fa.business.depreciation.support.DepreFixture.dec;
import static kd.fi.fa.business.depreciation.support.DepreFixture.fin;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Database;
import kd.fi.fa.business.depreciation.support.DepreFixture;
import kd.fi.fa.business.enums.SplitMode;

/**
 * The depreciation split of a period and its summary bill, as FaChangeCmd and GeneralAsynOp call it.
 */
class DepreSplitSumTest {

    /**
     * Returns every summary of the fixture's org in the period, ordered by fid. The list is empty
     * before any split.
     */
    private static List<Map<String, Object>> sums(DepreFixture fx, long periodId) {
        return Database.query("select * from t_fa_depre where forgid = ? and fperiodid = ? order by fid", fx.org, periodId);
    }

    @Test
    void splitsTheMonthDepreciationToTheUsingDepartment() {
        DepreFixture fx = new DepreFixture(202403);
        long march = fx.periods.get(202403);
        // The card has original value 12000, residual 600, 120 months, accumulated 190, 2 months
        // depreciated, 95 this month and 190 this year. Its business period is March, the current
        // period.
        long finId = fx.card("SP" + fx.book, fx.method("7"), "2024-01-15", 202401, 202403, "12000", "600", "120", "190", "2", "95", "190");
        Long masterId = (Long) fin(finId).get("frealcardmasterid");

        // With no split setup for this card, the assertions expect the whole 95 on one entry. That
        // entry's department is the org, because the fixture sets the card's using department to
        // the org id.
        new DepreSplitSum().updateDepreSplit4ChangeBill(fx.org, fx.depreUse, march, Collections.singleton(masterId));

        List<Map<String, Object>> details = Database.query("select * from t_fa_depresplitdetail where fperiodid = ?", march);
        assertEquals(1, details.size());
        List<Map<String, Object>> sums = sums(fx, march);
        assertEquals(1, sums.size());
        assertEquals(new BigDecimal("95"), dec(sums.get(0).get("ftotaldepreamount")));
        List<Map<String, Object>> entries = Database.query("select * from t_fa_depresplitsum where fid = ?", sums.get(0).get("fid"));
        assertEquals(1, entries.size());
        assertEquals(fx.org, entries.get(0).get("ftotalsplitdeptid"));
        assertEquals(new BigDecimal("95"), dec(entries.get(0).get("ftotalsplitamount")));
    }

    @Test
    void aCardVersionBegunInAnEarlierPeriodIsSplitToo() {
        DepreFixture fx = new DepreFixture(202403);
        long march = fx.periods.get(202403);
        // The card's business period is February while the book is in March. The null master
        // filter still picks the card up, and March's summary gets its 95.
        fx.card("EV" + fx.book, fx.method("7"), "2024-01-15", 202401, 202402, "12000", "600", "120", "190", "2", "95", "190");

        new DepreSplitSum().updateDepreSplit4ChangeBill(fx.org, fx.depreUse, march, null);

        assertEquals(new BigDecimal("95"), dec(sums(fx, march).get(0).get("ftotaldepreamount")));
    }

    @Test
    void reSplitEitherReplacesTheSummaryOrAddsTheDifference() {
        DepreFixture fx = new DepreFixture(202403);
        long march = fx.periods.get(202403);
        long finId = fx.card("RS" + fx.book, fx.method("7"), "2024-01-15", 202401, 202403, "12000", "600", "120", "190", "2", "95", "190");
        DepreSplitSum splitSum = new DepreSplitSum();
        // a re-split only touches periods that already have a summary
        splitSum.updateDepreSplit4SetUp(fx.org, fx.depreUse, march, march, true, null, false, SplitMode.DELEINCOUCHER);
        // No summary existed yet, so the re-split created none.
        assertEquals(0, sums(fx, march).size());
        splitSum.updateDepreSplit4ChangeBill(fx.org, fx.depreUse, march, null);
        // Month depreciation is changed in the database after the first split, so the next
        // re-split must see a new amount of 100.
        Database.update("update t_fa_card_fin set fmonthdepre = 100 where fid = ?", finId);

        // delete mode: the old summary (no voucher) is replaced
        splitSum.updateDepreSplit4SetUp(fx.org, fx.depreUse, march, march, true, null, false, SplitMode.DELEINCOUCHER);
        assertEquals(1, sums(fx, march).size());
        assertEquals(new BigDecimal("100"), dec(sums(fx, march).get(0).get("ftotaldepreamount")));

        // reverse mode: the old summary stays and a new one carries the difference
        Database.update("update t_fa_card_fin set fmonthdepre = 110 where fid = ?", finId);
        // The re-split reruns in reverse mode with no end period. The old summary of 100 stays,
        // and a second summary carries 110 - 100 = 10.
        splitSum.updateDepreSplit4SetUp(fx.org, fx.depreUse, march, null, true, null, false, SplitMode.DETAILADDREVERSE);
        List<Map<String, Object>> sums = sums(fx, march);
        assertEquals(2, sums.size());
        // Index 1 is the added summary, because the list is ordered by fid.
        assertEquals(new BigDecimal("10"), dec(sums.get(1).get("ftotaldepreamount")));
    }

    @Test
    void deductDropsTheDetailOfACardWithNoVersionLeft() {
        DepreFixture fx = new DepreFixture(202403);
        long march = fx.periods.get(202403);
        fx.card("E001" + fx.book, fx.method("7"), "2024-01-15", 202401, 202403, "12000", "600", "120", "190", "2", "95", "190");
        // The second card depreciates 285 a month, so the first split totals 95 + 285 = 380.
        long gone = fx.card("E002" + fx.book, fx.method("7"), "2024-01-15", 202401, 202403, "36000", "1800", "120", "570", "2", "285", "570");
        DepreSplitSum splitSum = new DepreSplitSum();
        splitSum.updateDepreSplit4ChangeBill(fx.org, fx.depreUse, march, null);
        // The card is loaded before its row is deleted, because deduct takes the object while the
        // database no longer holds any version of the card. Its share drops out, leaving 95.
        DynamicObject removed = BusinessDataServiceHelper.loadSingle(gone, "fa_card_fin");
        Database.update("delete from t_fa_card_fin where fid = ?", gone);

        splitSum.deduct(new DynamicObject[] {removed}, true, false);

        List<Map<String, Object>> sums = sums(fx, march);
        assertEquals(1, sums.size());
        assertEquals(new BigDecimal("95"), dec(sums.get(0).get("ftotaldepreamount")));
    }

    @Test
    void anAuditedSetupSplitsByItsRatiosAndARefreshAddsTheChange() {
        DepreFixture fx = new DepreFixture(202403);
        long march = fx.periods.get(202403);
        long finId = fx.card("ST" + fx.book, fx.method("7"), "2024-01-15", 202401, 202403, "12000", "600", "120", "190", "2", "95", "190");
        Long masterId = (Long) fin(finId).get("frealcardmasterid");
        // The split setup covers this card's master from January 2024, has status 'C', and holds
        // two entries with cost centre 7 and ratios 60 and 40.
        long setup = Database.newId();
        Database.update("insert into t_fa_depresplitsetup (fid, forgid, frealcardid, fdepreuseid, fbeginperiodid, fendperiodid, fstatus)"
                + " values (?, ?, ?, ?, ?, 99999999999, 'C')", setup, fx.org, masterId, fx.depreUse, fx.periods.get(202401));
        long[] depts = {Database.newId(), Database.newId()};
        for (int i = 0; i < 2; i++) {
            Database.update("insert into t_fa_depresplitsetupentry (fentryid, fid, fseq, fsplitdeptid, fcostcentrerid, fratio)"
                    + " values (?, ?, ?, ?, ?, ?)", Database.newId(), setup, i + 1, depts[i], 7L, i == 0 ? 60 : 40);
        }
        // An assist type whose value source is bd_customer is attached to the setup, and the
        // summary's assist entry must carry that source.
        long assType = Database.newId();
        Database.update("insert into t_bd_asstacttype (fid, fvaluesourceid) values (?, 'bd_customer')", assType);
        Database.update("insert into t_fa_depresplitsetup_asstypes (fpkid, fid, fbasedataid) values (?, ?, ?)", Database.newId(), setup, assType);
        DepreSplitSum splitSum = new DepreSplitSum();
        splitSum.updateDepreSplit4ChangeBill(fx.org, fx.depreUse, march, Collections.singleton(masterId));
        // With ratios 60 and 40, 95 splits into 57 and 38.
        assertEquals("57,38", amounts(sums(fx, march).get(0), depts));
        List<Map<String, Object>> assEntries = Database.query("select fasstype from t_fa_depresum_assentry where fid = ?", sums(fx, march).get(0).get("fid"));
        assertEquals(Collections.singletonList(Collections.singletonMap("fasstype", "bd_customer")), assEntries);

        // 50.5/49.5 of 95: the first row rounds to 47.98 and the last takes the rest 47.02
        Database.update("update t_fa_depresplitsetupentry set fratio = case fseq when 1 then 50.5 else 49.5 end where fid = ?", setup);
        // The new split is 47.98 and 47.02. Reverse mode adds only the change: 47.98 - 57 = -9.02
        // and 47.02 - 38 = 9.02.
        splitSum.updateDepreSplit4SetUp(fx.org, fx.depreUse, march, 99999999999L, true, Collections.singleton(masterId), false,
                SplitMode.DETAILADDREVERSE);
        assertEquals("-9.02,9.02", amounts(sums(fx, march).get(1), depts));
    }

    /**
     * Joins the amounts of the summary's entries for the given departments, in array order, using
     * cost centre 7. get(0) throws when a department has no entry.
     */
    private static String amounts(Map<String, Object> sum, long[] depts) {
        StringBuilder text = new StringBuilder();
        for (long dept : depts) {
            Map<String, Object> entry = Database.query("select * from t_fa_depresplitsum where fid = ? and ftotalsplitdeptid = ?"
                    + " and fcostcentrerid = 7", sum.get("fid"), dept).get(0);
            // A comma goes only between amounts, e.g. "57,38".
            text.append(text.length() > 0 ? "," : "").append(dec(entry.get("ftotalsplitamount")).toPlainString());
        }
        return text.toString();
    }
}

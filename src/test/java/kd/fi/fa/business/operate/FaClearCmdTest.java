/*
 * Runs clear bills through FaClearCmd's audit and then unaudit, against cards that DepreFixture
 * builds for March 2024, and reads the fin card, real card and related rows back from the
 * database. Each test builds its own fixture, one card and one saved clear bill, so tests share no
 * rows. Unaudit is expected to put back every value that audit changed. Amounts are compared by
 * value through Amounts.amount, so their stored scale does not matter.
 */
package kd.fi.fa.business.operate;

import static kd.fi.fa.business.depreciation.support.DepreFixture.fin;
import static kd.fi.fa.business.operate.support.Amounts.amount;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Database;
import kd.fi.fa.business.depreciation.support.DepreFixture;

/**
 * A clear bill applied to its cards by FaClearCmd on audit and reversed on unaudit.
 */
class FaClearCmdTest {

    /** A card of 12,000 (600 residual, 190 depreciated) with 5 units, in the book's current period March 2024. */
    private static long card(DepreFixture fx, String number, String bizStatus) {
        long finId = fx.card(number, fx.method("7"), "2024-01-15", 202401, 202403, "12000", "600", "120", "190", "2", "95", "190");
        // Quantity and business status are kept on the real card row, not on the fin card, so they
        // are written there directly; the status given here is the one unaudit is expected to
        // restore.
        Database.update("update t_fa_card_real set fassetamount = 5, fbizstatus = ? where fid = ?", bizStatus, realId(finId));
        return finId;
    }


    private static long realId(long finId) {
        // The fin card row links to its real card through frealcardid; the value comes back as a
        // generic Number, hence the conversion.
        return ((Number) fin(finId).get("frealcardid")).longValue();
    }

    private static Map<String, Object> real(long realId) {
        return Database.query("select * from t_fa_card_real where fid = ?", realId).get(0);
    }

    /** A clear bill of one row on the card: isclearall "2" clears the given share, "1" the whole card. */
    private static long clearBill(DepreFixture fx, long finId, String isClearAll, String rate, String qty) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("fa_clearbill");
        bill.set("billno", "CL" + finId);
        bill.set("org_id", fx.org);
        // The bill is saved in status B, yet after unaudit the test expects A, not this starting
        // value.
        bill.set("billstatus", "B");
        bill.set("clearsource", "");
        bill.set("cleardate", DepreFixture.date("2024-03-20"));
        bill.set("clearperiod_id", fx.periods.get(202403));
        DynamicObject row = bill.getDynamicObjectCollection("detail_entry").addNew();
        BigDecimal r = new BigDecimal(rate);
        row.set("realcard_id", realId(finId));
        row.set("fincard_id", finId);
        row.set("depreuse_id", fx.depreUse);
        row.set("number", fin(finId).get("fnumber"));
        row.set("isclearall", isClearAll);
        row.set("clearmethod", "");
        row.set("isadjustdepre", false);
        row.set("clearrate", r);
        row.set("clearqty", new BigDecimal(qty));
        // Each amount is the card's figure times the clear rate, so with rate 0.4 the row carries
        // 4800 value, 76 depreciation, 4724 net (11810 is 12000 less 190) and 240 residual; audit
        // subtracts these from the card.
        row.set("assetvalue", new BigDecimal("12000").multiply(r));
        row.set("addupdepre", new BigDecimal("190").multiply(r));
        row.set("decval", BigDecimal.ZERO);
        row.set("netamount", new BigDecimal("11810").multiply(r));
        row.set("preresidualval", new BigDecimal("600").multiply(r));
        SaveServiceHelper.save(new DynamicObject[]{bill});
        // The primary key is assigned by the save, so it can only be read after it.
        return (Long) bill.getPkValue();
    }

    @Test
    void partialClearOf40PercentLowersTheCardAndUnauditBringsItBack() {
        DepreFixture fx = new DepreFixture(202403);
        long finId = card(fx, "CLR1", "CLEAR_PART");
        // Type 2 with rate 0.4 and quantity 2 clears two of the card's five units.
        long billId = clearBill(fx, finId, "2", "0.4", "2");

        new FaClearCmd(billId).doAudit();

        Map<String, Object> card = fin(finId);
        // Each expected figure is the card less the bill row: 12000 − 4800 = 7200, 190 − 76 = 114,
        // 11810 − 4724 = 7086, 600 − 240 = 360, and units 5 − 2 = 3.
        amount("7200", card.get("foriginalval"));
        amount("114", card.get("faccumdepre"));
        amount("7086", card.get("fnetworth"));
        amount("7086", card.get("fnetamount"));
        amount("360", card.get("fpreresidualval"));
        Map<String, Object> real = real(realId(finId));
        amount("3", real.get("fassetamount"));
        assertEquals("READY", real.get("fbizstatus"));
        assertEquals("C", Database.query("select fbillstatus from t_fa_clrbill where fid = ?", billId).get(0).get("fbillstatus"));

        new FaClearCmd(billId).doUnaudit();

        card = fin(finId);
        amount("12000", card.get("foriginalval"));
        amount("190", card.get("faccumdepre"));
        amount("11810", card.get("fnetamount"));
        amount("600", card.get("fpreresidualval"));
        real = real(realId(finId));
        amount("5", real.get("fassetamount"));
        assertEquals("CLEAR_PART", real.get("fbizstatus"));
        assertEquals("A", Database.query("select fbillstatus from t_fa_clrbill where fid = ?", billId).get(0).get("fbillstatus"));
    }

    @Test
    void wholeClearStopsDepreciationAndDeletesTheRealCard() {
        DepreFixture fx = new DepreFixture(202403);
        long finId = card(fx, "CLR2", "CLEAR_ALL");
        long billId = clearBill(fx, finId, "1", "1", "5");

        new FaClearCmd(billId).doAudit();

        Map<String, Object> card = fin(finId);
        // A whole clear stamps the card with the bill's clear period and records the full 12000
        // original value as this month's negative change.
        assertEquals(fx.periods.get(202403), card.get("fclearperiodid"));
        amount("-12000", card.get("fmonthorigvalchg"));
        assertEquals("DELETE", real(realId(finId)).get("fbizstatus"));

        new FaClearCmd(billId).doUnaudit();

        // Unaudit resets the clear period to 0, not null, hence the numeric comparison.
        assertEquals(0L, ((Number) fin(finId).get("fclearperiodid")).longValue());
        assertEquals("CLEAR_ALL", real(realId(finId)).get("fbizstatus"));
    }

    @Test
    void wholeClearWithAdjustedDepreciationReplacesThisMonthsDepreciationUntilUnaudit() {
        DepreFixture fx = new DepreFixture(202403);
        long finId = card(fx, "CLR3", "CLEAR_ALL");
        // A second fin card row with the same number covers February and ends at the March period,
        // with 95 month depreciation and a year-to-date of 0.
        long febId = Database.newId();
        Database.update("insert into t_fa_card_fin (fid, fnumber, forg, fdepreuseid, fbizperiodid, fendperiodid, fmonthdepre, faddupyeardepre)"
                + " values (?, 'CLR3', ?, ?, ?, ?, 95, 0)", febId, fx.org, fx.depreUse, fx.periods.get(202402), fx.periods.get(202403));
        long billId = clearBill(fx, finId, "1", "1", "5");
        // The adjustment flag and this month's adjusted depreciation are written straight to the
        // saved entry row, whose fid is the bill's id, because clearBill always saves
        // isadjustdepre as false.
        Database.update("update t_fa_clrbillentry_d set fisadjustdepre = '1', fmonthadjustdepreforcur = 50 where fid = ?", billId);

        new FaClearCmd(billId).doAudit();

        Map<String, Object> card = fin(finId);
        // Audit swaps this month's 95 for the adjusted 50: accumulated 190 − 95 + 50 = 145, all
        // within the year, and net 12000 − 145 = 11855.
        amount("50", card.get("fmonthdepre"));
        amount("145", card.get("faccumdepre"));
        amount("145", card.get("faddupyeardepre"));
        amount("11855", card.get("fnetworth"));
        amount("11855", card.get("fnetamount"));
        assertEquals("0", card.get("fisneeddepre"));
        // the card no longer depreciates, so its February version's year-to-date is refreshed
        amount("95", fin(febId).get("faddupyeardepre"));

        new FaClearCmd(billId).doUnaudit();

        card = fin(finId);
        amount("95", card.get("fmonthdepre"));
        amount("190", card.get("faccumdepre"));
        amount("11810", card.get("fnetamount"));
        assertEquals("1", card.get("fisneeddepre"));
    }

    @Test
    void clearOfADataAssetCardFromADispatchAbandonsTheAssetAndValuesTheDispatch() {
        DepreFixture fx = new DepreFixture(202403);
        long finId = card(fx, "CLR4", "CLEAR_ALL");
        long assetId = Database.newId();
        // The data asset starts as READY and is linked from the real card through source flag
        // DATAASSET and fsrcbillid; audit is expected to mark it DELETE.
        Database.update("insert into t_fa_data_asset (fid, fbizstatus) values (?, 'READY')", assetId);
        Database.update("update t_fa_card_real set fsourceflag = 'DATAASSET', fsrcbillid = ? where fid = ?", assetId, realId(finId));
        DynamicObject dispatch = BusinessDataServiceHelper.newDynamicObject("fa_dispatch");
        dispatch.set("dispatchtype", "A");
        dispatch.getDynamicObjectCollection("dispatchentry").addNew().set("realcard_id", realId(finId));
        SaveServiceHelper.save(new DynamicObject[]{dispatch});
        long billId = clearBill(fx, finId, "1", "1", "5");
        // The clear source and source bill are set after saving so that the bill points at the
        // dispatch; clearBill itself leaves the source empty.
        Database.update("update t_fa_clrbill set fclearsource = 'DISPATCH', fsourcebillid = ? where fid = ?", dispatch.getPkValue(), billId);

        new FaClearCmd(billId).doAudit();

        assertEquals("DELETE", Database.query("select fbizstatus from t_fa_data_asset where fid = ?", assetId).get(0).get("fbizstatus"));
        // The dispatch entry is valued at the card's net amount, 12000 − 190 = 11810, which a full
        // clear at rate 1 removes; the entry table is queried by the dispatch's id.
        amount("11810", Database.query("select fevaluate from t_fa_dispatchentry where fid = ?", dispatch.getPkValue()).get(0).get("fevaluate"));
    }
}

/*
 * Checks the month depreciation each method and bill rule produces for one card over one period.
 * The cases are double declining, sum of years' digits, workload, daily, a clearing in the period,
 * a dynamic change of the original value, a traced change, and a clearing behind a later-dated
 * change bill. depre runs DepreBook.depreFinCards on a single card and returns that card's fin
 * object. The comment in each test traces its expected figure through the method's formula.
 */
package kd.fi.fa.business.depreciation;

import static kd.fi.fa.business.depreciation.support.DepreFixture.date;
import static kd.fi.fa.business.depreciation.support.DepreFixture.dec;
import static kd.fi.fa.business.depreciation.support.DepreFixture.fin;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;

import kd.bos.standin.Database;
import kd.fi.fa.business.depreciation.support.DepreFixture;

/**
 * The method formulas and the bill branches that one period's depreciation rests on.
 */
class DepreMethodRulesTest {

    private static DynamicObject depre(DepreFixture fx, long finId) {
        // Only one card is passed in, so the first returned object is that card.
        return new DepreBook(fx.loadBook()).depreFinCards(Collections.singleton(finId), false, false, false).get(0).getFinCard();
    }

    private static BigDecimal monthDepre(DepreFixture fx, long finId) {
        return dec(depre(fx, finId).getBigDecimal("monthdepre"));
    }

    @Test
    void doubleDecliningTakesTwiceTheStraightRateOfTheYearOpeningValue() {
        DepreFixture fx = new DepreFixture(202403);
        // 10000 over 5 years: 10000 * 2/5 / 12
        long finId = fx.card("DD" + fx.book, fx.method("4"), "2024-01-15", 202401, 202402, "10000", "400", "60", "333.33", "1", "333.33", "333.33");
        // 10000 * 2 / 5 = 4000 a year, and 4000 / 12 = 333.33 a month.
        assertEquals(new BigDecimal("333.33"), monthDepre(fx, finId));
    }

    @Test
    void sumOfYearsDigitsUsesTheRemainingYears() {
        DepreFixture fx = new DepreFixture(202402);
        // 5 years, 1 used: 4/15 of 15000 a year
        long finId = fx.card("SY" + fx.book, fx.method("6"), "2023-01-15", 202301, 202401, "15000", "0", "60", "5000", "12", "333.33", "333.33");
        assertEquals(new BigDecimal("333.33"), monthDepre(fx, finId));
    }

    @Test
    void workloadMethodTakesTheMonthWorkloadShare() {
        DepreFixture fx = new DepreFixture(202403);
        // The card has a total workload of 1000 and has used 100 units, with 1000 of depreciation
        // through February.
        long finId = fx.card("WL" + fx.book, fx.method("5"), "2024-01-15", 202401, 202402, "10000", "0", "1000", "1000", "100", "1000", "1000");
        Database.update("insert into t_fa_workload (fid, fbillno, forgid, fdepreuseid, frealcardid, fperiodid, fbillstatus, fworkload)"
                + " values (?, 'W1', ?, ?, ?, ?, 'C', 50)", Database.newId(), fx.org, fx.depreUse,
                fin(finId).get("frealcardid"), fx.periods.get(202403));
        // 10000 * 50 / 1000
        DynamicObject card = depre(fx, finId);
        assertEquals(new BigDecimal("500"), dec(card.getBigDecimal("monthdepre")));
        // The 100 units already done plus March's 50 give 150 depreciated units.
        assertEquals(new BigDecimal("150"), dec(card.getBigDecimal("depredamount")));
    }

    @Test
    void dailyMethodDepreciatesTheDaysOfThePeriod() {
        DepreFixture fx = new DepreFixture(202403);
        // 36500 over 3650 days: 10 a day, 31 days in March
        long finId = fx.card("DY" + fx.book, fx.method("51"), "2024-02-01", 202402, 202402, "36500", "0", "3650", "290", "29", "290", "290");
        DynamicObject card = depre(fx, finId);
        // 31 days at 10 a day make 310. February's 29 days plus March's 31 days make 60
        // depreciated days.
        assertEquals(new BigDecimal("310"), dec(card.getBigDecimal("monthdepre")));
        assertEquals(new BigDecimal("60"), dec(card.getBigDecimal("depredamount")));
    }

    @Test
    void cardClearedInThePeriodFollowsTheClearRule() {
        DepreFixture fx = new DepreFixture(202403);
        long finId = fx.card("CL" + fx.book, fx.method("7"), "2024-01-15", 202401, 202402, "12000", "600", "120", "95", "1", "95", "95");
        Database.update("insert into t_fa_clrbill (fid, fbillno, forgid, fbillstatus, fcleardate, fauditdate) values (?, 'CL1', ?, 'C', ?, ?)",
                fx.book + 1000, fx.org, date("2024-03-15"), date("2024-03-15"));
        // A full clear of the card on 15 March at its February values: 12000 of asset value, 95
        // accumulated and 600 residual.
        Database.update("insert into t_fa_clrbillentry_d (fentryid, fid, fseq, frealcardmasterid, fdepreuseid, fisclearall,"
                + " fassetvalue, faddupdepre, fdecval, fpreresidualval) values (?, ?, 1, ?, ?, '1', 12000, 95, 0, 600)",
                Database.newId(), fx.book + 1000, fin(finId).get("frealcardmasterid"), fx.depreUse);
        // "清理上月计提": no depreciation in the clearing month
        Database.update("update t_fa_depresystemapentry set fcleardepreruleid = 2395831519928507392 where fassetcatid = ?", fx.cat);
        if (Database.query("select fid from t_fa_deprerule where fid = 2395831519928507392").isEmpty()) {
            Database.update("insert into t_fa_deprerule (fid, fnumber) values (2395831519928507392, 'CLR_PREV')");
        }
        // Under that rule the clearing month gets no depreciation.
        assertEquals(BigDecimal.ZERO, monthDepre(fx, finId));
    }

    @Test
    void dynamicChangeInThePeriodSpreadsTheRemainingValue() {
        DepreFixture fx = new DepreFixture(202403);
        long finId = fx.card("CH" + fx.book, fx.method("7"), "2024-01-15", 202401, 202402, "24000", "600", "120", "95", "1", "95", "95");
        long billId = Database.newId();
        Database.update("insert into t_fa_changebill (fid, fbillno, forgid, fbillstatus, fchangedate, fauditdate) values (?, 'CH1', ?, 'C', ?, ?)",
                billId, fx.org, date("2024-03-10"), date("2024-03-10"));
        // The March change raises the original value from 12000 to 24000. It is flagged for
        // depreciation adjustment and takes effect on 1 March.
        Database.update("insert into t_fa_changefieldentry (fentryid, fid, fseq, ffield, fbeforevalue, faftervalue, frealcardid,"
                + " frealcardmasterid, fdepreuseid, fisadjustdepre, fbizdate) values (?, ?, 1, 'fa_card_fin.originalval', '12000', '24000',"
                + " ?, ?, ?, '1', ?)", Database.newId(), billId, fin(finId).get("frealcardid"), fin(finId).get("frealcardmasterid"),
                fx.depreUse, date("2024-03-01"));
        // dynamic from March: (24000 - 95 - 600) / (120 - 1), where a static card would take 195
        assertEquals(new BigDecimal("195.84"), monthDepre(fx, finId));
    }

    @Test
    void tracedChangeSupersedesAnEarlierChangeOfTheSameField() {
        DepreFixture fx = new DepreFixture(202403);
        long finId = fx.card("TR" + fx.book, fx.method("7"), "2024-01-15", 202401, 202402, "24000", "600", "120", "95", "1", "95", "95");
        // The first change, 12000 to 18000, is dynamic with a business date of 1 March. The
        // second, 18000 to 24000, is not dynamic, is dated 10 March and takes effect that day.
        change(fx, finId, "2024-03-05", "12000", "18000", true, "2024-03-01");
        change(fx, finId, "2024-03-10", "18000", "24000", false, "2024-03-10");
        // the traced 24000 applies from January: 3 * (24000 - 600) / 120 = 585, less the 95 already taken
        assertEquals(new BigDecimal("490"), monthDepre(fx, finId));
    }

    @Test
    void clearInThePeriodIsSeenBehindABillDatedLater() {
        DepreFixture fx = new DepreFixture(202403);
        long finId = fx.card("CF" + fx.book, fx.method("7"), "2024-01-15", 202401, 202402, "24000", "600", "120", "95", "1", "95", "95");
        // This change takes effect on 5 April, after the 15 March clearing.
        change(fx, finId, "2024-03-10", "12000", "24000", true, "2024-04-05");
        Database.update("insert into t_fa_clrbill (fid, fbillno, forgid, fbillstatus, fcleardate, fauditdate) values (?, 'CF1', ?, 'C', ?, ?)",
                fx.book + 1000, fx.org, date("2024-03-15"), date("2024-03-15"));
        Database.update("insert into t_fa_clrbillentry_d (fentryid, fid, fseq, frealcardmasterid, fdepreuseid, fisclearall,"
                + " fassetvalue, faddupdepre, fdecval, fpreresidualval) values (?, ?, 1, ?, ?, '1', 12000, 95, 0, 600)",
                Database.newId(), fx.book + 1000, fin(finId).get("frealcardmasterid"), fx.depreUse);
        // Same clear rule as in the clearing test, which leaves no depreciation in the clearing
        // month.
        Database.update("update t_fa_depresystemapentry set fcleardepreruleid = 2395831519928507392 where fassetcatid = ?", fx.cat);
        if (Database.query("select fid from t_fa_deprerule where fid = 2395831519928507392").isEmpty()) {
            Database.update("insert into t_fa_deprerule (fid, fnumber) values (2395831519928507392, 'CLR_PREV')");
        }
        // the April change is listed first; the March clearing still stops March's depreciation
        assertEquals(BigDecimal.ZERO, monthDepre(fx, finId));
    }

    /**
     * Writes an audited change bill dated on the given day with one original-value change entry.
     * The dynamic flag becomes fisadjustdepre "1" or "0", and bizDay becomes the entry's business
     * date.
     */
    private static void change(DepreFixture fx, long finId, String day, String before, String after, boolean dynamic, String bizDay) {
        long billId = Database.newId();
        Database.update("insert into t_fa_changebill (fid, fbillno, forgid, fbillstatus, fchangedate, fauditdate) values (?, ?, ?, 'C', ?, ?)",
                billId, "CH" + billId, fx.org, date(day), date(day));
        Database.update("insert into t_fa_changefieldentry (fentryid, fid, fseq, ffield, fbeforevalue, faftervalue, frealcardid,"
                + " frealcardmasterid, fdepreuseid, fisadjustdepre, fbizdate) values (?, ?, 1, 'fa_card_fin.originalval', ?, ?, ?, ?, ?, ?, ?)",
                Database.newId(), billId, before, after, fin(finId).get("frealcardid"), fin(finId).get("frealcardmasterid"),
                fx.depreUse, dynamic ? "1" : "0", date(bizDay));
    }
}

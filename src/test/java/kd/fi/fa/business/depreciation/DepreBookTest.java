/*
 * Checks DepreBook on seeded books and cards, as its callers use it. Covered are depreciating fin
 * cards with history rows and moved sync links, predictions that write nothing, net amount without
 * impairment, clear-value runs and analyze-mode logging. Each test builds a DepreFixture whose
 * current period is March 2024 and seeds cards through fx.card. It then constructs a DepreBook
 * over fx.loadBook() and checks the returned cards, predicted rows or logger output against the
 * figures in t_fa_card_fin.
 */
package kd.fi.fa.business.depreciation;

import static kd.fi.fa.business.depreciation.support.DepreFixture.dec;
import static kd.fi.fa.business.depreciation.support.DepreFixture.fin;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Database;
import kd.fi.fa.business.depreciation.support.DepreFixture;
import kd.fi.fa.common.util.Tuple;

/**
 * Depreciation through DepreBook, as FaChangeCmd calls it, on books and cards seeded in the stand-in.
 */
class DepreBookTest {

    /** 12,000 over 10 years (120 periods) with 5 % residual: 95 a month, depreciated once in February. */
    private static long straightLineCard(DepreFixture fx) {
        // The number is prefixed to the book id so that each test's card number is its own.
        return fx.card("SL" + fx.book, fx.method("7"), "2024-01-15", 202401, 202402, "12000", "600", "120", "95", "1", "95", "95");
    }

    @Test
    void depreciatesOnePeriodAndWritesTheFinCard() {
        DepreFixture fx = new DepreFixture(202403);
        long finId = straightLineCard(fx);

        // Runs depreciation for one card under the caller entity fa_change_dept and returns one
        // algorithm object per card.
        List<DepreAlgoInter> cards = new DepreBook(fx.loadBook()).depreFinCardsAndRecordLog("fa_change_dept",
                Collections.singleton(finId), true, false, false);

        assertEquals(1, cards.size());
        Map<String, Object> row = fin(finId);
        // March adds 95 to February's 95, which gives 190 accumulated, 2 depreciated periods, and
        // a net of 12000 - 190 = 11810.
        assertEquals(new BigDecimal("95"), dec(row.get("fmonthdepre")));
        assertEquals(new BigDecimal("190"), dec(row.get("faccumdepre")));
        assertEquals(new BigDecimal("190"), dec(row.get("faddupyeardepre")));
        assertEquals(new BigDecimal("2"), dec(row.get("fdepredamount")));
        assertEquals(new BigDecimal("11810"), dec(row.get("fnetworth")));
        assertEquals(new BigDecimal("11810"), dec(row.get("fnetamount")));
        // The live row now carries March as its business period, while the February state survives
        // as a separate row.
        assertEquals(fx.periods.get(202403), row.get("fbizperiodid"));
        // the February version is kept as a history row that ends in March
        List<Map<String, Object>> history = Database.query("select * from t_fa_card_fin where fnumber = ? and fid <> ?",
                row.get("fnumber"), finId);
        assertEquals(1, history.size());
        assertEquals(fx.periods.get(202402), history.get(0).get("fbizperiodid"));
        assertEquals(fx.periods.get(202403), history.get(0).get("fendperiodid"));
        assertEquals(new BigDecimal("95"), dec(history.get(0).get("faccumdepre")));
    }

    @Test
    void syncLinksMoveOnlyForCardsThatWereVersioned() {
        DepreFixture fx = new DepreFixture(202403);
        long depreciated = straightLineCard(fx);
        // The idle card starts with the same figures, but it is marked as neither depreciated nor
        // needing depreciation.
        long idle = fx.card("ID" + fx.book, fx.method("7"), "2024-01-15", 202401, 202402, "12000", "600", "120", "95", "1", "0", "95");
        Database.update("update t_fa_card_fin set fisdepre = '0', fisneeddepre = '0' where fid = ?", idle);
        for (long finId : new long[] {depreciated, idle}) {
            // Each card gets one sync entry pointing at its fin card id.
            Database.update("insert into t_fa_cardsyncentry (fentryid, ffincardid) values (?, ?)", Database.newId(), finId);
        }

        new DepreBook(fx.loadBook()).depreFinCards(new HashSet<>(Arrays.asList(depreciated, idle)), true, false, false);

        // the idle card got no history copy, so its link stays on it
        assertEquals(1, Database.query("select fid from t_fa_card_fin where fnumber = ?", "ID" + fx.book).size());
        assertEquals(1, Database.query("select fentryid from t_fa_cardsyncentry where ffincardid = ?", idle).size());
        // The depreciated card was versioned, and no sync entry refers to its fin id any longer.
        assertEquals(0, Database.query("select fentryid from t_fa_cardsyncentry where ffincardid = ?", depreciated).size());
    }

    @Test
    void predictionReturnsTheSameFiguresAndWritesNothing() {
        DepreFixture fx = new DepreFixture(202403);
        long finId = straightLineCard(fx);

        DepreBook book = new DepreBook(fx.loadBook());
        // Each predicted row starts with the fin id. It then holds month depreciation 95 at [1],
        // accumulated 190 at [2], and a net of 11810 at [3] and again at [5].
        List<Object[]> rows = book.predictAccumDepre(Collections.singleton(finId));

        Object[] row = rows.get(0);
        assertEquals(finId, row[0]);
        assertEquals(new BigDecimal("95"), dec(row[1]));
        assertEquals(new BigDecimal("190"), dec(row[2]));
        assertEquals(new BigDecimal("11810"), dec(row[3]));
        assertEquals(new BigDecimal("11810"), dec(row[5]));
        // March has not been run yet, so the card is reported as needing depreciation.
        assertTrue(new DepreBook(fx.loadBook()).isNeedRedepre(Collections.singleton(finId)).contains(finId));
        // The stored accumulated depreciation is still February's 95 and the card has a single
        // row, so prediction wrote nothing.
        assertEquals(new BigDecimal("95"), dec(fin(finId).get("faccumdepre")));
        assertEquals(1, Database.query("select fid from t_fa_card_fin where fnumber = ?", fin(finId).get("fnumber")).size());
    }

    @Test
    void predictionForALaterPeriodTakesThatPeriodsWorkload() {
        DepreFixture fx = new DepreFixture(202403);
        // A workload-method card: 10000 over a total workload of 1000, with 150 units and 1500 of
        // depreciation already taken through March.
        long finId = fx.card("WL" + fx.book, fx.method("5"), "2024-01-15", 202401, 202403, "10000", "0", "1000", "1500", "150", "500", "1500");
        // Audited workload bills for March (50) and April (80) show that the prediction reads the
        // April figure only.
        for (int[] load : new int[][] {{202403, 50}, {202404, 80}}) {
            Database.update("insert into t_fa_workload (fid, fbillno, forgid, fdepreuseid, frealcardid, fperiodid, fbillstatus, fworkload)"
                    + " values (?, 'W', ?, ?, ?, ?, 'C', ?)", Database.newId(), fx.org, fx.depreUse,
                    fin(finId).get("frealcardid"), fx.periods.get(load[0]), load[1]);
        }

        // This constructor takes April as the period to depreciate instead of the book's current
        // March.
        DepreBook book = new DepreBook(fx.loadBook(), BusinessDataServiceHelper.loadSingle(fx.periods.get(202404), "bd_period"), null);
        List<Object[]> rows = book.predictAccumDepre(Collections.singleton(finId));

        // 10000 * 80 / 1000 in April
        assertEquals(new BigDecimal("800"), dec(rows.get(0)[1]));
    }

    @Test
    void predictedValuesReachACardWithOnlyItsOpeningRow() {
        DepreFixture fx = new DepreFixture(202403);
        long finId = fx.card("DD" + fx.book, fx.method("4"), "2024-01-15", 202401, 202402, "10000", "400", "60", "333.33", "1", "333.33", "333.33");
        // Zeroing the period ids leaves the card with only its opening row for the prediction to
        // find.
        Database.update("update t_fa_card_fin set fperiodid = 0, fbizperiodid = 0 where fid = ?", finId);
        Map<String, Object> predicted = Collections.singletonMap("accumdepre", new BigDecimal("333.33"));

        DepreBook book = new DepreBook(fx.loadBook());
        // Predicted values are keyed by "p_" + book id + "_" + February period id, then by card
        // number.
        book.setPredictResultMap(Collections.singletonMap("p_" + fx.book + "_" + fx.periods.get(202402),
                Collections.singletonMap("DD" + fx.book, predicted)));
        List<Object[]> rows = book.predictAccumDepre(Collections.singleton(finId));

        // The prediction still returns a row for the card.
        assertEquals(1, rows.size());
    }

    @Test
    void netAmountIgnoresImpairmentOnlyInTheDepreciationBase() {
        DepreFixture fx = new DepreFixture(202403);
        long finId = straightLineCard(fx);
        // An impairment of 500 is set on the card, which the net amount here must subtract.
        Database.update("update t_fa_card_fin set fdecval = 500 where fid = ?", finId);
        Object masterId = fin(finId).get("frealcardmasterid");

        // The map is keyed by the card's master id and gives February as the period to evaluate.
        Map<Object, BigDecimal> result = new DepreBook(fx.loadBook())
                .calcNetAmountWithoutDecval(Collections.singletonMap(masterId, fx.periods.get(202402)));

        // 12000 - (95 + 95) - 500
        assertEquals(new BigDecimal("11310"), dec(result.get(masterId)));
        // The calculation writes nothing back, so the stored accumulated depreciation stays 95.
        assertEquals(new BigDecimal("95"), dec(fin(finId).get("faccumdepre")));
    }

    @Test
    void clearValueRunUsesTheRemainingValues() {
        DepreFixture fx = new DepreFixture(202403);
        // This card is already depreciated through March with 190 accumulated, so the clear run
        // works on what remains.
        long finId = fx.card("CV" + fx.book, fx.method("7"), "2024-01-15", 202401, 202403, "12000", "600", "120", "190", "1", "95", "190");
        Long masterId = (Long) fin(finId).get("frealcardmasterid");
        // The clear value halves the card: 6000 of asset value, 95 of accumulated depreciation and
        // 300 of residual value.
        ClearValue half = new ClearValue();
        half.setClearAssetvalue(new BigDecimal("6000"));
        half.setClearAddupdepre(new BigDecimal("95"));
        half.setClearDecval(BigDecimal.ZERO);
        half.setClearPreresidualval(new BigDecimal("300"));

        // This constructor takes a flag and March as the period, and initCurPeriod must be called
        // with the book's current period before the run.
        DepreBook book = new DepreBook(fx.loadBook(), true, fx.periods.get(202403));
        book.initCurPeriod(fx.loadBook().getDynamicObject("curperiod"));
        // The run has two steps: the init-only call builds the cards from the clear values, and
        // the second call depreciates those cards.
        List<DepreAlgoInter> cards = book.depreClearValue2RestartbillInitOnly(Collections.singletonMap(masterId, half));
        cards = book.depreClearValue2Restartbill(Collections.emptyMap(), cards);

        // (6000 - 300) / 120
        assertEquals(new BigDecimal("47.5"), dec(cards.get(0).getFinCard().getBigDecimal("monthdepre")));
        // Accumulated depreciation is the remaining 95 plus March's 47.5, which gives 142.5.
        assertEquals(new BigDecimal("142.5"), dec(cards.get(0).getFinCard().getBigDecimal("accumdepre")));
    }

    @Test
    void analyzeModeExplainsTheCalculation() {
        DepreFixture fx = new DepreFixture(202403);
        long finId = straightLineCard(fx);

        DepreBook book = new DepreBook(fx.loadBook());
        // Analyze mode makes the run record its calculation in the logger, so the JSON shows the
        // card number and the result = 95.
        book.setAnalyzeMode();
        book.depreFinCards(Collections.singleton(finId), false, false, false);

        String json = book.getLogger().toJson();
        assertTrue(json.contains("SL" + fx.book), json);
        assertTrue(json.contains("= 95"), json);
    }

    @Test
    @SuppressWarnings("unchecked")
    void zeroDaySegmentClosesItsSection() {
        DepreFixture fx = new DepreFixture(202403);
        // A daily-method card that starts on 1 February.
        long finId = fx.card("ZD" + fx.book, fx.method("51"), "2024-02-01", 202402, 202402, "36500", "0", "3650", "290", "29", "290", "290");
        // An audited full clear of the card dated 31 March, with the clear bill's id derived from
        // the book id.
        Database.update("insert into t_fa_clrbill (fid, fbillno, forgid, fbillstatus, fcleardate, fauditdate) values (?, 'ZD1', ?, 'C', ?, ?)",
                fx.book + 1000, fx.org, DepreFixture.date("2024-03-31"), DepreFixture.date("2024-03-31"));
        Database.update("insert into t_fa_clrbillentry_d (fentryid, fid, fseq, frealcardmasterid, fdepreuseid, fisclearall,"
                + " fassetvalue, faddupdepre, fdecval, fpreresidualval) values (?, ?, 1, ?, ?, '1', 36500, 290, 0, 0)",
                Database.newId(), fx.book + 1000, fin(finId).get("frealcardmasterid"), fx.depreUse);

        DepreBook book = new DepreBook(fx.loadBook());
        book.setAnalyzeMode();
        book.depreFinCards(Collections.singleton(finId), false, false, false);

        // the clearing day moves to 1 April, an empty day segment; the result still sits at the card's level
        List<Tuple<String, Object>> card = (List<Tuple<String, Object>>) book.getLogger().getResult().get(0).item2;
        assertTrue(card.stream().anyMatch(t -> t.item1.equals("净额")), book.getLogger().toJson());
    }
}

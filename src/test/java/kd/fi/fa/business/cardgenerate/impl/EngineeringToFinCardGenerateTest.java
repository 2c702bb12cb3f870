/*
 * Builds fin cards from real cards whose source bill number names an engineering bill entry, both
 * through generate with the org's books and through generateFinCards from the real cards alone.
 * Each test makes a DepreFixture card for 202403 and repoints its real card by SQL at a new
 * engineering bill entry of 5,000. The tests check the amounts and links on the new card, the
 * refusal when the bill's currency differs from the book's base currency and has no rate, and that
 * a card built from the real card alone then depreciates through DepreBook.
 */
package kd.fi.fa.business.cardgenerate.impl;

import static kd.fi.fa.business.depreciation.support.DepreFixture.fin;
import static kd.fi.fa.business.operate.support.Amounts.amount;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Database;
import kd.fi.fa.business.depreciation.DepreBook;
import kd.fi.fa.business.depreciation.support.DepreFixture;

/**
 * Fin cards built for real cards that come from an engineering bill.
 */
class EngineeringToFinCardGenerateTest {

    /** The real card of a fixture card, pointed at a new engineering entry of 5,000 in the given currency. */
    private static DynamicObject realCardFromEngineering(DepreFixture fx, long currencyId) {
        // The fixture card supplies the real card; its fin card id is used only to read
        // frealcardid.
        long finId = fx.card("EN" + fx.book, fx.method("7"), "2024-03-05", 202403, 202403);
        long realId = ((Number) fin(finId).get("frealcardid")).longValue();
        long billId = Database.newId();
        long entryId = Database.newId();
        // The bill's base currency is the one under test: the book's own base currency, or another
        // with no rate.
        Database.update("insert into t_fa_engineeringbill (fid, fbillno, forgid, fbasecurrencyid) values (?, ?, ?, ?)",
                billId, "EB" + billId, fx.org, currencyId);
        // One add entry with original value 5000, the amount the new fin card should carry.
        Database.update("insert into t_fa_engineeringbill_add (fentryid, fid, fseq, foriginalval) values (?, ?, 1, 5000)", entryId, billId);
        // The real card's fsrcbillnumber holds the entry id as text, which links it to the
        // engineering entry.
        Database.update("update t_fa_card_real set fsrcbillnumber = ? where fid = ?", String.valueOf(entryId), realId);
        return BusinessDataServiceHelper.loadSingle(realId, "fa_card_real");
    }

    private static List<DynamicObject> generate(DepreFixture fx, DynamicObject realCard, Map<Object, Object> finToReal) {
        Map<Object, DynamicObject[]> books = new HashMap<>();
        // Books are keyed by the fixture's org, with the one fixture book.
        books.put(fx.org, new DynamicObject[]{fx.loadBook()});
        return new EngineeringToFinCardGenerate().generate(Collections.singletonList(realCard), books,
                (MainEntityType) EntityMetadataCache.getDataEntityType("fa_card_fin"), null, 0L, finToReal);
    }

    @Test
    void buildsOneFinCardPerBookWithTheEngineeringValue() {
        DepreFixture fx = new DepreFixture(202403);
        long currency = fx.loadBook().getLong("basecurrency_id");
        DynamicObject realCard = realCardFromEngineering(fx, currency);
        Map<Object, Object> finToReal = new HashMap<>();

        List<DynamicObject> cards = generate(fx, realCard, finToReal);

        // One book in the map gives one fin card.
        assertEquals(1, cards.size());
        DynamicObject card = cards.get(0);
        // All four amounts equal the entry's 5000 when the bill is in the book's base currency.
        amount("5000", card.get("originalval"));
        amount("5000", card.get("originalamount"));
        amount("5000", card.get("networth"));
        amount("5000", card.get("netamount"));
        assertEquals(realCard.getPkValue(), card.getDynamicObject("realcard").getPkValue());
        assertEquals(fx.book, card.getLong("assetbook_id"));
        assertEquals(fx.periods.get(202403), card.getLong("bizperiod_id"));
        // generate fills finToReal with each new card mapped to its real card id.
        assertEquals(realCard.getPkValue(), finToReal.get(card));
    }

    @Test
    void anotherCurrencyWithoutARateIsRefused() {
        DepreFixture fx = new DepreFixture(202403);
        long otherCurrency = Database.newId();
        // A currency for which no rate to the book's base currency is set up.
        Database.update("insert into t_bd_currency (fid, fnumber, famtprecision) values (?, 'USD', 2)", otherCurrency);
        DynamicObject realCard = realCardFromEngineering(fx, otherCurrency);

        KDBizException e = assertThrows(KDBizException.class, () -> generate(fx, realCard, new HashMap<>()));
        assertTrue(e.getMessage().contains("未找到原币与本位币之间的汇率"));
    }

    @Test
    void startedFromTheRealCardsTheSavedCardDepreciatesByItsPolicyRow() {
        DepreFixture fx = new DepreFixture(202403);
        // The policy row of the fixture's category gets method 7 and 50 expected use periods.
        Database.update("update t_fa_depresystemapentry set fdepremethodid = ?, fexpectuse = 50 where fassetcatid = ?", fx.method("7"), fx.cat);
        DynamicObject realCard = realCardFromEngineering(fx, fx.loadBook().getLong("basecurrency_id"));
        // The fixture's own fin card is removed so that generateFinCards starts from a real card
        // without one.
        Database.update("delete from t_fa_card_fin where frealcardid = ?", realCard.getPkValue());

        long finId = (Long) new EngineeringToFinCardGenerate().generateFinCards(Collections.singletonList(realCard)).get(0).getPkValue();
        // Depreciates only the new card, in the fixture's book.
        new DepreBook(fx.loadBook()).depreFinCards(Collections.singleton(finId), true, false, false);

        // added this month under the policy's straight line over 50 periods: 5000 / 50
        amount("100", fin(finId).get("fmonthdepre"));
    }
}

/*
 * Checks FinCardValCalc and FinCardCalc through a DynamicObjectWrapper: a fin card's net worth,
 * net amount, net residual value rate and preset residual value. One test reads a card stored by
 * SQL with its category, depreciation system, policy row and book; the others use unsaved cards.
 * Amounts are compared with compareTo where only the value matters and with equals where the
 * result's scale is part of what is checked.
 */
package kd.fi.fa.business.calc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Database;

/**
 * Fin card values computed through a DynamicObjectWrapper on a stored fin card.
 */
class FinCardValCalcTest {

    private static DynamicObject currency(int precision) {
        // An unsaved currency with only amtprecision set, the precision the residual value is
        // rounded to.
        DynamicObject currency = BusinessDataServiceHelper.newDynamicObject("bd_currency");
        currency.set("amtprecision", precision);
        return currency;
    }

    @Test
    void netWorthNetAmountAndResidualRateOfAStoredCard() {
        long catId = Database.newId();
        Database.update("insert into t_fa_assetcategory (fid, fnumber, flongnumber) values (?, ?, ?)", catId, "C7.01", "C7.01");
        long topCatId = Database.newId();
        // The card's category C7.01 has no policy row; only its parent C7 has one, so the rate of
        // 4 expected for C7.01 has to come through the parent.
        Database.update("insert into t_fa_assetcategory (fid, fnumber, flongnumber) values (?, ?, ?)", topCatId, "C7", "C7");
        long systemId = Database.newId();
        Database.update("insert into t_fa_depresystem (fid, fnumber) values (?, ?)", systemId, "S" + systemId);
        Database.update("insert into t_fa_depresystemapentry (fentryid, fid, fseq, fassetcatid, fnodepre, fnetresidualvalrate) values (?, ?, 1, ?, '0', ?)",
                Database.newId(), systemId, topCatId, new BigDecimal("4"));
        long bookId = Database.newId();
        // The book links the card to the depreciation system that holds the policy row.
        Database.update("insert into t_fa_assetbook (fid, fnumber, fdepresystemid) values (?, ?, ?)", bookId, "B" + bookId, systemId);
        long cardId = Database.newId();
        // Original value 10000, accumulated depreciation 2500 and impairment 500.
        Database.update("insert into t_fa_card_fin (fid, fnumber, fassetbookid, fassetcatid, foriginalval, faccumdepre, fdecval) values (?, ?, ?, ?, ?, ?, ?)",
                cardId, "F" + cardId, bookId, catId, new BigDecimal("10000"), new BigDecimal("2500"), new BigDecimal("500"));
        DynamicObject card = BusinessDataServiceHelper.loadSingle(cardId, "fa_card_fin");

        IObjWrapper wrapper = new DynamicObjectWrapper(card);
        // Net worth is 10000 - 2500 = 7500, and the call also writes it to the card's networth.
        assertEquals(0, new BigDecimal("7500").compareTo(FinCardValCalc.calcNetWorth(wrapper)));
        // written as text, held as the field's BigDecimal
        assertInstanceOf(BigDecimal.class, card.get("networth"));
        // Net amount is net worth less impairment, 7500 - 500 = 7000, also written to netamount.
        assertEquals(0, new BigDecimal("7000").compareTo(FinCardValCalc.calcNetAmount(wrapper)));
        assertEquals(0, new BigDecimal("7000").compareTo(card.getBigDecimal("netamount")));

        Map<Long, BigDecimal> rates = FinCardValCalc.getCardNetResidualValRate(new DynamicObject[]{card});
        // The rate map is keyed by the asset category id.
        assertEquals(0, new BigDecimal("4").compareTo(rates.get(catId)));
        // the card has no rate of its own, so the policy's 4 (percent) applies: 10000 x 4 / 100
        assertEquals(new BigDecimal("400.00"), FinCardCalc.setPreResidualVal(wrapper, true, currency(2)));
        // setPreResidualVal writes its result to preresidualval as well as returning it.
        assertEquals(0, new BigDecimal("400").compareTo(card.getBigDecimal("preresidualval")));
    }

    @Test
    void netAmountNeedsImpairment() {
        DynamicObject card = BusinessDataServiceHelper.newDynamicObject("fa_card_fin");
        card.set("networth", new BigDecimal("100"));
        card.set("decval", null);
        // With impairment null the net amount is null even though net worth is set.
        assertNull(FinCardValCalc.calcNetAmount(new DynamicObjectWrapper(card)));
    }

    @Test
    void residualValueIsOriginalValueTimesRatePercentAtTheCurrencyPrecision() {
        // 12345.67 x 5 / 100 = 617.2835
        assertEquals(new BigDecimal("617.28"), FinCardValCalc.calcPreResidualVal(new BigDecimal("12345.67"), new BigDecimal("5"), currency(2)));
        // At precision 0, 617.2835 becomes 617.
        assertEquals(new BigDecimal("617"), FinCardValCalc.calcPreResidualVal(new BigDecimal("12345.67"), new BigDecimal("5"), currency(0)));
        // A null currency still gives two decimals, 617.28.
        assertEquals(new BigDecimal("617.28"), FinCardValCalc.calcPreResidualVal(new BigDecimal("12345.67"), new BigDecimal("5"), null));

        DynamicObject card = BusinessDataServiceHelper.newDynamicObject("fa_card_fin");
        card.set("originalval", new BigDecimal("12345.67"));
        card.set("netresidualvalrate", new BigDecimal("5"));
        // With the flag false and the card's own rate 5 on an unsaved card, the result equals
        // calcPreResidualVal for the same inputs.
        assertEquals(new BigDecimal("617.28"), FinCardCalc.setPreResidualVal(new DynamicObjectWrapper(card), false, currency(2)));
    }
}

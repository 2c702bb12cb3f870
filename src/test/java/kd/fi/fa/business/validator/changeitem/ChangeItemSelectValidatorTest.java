/*
 * Seeds five fin-card change items once, then checks which combinations of them
 * ChangeItemSelectValidator.validate rejects, by the exact message thrown.
 */
package kd.fi.fa.business.validator.changeitem;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.standin.Database;

/**
 * The chosen change items checked against the preset depreciation-initialization items.
 */
class ChangeItemSelectValidatorTest {

    /**
     * Maps each item number to its id. It is filled once for the class, so every test shares the
     * same rows.
     */
    private static final Map<String, Long> ITEMS = new HashMap<>();

    @BeforeAll
    static void seedItems() {
        // The items are seeded under the fa_card_fin topic.
        for (String number : new String[]{"capitdate", "accumdepre", "depredamount", "originalval", "usemonth"}) {
            long id = Database.newId();
            Database.update("insert into t_fa_change_item (fid, fnumber, ftopic) values (?, ?, 'fa_card_fin')", id, number);
            ITEMS.put(number, id);
        }
    }

    /**
     * Turns item numbers into the ids the validator takes. A number that was never seeded adds
     * null.
     */
    private static Set<Object> chosen(String... numbers) {
        Set<Object> ids = new HashSet<>();
        for (String number : numbers) {
            ids.add(ITEMS.get(number));
        }
        return ids;
    }

    @Test
    void capitalizationDateCannotChangeWithAccumulatedDepreciation() {
        // With capitdate, accumdepre and depredamount all chosen, the accumulated-depreciation
        // message is thrown, not the depreciated-life one.
        KDBizException e = assertThrows(KDBizException.class,
                () -> ChangeItemSelectValidator.validate(chosen("capitdate", "accumdepre", "depredamount")));
        assertEquals("资本化日期不能与累计折旧组合变更。", e.getMessage());
    }

    @Test
    void capitalizationDateCannotChangeWithDepreciatedLife() {
        // Without accumdepre, capitdate with depredamount gets the depreciated-life message.
        KDBizException e = assertThrows(KDBizException.class,
                () -> ChangeItemSelectValidator.validate(chosen("capitdate", "depredamount")));
        assertEquals("资本化日期不能与已折旧寿命组合变更。", e.getMessage());
    }

    @Test
    void otherCombinationsPass() {
        // capitdate passes next to items other than accumdepre and depredamount.
        assertDoesNotThrow(() -> ChangeItemSelectValidator.validate(chosen("capitdate", "originalval", "usemonth")));
        // Those two pass together when capitdate is absent.
        assertDoesNotThrow(() -> ChangeItemSelectValidator.validate(chosen("accumdepre", "depredamount")));
    }
}

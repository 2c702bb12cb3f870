/*
 * Checks how a book's depreciation system maps a category to a policy row by long number. The row
 * of the nearest ancestor category wins, a category under no row gets none, and a match must end
 * on a whole level. The helpers insert categories whose number and long number are the same
 * string, policy rows with a method and a net residual rate, and books that carry only a system
 * id. The same lookup is checked by book through AssetPolicyHelper, through the map of policy rows
 * loaded by SQL, and through AssetPolicyUtil.
 */
package kd.fi.fa.business.finbd.policy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.standin.Database;
import kd.fi.fa.business.finbd.method.DepreMethodHelper;
import kd.fi.fa.business.utils.AssetPolicyUtil;

/**
 * The asset policy row for a book and a category, through the book's depreciation system.
 */
class AssetPolicyHelperTest {

    /**
     * The same string is used as both number and long number, so "P1.02" is a child of "P1".
     */
    private static long category(String longNumber) {
        long id = Database.newId();
        Database.update("insert into t_fa_assetcategory (fid, fnumber, flongnumber) values (?, ?, ?)", id, longNumber, longNumber);
        return id;
    }

    /**
     * Every row gets fseq 1, and the rate string is parsed as a BigDecimal.
     */
    private static void policyRow(long systemId, long catId, long methodId, String rate) {
        Database.update("insert into t_fa_depresystemapentry (fentryid, fid, fseq, fassetcatid, fnodepre, fdepremethodid, fnetresidualvalrate)"
                + " values (?, ?, ?, ?, '0', ?, ?)", Database.newId(), systemId, 1, catId, methodId, new BigDecimal(rate));
    }

    /**
     * The book row carries only a number and its system, which is all the policy lookup reads from
     * it.
     */
    private static long book(long systemId) {
        long bookId = Database.newId();
        Database.update("insert into t_fa_assetbook (fid, fnumber, fdepresystemid) values (?, ?, ?)", bookId, "B" + bookId, systemId);
        return bookId;
    }

    @Test
    void bookPolicyRowIsTheClosestAncestorCategory() {
        long methodId = Database.newId();
        Database.update("insert into t_fa_depremethod (fid, fnumber, ftype, fenable) values (?, ?, '1', '1')", methodId, "M" + methodId);
        long root = category("P1");
        long mid = category("P1.02");
        category("P1.02.03");
        long leaf = category("P1.02.05");
        long systemId = Database.newId();
        Database.update("insert into t_fa_depresystem (fid, fnumber) values (?, ?)", systemId, "S" + systemId);
        // The root gets rate 5 and the middle level gets 3, but the leaf P1.02.05 has no row. Its
        // nearest ancestor row is P1.02, so the rate is 3. P1.02.03 is only a sibling and is not
        // matched.
        policyRow(systemId, root, methodId, "5");
        policyRow(systemId, mid, methodId, "3");
        long bookId = book(systemId);

        AssetPolicyEntryModel model = AssetPolicyHelper.getAssetPolicyEntryModelByBook(bookId, leaf);
        assertEquals(mid, model.getAssetCatId().longValue());
        // compareTo is used so that a stored 3.00 still matches 3.
        assertEquals(0, new BigDecimal("3").compareTo(model.getResidualValueRate()));
        assertEquals(methodId, model.getDepreMethodId().longValue());
        assertEquals("1", model.getDepreMethodType());

        // the same row through the policy id, loaded by SQL
        AssetPolicyEntryModel bySql = AssetPolicyHelper.matchEntryModelByLongNumber("P1.02.05",
                AssetPolicyHelper.queryAssetPolicyEntryMap(Collections.singleton(systemId)).get(systemId));
        assertEquals(mid, bySql.getAssetCatId().longValue());

        // and through AssetPolicyUtil, which reads the book's depresystem
        assertEquals(0, new BigDecimal("3").compareTo(AssetPolicyUtil.getByBookAndCat(bookId, leaf).getBigDecimal("netresidualvalrate")));
        assertTrue(DepreMethodHelper.queryAllDepreMethodTypeMap().containsKey(methodId));
    }

    @Test
    void categoryOutsideEveryPolicyRowHasNoPolicy() {
        long root = category("Q1");
        long other = category("Q2.01");
        long systemId = Database.newId();
        Database.update("insert into t_fa_depresystem (fid, fnumber) values (?, ?)", systemId, "S" + systemId);
        // Method id 0 has no method row behind it. The row exists only to cover Q1.
        policyRow(systemId, root, 0L, "5");
        long bookId = book(systemId);

        // Q2.01 is not under Q1, so the helper returns null, while AssetPolicyUtil throws a
        // KDBizException whose message names the long number.
        assertNull(AssetPolicyHelper.getAssetPolicyEntryModelByBook(bookId, other));
        KDBizException e = assertThrows(KDBizException.class, () -> AssetPolicyUtil.getByBookAndCat(bookId, other));
        assertTrue(e.getMessage().contains("Q2.01"), e.getMessage());
    }

    @Test
    void matchNeedsAWholeLevelOfTheLongNumber() {
        Map<String, AssetPolicyEntryModel> rows = new LinkedHashMap<>();
        AssetPolicyEntryModel near = new AssetPolicyEntryModel();
        AssetPolicyEntryModel top = new AssetPolicyEntryModel();
        // Rows are put in with the longer key first. "01.10" begins with "01.1" as text, but the
        // next character is not a level dot, so it falls back to "01". "01.1.7" and the exact
        // "01.1" both match "01.1".
        rows.put("01.1", near);
        rows.put("01", top);

        assertEquals(top, AssetPolicyHelper.matchEntryModelByLongNumber("01.10", rows));
        assertEquals(near, AssetPolicyHelper.matchEntryModelByLongNumber("01.1.7", rows));
        assertEquals(near, AssetPolicyHelper.matchEntryModelByLongNumber("01.1", rows));
    }
}

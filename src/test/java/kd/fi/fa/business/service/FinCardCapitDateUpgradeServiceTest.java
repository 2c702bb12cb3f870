/*
 * Builds a book with its own org, depreciation use, category, method and depreciation system, then
 * runs FinCardCapitDateUpgradeService. It checks the fin card fields the service fills and the row
 * it writes to t_fa_upgraded_assetbook under the PURPOSE key.
 * FaAssetBookDataUpgradeLogUtils.checkCapitDateUpgradeStatus reads that row to gate business:
 * SUCCESS passes, while no row or DOING throws. upgradeByBookFromUser is refused while another
 * holder has the fi.fa.upgradeCard lock.
 */
package kd.fi.fa.business.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.standin.Database;
import kd.fi.fa.business.finbd.policy.AssetPolicyHelper;
import kd.fi.fa.business.utils.FaAssetBookDataUpgradeLogUtils;

/**
 * Filling the fin cards' capitalisation date per book, and the upgrade log that gates business.
 */
class FinCardCapitDateUpgradeServiceTest {

    private static final String PURPOSE = "upgrad_fa_card_fin_capitdate";
    /**
     * The real card's account date, which the upgrade copies into a fin card that has no
     * capitalisation date.
     */
    private static final Timestamp ACCOUNT_DATE = Timestamp.valueOf("2024-03-15 00:00:00");

    /**
     * Fresh ids for each test instance keep each test's book and log row apart.
     */
    private final long org = Database.newId();
    private final long depreUse = Database.newId();
    private final long book = Database.newId();
    private final long cat = Database.newId();
    private final long method = Database.newId();
    private final long addRule = Database.newId();

    FinCardCapitDateUpgradeServiceTest() {
        Database.update("insert into t_fa_assetcategory (fid, fnumber, flongnumber) values (?, ?, ?)", cat, "C" + cat, "C" + cat);
        Database.update("insert into t_fa_depremethod (fid, fnumber, ftype) values (?, ?, '1')", method, "M" + method);
        long system = Database.newId();
        Database.update("insert into t_fa_depresystem (fid, fnumber) values (?, ?)", system, "S" + system);
        // One system entry covers the category, with fnodepre '0', the add rule the upgrade copies
        // and a rate of 5.
        Database.update("insert into t_fa_depresystemapentry (fentryid, fid, fseq, fassetcatid, fnodepre, fadddepreruleid, fnetresidualvalrate)"
                + " values (?, ?, 1, ?, '0', ?, ?)", Database.newId(), system, cat, addRule, new BigDecimal("5"));
        Database.update("insert into t_fa_assetbook (fid, fnumber, forgid, fdepreuse, fdepresystemid) values (?, ?, ?, ?, ?)",
                book, "B" + book, org, depreUse, system);
    }

    /** A real card and its fin card in the book; useStatusDepre null leaves the real card without a use status. */
    private long card(Boolean useStatusDepre, Timestamp capitDate) {
        // 0 stands for no use status on the real card.
        long useStatus = 0L;
        if (useStatusDepre != null) {
            useStatus = Database.newId();
            Database.update("insert into t_fa_usestatus (fid, fnumber, fisdepre) values (?, ?, ?)", useStatus, "US" + useStatus, useStatusDepre);
        }
        long real = Database.newId();
        // The real card is its own master, and the fin card reaches it through both
        // frealcardmasterid and frealcardid.
        Database.update("insert into t_fa_card_real (fid, fnumber, fmasterid, frealaccountdate, fusestatusid) values (?, ?, ?, ?, ?)",
                real, "R" + real, real, ACCOUNT_DATE, useStatus);
        long fin = Database.newId();
        // Workload unit and add rule start at 0 so the upgrade can be seen filling them; the 12000
        // original value and 500 residual feed the rate check.
        Database.update("insert into t_fa_card_fin (fid, fnumber, forg, fdepreuseid, frealcardmasterid, frealcardid, fassetbookid, fassetcatid,"
                + " foriginalval, fpreresidualval, fdepremethodid, fworkloadunitid, fadddepreruleid, fcapitdate)"
                + " values (?, ?, ?, ?, ?, ?, ?, ?, 12000, 500, ?, 0, 0, ?)", fin, "F" + fin, org, depreUse, real, real, book, cat, method, capitDate);
        return fin;
    }

    private static Map<String, Object> fin(long id) {
        return Database.query("select * from t_fa_card_fin where fid = ?", id).get(0);
    }

    private static long time(Object date) {
        // Date columns come back as java.util.Date, so times are compared in milliseconds.
        return ((java.util.Date) date).getTime();
    }

    private List<Map<String, Object>> log() {
        return Database.query("select fstatus from t_fa_upgraded_assetbook where forgid = ? and fdepreuseid = ? and fpurpose = ?", org, depreUse, PURPOSE);
    }

    @Test
    void upgradeByBookFillsTheCardsFromTheirRealCardsAndLogsTheBook() {
        long fin = card(true, null);
        Timestamp kept = Timestamp.valueOf("2020-01-01 00:00:00");
        long done = card(true, kept);

        new FinCardCapitDateUpgradeService().upgradeByBook(org, depreUse);

        Map<String, Object> row = fin(fin);
        assertEquals(ACCOUNT_DATE.getTime(), time(row.get("fcapitdate")));
        // fisdepre follows the fisdepre of the real card's use status.
        assertEquals("1", row.get("fisdepre"));
        assertEquals(addRule, ((Number) row.get("fadddepreruleid")).longValue());
        // 500 / 12000 with the policy's largest rate scale (0) + 2
        assertEquals(0, new BigDecimal("0.04").compareTo((BigDecimal) row.get("fnetresidualvalrate")));
        // A workload unit of 0 is replaced with the system period unit.
        assertEquals(AssetPolicyHelper.SYS_UNIT_PERIOD, ((Number) row.get("fworkloadunitid")).longValue());
        assertEquals(kept.getTime(), time(fin(done).get("fcapitdate")));
        assertEquals("SUCCESS", log().get(0).get("fstatus"));
        // Passes only if the SUCCESS log lets the org through; a throw would fail the test.
        FaAssetBookDataUpgradeLogUtils.checkCapitDateUpgradeStatus(Collections.singleton(org));
    }

    @Test
    void realCardWithoutUseStatusStillGetsItsDateButNoDepreciation() {
        long fin = card(null, null);

        new FinCardCapitDateUpgradeService().upgradeByBook(org, depreUse);

        assertEquals(ACCOUNT_DATE.getTime(), time(fin(fin).get("fcapitdate")));
        // With no use status the card still gets its date but is not set to depreciate, and the
        // book is still logged SUCCESS.
        assertEquals("0", fin(fin).get("fisdepre"));
        assertEquals("SUCCESS", log().get(0).get("fstatus"));
    }

    @Test
    void bookLoggedAsUpgradedIsSkipped() {
        FaAssetBookDataUpgradeLogUtils.insertLogByDB(org, depreUse, PURPOSE, "SUCCESS");
        long fin = card(true, null);

        new FinCardCapitDateUpgradeService().upgradeByBook(org, depreUse);

        // A SUCCESS log written beforehand makes the run leave the card untouched and add no
        // second log row.
        assertNull(fin(fin).get("fcapitdate"));
        assertEquals(1, log().size());
    }

    @Test
    void businessIsRefusedUntilTheOrgIsUpgraded() {
        KDBizException none = assertThrows(KDBizException.class,
                () -> FaAssetBookDataUpgradeLogUtils.checkCapitDateUpgradeStatus(Collections.singleton(org)));
        assertTrue(none.getMessage().contains("请联系技术支持"), none.getMessage());

        // A DOING row still refuses business, with a message different from the no-row case.
        FaAssetBookDataUpgradeLogUtils.insertLogByDB(org, depreUse, PURPOSE, "DOING");
        KDBizException doing = assertThrows(KDBizException.class,
                () -> FaAssetBookDataUpgradeLogUtils.checkCapitDateUpgradeStatus(Collections.singleton(org)));
        assertTrue(doing.getMessage().contains("正在升级"), doing.getMessage());
    }

    @Test
    void userUpgradeIsRefusedWhileAnotherRuns() {
        long fin = card(true, null);
        // Holding the same lock key as the service makes it refuse, and the card must stay
        // undated.
        try (DLock running = DLock.create("fi.fa.upgradeCard")) {
            assertTrue(running.tryLock());
            KDBizException e = assertThrows(KDBizException.class,
                    () -> new FinCardCapitDateUpgradeService().upgradeByBookFromUser(org, depreUse));
            assertTrue(e.getMessage().contains("存在前序升级任务未完成"), e.getMessage());
        }
        assertNull(fin(fin).get("fcapitdate"));

        // Once the try block has closed the lock, the same call upgrades the card.
        new FinCardCapitDateUpgradeService().upgradeByBookFromUser(org, depreUse);
        assertEquals(ACCOUNT_DATE.getTime(), time(fin(fin).get("fcapitdate")));
    }
}

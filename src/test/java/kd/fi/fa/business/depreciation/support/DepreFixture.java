/*
 * Builds the rows that one depreciation test needs. It creates a fresh period type with the
 * monthly periods of 2023 and 2024, a currency, an org, a depreciation use, a category, a
 * depreciation system with one policy row, and an asset book that points at all of them. Every id
 * except the two rule constants comes from Database.newId(), so several fixtures can share one
 * database. The constructor must run before method(...) and card(...), because cards read the
 * periods map and the org, use, category and book fields it fills. The static helpers fin, date
 * and dec let tests read rows back and compare them.
 */
package kd.fi.fa.business.depreciation.support;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Database;

/**
 * Seeds one asset book in the stand-in: its own period type with the 24 monthly periods of 2023
 * and 2024, an org, a depreciation use, a currency with 2 decimals, one asset category under a
 * depreciation system whose policy clears "this month", and the book whose current period is
 * given. Cards are added with card(...).
 */
public class DepreFixture {

    /** 新增当月计提 / 清理当月计提 */
    public static final long ADD_RULE = 2395830650767931392L;
    /**
     * Both rule ids are fixed constants rather than fresh ids, so the constructor inserts them
     * only when they are absent.
     */
    public static final long CLEAR_RULE = 2395831616070219776L;

    /**
     * These ids are assigned when the object is created. The constructor inserts the rows that
     * carry them, and card(...) writes them into each fin card.
     */
    public final long org = Database.newId();
    public final long depreUse = Database.newId();
    public final long cat = Database.newId();
    public final long book = Database.newId();
    /** yyyyMM → period id */
    public final Map<Integer, Long> periods = new LinkedHashMap<>();

    /**
     * curPeriod is a yyyyMM key such as 202403. Outside 2023 to 2024, periods.get returns null,
     * and null is passed as the book's current period.
     */
    public DepreFixture(int curPeriod) {
        long periodType = Database.newId();
        Database.update("insert into t_bd_periodtype (fid, fnumber) values (?, ?)", periodType, "PT" + periodType);
        // Each year gets one period outline covering the whole year, and its twelve periods point
        // at that outline.
        for (int year = 2023; year <= 2024; year++) {
            long outline = Database.newId();
            Database.update("insert into t_bd_periodoutline (fid, foutlinebegindate, foutlineenddate) values (?, ?, ?)",
                    outline, date(year + "-01-01"), date(year + "-12-31"));
            for (int month = 1; month <= 12; month++) {
                long id = Database.newId();
                LocalDate begin = LocalDate.of(year, month, 1);
                // The end date is the first day plus one month minus one day, e.g. 2024-02-01
                // gives 2024-02-29. Period numbers are not zero-padded, e.g. "2024-3".
                Database.update("insert into t_bd_period (fid, fnumber, fname, fperiodyear, fperiodnumber, fbegindate, fenddate,"
                        + " fisadjustperiod, fperiodtypeid, fperiodoutlineid) values (?, ?, ?, ?, ?, ?, ?, '0', ?, ?)",
                        id, year + "-" + month, year + "-" + month, year, month, Timestamp.valueOf(begin.atStartOfDay()),
                        Timestamp.valueOf(begin.plusMonths(1).minusDays(1).atStartOfDay()), periodType, outline);
                // The key is year*100+month, e.g. 2024 and 3 give 202403. LinkedHashMap keeps the
                // order 202301 through 202412.
                periods.put(year * 100 + month, id);
            }
        }
        long currency = Database.newId();
        Database.update("insert into t_bd_currency (fid, fnumber, famtprecision) values (?, 'CNY', 2)", currency);
        Database.update("insert into t_org_org (fid, fnumber, fname) values (?, ?, ?)", org, "ORG" + org, "org" + org);
        Database.update("insert into t_fa_depreuse (fid, fnumber) values (?, ?)", depreUse, "U" + depreUse);
        Database.update("insert into t_fa_assetcategory (fid, fnumber, flongnumber) values (?, ?, ?)", cat, "C" + cat, "C" + cat);
        for (long rule : new long[] {ADD_RULE, CLEAR_RULE}) {
            // The rule ids are the same for every fixture, so a second fixture in the same
            // database would otherwise insert a duplicate row.
            if (Database.query("select fid from t_fa_deprerule where fid = ?", rule).isEmpty()) {
                Database.update("insert into t_fa_deprerule (fid, fnumber) values (?, ?)", rule, "R" + rule);
            }
        }
        long system = Database.newId();
        Database.update("insert into t_fa_depresystem (fid, fnumber) values (?, ?)", system, "S" + system);
        // The single policy row ties this fixture's category to both rules and leaves fnodepre at
        // '0'.
        Database.update("insert into t_fa_depresystemapentry (fentryid, fid, fseq, fassetcatid, fnodepre, fadddepreruleid,"
                + " fcleardepreruleid) values (?, ?, 1, ?, '0', ?, ?)", Database.newId(), system, cat, ADD_RULE, CLEAR_RULE);
        // The start period is always 202301. The book is marked main with '1' and has status 'C'.
        Database.update("insert into t_fa_assetbook (fid, fnumber, fname, forgid, fdepreuse, fperiodtypeid, fcurperiodid,"
                + " fstartperiodid, fismainbook, fbasecurrencyid, fstatus, fdepresystemid) values (?, ?, ?, ?, ?, ?, ?, ?, '1', ?, 'C', ?)",
                book, "B" + book, "book" + book, org, depreUse, periodType, periods.get(curPeriod), periods.get(202301),
                currency, system);
    }

    /**
     * Inserts an enabled depreciation method of the given type and returns its id, which is then
     * passed to card(...).
     */
    public long method(String type) {
        long id = Database.newId();
        Database.update("insert into t_fa_depremethod (fid, fnumber, ftype, fenable) values (?, ?, ?, '1')", id, "M" + id, type);
        return id;
    }

    /**
     * A real card and its live fin card, last depreciated in bizPeriod: values are
     * {originalval, preresidualval, preusingamount, accumdepre, depredamount, monthdepre, addupyeardepre}.
     */
    public long card(String number, long methodId, String capitDate, int accountPeriod, int bizPeriod, String... values) {
        // The real card is its own master, because fmasterid is realId. The fin card therefore
        // stores realId both as frealcardid and as frealcardmasterid.
        long realId = Database.newId();
        Database.update("insert into t_fa_card_real (fid, fnumber, forgid, fmasterid, fisbak, fbizstatus, fsourceflag, fassetcatid,"
                + " frealaccountdate, fheadusedeptid) values (?, ?, ?, ?, '0', 'READY', 'ADD', ?, ?, ?)",
                realId, number, org, realId, cat, date(capitDate), org);
        long finId = Database.newId();
        // Values that are not given default to "0", and values past the seventh are ignored. For
        // example, passing only "12000" gives originalval 12000 and zero for all the rest.
        BigDecimal[] v = new BigDecimal[7];
        for (int i = 0; i < 7; i++) {
            v[i] = new BigDecimal(i < values.length ? values[i] : "0");
        }
        // accountPeriod becomes fperiodid and bizPeriod becomes fbizperiodid, while capitDate
        // fills both date columns. fnetworth and fnetamount are originalval minus accumdepre, e.g.
        // 12000 - 190 = 11810. fusemonth copies preusingamount, and faddidepreamount is 0 when
        // monthdepre is zero and 1 otherwise.
        Database.update("insert into t_fa_card_fin (fid, fnumber, forg, frealcardid, frealcardmasterid, fassetbookid, fdepreuseid,"
                + " fperiodid, fbizperiodid, fendperiodid, fdepremethodid, fisdepre, fadddepreruleid, fassetcatid, ffinaccountdate,"
                + " fcapitdate, foriginalval, fpreresidualval, fpreusingamount, faccumdepre, fdepredamount, fmonthdepre,"
                + " faddupyeardepre, fdecval, fnetworth, fnetamount, fusemonth, foriginaldata, fisneeddepre, faddidepreamount)"
                + " values (?, ?, ?, ?, ?, ?, ?, ?, ?, 99999999999, ?, '1', ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 0, ?, ?, ?, '0', '1', ?)",
                finId, number, org, realId, realId, book, depreUse, periods.get(accountPeriod), periods.get(bizPeriod), methodId,
                ADD_RULE, cat, date(capitDate), date(capitDate), v[0], v[1], v[2], v[3], v[4], v[5], v[6],
                v[0].subtract(v[3]), v[0].subtract(v[3]), v[2], v[5].signum() == 0 ? 0 : 1);
        return finId;
    }

    public DynamicObject loadBook() {
        return BusinessDataServiceHelper.loadSingle(book, "fa_assetbook");
    }

    /**
     * Returns the first row of the query, so get(0) throws if no fin card has that id.
     */
    public static Map<String, Object> fin(long finId) {
        return Database.query("select * from t_fa_card_fin where fid = ?", finId).get(0);
    }

    /**
     * Parses an ISO date such as "2024-01-15" and returns midnight of that day in local time.
     */
    public static Timestamp date(String day) {
        return Timestamp.valueOf(LocalDate.parse(day).atStartOfDay());
    }

    /**
     * Normalises scale so that equals compares values only. For example, 100.00 strips to 1E+2,
     * its plain string is "100", and the result equals new BigDecimal("100"). The value must be a
     * BigDecimal.
     */
    public static BigDecimal dec(Object value) {
        return new BigDecimal(((BigDecimal) value).stripTrailingZeros().toPlainString());
    }
}

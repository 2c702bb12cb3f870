/*
 * The module's one example: it does the host's part and no more. It seeds one asset book, its
 * periods and one fin card in the host stand-in, runs one period's depreciation through
 * DepreBook (as the change-bill audit does), and prints the card's new values.
 * Card: 12,000 straight line over 120 periods with 5 % residual value, depreciated in February
 * 2024 (95); the book's current period is March 2024.
 */
package kd.fi.fa.example;

import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.Collections;
import java.util.Map;

import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Database;
import kd.fi.fa.business.depreciation.DepreBook;

public class DepreExample {

    public static void main(String[] args) {
        // periods of 2024 (one period type, one year outline)
        Database.update("insert into t_bd_periodtype (fid, fnumber) values (1, 'PT')");
        Database.update("insert into t_bd_periodoutline (fid, foutlinebegindate, foutlineenddate) values (1, ?, ?)",
                day(2024, 1, 1), day(2024, 12, 31));
        // Twelve monthly periods with ids 202400 + month; March gives 202403, the id the book
        // names as its current period. Each period ends on the month's last day, so February ends
        // on 2024-02-29.
        for (int month = 1; month <= 12; month++) {
            LocalDate begin = LocalDate.of(2024, month, 1);
            Database.update("insert into t_bd_period (fid, fnumber, fname, fperiodyear, fperiodnumber, fbegindate, fenddate,"
                    + " fisadjustperiod, fperiodtypeid, fperiodoutlineid) values (?, ?, ?, 2024, ?, ?, ?, '0', 1, 1)",
                    202400 + month, "2024-" + month, "2024-" + month, month, Timestamp.valueOf(begin.atStartOfDay()),
                    Timestamp.valueOf(begin.plusMonths(1).minusDays(1).atStartOfDay()));
        }
        // org, currency, depreciation use, category, rules, straight-line method, policy, book
        Database.update("insert into t_org_org (fid, fnumber, fname) values (100, 'ORG', 'Org')");
        Database.update("insert into t_bd_currency (fid, fnumber, famtprecision) values (1, 'CNY', 2)");
        Database.update("insert into t_fa_depreuse (fid, fnumber) values (10, 'U01')");
        Database.update("insert into t_fa_assetcategory (fid, fnumber, flongnumber) values (30, '01', '01')");
        // The same rule id goes into the policy entry below and into the card's fadddepreruleid,
        // so all three rows refer to one rule.
        Database.update("insert into t_fa_deprerule (fid, fnumber) values (2395830650767931392, 'ADD')");
        Database.update("insert into t_fa_depremethod (fid, fnumber, ftype, fenable) values (40, 'SL', '7', '1')");
        Database.update("insert into t_fa_depresystem (fid, fnumber) values (50, 'S01')");
        // The policy entry of system 50 links category 30 to that rule, with fnodepre '0'.
        Database.update("insert into t_fa_depresystemapentry (fentryid, fid, fseq, fassetcatid, fnodepre, fadddepreruleid)"
                + " values (51, 50, 1, 30, '0', 2395830650767931392)");
        // Book 60 has org 100, depreciation use 10, period type 1, current period 202403 and start
        // period 202401. It is the main book, has status 'C' and policy 50.
        Database.update("insert into t_fa_assetbook (fid, fnumber, fname, forgid, fdepreuse, fperiodtypeid, fcurperiodid,"
                + " fstartperiodid, fismainbook, fbasecurrencyid, fstatus, fdepresystemid)"
                + " values (60, 'B01', 'Main book', 100, 10, 1, 202403, 202401, '1', 1, 'C', 50)");
        // one real card and its fin card
        Database.update("insert into t_fa_card_real (fid, fnumber, forgid, fmasterid, fisbak, fbizstatus, fsourceflag,"
                + " fassetcatid, frealaccountdate) values (70, 'A001', 100, 70, '0', 'READY', 'ADD', 30, ?)", day(2024, 1, 15));
        // The card's numbers agree with one period taken: (12000 - 600) / 120 = 95 per period,
        // accumdepre is 95 and networth is 12000 - 95 = 11905. fbizperiodid is February (202402).
        // fendperiodid 99999999999 is the open end value AbstractFinCardGenerate gives new cards.
        Database.update("insert into t_fa_card_fin (fid, fnumber, forg, frealcardid, frealcardmasterid, fassetbookid, fdepreuseid,"
                + " fperiodid, fbizperiodid, fendperiodid, fdepremethodid, fisdepre, fadddepreruleid, fassetcatid, ffinaccountdate,"
                + " fcapitdate, foriginalval, fpreresidualval, fpreusingamount, faccumdepre, fdepredamount, fmonthdepre,"
                + " faddupyeardepre, fdecval, fnetworth, fnetamount, foriginaldata, fisneeddepre, faddidepreamount) values"
                + " (80, 'A001', 100, 70, 70, 60, 10, 202401, 202402, 99999999999, 40, '1', 2395830650767931392, 30, ?, ?,"
                + " 12000, 600, 120, 95, 1, 95, 95, 0, 11905, 11905, '0', '1', 1)", day(2024, 1, 15), day(2024, 1, 15));

        // Loads the book by id 60 through the data service and depreciates fin card 80 alone.
        new DepreBook(BusinessDataServiceHelper.loadSingle(60L, "fa_assetbook"))
                .depreFinCards(Collections.singleton(80L), true, false, false);

        // Reads the row back from the table after the run; get(0) needs card 80 to exist.
        Map<String, Object> card = Database.query("select * from t_fa_card_fin where fid = 80").get(0);
        for (String column : new String[] {"fnumber", "fmonthdepre", "faccumdepre", "faddupyeardepre", "fdepredamount",
                "fnetworth", "fnetamount"}) {
            Object value = card.get(column);
            // substring(1) drops the column's leading f. BigDecimal values go through
            // stripTrailingZeros and toPlainString, so 95.00 prints as 95 rather than 95.00 or
            // 9.5E+1.
            System.out.println(column.substring(1) + " = "
                    + (value instanceof java.math.BigDecimal ? ((java.math.BigDecimal) value).stripTrailingZeros().toPlainString() : value));
        }
    }

    /**
     * Midnight of the given day as a Timestamp, the form the date columns are bound with.
     */
    private static Timestamp day(int year, int month, int day) {
        return Timestamp.valueOf(LocalDate.of(year, month, day).atStartOfDay());
    }
}

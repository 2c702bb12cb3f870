/*
 * Before each test, creates a fresh period type with 25 periods: the months of 2023 and 2024 plus
 * one 2023 adjustment period. The tests then check how PeriodUtil finds, steps through and counts
 * those periods.
 */
package kd.fi.fa.business.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.standin.Database;

/**
 * Periods of one period type over 2023-2024, with an adjustment period 13 between the years.
 */
class PeriodUtilTest {

    /**
     * A new type is made for each test, so periods from earlier tests never match.
     */
    private long type;
    /** [0] = Jan 2023 ... [11] = Dec 2023, [12] = adjustment period, [13] = Jan 2024 ... [24] = Dec 2024 */
    private final long[] ids = new long[25];

    private static Date date(int year, int month, int day) {
        // Calendar months start at zero, hence month - 1.
        return new GregorianCalendar(year, month - 1, day).getTime();
    }

    private long period(int year, int number, Date begin, Date end, boolean adjust) {
        long id = Database.newId();
        Database.update("insert into t_bd_period (fid, fnumber, fperiodyear, fperiodnumber, fbegindate, fenddate, fisadjustperiod,"
                + " fperiodtypeid) values (?, ?, ?, ?, ?, ?, ?, ?)", id, year + "-" + number, year, number, begin, end, adjust, type);
        return id;
    }

    @BeforeEach
    void periods() {
        type = Database.newId();
        int i = 0;
        for (int year = 2023; year <= 2024; year++) {
            for (int month = 1; month <= 12; month++) {
                // Each period ends one second before the next month starts. For December 2023 the
                // end is 2024-01-01 less 1000 ms, which is 2023-12-31 23:59:59.
                ids[i++] = period(year, month, date(year, month, 1),
                        new Date(date(month == 12 ? year + 1 : year, month == 12 ? 1 : month + 1, 1).getTime() - 1000), false);
            }
            if (year == 2023) {
                // The adjustment period is written after December 2023, so it lands in ids[12] and
                // 2024 starts at ids[13].
                ids[i++] = period(2023, 13, date(2023, 12, 31), date(2023, 12, 31), true);
            }
        }
    }

    @Test
    void periodOfADateNextPeriodAcrossYearEndAndDistance() {
        // 17 May 2023 falls in ids[4], the fifth monthly period.
        assertEquals(ids[4], PeriodUtil.getPeriodByDate(date(2023, 5, 17), "id", type).getLong("id"));
        // December 2023 is followed by January 2024; the adjustment period in between is skipped
        assertEquals(ids[13], PeriodUtil.getNextPeriod(ids[11], false).getLong("id"));
        // Passing true includes adjustment periods, so the next period is period 13.
        assertEquals(ids[12], PeriodUtil.getNextPeriod(ids[11], true).getLong("id"));
        // Nov 2023 -> Feb 2024 is three normal periods
        assertEquals(3, PeriodUtil.getDiffBetweenPeriods(ids[10], ids[14], type));
        // The index gap from 10 to 14 is 4; leaving out the adjustment period gives 3. The date
        // form first resolves each date to its period.
        assertEquals(3, PeriodUtil.getDiffBetweenPeriods(date(2023, 11, 5), date(2024, 2, 5), type));
    }

    @Test
    void lastPeriodHasNoNextOne() {
        // ids[24] is December 2024, and no 2025 periods exist.
        assertThrows(KDBizException.class, () -> PeriodUtil.getNextPeriod(ids[24], false));
    }
}

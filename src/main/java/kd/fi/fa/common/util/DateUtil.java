/*
 * Date helpers on java.util.Date. Comparisons and differences work on calendar days, ignoring the
 * time of day; null compares lower than any date.
 */
package kd.fi.fa.common.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;

public class DateUtil {

    /**
     * Compares two dates by day: 2023-01-31 10:00 and 2023-01-31 00:00 are equal. Null is lower
     * than any date, two nulls are equal.
     */
    public static int compareDate(Date date1, Date date2) {
        if (date1 == null || date2 == null) {
            return date1 == null ? (date2 == null ? 0 : -1) : 1;
        }
        return toLocalDate(date1).compareTo(toLocalDate(date2));
    }

    /**
     * 比较日期（年月日）
     */
    public static int compareShortDate(Date date1, Date date2) {
        return compareDate(date1, date2);
    }

    public static boolean isSameDay(Date date1, Date date2) {
        return compareDate(date1, date2) == 0;
    }

    public static Date maxDate(Date date1, Date date2) {
        return compareDate(date1, date2) >= 0 ? date1 : date2;
    }

    public static Date addDay(Date date, int days) {
        return add(date, Calendar.DAY_OF_MONTH, days);
    }

    /**
     * The same day n months later; a day the target month lacks becomes its last day (Jan 31 + 1
     * gives Feb 28 or 29).
     */
    public static Date addMonth(Date date, int months) {
        return add(date, Calendar.MONTH, months);
    }

    /**
     * 加自然月：the same day n months later, e.g. Jan 15 + 1 gives Feb 15.
     */
    public static Date addNaturalMonth(Date date, int months) {
        return addMonth(date, months);
    }

    /**
     * Days from start to end, e.g. 2023-01-01 to 2023-01-31 gives 30.
     */
    public static int getDiffDays(Date start, Date end) {
        return (int) ChronoUnit.DAYS.between(toLocalDate(start), toLocalDate(end));
    }

    /**
     * Days from start to end counting the given bounds: with both, 2023-01-01 to 2023-01-31 gives
     * 31; with neither, 29.
     */
    public static int getDiffDays(Date start, Date end, boolean includeStart, boolean includeEnd) {
        int days = getDiffDays(start, end);
        if (includeStart && includeEnd) {
            days++;
        } else if (!includeStart && !includeEnd) {
            days--;
        }
        return days;
    }

    public static int getDiffMonthsByLocalDate(Date start, Date end, boolean includeEnd) {
        return getDiffMonthsByLocalDate(start, end, includeEnd, false);
    }

    /**
     * Whole months from start to end. With includeEnd the end day counts, so 2023-01-01 to
     * 2023-12-31 gives 12; with roundUp a partial month counts as one, so 2023-01-01 to
     * 2023-02-10 (end included) gives 2 instead of 1.
     */
    public static int getDiffMonthsByLocalDate(Date start, Date end, boolean includeEnd, boolean roundUp) {
        LocalDate endDay = toLocalDate(end);
        if (includeEnd) {
            endDay = endDay.plusDays(1);
        }
        Period period = Period.between(toLocalDate(start), endDay);
        int months = (int) period.toTotalMonths();
        if (roundUp && period.getDays() > 0) {
            months++;
        }
        return months;
    }

    /**
     * 短日期格式 yyyy-MM-dd
     */
    public static DateFormat getShortDate() {
        return new SimpleDateFormat("yyyy-MM-dd");
    }

    public static String formatToString(Date date) {
        return date == null ? "" : getShortDate().format(date);
    }

    /**
     * A Calendar field of the date, e.g. Calendar.YEAR.
     */
    public static int getDateField(Date date, int field) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal.get(field);
    }

    /**
     * January 1 of the date's year, at 00:00.
     */
    public static Date getMinDateOfYear(Date date) {
        return toDate(toLocalDate(date).withDayOfYear(1));
    }

    /**
     * 去除时分秒
     */
    public static Date getShortTypeDay(Date date) {
        return date == null ? null : toDate(toLocalDate(date));
    }

    public static Date stripTime(Date date) {
        return getShortTypeDay(date);
    }

    public static Date getCurrentDayStart(Date date) {
        return getShortTypeDay(date);
    }

    private static Date add(Date date, int field, int amount) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(field, amount);
        return cal.getTime();
    }

    private static LocalDate toLocalDate(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return LocalDate.of(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
    }

    private static Date toDate(LocalDate day) {
        return Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}

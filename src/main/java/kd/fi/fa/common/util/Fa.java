/*
 * Small static helpers shared by the module: building property paths and select lists
 * ("org_id", "org.name", "id,number"), joining strings, and the date formats used in messages and
 * bill numbers. The formats are new instances on every call, as SimpleDateFormat is not
 * thread-safe.
 */
package kd.fi.fa.common.util;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.stream.Collectors;

public class Fa {

    public static final BigDecimal TWO = BigDecimal.valueOf(2);

    /**
     * Key of the id held by a reference field, e.g. "org" gives "org_id".
     */
    public static String id(String field) {
        return field + "_id";
    }

    /**
     * Property path, e.g. ("realcard", "masterid") gives "realcard.masterid".
     */
    public static String dot(String... parts) {
        return String.join(".", parts);
    }

    /**
     * Select list, e.g. ("id", "number") gives "id,number".
     */
    public static String comma(String... parts) {
        return String.join(",", parts);
    }

    public static String join(String sep, String... parts) {
        return String.join(sep, parts);
    }

    public static String join(String[] parts, String sep) {
        return String.join(sep, parts);
    }

    public static String join(Collection<?> items, String sep) {
        return items.stream().map(String::valueOf).collect(Collectors.joining(sep));
    }

    /**
     * 日期格式
     */
    public static DateFormat getDF() {
        return new SimpleDateFormat("yyyy-MM-dd");
    }

    /**
     * 日期时间格式
     */
    public static DateFormat getTF() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    }

    /**
     * Compact date and time down to the millisecond, used for generated bill numbers.
     */
    public static DateFormat getTF2() {
        return new SimpleDateFormat("yyyyMMddHHmmssSSS");
    }

    /**
     * The date at 00:00, dropping the time of day.
     */
    public static Date getDFDate(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }
}

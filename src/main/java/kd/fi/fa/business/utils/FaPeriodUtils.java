package kd.fi.fa.business.utils;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.common.util.Fa;

/**
 * Period look-ups on bd_period that work on normal (non-adjustment) periods of one period type.
 * Periods are ordered by id: "earlier" means a smaller id.
 */
public class FaPeriodUtils {

    /**
     * The period just before the given one in the same type, or 0 when there is none.
     */
    public static Long getPreviousPeriodId(long periodId, Long periodTypeId) {
        Long previous = getBeforePeriodId(periodId, periodTypeId, 1);
        return previous == -1L ? 0L : previous;
    }

    /**
     * The n-th normal period before the given one in the same type (n = 1 is the previous
     * period), or -1 when fewer than n earlier periods exist.
     */
    public static Long getBeforePeriodId(Long periodId, Long periodTypeId, int n) {
        QFilter[] filters = new QFilter[]{new QFilter("periodtype", "=", periodTypeId), new QFilter("id", "<", periodId),
            new QFilter("isadjustperiod", "=", false)};
        DynamicObjectCollection periods = QueryServiceHelper.query("bd_period", "id", filters, "id desc", n);
        if (periods.size() < n) {
            return -1L;
        }
        return periods.get(n - 1).getLong("id");
    }

    /**
     * The ids of the normal periods of the same type and year as the given period, up to and
     * including it, in ascending order.
     */
    public static List<Object> getLessEqualsCuPeriods(DynamicObject period) {
        DynamicObject cur = QueryServiceHelper.queryOne("bd_period", "id,periodyear,periodtype",
            new QFilter[]{new QFilter("id", "=", period.getLong("id"))});
        QFilter[] filters = new QFilter[]{new QFilter("periodtype", "=", cur.getLong("periodtype")),
            new QFilter("periodyear", "=", cur.getInt("periodyear")), new QFilter("id", "<=", cur.getLong("id")),
            new QFilter("isadjustperiod", "=", false)};
        return QueryServiceHelper.query("bd_period", "id", filters, "id asc").stream()
            .map(v -> v.get("id")).collect(Collectors.toList());
    }

    /**
     * For each book, the normal period of the book's period type that contains the date, keyed by
     * period type id (books sharing a type share one entry). Types with no such period are left
     * out.
     */
    public static Map<Long, Long> getPeriod4AssetBooksAndDate(List<DynamicObject> books, Date date) {
        Map<Long, Long> result = new HashMap<>(FaUtils.getInitialCapacity43(books.size()));
        for (DynamicObject book : books) {
            long periodTypeId = book.getLong(Fa.id("periodtype"));
            DynamicObject period = PeriodUtil.getPeriodByDate(date, "id", periodTypeId);
            if (period != null) {
                result.put(periodTypeId, period.getLong("id"));
            }
        }
        return result;
    }

    /**
     * The first normal period of the given period's year and type (id, begin and end date).
     */
    public static DynamicObject getFirstYearPeriod(DynamicObject period) {
        DynamicObject cur = QueryServiceHelper.queryOne("bd_period", "periodyear,periodtype",
            new QFilter[]{new QFilter("id", "=", period.getLong("id"))});
        QFilter[] filters = new QFilter[]{new QFilter("periodtype", "=", cur.getLong("periodtype")),
            new QFilter("periodyear", "=", cur.getInt("periodyear")), new QFilter("isadjustperiod", "=", false)};
        DynamicObjectCollection periods = QueryServiceHelper.query("bd_period", "id,begindate,enddate", filters, "id asc", 1);
        return periods.isEmpty() ? null : periods.get(0);
    }
}

/*
 * Period lookups over the bd_period entity that other asset code calls to turn ids, dates,
 * organisations and asset books into accounting periods. Most methods build QFilter arrays on
 * period type, id range, date containment and the isadjustperiod flag, then run them through
 * QueryServiceHelper, or through BusinessDataServiceHelper when a cached or full object is wanted.
 * Date-to-period lookups go through getPeriodByDate, whose results are held in a per-thread cache.
 * The book-based methods first read the period type from an fa_assetbook row and then resolve the
 * period by date within that type.
 */
package kd.fi.fa.business.utils;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.fa.common.util.Fa;

public class PeriodUtil {

    private static final String COMM_FIELDS = "id,periodtype,begindate,enddate";

    /**
     * Adjustment periods are returned together with normal ones only when includeAdjust is true;
     * false returns only normal ones. No period type is filtered, so every type whose id falls in the
     * inclusive range is returned, in ascending id order.
     */
    public static List<Long> queryPeriodIdRange(long startPeriodId, long endPeriodId, boolean includeAdjust) {
        QFilter filter = new QFilter("id", ">=", startPeriodId).and("id", "<=", endPeriodId);
        if (!includeAdjust) {
            filter.and("isadjustperiod", "=", false);
        }
        DynamicObjectCollection periods = QueryServiceHelper.query("bd_period", "id", filter.toArray(), "id asc");
        return periods.stream().map(period -> period.getLong("id")).collect(Collectors.toList());
    }

    /**
     * The next period is the row with the smallest id above periodId that has the same period
     * type, because the load sorts by id ascending and is limited to one row. Adjustment periods
     * are skipped unless includeAdjust is true. It throws when the current period is missing or no
     * later period exists.
     */
    public static DynamicObject getNextPeriod(long periodId, boolean includeAdjust) {
        DynamicObject curPeriod = BusinessDataServiceHelper.loadSingleFromCache(periodId, "bd_period");
        if (curPeriod == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("根据id“%s”未找到期间。", "PeriodUtil_2", "fi-fa-business", new Object[0]), periodId));
        }
        long periodTypeId = curPeriod.getLong("periodtype.id");
        QFilter filter = new QFilter("id", ">", periodId).and("periodtype", "=", periodTypeId);
        if (!includeAdjust) {
            filter.and("isadjustperiod", "=", false);
        }
        DynamicObject[] load = BusinessDataServiceHelper.load("bd_period", "id,periodtype,begindate,enddate", filter.toArray(), "id asc",1);
        if (load != null && load.length != 0) {
            return load[0];
        }
        throw new KDBizException(String.format(ResManager.loadKDString("请维护会计期间%s的后续期间。", "PeriodUtil_1", "fi-fa-business", new Object[0]), curPeriod.getString("number")));
    }

    /**
     * Returns null when no period has this id; only begindate, enddate and id are selected.
     */
    public static DynamicObject getPeriodDynById(Object periodId) {
        QFilter filter = new QFilter("id", "=", periodId);
        String selectFields = Fa.join(",", "begindate", "enddate", "id");
        DynamicObject periodDynObj = QueryServiceHelper.queryOne("bd_period", selectFields, new QFilter[]{filter});
        if(Objects.nonNull(periodDynObj)){
            return periodDynObj;
        }
        return null;
    }

    /**
     * Returns 0 when the period does not exist, so callers cannot tell a missing period from a
     * zero year.
     */
    public static int getYearByPeriodId(Object periodId) {
        QFilter filter = new QFilter("id", "=", periodId);
        DynamicObject periodDyn = QueryServiceHelper.queryOne("bd_period", "periodyear", new QFilter[]{filter});
        if(periodDyn!=null){
            return periodDyn.getInt("periodyear");
        }
        return 0;
    }

    /**
     * Field list shared by getBdPeriod and getBdPeriods.
     */
    private final static String selectBdPeriodFields = Fa.comma("id", "begindate", "enddate");
    //根据日期获取期间
    public static DynamicObject getPeriodByDate(Date date, String selectField, long periodTypeId) {
        if (date == null) {
            throw new IllegalArgumentException("Illegal args date is null");
        }
        // The cache key joins the date's millisecond value, the period type and the field list.
        // For example, 1000L, type 5 and "id" give "1000_5_id". Repeated calls in the same thread
        // with equal arguments reuse the first query's result. Only non-adjustment periods whose
        // begin and end dates enclose the date can match.
        return (DynamicObject) ThreadCache.get(date.getTime() + "_" + periodTypeId + "_" + selectField, () -> {
            QFilter beginDateFilter = new QFilter("beginDate", "<=", date);
            QFilter endDateFilter = new QFilter("enddate", ">=", date);
            QFilter periodTypeFilter = new QFilter("periodtype", "=", periodTypeId);
            QFilter isAdjustPeriodFilter = new QFilter("isadjustperiod", "=", '0');
            return QueryServiceHelper.queryOne("bd_period", selectField,
                new QFilter[] {beginDateFilter, endDateFilter, periodTypeFilter, isAdjustPeriodFilter});
        });
    }

    //根据期间类型返回非调整期间，按id映射
    public static Map<Long, DynamicObject> getPeriodMapByType(String selectField, long periodTypeId) {
        Map<Long, DynamicObject> results = new HashMap<>(16);
        QFilter periodTypeFilter = new QFilter("periodtype", "=", periodTypeId);
        QFilter isAdjustPeriodFilter = new QFilter("isadjustperiod", "=", '0');
        DynamicObjectCollection periods = QueryServiceHelper.query("bd_period", selectField,
            new QFilter[] {periodTypeFilter, isAdjustPeriodFilter});
        if (CollectionUtils.isEmpty(periods)) {
            return results;
        }
        for (DynamicObject period : periods) {
            Long key = period.getLong("id");
            results.put(key, period);
        }
        return results;
    }

    //根据id返回allObject
    public static Map<Long, DynamicObject> getPeriodMapByIds(String selectField, Set<Long> periodIds) {
        Map<Long, DynamicObject> results = new HashMap<>(16);
        if (CollectionUtils.isEmpty(periodIds)) {
            return results;
        }
        QFilter filter = new QFilter("id", "in", periodIds);
        DynamicObjectCollection periodObjs = QueryServiceHelper.query("bd_period", selectField,
            new QFilter[] {filter});
        if (CollectionUtils.isEmpty(periodObjs)) {
            return results;
        }
        for (DynamicObject period : periodObjs) {
            Long key = period.getLong("id");
            results.put(key, period);
        }
        return results;
    }

    /**
     * Uses the same date-containment and non-adjustment filters as getPeriodByDate, but loads the
     * full object through the data cache instead of the thread cache, and does no null check on
     * date.
     */
    public static DynamicObject getPeriodFullObjByDate(Date date, long periodTypeId) {
        QFilter beginDateFilter = new QFilter("beginDate", "<=", date);
        QFilter endDateFilter = new QFilter("enddate", ">=", date);
        QFilter periodTypeFilter = new QFilter("periodtype", "=", periodTypeId);
        QFilter isAdjustPeriodFilter = new QFilter("isadjustperiod", "=", '0');
        return BusinessDataServiceHelper.loadSingleFromCache("bd_period",
            new QFilter[] {beginDateFilter, endDateFilter, periodTypeFilter, isAdjustPeriodFilter});
    }

    /**
     * Finds the organisation's main asset book (ismainbook true), reads its period type and
     * resolves the non-adjustment period containing bizDate through the thread-cached
     * getPeriodByDate.
     */
    public static long getMainBookBizPeriodPK(Object orgPK, Date bizDate) {
        DynamicObject book = BusinessDataServiceHelper.
            loadSingleFromCache("fa_assetbook", "periodtype", new QFilter[]{new QFilter("org", "=", orgPK),
                new QFilter("ismainbook", "=", true)});

        long periodType = book.getLong("periodtype_id");

        DynamicObject pd = PeriodUtil.getPeriodByDate(bizDate, "id", periodType);

        return pd.getLong("id");
    }

    public static DynamicObject getMainBookYearMonthPeriod(Object orgId, String year, String month) {
        DynamicObject book = QueryServiceHelper.
                queryOne("fa_assetbook", "periodtype", new QFilter[]{new QFilter("org", "=", orgId),
                        new QFilter("ismainbook", "=", true)});

        long periodType = book.getLong("periodtype");
        StringBuilder sb = new StringBuilder();
        // The period id is assembled as text: period type, year, "0", month, "0". Type 7, year
        // "24" and month "3" give 724030. The month is not padded, so month "12" contributes
        // "0120". The lookup succeeds only when a bd_period id matches that pattern.
        sb.append(periodType).append(year).append("0").append(month).append("0");
        DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(sb.toString()), "bd_period");
        if (period == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("根据id“%s”未找到期间。", "PeriodUtil_2", "fi-fa-business", new Object[0]), sb.toString()));
        }
        return period;
    }

    /**
     * Like getMainBookBizPeriodPK, but the book is chosen by organisation and depreciation use
     * instead of the main-book flag.
     */
    public static long getBizPeriodPK(Object orgPK, Date bizDate, Long depreuseId) {
        DynamicObject book = QueryServiceHelper.
            queryOne("fa_assetbook", "periodtype", new QFilter[]{new QFilter("org", "=", orgPK),
                new QFilter("depreuse", "=", depreuseId)});

        long periodType = book.getLong("periodtype");

        DynamicObject pd = PeriodUtil.getPeriodByDate(bizDate, "id", periodType);

        return pd.getLong("id");
    }

    public static void updateExistsFaDepreSum(List<Object[]> listUpdatObject) {
        if (CollectionUtils.isEmpty(listUpdatObject)) {
            return;
        }
    }

    /**
     * Counts the non-adjustment periods of the given type whose id lies in (beginPeriodId,
     * endPeriodId]. Two consecutive normal periods give 1, equal ids give 0, and adjustment
     * periods between them are not counted.
     */
    public static int getDiffBetweenPeriods (long beginPeriodId, long endPeriodId, Object typeId){
        DynamicObjectCollection col = QueryServiceHelper.query("bd_period", "id",
                new QFilter[]{new QFilter("id", ">", beginPeriodId),
                        new QFilter("id", "<=", endPeriodId),
                        new QFilter("periodtype", "=", typeId),
                        new QFilter("isadjustperiod", "=", false)});
        return col.size();
    }

    /**
     * Resolves the period of the given type that contains each date, without excluding adjustment
     * periods, then counts the distance between their ids with the id-based overload.
     */
    public static int getDiffBetweenPeriods (Date begindate, Date enddate, Object periodtypeid){
        DynamicObject period1 = QueryServiceHelper.queryOne("bd_period", "id",
                new QFilter[]{new QFilter("periodtype.id", "=", periodtypeid),
                        new QFilter("begindate", "<=", begindate),
                        new QFilter("enddate", ">=", begindate)});
        DynamicObject period2 = QueryServiceHelper.queryOne("bd_period", "id",
                new QFilter[]{new QFilter("periodtype.id", "=", periodtypeid),
                        new QFilter("begindate", "<=", enddate),
                        new QFilter("enddate", ">=", enddate)});
        return getDiffBetweenPeriods(period1.getLong("id"),period2.getLong("id"),periodtypeid);
    }

    /**
     * Returns 0 when no period has this id.
     */
    public static int getPeriodNumberById(long periodId) {
        DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache("bd_period", "periodnumber",
                new QFilter[]{new QFilter("id", "=", periodId)});
        if (period == null) {
            return 0;
        }
        return period.getInt("periodnumber");
    }
    public static DynamicObject getBdPeriod(Long targetPeriod) {
        QFilter filter2 = new QFilter("id", "=", targetPeriod);
        DynamicObject perioddy = QueryServiceHelper.queryOne("bd_period", selectBdPeriodFields, new QFilter[]{filter2});
        return perioddy;
    }

    public static DynamicObjectCollection getBdPeriods(Set<Long> targetPeriods) {
        QFilter filter2 = new QFilter("id", "in", targetPeriods);
        DynamicObjectCollection perioddyList = QueryServiceHelper.query("bd_period", selectBdPeriodFields, new QFilter[]{filter2});
        return perioddyList;
    }

    /**
     * Reads every period's begin date and type, groups the rows by type and keeps the minimum
     * begin date, yielding type id to earliest begin date. try-with-resources closes the DataSet
     * after iteration.
     */
    public static Map<Long, Date> getPeriodTypeMinDate() {
        Map<Long, Date> minTypeDateMap = new HashMap<>(4);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("fa.RealCardValidator.getMinPeriodTypeDateList",
                "bd_period", "begindate, periodtype", null, null);) {
            //按期间类型分组，获取每个期间类型的最小开始日期
            DataSet minBeginDate = dataSet.groupBy(new String[]{"periodtype"}).min("begindate").finish();
            for (Row row : minBeginDate) {
                Date beginDate = row.getDate("begindate");
                minTypeDateMap.put(row.getLong("periodtype"), beginDate);
            }
        }
        return minTypeDateMap;
    }
}

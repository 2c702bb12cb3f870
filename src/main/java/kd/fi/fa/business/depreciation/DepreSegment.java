/*
 * Models one depreciation period range of a card and cuts it into day segments, each with its own
 * inclusive day count. Business events added through addBiz split the range at each event date,
 * and in the first period the range can be trimmed to start at realaccountdate. The useMonth
 * overload then cuts any segment that crosses a depreciation-year boundary counted from
 * realaccountdate, and stamps each segment with the length of the depreciation year it lies in.
 * All counts come from Calendar day-of-year arithmetic, so the time of day never changes a result.
 */
package kd.fi.fa.business.depreciation;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.fa.common.util.DateUtil;
import kd.fi.fa.common.util.Fa;

/**
 * 期区间折旧
 */
public class DepreSegment {

    /**
     * Together with endDate, this bounds the period; every day count built from them includes both
     * the first and the last day.
     */
    private Date beginDate;

    private Date endDate;

    private Long periodId;

    private DynamicObject fincard;

    /**
     * 期区间是否是动态期区间
     */
    private boolean dynamic;

    private BigDecimal rate;

    /**
     * firstSegOfAccountYear, includeNew, allClear and hasPartClear are only stored and read
     * through accessors; no logic in this class reads them.
     */
    private boolean firstSegOfAccountYear;

    private boolean includeNew;

    private boolean allClear;

    private boolean hasPartClear;

    /**
     * Events of the period in the order addBiz appended them. The splitter treats each event date
     * as later than the current segment start, so callers must add events in ascending date order
     * or day counts can come out negative.
     */
    public final List<FaBizInfo> bizLst = new ArrayList<>();
    private DoubleSubYearSegment doubleSubYearSegment;

    /**
     * Returns a fresh empty list and ignores bizLst and the period dates.
     */
    public List<DepreDaySegment> getDepreDaySegmentList() {
        return new ArrayList<>(8);
    }

    // 按业务日期拆分的天数分组列表 beginDate为业务日期所在日，endDate为下一业务日期前一天或期末
    public List<DepreDaySegment> getDepreDaySegmentList(Date realaccountdate, boolean isFirstPeriod,
            Date dynamicBeginDate) {
        // The first segment always opens at the period begin date, so the returned list is never
        // empty.
        List<DepreDaySegment> dayGroupList = new ArrayList<>(8);
        DepreDaySegment depreDaySegment = new DepreDaySegment();
        dayGroupList.add(depreDaySegment);
        depreDaySegment.setBeginDate(beginDate);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(beginDate);
        int beginDateSeq = calendar.get(Calendar.DAY_OF_YEAR);
        int beginDateYear = calendar.get(Calendar.YEAR);
        boolean dynamic = false;
        // A segment is dynamic once the change date is on or before its start day.
        if ((null != dynamicBeginDate) && (dynamicBeginDate.compareTo(beginDate) <= 0)) {
            // 有变动, 并且 变动日期<=期初
            dynamic = true;
        }
        depreDaySegment.setDynamic(dynamic);

        // With no events the whole period is one segment, from beginDate to endDate.
        if (bizLst.size() == 0) {
            depreDaySegment.setEndDate(endDate);
            calendar.setTime(endDate); // 期末日期
            int endDateSeq = calendar.get(Calendar.DAY_OF_YEAR);
            int endDateYear = calendar.get(Calendar.YEAR);
            if (beginDateYear == endDateYear) {
                depreDaySegment.setDayCount(BigDecimal.valueOf(endDateSeq - beginDateSeq + 1));
            } else {
                // 是否是多年
                calendar.set(Calendar.YEAR, endDateYear);
                calendar.set(Calendar.MONTH, 0);
                calendar.set(Calendar.DATE, 1);
                calendar.set(Calendar.HOUR, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                // Stepping back one day from 1 January of the end year lands on 31 December of the
                // year before, whose day-of-year is that year's length, 365 or 366.
                calendar.add(Calendar.DAY_OF_YEAR, -1);
                int beginDateYearLastDay = calendar.get(Calendar.DAY_OF_YEAR); // 起始日期所在年一年结束日期
                // Example: 30 Dec 2023 is day 364 and 2 Jan 2024 is day 2, giving 365 - 364 + 1 +
                // 2 = 4 days.
                depreDaySegment.setDayCount(BigDecimal.valueOf(beginDateYearLastDay - beginDateSeq + 1 + endDateSeq));
            }
        } else {
            for (FaBizInfo faBizInfo : bizLst) {

                Date bizDate = faBizInfo.getBizDate(); // 业务日期

                calendar.setTime(bizDate);
                int bizDateSeq = calendar.get(Calendar.DAY_OF_YEAR);
                int bizDateYear = calendar.get(Calendar.YEAR);
                // An event on the current segment's start day joins that segment instead of
                // opening an empty one.
                if (beginDateSeq == bizDateSeq) { // 较起始日期是同一天
                    depreDaySegment.bizLst.add(faBizInfo);
                } else {
                    // The current segment closes the day before the event and its count excludes
                    // the event date: start day 60 with event day 70 gives 10 days.
                    calendar.add(Calendar.DAY_OF_YEAR, -1);
                    depreDaySegment.setEndDate(calendar.getTime());
                    if (bizDateYear == beginDateYear) {
                        depreDaySegment.setDayCount(BigDecimal.valueOf(bizDateSeq - beginDateSeq));
                    } else {
                        // 是否是多年
                        calendar.set(Calendar.YEAR, bizDateYear);
                        calendar.set(Calendar.MONTH, 0);
                        calendar.set(Calendar.DATE, 1);
                        calendar.set(Calendar.HOUR, 0);
                        calendar.set(Calendar.MINUTE, 0);
                        calendar.set(Calendar.SECOND, 0);
                        calendar.set(Calendar.MILLISECOND, 0);
                        calendar.add(Calendar.DAY_OF_YEAR, -1);
                        int beginDateYearLastDay = calendar.get(Calendar.DAY_OF_YEAR); // 起始日期所在年一年结束日期
                        // Example: segment from 20 Dec 2023 (day 354) with an event on 5 Jan 2024
                        // (day 5) gives 365 - 354 + 5 = 16 days, 20 Dec through 4 Jan.
                        depreDaySegment.setDayCount(BigDecimal.valueOf(beginDateYearLastDay - beginDateSeq + bizDateSeq));
                    }

                    depreDaySegment = new DepreDaySegment();
                    dayGroupList.add(depreDaySegment);
                    depreDaySegment.setBeginDate(bizDate);
                    depreDaySegment.bizLst.add(faBizInfo);
                    // The new segment becomes the base for the next event and for the final close
                    // at endDate.
                    beginDateSeq = bizDateSeq;
                    beginDateYear = bizDateYear;

                    // dynamic is never reset, so once a segment is dynamic every later segment is
                    // too.
                    if ((null != dynamicBeginDate) && (dynamicBeginDate.compareTo(bizDate) <= 0)) {
                        // 有变动, 并且 变动日期<=业务日期
                        dynamic = true;
                    }
                    depreDaySegment.setDynamic(dynamic);
                }

                // Clear flags land on whichever segment now holds the event, either the one just
                // opened or the current one for a same-day event.
                if (faBizInfo.isAllClear()) {
                    depreDaySegment.setAllClear(Boolean.TRUE);
                } else if (faBizInfo.isPartClear()) {
                    depreDaySegment.setHasPartClear(true);
                }
            }
            // The last open segment always closes at the period end.
            depreDaySegment.setEndDate(endDate);
            calendar.setTime(endDate);
            int endDateSeq = calendar.get(Calendar.DAY_OF_YEAR);
            int endDateYear = calendar.get(Calendar.YEAR);
            if (beginDateYear == endDateYear) {
                // This count is zero when an event falls after the period end in the same year.
                if (endDateSeq < beginDateSeq) {
                    // 业务日期晚于期末时天数记为0
                    depreDaySegment.setDayCount(BigDecimal.ZERO);
                } else {
                    depreDaySegment.setDayCount(BigDecimal.valueOf(endDateSeq - beginDateSeq + 1));
                }
            } else {
                // 是否是多年
                calendar.set(Calendar.YEAR, endDateYear);
                calendar.set(Calendar.MONTH, 0);
                calendar.set(Calendar.DATE, 1);
                calendar.set(Calendar.HOUR, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                calendar.add(Calendar.DAY_OF_YEAR, -1);
                int beginDateYearLastDay = calendar.get(Calendar.DAY_OF_YEAR); // 起始日期所在年一年结束日期
                depreDaySegment.setDayCount(BigDecimal.valueOf(beginDateYearLastDay - beginDateSeq + 1 + endDateSeq));
            }
        }
        // The size check always passes, because the list was seeded with one segment; when
        // isFirstPeriod is true, realaccountdate must be non-null.
        if ((dayGroupList.size() > 0) && isFirstPeriod) {// 第一期需要处理实际计提起始日
            depreDaySegment = dayGroupList.get(0);
            // 实际计提日期晚于第一段的起始日期，且不晚于其结束日期
            if (!((realaccountdate.compareTo(depreDaySegment.getBeginDate()) > 0)
                    && (realaccountdate.compareTo(depreDaySegment.getEndDate()) <= 0))) { // 不在这个范围
                return dayGroupList;
            }
            depreDaySegment.setBeginDate(realaccountdate);
            calendar.setTime(depreDaySegment.getEndDate());
            int endDateSeq = calendar.get(Calendar.DAY_OF_YEAR);
            int endDateYear = calendar.get(Calendar.YEAR);

            calendar.setTime(realaccountdate);
            int realaccountdateSeq = calendar.get(Calendar.DAY_OF_YEAR);
            int realaccountdateYear = calendar.get(Calendar.YEAR);
            if (endDateYear == realaccountdateYear) {
                depreDaySegment.setDayCount(BigDecimal.valueOf(endDateSeq - realaccountdateSeq + 1));
            } else { // 是否是多年

                calendar.set(Calendar.YEAR, endDateYear);
                calendar.set(Calendar.MONTH, 0);
                calendar.set(Calendar.DATE, 1);
                calendar.set(Calendar.HOUR, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                calendar.add(Calendar.DAY_OF_YEAR, -1);

                int begindateYearLastDay = calendar.get(Calendar.DAY_OF_YEAR); // 起始日期所在年一年结束日期

                depreDaySegment.setDayCount(BigDecimal.valueOf(begindateYearLastDay -
                        realaccountdateSeq + 1 + endDateSeq));
            }
        }

        return dayGroupList;
    }

    /* 天数分组列表，跨折旧年度的分组拆成两段，并设置所在折旧年度的天数 */
    public List<DepreDaySegment> getDepreDaySegmentList(Date realaccountdate, Integer useMonth, boolean isFirstPeriod,
            Date dynamicBeginDate) {

        // Depreciation years are anniversaries of this truncated date; realactdateYear is the
        // calendar year of the first one.
        Date realacdate = DateUtil.getShortTypeDay(realaccountdate);// 获取去除时分秒的日期
        Calendar calendar4Date2 = Calendar.getInstance();

        calendar4Date2.setTime(realacdate);// 实际计提日期
        int realactdateYear = calendar4Date2.get(Calendar.YEAR);// 年
        // Last day covered by the use months: 10 Mar 2023 with 36 months gives 9 Mar 2026.
        calendar4Date2.add(Calendar.MONTH, useMonth);
        calendar4Date2.add(Calendar.DAY_OF_YEAR, -1);
        Date depreEndDate = calendar4Date2.getTime(); // 按预使用期间来算的折旧结束日期

        List<DepreDaySegment> depreDaySegmentList = getDepreDaySegmentList(realaccountdate, isFirstPeriod,
                dynamicBeginDate);

        // Keyed by the calendar year in which a depreciation year starts. Each value holds "s"
        // (start), "e" (end, capped at depreEndDate) and "y" (inclusive day count); entries are
        // built lazily and shared by both passes below.
        Map<Integer, Map<String, Object>> year2Date = new HashMap<>(20);
        List<DepreDaySegment> addDepreDaySegmentList = new ArrayList<>(10);
        for (DepreDaySegment depreDaySegment : depreDaySegmentList) {
            Date beginDate = depreDaySegment.getBeginDate();

            calendar4Date2.setTime(beginDate);
            int beginDateYear = calendar4Date2.get(Calendar.YEAR);

            // A segment starting in calendar year Y can lie in the depreciation year that began in
            // Y-1 or in the one beginning in Y, so both are prepared. The earlier one is skipped
            // when it would precede the first depreciation year.
            int preBeginDateYear = beginDateYear - 1; // 前一年
            int yearDistance = beginDateYear - realactdateYear;// 年差
            int preYearDistance = yearDistance - 1; // 前一年的年差

            Map<String, Object> preBeginDateYearMap = null;
            if (preBeginDateYear >= realactdateYear) {
                preBeginDateYearMap = year2Date.get(preBeginDateYear);
                if (null == preBeginDateYearMap) {
                    // 折旧年度按实际计提日期起算
                    preBeginDateYearMap = setYearDate(year2Date, realacdate, preYearDistance, depreEndDate);
                }
            }
            Map<String, Object> beginDateYearMap = year2Date.get(beginDateYear);
            if (null == beginDateYearMap) {
                // 折旧年度按实际计提日期起算
                beginDateYearMap = setYearDate(year2Date, realacdate, yearDistance, depreEndDate);
            }

            // 期是否需要拆成两个
            boolean isSetNewDaySeg = false;
            // The earlier depreciation year is tried first. A segment is split at most once, and
            // the new pieces in addDepreDaySegmentList are not re-examined in this loop.
            if (null != preBeginDateYearMap) {
                isSetNewDaySeg = addDaySegment(preBeginDateYearMap, depreDaySegment, addDepreDaySegmentList);
            }

            if (!isSetNewDaySeg) {
                addDaySegment(beginDateYearMap, depreDaySegment, addDepreDaySegmentList);
            }

        }

        // 新生成的期需要加入depreDaySegmentList
        if (addDepreDaySegmentList.size() > 0) {
            // Sorting by begin date puts each new piece right after the piece it was cut from, so
            // the list is chronological again.
            depreDaySegmentList.addAll(addDepreDaySegmentList);
            Collections.sort(depreDaySegmentList, new Comparator<DepreDaySegment>() {

                @Override
                public int compare(DepreDaySegment arg0, DepreDaySegment arg1) {

                    if (arg0.getBeginDate().compareTo(arg1.getBeginDate()) < 0) {
                        return -1;
                    } else {
                        return 1;
                    }
                }
            });
        }
        // The second pass gives a segment the "y" of the depreciation year that wholly contains
        // it, trying the earlier one first. It relies on year2Date already holding the needed
        // years from the first pass, and a segment that fits neither keeps yearDayCount unset.
        for (DepreDaySegment depreDaySegment : depreDaySegmentList) {

            Date beginDate = depreDaySegment.getBeginDate();

            calendar4Date2.setTime(beginDate);
            int beginDateYear = calendar4Date2.get(Calendar.YEAR);

            int preBeginDateYear = beginDateYear - 1; // 前一年
            Map<String, Object> preBeginDateYearMap = null;
            boolean isSetYearDayCnt = false;
            if (preBeginDateYear >= realactdateYear) {
                preBeginDateYearMap = year2Date.get(preBeginDateYear);
                isSetYearDayCnt = setYearDayCount(preBeginDateYearMap, depreDaySegment);
            }
            if (!isSetYearDayCnt) {
                Map<String, Object> beginDateYearMap = year2Date.get(beginDateYear);
                setYearDayCount(beginDateYearMap, depreDaySegment);
            }
        }

        return depreDaySegmentList;
    }

    /**
     * Splits the segment when it strictly straddles the depreciation year's start or end, and
     * returns true if it did. A segment that begins exactly on the start or ends exactly on the
     * end stays whole. Example: with year 10 Mar 2023 to 9 Mar 2024, a segment 1 to 31 Mar 2024
     * becomes 1 to 9 Mar (9 days) and 10 to 31 Mar (22 days).
     */
    private boolean addDaySegment(Map<String, Object> beginDateYearMap, DepreDaySegment depreDaySegment,
            List<DepreDaySegment> addDepreDaySegmentList) {
        Date yearStartDate = DateUtil.getShortTypeDay((Date) beginDateYearMap.get("s"));// 日期去掉时分秒
        Date yearEndDate = DateUtil.getShortTypeDay((Date) beginDateYearMap.get("e"));
        Date daySegStartDate = DateUtil.getShortTypeDay(depreDaySegment.getBeginDate());
        Date daySegEndDate = DateUtil.getShortTypeDay(depreDaySegment.getEndDate());

        if (daySegStartDate.compareTo(yearStartDate) < 0 && daySegEndDate.compareTo(yearStartDate) > 0) {
            // 分组跨越折旧年度的起始日
            setDepreDaySegment(depreDaySegment, addDepreDaySegmentList, yearStartDate, true);
            return true;
        } else if (daySegStartDate.compareTo(yearEndDate) < 0 && daySegEndDate.compareTo(yearEndDate) > 0) {
            // 分组跨越折旧年度的结束日
            setDepreDaySegment(depreDaySegment, addDepreDaySegmentList, yearEndDate, false);
            return true;
        }
        return false;
    }

    /**
     * At a year start, the old piece ends the day before middleDate and the new piece starts on
     * it; at a year end, the old piece ends on middleDate and the new piece starts the next day.
     * The new piece copies only the dynamic flag, not events or clear flags, and both counts are
     * recomputed inclusively.
     */
    private void setDepreDaySegment(DepreDaySegment depreDaySegment,
            List<DepreDaySegment> addDepreDaySegmentList,
            Date middleDate, boolean isYearStartDate) {
        Date daySegEndDate = depreDaySegment.getEndDate();
        Calendar calendar4ComDate = Calendar.getInstance();
        calendar4ComDate.setTime(middleDate);
        if (isYearStartDate) {// 拆分点为年度起始日时，前一段截至其前一天
            calendar4ComDate.add(Calendar.DAY_OF_YEAR, -1);
        }
        depreDaySegment.setEndDate(calendar4ComDate.getTime()); // 前一年的年末
        setDayCount(depreDaySegment);

        DepreDaySegment newDepreDaySegment = new DepreDaySegment();
        addDepreDaySegmentList.add(newDepreDaySegment);
        calendar4ComDate.setTime(middleDate);
        if (!isYearStartDate) {
            calendar4ComDate.add(Calendar.DAY_OF_YEAR, 1); // 加一天
        }
        newDepreDaySegment.setBeginDate(calendar4ComDate.getTime()); // 下一年的起始日期
        newDepreDaySegment.setEndDate(daySegEndDate);// 旧期间结束日
        newDepreDaySegment.setDynamic(depreDaySegment.isDynamic());// 是否是变动期
        setDayCount(newDepreDaySegment);

    }

    /**
     * Builds the depreciation year that begins yearDistance anniversaries after realacdate and
     * ends the day before the next one, capped at depreEndDate. With 10 Mar 2023 and 30 use months
     * the cap is 9 Sep 2025, so distance 2 gives 10 Mar 2025 to 9 Sep 2025, 252 - 69 + 1 = 184
     * days. It is stored under the calendar year of its start.
     */
    private Map<String, Object> setYearDate(Map<Integer, Map<String, Object>> year2Date, Date realacdate,
            int yearDistance, Date depreEndDate) {
        Map<String, Object> beginDateYearMap = new HashMap<>(3);
        Calendar calendar4Date2 = Calendar.getInstance();
        calendar4Date2.setTime(realacdate);

        calendar4Date2.add(Calendar.YEAR, yearDistance);
        Date yearStartDate = calendar4Date2.getTime();
        int beginDateYear = calendar4Date2.get(Calendar.YEAR);
        beginDateYearMap.put("s", yearStartDate);
        calendar4Date2.add(Calendar.YEAR, 1);
        calendar4Date2.add(Calendar.DAY_OF_YEAR, -1);
        Date endDate = calendar4Date2.getTime();
        if (endDate.compareTo(depreEndDate) > 0) {
            endDate = depreEndDate;
        }
        beginDateYearMap.put("e", endDate);
        BigDecimal yearDayCount = getDayCount(yearStartDate, endDate);
        beginDateYearMap.put("y", yearDayCount);
        year2Date.put(beginDateYear, beginDateYearMap);
        return beginDateYearMap;
    }

    /**
     * Containment is inclusive at both ends and compares dates stripped of time, so a segment that
     * equals the whole depreciation year still matches.
     */
    private boolean setYearDayCount(Map<String, Object> beginDateYearMap, DepreDaySegment depreDaySegment) {
        Date yStartDate = DateUtil.getShortTypeDay((Date) beginDateYearMap.get("s"));// 年开始日期
        Date yEndDate = DateUtil.getShortTypeDay((Date) beginDateYearMap.get("e"));
        Date daySegStartDate = DateUtil.getShortTypeDay(depreDaySegment.getBeginDate());
        Date daySegEndDate = DateUtil.getShortTypeDay(depreDaySegment.getEndDate());
        if ((yStartDate.compareTo(daySegStartDate) <= 0) && (yEndDate.compareTo(daySegEndDate) >= 0)) {
            depreDaySegment.setYearDayCount((BigDecimal) beginDateYearMap.get("y"));
            return true;
        }
        return false;
    }

    /**
     * Recomputes the count from the segment's current dates, so call it after both dates are
     * final.
     */
    private void setDayCount(DepreDaySegment depreDaySegment) {
        BigDecimal dayCount = getDayCount(depreDaySegment.getBeginDate(), depreDaySegment.getEndDate());
        depreDaySegment.setDayCount(dayCount);
    }

    /**
     * @param beginDate 开始日
     * @param endDate 结束日（包含）
     * @return 两个日期之间的天数（包含起止日）
     */
    private BigDecimal getDayCount(Date beginDate, Date endDate) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(beginDate);
        int beginDateSeq = calendar.get(Calendar.DAY_OF_YEAR);
        int beginDateYear = calendar.get(Calendar.YEAR);

        calendar.setTime(endDate);
        int endDateSeq = calendar.get(Calendar.DAY_OF_YEAR);
        int endDateYear = calendar.get(Calendar.YEAR);
        // The cross-year formula adds the days left in the year before endDate's year, so it is
        // exact when beginDate falls in that year, which is the case for segments that cross one
        // year boundary.
        if (beginDateYear == endDateYear) {
            return BigDecimal.valueOf(endDateSeq - beginDateSeq + 1);
        } else {
            // 是否是多年
            calendar.set(Calendar.YEAR, endDateYear);
            calendar.set(Calendar.MONTH, 0);
            calendar.set(Calendar.DATE, 1);
            calendar.set(Calendar.HOUR, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            calendar.add(Calendar.DAY_OF_YEAR, -1);

            int beginDateYearLastDay = calendar.get(Calendar.DAY_OF_YEAR); // 起始日期所在年一年结束日期

            return BigDecimal.valueOf(beginDateYearLastDay - beginDateSeq + 1 + endDateSeq);
        }
    }

    /**
     * Appends without sorting or removing duplicates; the splitter uses this order as it stands.
     */
    public void addBiz(FaBizInfo biz) {
        this.bizLst.add(biz);
    }

    /**
     * A one-way setter that only sets the flag to true, unlike the boolean overload.
     */
    public void setHasPartClear() {
        this.hasPartClear = true;
    }

    public boolean isHasPartClear() {
        return hasPartClear;
    }

    /**
     * Fills the localized template with both dates formatted by Fa.getDF(), for use in messages
     * that name this period.
     */
    public String getAlias() {
        return String.format(ResManager.loadKDString("期区间[%1$s, %2$s]", "DepreSegment_0", "fi-fa-business",
                new Object[0]), Fa.getDF().format(beginDate), Fa.getDF().format(endDate));
    }

    public boolean isIncludeNew() {
        return includeNew;
    }

    public void setIncludeNew(boolean includeNew) {
        this.includeNew = includeNew;
    }

    public boolean isFirstSegOfAccountYear() {
        return firstSegOfAccountYear;
    }

    public void setFirstSegOfAccountYear(boolean firstSegOfAccountYear) {
        this.firstSegOfAccountYear = firstSegOfAccountYear;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public Date getBeginDate() {
        return beginDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public DynamicObject getFincard() {
        return fincard;
    }

    public boolean isDynamic() {
        return dynamic;
    }

    public BigDecimal getRate() {
        return rate;
    }

    public boolean isAllClear() {
        return allClear;
    }

    public void setBeginDate(Date beginDate) {
        this.beginDate = beginDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public void setFincard(DynamicObject fincard) {
        this.fincard = fincard;
    }

    public void setDynamic(boolean dynamic) {
        this.dynamic = dynamic;
    }

    public void setRate(BigDecimal rate) {
        this.rate = rate;
    }

    public void setAllClear(boolean allClear) {
        this.allClear = allClear;
    }

    public void setHasPartClear(boolean hasPartClear) {
        this.hasPartClear = hasPartClear;
    }

    public DoubleSubYearSegment getDoubleSubYearSegment() {
        return doubleSubYearSegment;
    }

    public void setDoubleSubYearSegment(DoubleSubYearSegment doubleSubYearSegment) {
        this.doubleSubYearSegment = doubleSubYearSegment;
    }

    @Override
    public String toString() {
        return "DepreSegment [beginDate=" + beginDate + ", endDate=" + endDate + ", periodId=" + periodId
                + ", fincard=" + fincard + ", dynamic=" + dynamic + ", rate=" + rate + ", firstSegOfAccountYear="
                + firstSegOfAccountYear + ", includeNew=" + includeNew + ", allClear=" + allClear + ", hasPartClear="
                + hasPartClear + ", bizLst=" + bizLst + ", doubleSubYearSegment=" + doubleSubYearSegment + "]";
    }

}

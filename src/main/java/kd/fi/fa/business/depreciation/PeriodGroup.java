/*
 * Loads every non-adjustment period of one period type from bd_period, groups them into PeriodYear
 * objects by period outline, and hands that list to a PeriodDataStructure that answers date and
 * offset lookups. The constructor runs the query, so the period set stays fixed for the object's
 * lifetime. Callers choose between lookups that throw KDBizException when a date has no period
 * (getPeriod, getPeriodByDate) and one that returns null (getPeriodByDate2). The deprecated
 * helpers walk the year list directly instead of the index.
 */
package kd.fi.fa.business.depreciation;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.common.util.DateUtil;
import kd.fi.fa.common.util.Fa;

public class PeriodGroup {
	private final Object periodTypeId;

	private final List<PeriodYear> periodYearLst = new ArrayList<PeriodYear>();

	private PeriodDataStructure periodDataStr = null;

	private static final Log logger = LogFactory.getLog(PeriodGroup.class);

	public PeriodGroup(Object periodTypeId) {
		this.periodTypeId = periodTypeId;
		init();

		// Must follow init, because the index is built from the year list that init fills.
		periodDataStr = new PeriodDataStructure(periodYearLst);
	}

	private void init() {
		String selectFields = "id,number,periodnumber,periodtype,begindate,enddate,periodoutline.id,periodoutline.outlinebegindate,periodoutline.outlineenddate";

		QFilter[] filters = new QFilter[] { new QFilter("periodtype", "=", this.periodTypeId),
				new QFilter("isadjustperiod", "=", Boolean.valueOf(false)) };
		DynamicObjectCollection allPeriods = QueryServiceHelper.query("bd_period", selectFields, filters, "id desc");

		// Grouping by periodoutline.id gives one PeriodYear per outline.
		Map<Object, List<DynamicObject>> grp = (Map<Object, List<DynamicObject>>) allPeriods.stream()
				.collect(Collectors.groupingBy(v -> {
					return v.get("periodoutline.id");
				}));

		Set<Map.Entry<Object, List<DynamicObject>>> entrySet = grp.entrySet();
		for (Map.Entry<Object, List<DynamicObject>> entry : entrySet) {
			List<DynamicObject> periods = entry.getValue();
			Date yearBeginDate = periods.get(0).getDate("periodoutline.outlinebegindate");
			Date yearEndDate = periods.get(0).getDate("periodoutline.outlineenddate");
			// Groups without an outline begin or end date are dropped, so their periods are
			// unknown to every lookup.
			if (yearBeginDate == null || yearEndDate == null) {
				continue;
			}
			// Within a year, periods are ordered by ascending id parsed as Long, matching the id
			// order the index uses.
			periods.sort((v1, v2) -> {
				return Long.valueOf(v1.getString("id")).compareTo(Long.valueOf(v2.getString("id")));
			});
			PeriodYear periodYear = new PeriodYear(yearBeginDate, yearEndDate, periods);
			this.periodYearLst.add(periodYear);
		}
		// 排序年度对应区间
		this.periodYearLst.sort((v1, v2) -> {
			return DateUtil.compareDate(v1.getYearBeginDate(), v2.getYearBeginDate());
		});
		return;
	}

	public DynamicObject getPeriodByDate(Date date, String cardNumber) {
		DynamicObject period = periodDataStr.getPeriod(date, cardNumber);
		// Unlike getPeriod, the message always includes the card number, even when it is null.
		if (period == null) {
			throw new KDBizException(String.format(ResManager.loadKDString("卡片“%1$s”根据日期“%2$s”找不到期间。",
					"PeriodGroup_0", "fi-fa-business", new Object[0]), cardNumber, Fa.getTF().format(date)));
		}
		return period;
	}

	public DynamicObject getPeriodByDate2(Date date, String cardNumber) {
		return periodDataStr.getPeriod(date, cardNumber);
	}

	@Deprecated
	public PeriodYear getPeriodYear(Object periodId) {
		for (PeriodYear periodYear : periodYearLst) {
			// Matching uses equals on the id object, so periodId must have the same boxed type as
			// the stored id; a RuntimeException is thrown when nothing matches.
			Optional<DynamicObject> findFirst = periodYear.getPeriodLst().stream().filter(v -> {
				return v.get("id").equals(periodId);
			}).findFirst();
			if (findFirst.isPresent()) {
				return periodYear;
			}
		}
		throw new RuntimeException(String.format("cannot find periodYear by periodId: %s", periodId));
	}

	@Deprecated
	public DynamicObject getPrevPeriod(Object periodId) {
		// Flattens all years in their sorted order; returns null when periodId is the first period
		// or is not found.
		List<DynamicObject> periodAllLst = periodYearLst.stream()
				.flatMap(v -> v.getPeriodLst().stream()).collect(Collectors.toList());
		int size = periodAllLst.size();
		for (int i = 0; i < size; i++) {
			if (i > 0 && periodAllLst.get(i).get("id").equals(periodId)) {
				return periodAllLst.get(i-1);
			}
		}
		return null;
	}
	public Long  getPrePeriodId(Long periodId) {
		return this.periodDataStr.getPrePeriodId(periodId);
	}

	@Deprecated
	public DynamicObject getNextPeriod(Object periodId) {
		List<DynamicObject> periodAllLst = periodYearLst.stream()
				.flatMap(v -> v.getPeriodLst().stream()).collect(Collectors.toList());
		int size = periodAllLst.size();
		for (int i = 0; i < size; i++) {
			// Returns null for the last period or an id that is not found.
			if (i < size-1 && periodAllLst.get(i).get("id").equals(periodId)) {
				return periodAllLst.get(i+1);
			}
		}
		return null;
	}

	/**
	 * 根据开始日期和结束日期获取多期间信息。
	 * @param begindate 开始日期
	 * @param enddate 结束日期
	 * @param cardNumber 卡片编号
	 * @return 多期间信息
	 */
	public List<DynamicObject> getPeriods(Date begindate, Date enddate, String cardNumber) {
		return this.periodDataStr.getPeriods(begindate, enddate, cardNumber);

	}

	public DynamicObject getPeriod(Date date, String cardNumber) {
		DynamicObject period = periodDataStr.getPeriod(date, cardNumber);
		if (period == null) {
			// A null card number selects the message that leaves out the card.
			if (cardNumber == null) {
				throw new KDBizException(String.format(ResManager.loadKDString("根据日期“%s”未找到期间。",
						"PeriodGroup_1", "fi-fa-business", new Object[0]), Fa.getTF().format(date)));
			}
			throw new KDBizException(String.format(ResManager.loadKDString("卡片“%1$s”根据日期“%2$s”找不到期间。",
					"PeriodGroup_0", "fi-fa-business", new Object[0]), cardNumber, Fa.getTF().format(date)));
		}
		return period;
	}

	public BigDecimal getYearPeriodCount() {
		// The earliest year's period count is used as the count for every year; this fails when no
		// year was loaded.
		return periodYearLst.get(0).getPeriodCount();
	}

	/**
	 * 
	 * <pre>
	日期与期间比较。
	返回	0，在期间内
	 * 		-1，在期间前
	 * 		1，在期间后
	 * </pre>
	 */
	public int dateCmpToPeriod(Date date, DynamicObject period) {
		// Both bounds are inclusive: a date equal to begindate or enddate returns 0.
		if (DateUtil.compareDate(date, period.getDate("begindate")) < 0) {
			return -1;
		}
		if (DateUtil.compareDate(date, period.getDate("enddate")) > 0) {
			return 1;
		}
		return 0;
	}

	public int dateCmpToPeriod(Date date, Date begindate, Date enddate) {
		if (DateUtil.compareDate(date, begindate) < 0) {
			return -1;
		}
		if (DateUtil.compareDate(date, enddate) > 0) {
			return 1;
		}
		return 0;
	}

	/**
	 * <pre>
	按日期所在期间比较两个日期：
	date1所在期间晚于date2所在期间返回1
	同一期间返回0
	date1所在期间早于date2所在期间返回-1
	 * </pre>
	 */
	public int cmdPeriodByDate(Date date1, Date date2, String cardNumber) {
		DynamicObject period1 = null, period2 = null;
		// A failed lookup is logged and swallowed, leaving that period null.
		try {
			period1 = this.getPeriod(date1, cardNumber);
		} catch (KDBizException e) {
			logger.error("卡片" + cardNumber + "找不到日期【" + date1 + "】所在期间", e);
		}
		try {
			period2 = this.getPeriod(date2, cardNumber);
		} catch (KDBizException e) {
			logger.error("卡片" + cardNumber + "找不到日期【" + date2 + "】所在期间", e);
		}
		if (period1 != null && period2 != null) {
			// When both dates resolve, the periods' end dates decide, so two different dates in
			// the same period give 0.
			return DateUtil.compareDate(period1.getDate("endDate"), period2.getDate("endDate"));
		} else if (period1 == null && period2 == null) {
			// With no periods loaded, any two dates compare as equal.
			if (periodYearLst.isEmpty()) {
				return 0;
			}
			PeriodYear  firstPeriodYear = periodYearLst.get(0);
			DynamicObject firstPeriod = firstPeriodYear.getPeriodLst().get(0);
			Date firstPeriodBeginDate = firstPeriod.getDate("begindate");
			PeriodYear lastPeriodYear = periodYearLst.get(periodYearLst.size() -1);	
			DynamicObject lastPeriod = lastPeriodYear.getPeriodLst().get(lastPeriodYear.getPeriodLst().size()-1);
			Date lastPeriodEndDate = lastPeriod.getDate("endDate");
			// 两个日期都在全部期间之前或都在之后时视为相同
			if (((DateUtil.compareDate(date1, firstPeriodBeginDate) < 0 && DateUtil.compareDate(date2, firstPeriodBeginDate) < 0)
				||  (DateUtil.compareDate(date1, lastPeriodEndDate) > 0 && DateUtil.compareDate(date2, lastPeriodEndDate) > 0))) {
				return 0;
			}
		}
		// Reached when exactly one date resolved, or when neither resolved and they are not on the
		// same side of the registered range. The raw dates then decide; for example, one date
		// before the first period and one after the last give -1 or 1 by date.
		return DateUtil.compareDate(date1, date2);
	}

	public Long getPre2YearPeriodId(Long curPeriodId, Integer yearPeriodCount) {
		// Position minus twice yearPeriodCount, clamped to the first period.
		return periodDataStr.getPre2YearPeriodId(curPeriodId, yearPeriodCount);
	}

	/**
	 * 获取特定偏移量的期间id，也就是诸如获取上个期间的期间id，或者获取下个期间id
	 */
	public Long getPeriodId(Long curPeriodId, Integer offset) {
		return periodDataStr.getPeriodId(curPeriodId, offset);
	}

}

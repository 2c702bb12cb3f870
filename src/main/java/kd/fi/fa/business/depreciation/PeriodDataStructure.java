/*
 * Index over a book's periods, built once from a PeriodYear list. Every calendar day from a
 * period's begindate to its enddate maps to that period, and period ids are sorted ascending so
 * each id gets a position. Date lookups use the day map. Navigation (previous period, offsets,
 * ranges and counts) uses positions, so period order is taken to be ascending id order.
 */
package kd.fi.fa.business.depreciation;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.fa.common.util.Fa;

public class PeriodDataStructure {

	// 账簿下期间注册信息

	private List<PeriodYear> periodYearLst = new ArrayList<>(10);

	// 日期注册信息
	private final Map<Long, DynamicObject> dateToPeriod = new HashMap<>(16);

	/**
	 * Period ids in ascending order; a period's position in this list is its sequence number.
	 */
	private final List<Long> periodIdList = new ArrayList<>(10);
	// 期间id与排序后序号映射信息
	private final Map<Long, Integer> periodIdToIndex = new HashMap<>(16);

	private final Map<Long, DynamicObject> periodIdToPeriod = new HashMap<>(16);

	private static final Log log = LogFactory.getLog(PeriodDataStructure.class);

	public PeriodDataStructure(List<PeriodYear> periodYearLstTemp) {
		this.periodYearLst = periodYearLstTemp;
		for (PeriodYear periodYear : periodYearLstTemp) {
			// Years without periods add nothing.
			if (null == periodYear.getPeriodLst() || periodYear.getPeriodLst().size() == 0) {
				continue;
			}
			for (DynamicObject period : periodYear.getPeriodLst()) {
				Date begindate = period.getDate("begindate");
				Date enddate = period.getDate("enddate");
				// Calendar steps one day at a time and keeps begindate's time of day in each key;
				// enddate is put separately so its exact value is also a key. Example: begindate
				// on day 1 and enddate on day 3 register days 1, 2 and 3.
				Calendar begindateCal = Calendar.getInstance();
				begindateCal.setTime(begindate);
				// 期间内每一天都映射到该期间
				while(begindate.getTime()<enddate.getTime()) {
					dateToPeriod.put(begindate.getTime(), period);
					begindateCal.add(Calendar.DAY_OF_MONTH, 1);
					begindate = begindateCal.getTime();
				}
				dateToPeriod.put(enddate.getTime(), period);

				periodIdList.add(period.getLong("id"));
				periodIdToPeriod.put(period.getLong("id"), period);
			}

		}

		// Sorting after all years are read makes positions run across years, not restart per year.
		Collections.sort(periodIdList);

		for (int i = 0; i < periodIdList.size(); i++) {
			periodIdToIndex.put(periodIdList.get(i), i);
		}

	}

	public DynamicObject getPeriod(Date date, String cardNumber) {
		// An exact millisecond match against the registered day keys.
		DynamicObject period = this.dateToPeriod.get(date.getTime());
		if (period != null) {
			return period;
		}

		// Otherwise the date is formatted and parsed back with Fa.getDF(), which drops anything
		// the format leaves out, such as a time of day. It is then looked up again, and null is
		// returned if there is still no match.
		String dateFmt = Fa.getDF().format(date);
		Date formatDate = null;
		try {

			formatDate = Fa.getDF().parse(dateFmt);

		} catch (ParseException e) {
			log.error(String.format("卡片%s转换日期%s异常", cardNumber, dateFmt), e);
			throw new KDBizException(String.format(ResManager.loadKDString("卡片%1$s转换日期%2$s异常。",
					"PeriodDataStructure_0", "fi-fa-business", new Object[0]), cardNumber, dateFmt));
		}
		period = dateToPeriod.get(formatDate.getTime());
		return period;
	}

	/**
	 * 根据开始日期和结束日期获取注册多期间信息。
	 * @param begindate 开始日期
	 * @param enddate 结束日期
	 * @param cardNumber 卡片编号
	 * @return 注册多期间信息
	 */
	public List<DynamicObject> getPeriods(Date begindate, Date enddate, String cardNumber) {

		DynamicObject begindatePeriod = this.getPeriod(begindate, cardNumber);
		if (begindatePeriod == null) {			
			throw new KDBizException(String.format(ResManager.loadKDString("卡片“%1$s”根据日期“%2$s”找不到期间。",
					"PeriodDataStructure_1", "fi-fa-business", new Object[0]), cardNumber, Fa.getTF().format(begindate)));
		}
		DynamicObject enddatePeriod = this.getPeriod(enddate, cardNumber);
		if (enddatePeriod == null) {
			throw new KDBizException(String.format(ResManager.loadKDString("卡片“%1$s”根据日期“%2$s”找不到期间。",
					"PeriodDataStructure_1", "fi-fa-business", new Object[0]), cardNumber, Fa.getTF().format(enddate)));
		}
		Long beginDatePk = begindatePeriod.getLong("id");
		Long endDatePk = enddatePeriod.getLong("id");
		// Positions come from periodIdToIndex, so the list holds every registered period between
		// the two in id order, both ends included; it is empty if the begin period sorts after the
		// end period.
		int begindateIndex = this.periodIdToIndex.get(beginDatePk);
		int enddateIndex = this.periodIdToIndex.get(endDatePk);
		List<DynamicObject> rangPeriods = new ArrayList<>(2);
		for (int i = begindateIndex; i <= enddateIndex; i++) {
			Long periodId = this.periodIdList.get(i);
			DynamicObject peirod = this.periodIdToPeriod.get(periodId);
			rangPeriods.add(peirod);
		}
		return rangPeriods;
	}
	
	public int getPeriodCount(Date begindate, Date enddate, String cardNumber) {
		
		DynamicObject begindatePeriod = this.getPeriod(begindate, cardNumber);
		if (begindatePeriod == null) {			
			throw new KDBizException(String.format(ResManager.loadKDString("卡片“%1$s”根据日期“%2$s”找不到期间。",
					"PeriodDataStructure_1", "fi-fa-business", new Object[0]), cardNumber, Fa.getTF().format(begindate)));
		}
		DynamicObject enddatePeriod = this.getPeriod(enddate, cardNumber);
		if (enddatePeriod == null) {
			throw new KDBizException(String.format(ResManager.loadKDString("卡片“%1$s”根据日期“%2$s”找不到期间。",
					"PeriodDataStructure_1", "fi-fa-business", new Object[0]), cardNumber, Fa.getTF().format(enddate)));
		}
		Long beginDatePk = begindatePeriod.getLong("id");
		Long endDatePk = enddatePeriod.getLong("id");
		int begindateIndex = this.periodIdToIndex.get(beginDatePk);
		int enddateIndex = this.periodIdToIndex.get(endDatePk);
		
		// Inclusive count: positions 3 and 5 give 3; a begin period that sorts after the end
		// period gives zero or less.
		return enddateIndex-begindateIndex+1;
	}

	/**
	 * 根据期间获取上个期间
	 */
	public Long getPrePeriodId(Long periodid) {
		// 0 is returned when periodid is the first registered period.
		Long prePeriodId = 0L;
		for (Long periodIdTemp : periodIdList) {
			if (periodid.longValue() == periodIdTemp.longValue()) {
				return prePeriodId;
			}
			prePeriodId = periodIdTemp;
		}
		return prePeriodId;

	}

	/**
	 * 获取2个自然年前的期间id
	 */
	public Long getPre2YearPeriodId(Long curPeriodId, Integer yearPeriodCount) {

		Integer index = periodIdToIndex.get(curPeriodId);
		// Example: position 30 with 12 periods a year gives position 6; a result below zero is
		// clamped to the first period.
		Integer twoYearPeriodCount = yearPeriodCount * 2;
		Integer distance = index - twoYearPeriodCount;

		if (distance < 0) {
			distance = 0;
		}

		Long pre2YearPeriodId = periodIdList.get(distance);
		return pre2YearPeriodId;
	}

	/**
	 * 获取特定偏移量的期间id，也就是诸如获取上个期间的期间id，或者获取下个期间id
	 */
	public Long getPeriodId(Long curPeriodId, Integer offset) {

		Integer index = periodIdToIndex.get(curPeriodId);

		// Example: position 5 with offset -1 gives position 4; a result below 0 or past the last
		// position gives null instead of wrapping.
		Integer distance = index + offset;
		if (distance < 0) {
			return null;
		}

		if (distance > periodIdToIndex.size() - 1) {
			return null;
		}

		return periodIdList.get(distance);
	}

}

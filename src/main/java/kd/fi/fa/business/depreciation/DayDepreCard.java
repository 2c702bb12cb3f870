/*
 * Recomputes one financial asset card's depreciation for the book's current period on a day basis,
 * and records the result on the card and in an update-parameter array. The constructor strips the
 * current period's depreciation from the card and derives the expected useful years. The caller
 * then sets the business changes and flags before calling depre(). depre() picks an adjust date
 * and rolls the card back to it, reloading a stored card state when that date lies in an earlier
 * period. It then replays traced changes, splits the span into per-period segments and day
 * segments, applies each business change at its day, and adds the amount computed by the card's
 * DepreMethod. setBizInfoLst must run before depre(), because both the period analysis and the
 * bill filters read that list.
 */
package kd.fi.fa.business.depreciation;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.common.util.Fa;

@SuppressWarnings(value = {"serial", "rawtypes"})
public class DayDepreCard implements DepreAlgoInter {

	// Read from the card at the start of the segment loop and again after every business update. A
	// card marked for depreciation with this still zero raises an error.
	private long addDepreRuleId = 0L;
	private final DynamicObject finCard;
	private final boolean isInitCard;// 是否是初始化卡片
	// True only when setInitFromFinCard received true and the card's own period is the book's
	// current period; it then makes depreciation start at the account date.
	private boolean isInitFromFinCard;
	// Keeps the raw flag passed to setInitFromFinCard, with no period check. It decides whether an
	// adjust date in the account period is kept or replaced by the capitalisation date.
	private boolean isNewCurPeriodWithAccum;
	private final String cardNumber;

	// These four are captured before the constructor reverses the current period's amounts. Net
	// worth and net amount are computed from the first two, and the last two decide needDepre.
	private final BigDecimal beforeOriginalVal; // 折旧前原值
	private final BigDecimal beforeDecVal; // 折旧前累计减值
	private final BigDecimal beforeMonthDepre; // 当前折旧额
	private final BigDecimal beforeDepredAmount; // 已折旧金额

	// Cleared at the end of depre when the depreciated amount and the month depreciation both
	// equal their values from before the run.
	private boolean needDepre = true;
	// Cleared when the run adds no depreciated periods and no month depreciation.
	private boolean needPredictData = true;
	
	// Whole years of expected use, rounded up and at least 1. Set once in the constructor.
	private BigDecimal preUseYear; // 预计使用年数
	// Accounting-year period number, starting at the first depreciated period and advanced after
	// each day segment that is not skipped.
	private BigDecimal periodNumber;
	private final DynamicObject realCard;
	private final DepreBook book;
	// Every business change for the card, supplied through setBizInfoLst. The period ids on these
	// entries are filled in lazily and cached on the objects.
	private List<FaBizInfo> bizInfoLst;
	// Once a period ends on or after this date, that segment and every later one is marked
	// dynamic.
	private Date dynamicBeginDate = null;
	private Date dispatchDate = null;

	// 如果调整作用到以前期间，则认为调整前的卡片状态是正确的状态
	private boolean needQueryBak;
	// Period whose stored card state is reloaded. It is set together with needQueryBak when the
	// account date falls before the current period.
	private DynamicObject periodOfBak;
	// Filled only when depre runs to its end. Order: month depre, historical catch-up, rate,
	// depreciated amount, added amount, accumulated, year to date, net worth, net amount, a fixed
	// false, the four change fields, then the card id.
	private Object[] updateDBParam;
	// When ignoreDecVal is set, decval is zeroed before the segment loop; the net figures still
	// use beforeDecVal.
	private boolean ignoreDecVal, clearPreDepre = false;
	
	// When set, day segments are cut off after this date, so no depreciation runs past it.
	private Date clearPreBizDate = null;
	private BigDecimal predictDepre = BigDecimal.ZERO;// 预测费用
	private final DepreLogger logger;
	// Message set when net worth, net amount or accumulated depreciation comes out negative; depre
	// then stops before filling updateDBParam.
	private String alterStr;
	private BigDecimal restartaddeddepre = BigDecimal.ZERO;

	// When set, the isdepre flag no longer stops depreciation in the day-segment loop; the
	// missing-method checks still use it.
	private boolean ignoreUseStatus = false;

	// Builds an instance with no card or book. Every captured amount is zero and the logger is a
	// plain DepreLogger.
	public DayDepreCard() {
		this.finCard = null;
		this.isInitCard = false;
		this.cardNumber = null;
		this.beforeOriginalVal = BigDecimal.ZERO;
		this.beforeDecVal = BigDecimal.ZERO;
		this.beforeMonthDepre = BigDecimal.ZERO;
		this.beforeDepredAmount = BigDecimal.ZERO;
		this.realCard = null;
		this.book = null;
		this.logger = new DepreLogger();
	}

	/**
	 * @param fincard
	 * @param book
	 */
	public DayDepreCard(DynamicObject fincard, DepreBook book) {
		// The amounts are read here, before the reversal below, so the before-values hold the card
		// as stored, including this period's depreciation.
		this.finCard = fincard;
		this.cardNumber = finCard.getString("number");
		this.isInitCard = finCard.getLong("period_id") == 0L;
		this.beforeOriginalVal = fincard.getBigDecimal("originalval");
		this.beforeDecVal = fincard.getBigDecimal("decval");
		this.beforeMonthDepre = fincard.getBigDecimal("monthdepre");
		this.beforeDepredAmount = fincard.getBigDecimal("depredamount");
		this.realCard = (DynamicObject) fincard.get("realcard");
		this.book = book;

		// Analyze mode swaps in a logger bound to the book; depre only writes through this logger.
		if (book.isAnalyzeMode()) {
			logger = new DepreLogger4Analyze(book);
		} else {
			logger = new DepreLogger();
		}
		
		logger.begin("reverseCurDepre");

		// 抹掉本期折旧额
		addValue(finCard, "accumDepre", "monthDepre", false);
		// Both running totals lose the stored month depreciation. For example, an accumulated 1000
		// with a month depreciation of 100 becomes 900, the value at the start of the period.
		addValue(finCard, "addupYearDepre", "monthDepre", false);
		// depredAmount counts used periods or days, not money, so it is rolled back by the added
		// count in addidepreamount.
		addValue(finCard, "depredAmount", "addidepreamount", false);
		
		logger.end();

		analyzeYearInfo();
	}

	// preUseYear = ceiling(preusingamount / yearPeriodCount), with a floor of 1. For example, 30
	// periods at 12 a year gives 2.5, rounded up to 3; 6 periods gives 1.
	private void analyzeYearInfo() {
		BigDecimal preUsingAmount = finCard.getBigDecimal("preusingamount");
		BigDecimal yearPeriodCount = book.getYearPeriodCount();

		if (preUsingAmount.compareTo(yearPeriodCount) < 0) {
			preUseYear = new BigDecimal(1);
		} else {
			preUseYear = new Fraction(preUsingAmount, yearPeriodCount)
					.toBigDecimal(0, RoundingMode.UP);
		}
	}

	// Returns the business changes whose bill period or business period lies between the earliest
	// period the changes reach back to and the current period. Missing period ids are resolved and
	// cached first, because the recursive search compares them.
	private List<FaBizInfo> getAdjustPeriodBizInfos(DynamicObject beginPeriod,
			DynamicObject curPeriod) {
		if (bizInfoLst.isEmpty()) {
			return new ArrayList<>(1);
		}
		
		for (FaBizInfo bizInfo : bizInfoLst) {
			// Resolve each date's period once and store it on the entry, so later comparisons can
			// use ids directly.
			if (bizInfo.getBillDatePeriodId() == null || bizInfo.getBillDatePeriodId() == 0L) {
				DynamicObject periodId = book.getPeriodGroup().getPeriod(bizInfo.billDate, this.cardNumber);
				bizInfo.setBillDatePeriodId(periodId.getLong("id"));
			}
			
			if (bizInfo.getBizDatePeriodId() == null || bizInfo.getBizDatePeriodId() == 0L) {
				DynamicObject periodId = book.getPeriodGroup().getPeriod(bizInfo.bizDate, this.cardNumber);
				bizInfo.setBizDatePeriodId(periodId.getLong("id"));
			}
		}
		// The start of the window can move back before beginPeriod when an adjustment billed in
		// the window carries an earlier business date.
		Long minAdjustPeriodId = getAdjustMinPeriodId4Recur(beginPeriod.getLong("id"), curPeriod.getLong("id"));
		
		List<FaBizInfo> list = new ArrayList<>(16);
		for (FaBizInfo bizInfo : bizInfoLst) {
			// An entry qualifies when either its bill date or its business date falls in the
			// window.
			if (minAdjustPeriodId <= bizInfo.getBillDatePeriodId()
					&& bizInfo.getBillDatePeriodId() <= curPeriod.getLong("id")
					||
					minAdjustPeriodId <= bizInfo.getBizDatePeriodId()
							&& bizInfo.getBizDatePeriodId() <= curPeriod.getLong("id")) {
				list.add(bizInfo);
			}
		}
		
		return list;
	}
	
	// Finds the earliest period that type-1 adjustments billed in [begin, end] reach back to. It
	// relies on the bill-date period ids already filled in by getAdjustPeriodBizInfos. Example:
	// begin = end = P5, and a bill in P5 has a business date in P3, so the min is P3. The call
	// recurses on (P3, P4); if a bill in P4 points to P2, it recurses on (P2, P2), and it stops
	// when nothing lowers the min.
	private Long getAdjustMinPeriodId4Recur(Long beginPeriodId, Long endPeriodId) {
		boolean isTraceAdjust = false;
		Long minAdjustPeriodId = beginPeriodId;
		for (FaBizInfo bizInfo : bizInfoLst) {
			Long billDatePeriodId = bizInfo.getBillDatePeriodId();
			if (!(beginPeriodId <= billDatePeriodId && billDatePeriodId <= endPeriodId)) {
				continue;
			}
			
			// 真实变更
			if (bizInfo.type == 2) {
				isTraceAdjust = true;
				break;
			}
			
			if (bizInfo.type == 1) {
				Long bizDatePeriodId = bizInfo.getBizDatePeriodId();
				if (bizDatePeriodId == null || bizDatePeriodId == 0L) {
					DynamicObject bizDatePeriod = book.getPeriodGroup().getPeriod(bizInfo.bizDate, this.cardNumber);
					bizDatePeriodId = bizDatePeriod.getLong("id");
					bizInfo.setBizDatePeriodId(bizDatePeriodId);
				}
				
				if (bizDatePeriodId < minAdjustPeriodId) {
					minAdjustPeriodId = bizDatePeriodId;
				}
			}
		}
		
		if (isTraceAdjust) {
			return beginPeriodId;
		}
		
		// No earlier period was found, so the recursion ends here.
		if (minAdjustPeriodId.compareTo(beginPeriodId) == 0) {
			return beginPeriodId;
		}
		
		DynamicObject preBeginPeriod = book.getPeriodGroup().getPrevPeriod(beginPeriodId);
		Long preBeginPeriodId = null;
		// When there is no period before begin, end becomes begin itself, so the next call only
		// checks the new lower period.
		if (preBeginPeriod != null) {
			preBeginPeriodId = preBeginPeriod.getLong("id");
		} else {
			preBeginPeriodId = beginPeriodId;
		}
		return getAdjustMinPeriodId4Recur(minAdjustPeriodId, preBeginPeriodId);
	}

	@Override
	public void depre() {
		// All changes touching the current period, including those pulled in from earlier periods
		// by the recursive search.
		List<FaBizInfo> curPeriodBizInfoLst = this.getAdjustPeriodBizInfos(book.getCurPeriod(), book.getCurPeriod());
		// Type 2 entries are traced changes. The remaining entries, minus type 4, are the
		// adjustments that can be undone.
		Map<Boolean, List<FaBizInfo>> map = curPeriodBizInfoLst.stream().collect(Collectors.partitioningBy(v -> v.type == 2));
		List<FaBizInfo> notTraceBizInfoLst = map.get(false).stream().filter(v -> v.type != 4).collect(Collectors.toList());
		List<FaBizInfo> traceBizInfoLst = map.get(true);
		
		// 智能调整日，初始值为当期结束日期
		Date adjustDate = book.getCurPeriod().getDate("endDate");
		Date finAccountDate = finCard.getDate("finaccountDate");
		
		// A dispatched card whose account date is in the current period starts at its account
		// date, and every period segment then includes it as new.
		boolean fromDispatch = "DISPATCH".equals(realCard.getString("sourceflag")) 
				&& book.getPeriodGroup().dateCmpToPeriod(finAccountDate, book.getCurPeriod()) == 0;
		boolean dispatchAtNew = false;
		if (fromDispatch) {
			adjustDate = finAccountDate;
			dispatchAtNew = true;
		}
		
		// Precedence: a traced change restarts from the capitalisation date; a card added this
		// period from the fin card starts at its account date; an account date in the current end
		// date's period (not from dispatch) uses the capitalisation date. Otherwise the earliest
		// business date of current changes is used when it is earlier.
		if (!traceBizInfoLst.isEmpty()) {
			// 真实变更
			adjustDate = finCard.getDate("capitdate");
			
		} else if (!isInitCard && finCard.getLong("period_id") == book.getCurPeriod().getLong("id") 
				&& isInitFromFinCard) {
			// 当期新增，从入账日期开始折旧
			adjustDate = finCard.getDate("finaccountdate");
			
		} else if (!isInitCard && book.getPeriodGroup().cmdPeriodByDate(adjustDate, finAccountDate, null) == 0
				&& !fromDispatch) {
			adjustDate = finCard.getDate("capitdate");
			
		} else if (curPeriodBizInfoLst.size() > 0){
			// 当期业务的最早业务日期早于调整日，则从该日期算起
			Date minBizDate = curPeriodBizInfoLst.stream().map(v -> v.bizDate).min(Date::compareTo).get();
			if (minBizDate.compareTo(adjustDate) < 0) {
				adjustDate = minBizDate;
			}
		} 
		
		Date accountDate = finAccountDate;
		// Reconciles the adjust date with the account date. A later adjust period moves the
		// account date forward. The same period falls back to capitdate unless the card was set as
		// new with accumulated amounts. An earlier period falls back to capitdate unless the card
		// came from dispatch.
		if (!this.isInitFromFinCard()) {
			if (isInitCard || book.getPeriodGroup().cmdPeriodByDate(adjustDate, accountDate, this.cardNumber) > 0) {
				accountDate = adjustDate;
			} else if (book.getPeriodGroup().cmdPeriodByDate(adjustDate, accountDate, this.cardNumber) == 0) {
				if (!isNewCurPeriodWithAccum) {
					adjustDate = finCard.getDate("capitdate");
				}
			} else if (!fromDispatch) {
				adjustDate = finCard.getDate("capitdate");
			}
		}
		// An account date before the current period means earlier periods must be recomputed from
		// the card state stored for that period.
		if (book.getPeriodGroup().dateCmpToPeriod(accountDate, book.getCurPeriod()) < 0) {
			needQueryBak = true;
			periodOfBak = book.getPeriodGroup().getPeriod(accountDate, this.cardNumber);
			logger.log("queryBakCard", periodOfBak);
		}

		Date curPeriodBeginDate = book.getCurPeriod().getDate("beginDate");
		// Start-of-period snapshots. Month depreciation is later derived as the accumulated total
		// after the run minus this value.
		BigDecimal accumDepreBeforeDepre = finCard.getBigDecimal("accumDepre");
		BigDecimal addupYearDepre = finCard.getBigDecimal("addupYearDepre");
		BigDecimal curPeriodBeginDepredAmount = finCard.getBigDecimal("depredAmount");
		logger.log("depreInfoBeforeRunDepre", accumDepreBeforeDepre, addupYearDepre, curPeriodBeginDepredAmount);

		// 回退单据日期在当期，或单据日期在以前期间而业务日期在当期的调整
		List<FaBizInfo> futureBizLst = new ArrayList<>();
		for (FaBizInfo faBizInfo : notTraceBizInfoLst) {
			if (book.getPeriodGroup().dateCmpToPeriod(faBizInfo.billDate, book.getCurPeriod()) == 0) {
				futureBizLst.add(faBizInfo);
			} else if (book.getPeriodGroup().dateCmpToPeriod(faBizInfo.billDate, book.getCurPeriod()) < 0
					&& book.getPeriodGroup().dateCmpToPeriod(faBizInfo.bizDate, book.getCurPeriod()) == 0) {
				futureBizLst.add(faBizInfo);
			}
		}

		if (!futureBizLst.isEmpty()) {
			// 期初调整单反写
			logger.begin("reverseFutureBiz");
			// Newest audit first, so each reverseCard restores its old value and the oldest
			// change's old value is what remains.
			futureBizLst.sort((v1, v2) -> v2.auditDate.compareTo(v1.auditDate));
			for (FaBizInfo futureBiz : futureBizLst) {
				reverseCard(futureBiz, finCard);
			}
			logger.end();
		}
		
		List<DynamicObject> periodLst = null;
		// When the adjust date is not before the period start and depreciation ends within the
		// current period, only this period is run, from its first day.
		if (curPeriodBeginDate.compareTo(adjustDate) <= 0
				&& book.getPeriodGroup().cmdPeriodByDate(curPeriodBeginDate, book.getDepreEndDate(), this.cardNumber) == 0) {
			periodLst = new ArrayList<>(1);
			periodLst.add(book.getCurPeriod());

			adjustDate = curPeriodBeginDate;
			
		} else {
			// Otherwise the card is reset to its stored state for the back period before the run
			// spans several periods.
			if (needQueryBak) {
				// 回溯到回溯期间的卡片状态
				reverseToDepreBeginCard();
				
				// 调整单恢复
				DynamicObject bakPeriod = periodOfBak;
				logger.begin("reverseBakDepre");

				// 抹掉补提折旧额
				addValue(finCard, "accumDepre", "monthDepre", false);
				addValue(finCard, "addupYearDepre", "monthDepre", false);
				addValue(finCard, "depredAmount", "addidepreamount", false);
				
				logger.end();
				
				List<FaBizInfo> resetFinPeriodBizLst = new ArrayList<>(8);
				// Of the changes from the adjust date on, those billed in the back period, or
				// billed earlier with a business date in it, are already in the reloaded row and
				// must be undone, newest audit first.
				List<FaBizInfo> bizInfoLst4Bak = getNoTraceBizInfo(adjustDate);
				if (bizInfoLst4Bak != null && bizInfoLst4Bak.size() > 0) {
					for (FaBizInfo biz : bizInfoLst4Bak) {
						boolean condi = book.getPeriodGroup().dateCmpToPeriod(biz.billDate, bakPeriod) == 0
								|| book.getPeriodGroup().dateCmpToPeriod(biz.billDate, bakPeriod) < 0
										&& book.getPeriodGroup().dateCmpToPeriod(biz.bizDate, bakPeriod) == 0;

						if (condi) {
							resetFinPeriodBizLst.add(biz);
						}
					}
				} 
				resetFinPeriodBizLst.sort((v1, v2) -> v2.auditDate.compareTo(v1.auditDate));
				if (!resetFinPeriodBizLst.isEmpty()) {
					logger.begin("reverseAdjustBiz");
					for (FaBizInfo bakPeriodBiz : resetFinPeriodBizLst) {
						reverseCard(bakPeriodBiz, finCard);
					}
					logger.end();
				}
			}
			// Every period from the adjust date's period to the depreciation end date, each of
			// which becomes one DepreSegment.
			periodLst = book.getPeriodGroup().getPeriods(adjustDate, book.getDepreEndDate(), this.cardNumber);
		}

		// 应用真实变更
		Set<String> traceFields = new HashSet<>();
		// Keeps the last-audited traced change per field. If there are any, all depreciation
		// totals are zeroed and the card is rebuilt from the new values, so the whole span is
		// recomputed.
		traceBizInfoLst = analyzeChangeTraceBizBill(adjustDate);
		boolean hasTraceAdjust = !traceBizInfoLst.isEmpty();
		if (hasTraceAdjust) {
			logger.begin("traceAdjust");

			// 清理金额
			finCard.set("accumdepre", BigDecimal.ZERO);
			finCard.set("monthdepre", BigDecimal.ZERO);
			finCard.set("depredamount", BigDecimal.ZERO);
			finCard.set("addidepreamount", BigDecimal.ZERO);
			finCard.set("addupyeardepre", BigDecimal.ZERO);

			for (FaBizInfo traceInfo : traceBizInfoLst) {
				if (traceInfo.isRealCardField()) {
					// Keys are prefixed "0" for real-card fields and "1" for fin-card fields, so
					// equal field names on the two objects stay distinct.
					traceFields.add("0" + traceInfo.getField());
				} else {
					traceFields.add("1" + traceInfo.getField());
				}

				updateCard(traceInfo, finCard);
			}
			logger.end();
		}

		// The period list is used as non-empty here; its first period seeds periodNumber.
		DynamicObject firstPeriod = periodLst.get(0);
		periodNumber = new BigDecimal(firstPeriod.getInt("periodnumber"));

		// Untraced changes from the adjust date on, with overridden ones removed, sorted by
		// business date and with any full clearance placed last.
		notTraceBizInfoLst = analyzeNoTraceBizBill(adjustDate);
		
		// 过滤掉因为跟之前真实变更重复的业务单据
		List<FaBizInfo> bizInfoLst = notTraceBizInfoLst.stream()
				.filter(biz -> biz.getField() == null
						|| !traceFields.contains((biz.isRealCardField() ? "0" : "1") + biz.getField()))
				.collect(Collectors.toList());

		// 按期间和业务拆分折旧段
		List<DepreSegment> depreSegmentLst = this.analyzeBizInfo(bizInfoLst, periodLst, adjustDate, fromDispatch, dispatchAtNew);

		// Applied after the rollback and replay, so the reloaded or traced decval is what gets
		// zeroed.
		if (ignoreDecVal) {
			// 不使用累计减值
			finCard.set("decval", BigDecimal.ZERO);
		}

		addDepreRuleId = finCard.getLong("adddeprerule_id");
		logger.log("addDepreRuleId", addDepreRuleId);

		logger.begin("beginDepreSegs");
		logger.log("beginDepreSegs", finCard);
		// Outer loop: one segment per period. Inner loop: day segments split at business dates.
		int segSize =depreSegmentLst.size();
		BigDecimal curMonthDepre = BigDecimal.ZERO;
		int segEndIndex = segSize - 1;
		Date capitdate = finCard.getDate("capitdate");
		for (int segIndex = 0; segIndex < segSize; segIndex++) {
			DepreSegment seg = depreSegmentLst.get(segIndex);
			boolean firstSeg = (segIndex == 0);
			// 期间最后一个折旧段
			boolean lastSeg = (segIndex == segEndIndex);

			logger.begin(seg.getAlias());

			// The first period of an accounting year restarts the year-to-date depreciation.
			if (seg.isFirstSegOfAccountYear()) {
				finCard.set("addupYearDepre", BigDecimal.ZERO);
			}
			List<FaBizInfo> segBizLst = seg.bizLst;

			// 清理单据的业务日期顺延一天
			Calendar clearCalendar = Calendar.getInstance();
			boolean isSetClearDate = false;
			// Clearance dates move one day later, so the day of clearance is still depreciated
			// with the pre-clearance values.
			for (FaBizInfo faBizInfo : segBizLst) {
				if (faBizInfo.isAllClear() || faBizInfo.isPartClear()) {
					clearCalendar.setTime(faBizInfo.bizDate);
					clearCalendar.add(Calendar.DAY_OF_YEAR, 1);
					faBizInfo.bizDate = clearCalendar.getTime();
					if (!isSetClearDate) {
						isSetClearDate = true;
					}
				}
			}
			// The shifted dates can break the order, so the segment's changes are sorted by
			// business date again.
			if (isSetClearDate) {
				seg.bizLst.sort((v1, v2) -> v1.bizDate.compareTo(v2.bizDate));
			}

			List<DepreDaySegment> depreDaySegmentList = null;
			Object curDepreMethodId = finCard.get("depreMethod_id");
			// With no method, a card marked for depreciation is an error; otherwise the whole
			// period is skipped.
			if (curDepreMethodId == null || Long.valueOf(0L).equals(curDepreMethodId)) {
				if (canDepre(finCard)) {
					throw new KDBizException(String.format(ResManager.loadKDString("资产编码“%s”计提折旧为是，折旧方法不能为空。", "DepreCard_7", "fi-fa-business",
							new Object[0]), this.cardNumber));
				}
				logger.log("stopDepre_noDepreMethod", segIndex);
				logger.end();
				continue;
			} else if (canDepre(finCard) && addDepreRuleId == 0L) {
				throw new KDBizException(String.format(ResManager.loadKDString("资产编码“%s”计提折旧为是，新增时折旧规则不能为空。", "DepreCard_8",
						"fi-fa-business", new Object[0]), this.cardNumber));
			}
			// Methods are cached in the book's object pool by id, and objToDepreMethod builds one
			// on a miss.
			DepreMethod method = (DepreMethod) book.objPool.get(curDepreMethodId, "fa_depreMethod", this::objToDepreMethod);
			
			if (method.getType().equals("52")) {
               // 折旧方法类型52需要将使用月传给segment
			   int useMonth = finCard.getInt("usemonth");
               depreDaySegmentList = seg.getDepreDaySegmentList(capitdate, useMonth, segIndex == 0, dynamicBeginDate);
			} else {
			   depreDaySegmentList = seg.getDepreDaySegmentList(capitdate, segIndex == 0, dynamicBeginDate);
			}
			// Day segments after the clearance date are dropped and the one holding it is
			// shortened.
			if (clearPreBizDate != null) {
				depreDaySegmentList = this.setDepreDaySegmentList4ClearPreBizDate(depreDaySegmentList);
			}

			 
			for (DepreDaySegment depreDaySegment : depreDaySegmentList) {
				logger.begin(depreDaySegment.getAlias());

				// Changes are applied before this day segment is depreciated, so the new values
				// take effect from its first day.
				if (!depreDaySegment.bizLst.isEmpty()) {
					// 业务调整
					logger.begin("updateBiz");
					updateCard(depreDaySegment, finCard);
					logger.end();

					addDepreRuleId = finCard.getLong("adddeprerule_id");
				}

				// A zero-day segment contributes nothing and does not advance periodNumber.
				if (BigDecimal.ZERO.compareTo(depreDaySegment.getDayCount()) == 0) {
					logger.end();
					continue;
				}
				method.setDepreDaySegment(depreDaySegment);

				// 待折旧金额
				BigDecimal leftValueToDepre = FinCardUtil.getLeftAmount(finCard);
				boolean hasValueToDepre = leftValueToDepre.compareTo(BigDecimal.ZERO) != 0;

				BigDecimal leftDayCount = FinCardUtil.getLeftPeriod(finCard);
				boolean hasLeftDay = leftDayCount.compareTo(BigDecimal.ZERO) > 0;
				// The checks run in order: not depreciable, then no value but days left (only used
				// days are added, capped at the days remaining), then no days left, then no value
				// left; only otherwise is an amount computed.
				if (!ignoreUseStatus && !canDepre(finCard)) {
					logger.log("stopDepre", 4);
					// 不折旧
				} else if (book.isNoDepreAMtHasUsingAmt2Depre() && !hasValueToDepre && hasLeftDay) {
					// 无需折旧额，但是还有使用期间，需要自动加上已折旧期间
					BigDecimal depredPeriodCount = depreDaySegment.getDayCount();
					if (depredPeriodCount.compareTo(leftDayCount) > 0) {
						depredPeriodCount = leftDayCount;
					}
					addValue(finCard, "depredAmount", depredPeriodCount);
				} else if (!hasLeftDay) {
					// 没有剩余期间了
					logger.log("stopDepre", 1);
				} else if (!hasValueToDepre && !book.isNoDepreAMtHasUsingAmt2Depre()) {
					// 没有剩余需要折旧的价值了，不再继续折旧
					logger.log("stopDepre", 2);

				} else {
					BigDecimal segmentDepre = BigDecimal.ZERO;
					BigDecimal depredDayCount = BigDecimal.ZERO;
					
					// 公式计提
					segmentDepre = method.compute(this, seg);

					depredDayCount = depreDaySegment.getDayCount();
					// 提剩余期间为剩余期间
					if (depredDayCount.compareTo(leftDayCount) >= 0) {
						depredDayCount = leftDayCount;

						// 如果多提，提剩余价值为剩余价值
						segmentDepre = leftValueToDepre;
					}

					// 如果多提，提前一次性结转净值为0
					if (leftValueToDepre.compareTo(BigDecimal.ZERO) > 0
							&& segmentDepre.compareTo(leftValueToDepre) > 0) {
						segmentDepre = leftValueToDepre;

						logger.log("extractAllLeftValue", leftValueToDepre);
					} 

					addValue(finCard, "accumDepre", segmentDepre);
					addValue(finCard, "addupYearDepre", segmentDepre);
					addValue(finCard, "depredAmount", depredDayCount);

					// Only the last period counts as this month. Amounts from earlier periods end
					// up in hisadddepreamt: with 100, 100 and 120 over three periods, monthDepre
					// is 320, curMonthDepre 120, and the catch-up 200.
					if (lastSeg) {
						curMonthDepre = curMonthDepre.add(segmentDepre);
					}
				}
				
				// 下一期的会计年度期间号
				periodNumber = periodNumber.remainder(book.getYearPeriodCount()).add(BigDecimal.ONE);
				
				logger.end();
			}
			logger.end();
		}
		logger.end();
		// 已提折旧
		BigDecimal accumDepre = finCard.getBigDecimal("accumDepre");
		BigDecimal depredAmount = finCard.getBigDecimal("depredAmount");
		accumDepre = setPrecision(accumDepre);
		// 当期折旧额等于累计折旧减去上期累计折旧
		BigDecimal monthDepre = accumDepre.subtract(accumDepreBeforeDepre);
		// 补历史折旧额
		BigDecimal hisadddepreamt = monthDepre.subtract(curMonthDepre);

		// In period 1 the year-to-date value is just this month. Otherwise it is the
		// start-of-period value read before the run, plus monthDepre.
		if (book.getCurPeriod().getInt("periodnumber") == 1) {
			addupYearDepre = monthDepre;
		} else {
			// 本年累计折旧等于上月末本年累计折旧加上当月折旧额
			addupYearDepre = addupYearDepre.add(monthDepre);
		}

		// 本期增加的已折旧期间
		BigDecimal addedDepreAmount = BigDecimal.ZERO;
		// Number of depreciated periods or days added by this run, measured against the
		// start-of-period value.
		addedDepreAmount = depredAmount.subtract(curPeriodBeginDepredAmount);

		// 折旧率
		BigDecimal depreRate = BigDecimal.ZERO;
		// Rate to four places of monthDepre over original value, for example 250 / 100000 =
		// 0.0025. It stays zero when the original value is not positive.
		if (finCard.getBigDecimal("originalval").compareTo(BigDecimal.ZERO) > 0) {
			depreRate = monthDepre.divide(finCard.getBigDecimal("originalval"), 4, RoundingMode.HALF_UP);
		}

		monthDepre = setPrecision(monthDepre);
		hisadddepreamt = setPrecision(hisadddepreamt);
		accumDepre = setPrecision(accumDepre);
		addupYearDepre = setPrecision(addupYearDepre);

		// 卡片当前折旧额更新
		finCard.set("monthdepre", monthDepre);
		predictDepre = monthDepre;
		finCard.set("monthdeprerate", depreRate);
		finCard.set("depredamount", depredAmount);
		finCard.set("addidepreamount", addedDepreAmount);
		finCard.set("accumdepre", accumDepre);
		finCard.set("addupyeardepre", addupYearDepre);
		finCard.set("curmonthdepre", curMonthDepre);
		finCard.set("hisadddepreamt", hisadddepreamt);

		// 净值、净额按折旧前的原值和减值计算
		BigDecimal netWorth = beforeOriginalVal.subtract(accumDepre);
		BigDecimal netAmount = netWorth.subtract(beforeDecVal);

		finCard.set("networth", netWorth);
		finCard.set("netamount", netAmount);

		// Outside log-return mode, any negative figure sets alterStr and returns, leaving
		// updateDBParam unset and needDepre as it was.
		if (!book.isReturnLog()) {
			if (netWorth.compareTo(BigDecimal.ZERO) < 0) {
				alterStr = String.format(ResManager.loadKDString("资产编码“%s”净值为负数。", "DepreCard_2", "fi-fa-business",
						new Object[0]), this.cardNumber);
				return;
			}

			if (netAmount.compareTo(BigDecimal.ZERO) < 0) {
				alterStr = String.format(ResManager.loadKDString("资产编码“%s”的净额为负数。", "DepreCard_3", "fi-fa-business",
						new Object[0]), this.cardNumber);
				return;
			}

			if (accumDepre.compareTo(BigDecimal.ZERO) < 0) {
				alterStr = String.format(ResManager.loadKDString("资产编码“%s”累计折旧为负数。", "DepreCard_4", "fi-fa-business",
						new Object[0]), this.cardNumber);
				return;
			}
		}

		if (depredAmount.compareTo(beforeDepredAmount) == 0 && monthDepre.compareTo(beforeMonthDepre) == 0) {
			// 折旧结果与折旧前一致
			needDepre = false;
		}

		if (addedDepreAmount.compareTo(BigDecimal.ZERO) == 0 && monthDepre.compareTo(BigDecimal.ZERO) == 0) {
			needPredictData = false;
		}
		
		// A card first depreciated in a new period moves its business period forward and zeroes
		// the month change fields. The year change field is zeroed only in period 1.
		long bizPeriodId = finCard.getLong("bizperiod_id");
		if (bizPeriodId < book.getCurPeriod().getLong("id")) {
			bizPeriodId = book.getCurPeriod().getLong("id");
			finCard.set("bizPeriod", book.getCurPeriod());

			finCard.set("monthorigvalchg", BigDecimal.ZERO);
			finCard.set("monthdeprechg", BigDecimal.ZERO);
			if (book.getCurPeriod().getInt("periodnumber") == 1) {
				finCard.set("yearorigvalchg", BigDecimal.ZERO);
			}
			finCard.set("monthaccumdeprechg", BigDecimal.ZERO);
		}

		BigDecimal monthorigvalchg = finCard.getBigDecimal("monthorigvalchg");
		BigDecimal monthdeprechg = finCard.getBigDecimal("monthdeprechg");
		BigDecimal yearorigvalchg = finCard.getBigDecimal("yearorigvalchg");

		BigDecimal monthaccumdeprechg = finCard.getBigDecimal("monthaccumdeprechg");

		// Position matters to whoever consumes this array, so keep this order when adding values.
		this.updateDBParam = new Object[] { monthDepre, hisadddepreamt, depreRate, depredAmount, addedDepreAmount,
				accumDepre, addupYearDepre, netWorth, netAmount, false, monthorigvalchg, monthdeprechg, yearorigvalchg,
				monthaccumdeprechg, this.finCard.get("id") };

		this.logger.log("depreResult", this, accumDepreBeforeDepre, BigDecimal.ZERO, BigDecimal.ZERO, hisadddepreamt);
	}

	/**
	 * 按清理前业务日期截断折旧日段，之后的日段不再保留
	 * @param depreDaySegmentList
	 */
	private List<DepreDaySegment> setDepreDaySegmentList4ClearPreBizDate(
			List<DepreDaySegment> depreDaySegmentList) {
		// Segments ending before the day after the cutoff are kept. A segment ending exactly on
		// that day loses one day. A segment running past it is cut to the cutoff and its days are
		// recounted. Segments starting later are dropped.
		Calendar clearCalendar = Calendar.getInstance();
		clearCalendar.setTime(this.clearPreBizDate);
		clearCalendar.add(Calendar.DAY_OF_YEAR, 1);
		Date clearPreBizDateAdd1 = clearCalendar.getTime();
		
		List<DepreDaySegment> depreDaySegmentList4ClearBizDate = new ArrayList<>(depreDaySegmentList.size());
		for (DepreDaySegment depreDaySegment : depreDaySegmentList) {
			Date segmentBeginDate = depreDaySegment.getBeginDate();
			Date segmentEndDate = depreDaySegment.getEndDate();
			
			if (segmentEndDate.before(clearPreBizDateAdd1)) {
				depreDaySegmentList4ClearBizDate.add(depreDaySegment);
			} else if (segmentBeginDate.before(clearPreBizDateAdd1) && segmentEndDate.equals(clearPreBizDateAdd1)) {
				depreDaySegment.setEndDate(this.clearPreBizDate);
				depreDaySegment.setDayCount(depreDaySegment.getDayCount().subtract(BigDecimal.ONE));
				
				depreDaySegmentList4ClearBizDate.add(depreDaySegment);
			} else if (segmentBeginDate.before(clearPreBizDateAdd1) && segmentEndDate.after(clearPreBizDateAdd1)) {
				depreDaySegment.setEndDate(this.clearPreBizDate);
				
				Calendar dateCalendar = Calendar.getInstance();
				dateCalendar.setTime(this.clearPreBizDate);
				int clearDateSeq = dateCalendar.get(Calendar.DAY_OF_YEAR);
				int clearDateYear = dateCalendar.get(Calendar.YEAR);
				
				dateCalendar.setTime(segmentBeginDate);
				int beginDateSeq = dateCalendar.get(Calendar.DAY_OF_YEAR);
				int beginDateYear = dateCalendar.get(Calendar.YEAR);
				
				if (clearDateYear == beginDateYear) {
					// Same-year count by day of year. For example, a begin at day 60 and a cutoff
					// at day 69 give 69 - 60 + 1 = 10 days.
					depreDaySegment.setDayCount(BigDecimal.valueOf(clearDateSeq - beginDateSeq + 1));
				} else {
					// Steps to the first of the cutoff's year and back one day, so the day of year
					// gives the length of the year before. For example, a begin at day 354 of a
					// 365-day year and a cutoff at day 5 give 365 - 354 + 1 + 5 = 17 days.
					dateCalendar.set(Calendar.YEAR, clearDateYear);
					dateCalendar.set(Calendar.MONTH, 0);
					dateCalendar.set(Calendar.DAY_OF_MONTH, 1);
					dateCalendar.set(Calendar.HOUR, 0);
					dateCalendar.set(Calendar.MINUTE, 0);
					dateCalendar.set(Calendar.SECOND, 0);
					dateCalendar.set(Calendar.MILLISECOND, 0);
					dateCalendar.add(Calendar.DAY_OF_YEAR, -1);
					int clearDateYearLastDay = dateCalendar.get(Calendar.DAY_OF_YEAR);
					depreDaySegment.setDayCount(BigDecimal.valueOf(clearDateYearLastDay - beginDateSeq + 1 + clearDateSeq));
				}
				
				depreDaySegmentList4ClearBizDate.add(depreDaySegment);
			}
		}
		
		return depreDaySegmentList4ClearBizDate;
	}

	// Maps each calendar year to a start date stepped 12 months at a time from realaccountdate
	// while yearIndex * 12 < useMonth. For example, useMonth 30 gives three entries, at 0, 12 and
	// 24 months.
	private void setYear2startdateMap(Date realaccountdate, int useMonth, Map<Integer, Date> year2startdateMap) {
		Calendar yearCalendar = Calendar.getInstance();
		int yearIndex = 0;
		Date realaccountIndexdate = realaccountdate;
		yearCalendar.setTime(realaccountIndexdate);
		while(yearIndex * 12 < useMonth) {
			year2startdateMap.put(yearCalendar.get(Calendar.YEAR), realaccountIndexdate);
			yearIndex++;
			yearCalendar.add(Calendar.MONTH, 12);
			realaccountIndexdate = yearCalendar.getTime();
		}
	}

	private void updateCard(DepreDaySegment seg, DynamicObject finCard) {
		// Changes are applied in list order, so a later entry on the same field overwrites an
		// earlier one.
		for (FaBizInfo biz : seg.bizLst) {
			logger.begin(biz.getAlias());
			updateCard(biz, finCard);
			logger.end();
		}
	}

	// A full clearance changes nothing on the card. A partial clearance subtracts the cleared
	// amounts. A new value replaces the field on the real card or the fin card. Anything else adds
	// the diff as a BigDecimal.
	private void updateCard(FaBizInfo biz, DynamicObject finCard) {
		if (biz.isAllClear()) {
			// 全部清理不经调整到卡片上
		} else if (biz.isPartClear()) {
			// 部分清理
			handlePartClear(finCard, biz, false);
		} else if (biz.getNewValue() != null) {
			if (biz.isRealCardField()) {
				DynamicObject realcard = finCard.getDynamicObject("realcard");
				realcard.set(biz.getField(), biz.getNewValue());
			} else {
				finCard.set(biz.getField(), biz.getNewValue());
			}

			logger.log("updateCard", biz, true);
		} else {
			addValue(finCard, biz.getField(), (BigDecimal) biz.getDiffValue());
		}
	}

	private void handlePartClear(DynamicObject finCard, FaBizInfo biz, boolean add) {
		// The sign is -1 when applying a clearance and +1 when reversing it, so one method serves
		// both directions.
		BigDecimal dir = BigDecimal.ONE;
		if (!add) {
			dir = dir.negate();
		}

		addValue(finCard, "accumDepre", biz.getPartClearAccumDepre().multiply(dir));
		addValue(finCard, "originalval", biz.getPartClearOriginalVal().multiply(dir));
		addValue(finCard, "decval", biz.getPartClearDecVal().multiply(dir));
		addValue(finCard, "preresidualval", biz.getPartClearResidualVal().multiply(dir));
	}

	private void handlePartClear(DynamicObject finCard, DepreDaySegment seg, boolean add) {
		// Applies or reverses every partial clearance in a day segment in list order.
		seg.bizLst.stream().filter(v -> v.isPartClear()).forEach(v -> handlePartClear(finCard, v, add));
	}

	/**
	 * 反写，将卡片的金额或状态回退到这次调整之前的状态
	 * 
	 * @param futureBiz 
	 * @param finCard
	 */
	private void reverseCard(FaBizInfo futureBiz, DynamicObject finCard) {
		logger.begin(futureBiz.getAlias());

		if (futureBiz.isAllClear()) {
			// 全部清理不经调整到卡片上
		} else if (futureBiz.isPartClear()) {
			// 部分清理
			handlePartClear(finCard, futureBiz, true);
			// Reversing also adds the cleared depreciation back to the year-to-date total, which
			// the forward path leaves untouched.
			addValue(finCard, "addupYearDepre", futureBiz.getPartClearAccumDepre());
		} else if (futureBiz.getOldValue() != null) {
			if (futureBiz.isRealCardField()) {
				DynamicObject realCard = finCard.getDynamicObject("realcard");
				realCard.set(futureBiz.getField(), futureBiz.getOldValue());
			} else {
				finCard.set(futureBiz.getField(), futureBiz.getOldValue());
			}
			logger.log("updateCard", futureBiz, false);
		} else {
			addValue(finCard, futureBiz.getField(), ((BigDecimal) futureBiz.getDiffValue()).negate());
		}

		logger.end();
	}

	// Builds the method for the card's method id; the pool in depre caches it. Types 4, 5, 6, 7,
	// 51 and 52 are system methods. Type 1 flattens a per-year, per-period rate table into one
	// list. Type 2 uses a custom formula, and type 3 uses a base and a multiple. Any other type is
	// rejected.
	private DepreMethod objToDepreMethod(Object methodPk) {
		DynamicObject depremethodObj = BusinessDataServiceHelper.loadSingleFromCache(methodPk, "fa_depremethod");
		if (depremethodObj == null) {
			throw new KDBizException(String.format(ResManager.loadKDString("资产编码“%s”的折旧方法基础数据不存在。", "DepreCard_5",
					"fi-fa-business", new Object[0]), this.cardNumber));
		}

		String type = depremethodObj.getString("type");
		boolean deductresidualval = depremethodObj.getBoolean("deductresidualval");

		switch (type) {
		case "7":
			return new SystemDepreMethod(type, book);
		case "5":
			return new SystemDepreMethod(type, book);
		case "4":
			return new SystemDepreMethod(type, book);
		case "6":
			return new SystemDepreMethod(type, book);
		case "51":
			return new SystemDepreMethod(type, book);
		case "52":
			return new SystemDepreMethod(type, book);
		case "1": {
			List<BigDecimal> depreRateData = new ArrayList<>();
			for (DynamicObject depreYear : depremethodObj.getDynamicObjectCollection("entry_year")) {
				for (DynamicObject deprePeriod : depreYear.getDynamicObjectCollection("entry_period")) {
					BigDecimal perioddeprerate = deprePeriod.getBigDecimal("perioddeprerate");
					// Rates are stored as percentages and converted to fractions here.
					perioddeprerate = stripPercent(perioddeprerate);
					depreRateData.add(perioddeprerate);
				}
			}

			return new RateDepreMethod(depreRateData, deductresidualval, type, book);
		}
		case "2": {
			String formula = depremethodObj.getString("customformula");
			return new FormulaDepreMethod(formula, type, book);
		}
		case "3": {
			String base = depremethodObj.getString("base");
			BigDecimal times = depremethodObj.getBigDecimal("times");
			times = stripPercent(times);
			return new SubtractDepreMethod(base, deductresidualval, times, type, book);
		}
		}
		throw new KDBizException(ResManager.loadKDString("暂不支持此类折旧方法。", "DepreCard_6", "fi-fa-business", new Object[0]));
	}

	private BigDecimal stripPercent(BigDecimal perioddeprerate) {
		// Divides by 100 and keeps two more decimals, so no digits are lost. For example, 8.33 at
		// scale 2 becomes 0.0833 at scale 4.
		int precision = perioddeprerate.scale() + 2;
		perioddeprerate = perioddeprerate.divide(new BigDecimal("100"), precision, BigDecimal.ROUND_HALF_UP);
		return perioddeprerate;
	}

	// Returns the isdepre flag of this instance's card.
	private boolean canDepre(DynamicObject fincard) {
		return finCard.getBoolean("isdepre");
	}

	/**
	 * 设置小数精度
	 * 
	 * @param amount
	 * @return
	 */
	private BigDecimal setPrecision(BigDecimal amount) {
		// Zero comes back as BigDecimal.ZERO at scale 0. Other values are rounded half-up to the
		// book's precision, for example 12.345 at precision 2 becomes 12.35.
		if (amount.compareTo(BigDecimal.ZERO) == 0) {
			return BigDecimal.ZERO;
		} else {
			return amount.setScale(book.precision, BigDecimal.ROUND_HALF_UP);
		}
	}

	// Builds one full-rate segment per period and hands out the changes in order while their
	// business date is not after the period end. bizIndex carries over between periods, so the
	// list must be sorted by business date. A full clearance ends the list at its period.
	private List<DepreSegment> analyzeBizInfo(List<FaBizInfo> bizInfoLst, List<DynamicObject> periodLst, Date adjustDate,
			boolean fromDispatch, boolean dispatchAtNew) {
		List<DepreSegment> depreSegmentStack = new LinkedList<>();
		// 动态公式标志
		boolean dynamic = false;
		// 是否为动态公式卡片
		if (dynamicBeginDate != null && dynamicBeginDate.compareTo(adjustDate) <= 0) {
			dynamic = true;
		}
		int bizIndex = 0;
		for (DynamicObject period : periodLst) {
			DepreSegment seg = new DepreSegment();
			seg.setBeginDate(period.getDate("beginDate"));
			seg.setEndDate(period.getDate("endDate"));
			seg.setPeriodId((Long) period.get("id"));
			seg.setRate(BigDecimal.ONE);
			seg.setFirstSegOfAccountYear(period.getInt("periodnumber") == 1);

			boolean includeNew = false;
			// For initial or dispatched cards, new additions are included only when dispatchAtNew
			// is set. Otherwise they are included in periods up to the account period.
			if (isInitCard || fromDispatch) {
				if (dispatchAtNew) {
					includeNew = true;
				}
			} else {
				// 期间不晚于入账期间时包含新增
				includeNew = book.getPeriodGroup().cmdPeriodByDate(seg.getBeginDate(), finCard.getDate("finaccountdate"), cardNumber) <= 0;
			}
			seg.setIncludeNew(includeNew);

			if (dynamicBeginDate != null && dynamicBeginDate.compareTo(period.getDate("endDate")) <= 0) {
				dynamic = true;
			}

			for (; bizIndex < bizInfoLst.size(); bizIndex++) {
				FaBizInfo biz = bizInfoLst.get(bizIndex);
				if (biz.bizDate.compareTo(seg.getEndDate()) > 0) {
					break;
				}

				seg.addBiz(biz);
				// Any type-1 change makes this segment, and every later one, dynamic.
				dynamic = dynamic || (biz.type == 1);

				// Entries after a full clearance are not assigned and no further periods are
				// built.
				if (biz.isAllClear()) {
					seg.setAllClear(Boolean.TRUE);
					break;
				} else if (biz.isPartClear()) {
					seg.setHasPartClear();
				}
			}

			seg.setDynamic(dynamic);
			depreSegmentStack.add(seg);

			if (seg.isAllClear()) {
				return depreSegmentStack;
			}
		}
		return depreSegmentStack;
	}

	// The field must already hold a BigDecimal; the change is logged before it is applied.
	private void addValue(DynamicObject fincard, String field, BigDecimal diffValue) {
		logger.log("addValue", field, diffValue);
		BigDecimal value = fincard.getBigDecimal(field);
		value = value.add(diffValue);
		fincard.set(field, value);
	}

	// Adds or subtracts the value of field2 to field.
	private void addValue(DynamicObject fincard, String field, String field2, boolean add) {
		BigDecimal diffValue = fincard.getBigDecimal(field2);
		if (!add) {
			diffValue = diffValue.negate();
		}

		addValue(fincard, field, diffValue);
	}

	// Sorts by audit date and stops at the first full clearance, so entries audited after it are
	// dropped. It groups field-bearing entries by field and keeps field-less ones as they are.
	// Times on those business dates are cut to midnight, and overridden entries are removed.
	private List<FaBizInfo> analyzeNoTraceBizBill(Date adjustDate) {
		List<FaBizInfo> bizInfoLst = getNoTraceBizInfo(adjustDate);
		bizInfoLst.sort((v1, v2) -> v1.auditDate.compareTo(v2.auditDate));

		FaBizInfo clearAllBizInfo = null;
		Map<String, List<FaBizInfo>> field2BizList = new HashMap<>(16);
		List<FaBizInfo> notFieldBizList = new LinkedList<>();
		for (FaBizInfo bizInfo : bizInfoLst) {
			if (bizInfo.isAllClear()) {
				clearAllBizInfo = bizInfo;
				break;
			}

			if (bizInfo.getField() == null || bizInfo.getField().length() == 0) {
				notFieldBizList.add(bizInfo);
				continue;
			}
			List<FaBizInfo> tempBizList = field2BizList.get(bizInfo.getField());
			if (tempBizList == null) {
				tempBizList = new LinkedList<>();
				field2BizList.put(bizInfo.getField(), tempBizList);
			}

			tempBizList.add(bizInfo);

			if (bizInfo.getBizDatePeriodId() == null || bizInfo.getBizDatePeriodId() == 0L) {
				DynamicObject periodId = book.getPeriodGroup().getPeriod(bizInfo.bizDate, this.cardNumber);
				bizInfo.setBizDatePeriodId(periodId.getLong("id"));
			}
			
			Date bizDate = bizInfo.getBizDate();
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(bizDate);
			// Clearing the time parts makes business dates on the same day compare equal in the
			// override check and in segment splitting.
			if (calendar.get(Calendar.HOUR_OF_DAY) != 0) {
				calendar.set(Calendar.HOUR_OF_DAY, 0);
			}
			if (calendar.get(Calendar.MINUTE) != 0) {
				calendar.set(Calendar.MINUTE, 0);
			}
			if (calendar.get(Calendar.SECOND) != 0) {
				calendar.set(Calendar.SECOND, 0);
			}
			if (calendar.get(Calendar.MILLISECOND) != 0) {
				calendar.set(Calendar.MILLISECOND, 0);
			}
			bizInfo.setBizDate(calendar.getTime());
		}

		// 同一字段中，审核在前但业务日期不早于后续单据的调整被覆盖
		for (Map.Entry<String, List<FaBizInfo>> entry : field2BizList.entrySet()) {
			Set<FaBizInfo> loseBizInfoSet = new HashSet<>(16);
			List<FaBizInfo> tempBizList = entry.getValue();
			// An earlier-audited entry is dropped when its business date is on or after a
			// later-audited one. For example, A (audited first, day 10) and B (audited later, day
			// 5) on the same field: A is dropped, so B's value holds from day 5 on.
			for (int i = tempBizList.size() - 1; i >= 1; i--) {
				FaBizInfo faBizInfo = tempBizList.get(i);
				for (int j = i - 1; j >= 0; j--) {
					FaBizInfo prevFaBizInfo = tempBizList.get(j);
					if (loseBizInfoSet.contains(prevFaBizInfo)) {
						continue;
					}

					if (prevFaBizInfo.getBizDate().compareTo(faBizInfo.getBizDate()) >= 0) {
						loseBizInfoSet.add(prevFaBizInfo);
					}
				}
			}
			tempBizList.removeAll(loseBizInfoSet);
		}

		// 按业务日期升序
		List<FaBizInfo> bizInfoLst2 = new LinkedList<>();
		for (List<FaBizInfo> list : field2BizList.values()) {
			bizInfoLst2.addAll(list);
		}
		bizInfoLst2.addAll(notFieldBizList);
		bizInfoLst2.sort((v1, v2) -> v1.bizDate.compareTo(v2.bizDate));
		// Appended after the sort so the full clearance is always last, which is where
		// analyzeBizInfo stops.
		if (clearAllBizInfo != null) {
			bizInfoLst2.add(clearAllBizInfo);
		}
		return bizInfoLst2;
	}

	private List<FaBizInfo> analyzeChangeTraceBizBill(Date adjustDate) {
		List<FaBizInfo> bizInfoLst = getTraceBizInfo(adjustDate);
		
		// Groups by field and orders each group by audit date, so the last entry of a group is the
		// most recently audited. Field must not be null.
		bizInfoLst.sort(new Comparator<FaBizInfo>() {
			@Override
			public int compare(FaBizInfo arg0, FaBizInfo arg1) {
				if (arg0.getField().equals(arg1.getField())) {
					return arg0.auditDate.compareTo(arg1.auditDate);
				} else {
					return arg0.getField().compareTo(arg1.getField());
				}
			}
		});
	
		// 每个字段只保留最后审核的一条
		List<FaBizInfo> bizInfoLstResult = new ArrayList<FaBizInfo>(bizInfoLst.size() * 8 / 10);
		for(int i = 0; i < bizInfoLst.size(); i++) {
			FaBizInfo bizInfo = bizInfoLst.get(i);
			String field = bizInfo.getField();
			FaBizInfo nextBizInfo = null;
			// An empty next field for the last element means the final group's entry is always
			// kept. For example, a(t1), a(t2), b(t1) keeps a(t2) and b(t1).
			String nextField = "";
			if (i + 1 < bizInfoLst.size()) {
				nextBizInfo = bizInfoLst.get(i + 1);
				nextField = nextBizInfo.getField();
			}
			
			if (!field.equals(nextField)) {
				bizInfoLstResult.add(bizInfo);
			}
		}
		return bizInfoLstResult;
	}

	private List<FaBizInfo> getNoTraceBizInfo(Date adjustDate) {
		// Untraced changes, excluding types 2 and 4, dated on or after the adjust date.
		return bizInfoLst.stream().filter(v -> {
			return v.type != 2 && v.type != 4
					&& v.bizDate.compareTo(adjustDate) >= 0;
		}).collect(Collectors.toList());
	}
	
	private List<FaBizInfo> getTraceBizInfo(Date adjustDate) {
		// Traced (type 2) changes dated on or after the adjust date.
		return bizInfoLst.stream().filter(v -> {
			return v.type == 2
					&& v.bizDate.compareTo(adjustDate) >= 0;
		}).collect(Collectors.toList());
	}

	@Override
	public DepreBook getBook() {
		return book;
	}

	@Override
	public DynamicObject getFinCard() {
		return finCard;
	}

	public boolean isNeedQueryBak() {
		return needQueryBak;
	}

	public DynamicObject getPeriodOfBak() {
		return periodOfBak;
	}

	@Override
	public boolean isNeedDepre() {
		return this.needDepre;
	}

	@Override
	public DynamicObject getRealCard() {
		return realCard;
	}

	@Override
	public Object[] getUpdateDBParam() {
		return updateDBParam;
	}

	@Override
	public void setIgnoreDecVal(boolean ignoreDecVal) {
		this.ignoreDecVal = ignoreDecVal;
	}

	@Override
	public void setClearPreDepre(boolean clearPreDepre) {
		this.clearPreDepre = clearPreDepre;
	}

	@Override
	public boolean isClearPreDepre() {
		return clearPreDepre;
	}

	
	@Override
	public DepreLogger getLogger() {
		return logger;
	}

	@Override
	public void setDynamicBeginDate(Date dynamicBeginDate) {
		this.dynamicBeginDate = dynamicBeginDate;
	}

	@Override
	public boolean isInitFromFinCard() {
		return isInitFromFinCard;
	}

	@Override
	public void setInitFromFinCard(boolean initFromFinCard) {
		// The raw flag is always kept; the derived flag also needs the card to belong to the
		// current period, so the book must already be set.
		this.isNewCurPeriodWithAccum = initFromFinCard;
		this.isInitFromFinCard = initFromFinCard && finCard.getLong("period_id") == book.getCurPeriod().getLong("id");
	}

	@Override
	public BigDecimal getPreUseYear() {
		return preUseYear;
	}

	@Override
	public boolean isNeedPredictData() {
		return needPredictData;
	}
	
	public void setNeedPredictData(boolean needPredictData) {
		this.needPredictData = needPredictData;
	}
	
	@Override
	public BigDecimal getUsedYear() {
		// Whole years used, rounded down. For example, 30 depreciated periods at 12 a year give 2.
		BigDecimal depredAmount = finCard.getBigDecimal("depredamount");
		BigDecimal yearPeriodCount = book.getYearPeriodCount();
		BigDecimal usedYear = new Fraction(depredAmount, yearPeriodCount)
				.toBigDecimal(0, RoundingMode.DOWN);
		return usedYear;
	}

	// Copies the listed fields from the stored fin card row valid in the back period into the
	// working card; all other fields keep their current values.
	private void reverseToDepreBeginCard() {
		final String selectFields = Fa.comma(new String[]{"originalval", "decval", "preresidualval", "preusingamount", "depremethod", 
				"monthdepre", "accumdepre", "addupyeardepre", "depredamount", "addidepreamount", 
				"isdepre","capitdate","adddeprerule"});
		DynamicObject periodOfBak = this.getPeriodOfBak();
		Object periodOfBakId = periodOfBak.get("id");
		DynamicObject finCard = this.getFinCard();
		DynamicObject realCard = finCard.getDynamicObject("realcard");
		
		// Same asset master and depreciation use, and a row whose business period starts at or
		// before the back period and whose end period is after it, so the row was in force during
		// that period.
		QFilter[] filters = {
				new QFilter("realcard.masterid", "=", realCard.get("masterId")),
				new QFilter("depreuse", "=", book.getDepreUse().getPkValue()),
				new QFilter("bizperiod", "<=", periodOfBakId),
				new QFilter("endperiod", ">", periodOfBakId)};
		DynamicObject reverseData = QueryServiceHelper.queryOne("fa_card_fin", selectFields, filters);
		if (reverseData == null) {
			// 没有覆盖回溯期间的记录时，取业务期间最早的一条
			filters = new QFilter[] {
					new QFilter("realcard.masterid", "=", realCard.get("masterId")),
					new QFilter("depreuse", "=", book.getDepreUse().getPkValue()) };
			// Fallback: the earliest stored row by business period.
			reverseData = QueryServiceHelper.query("fa_card_fin", selectFields, filters, "bizperiod asc", 1).get(0);
		}
		
		finCard.set("originalval", reverseData.get("originalval"));
		finCard.set("decval", reverseData.get("decval"));
		finCard.set("preresidualval", reverseData.get("preresidualval"));
		finCard.set("preusingamount", reverseData.get("preusingamount"));
		
		finCard.set("depremethod", reverseData.get("depremethod"));
		finCard.set("monthdepre", reverseData.get("monthdepre"));
		finCard.set("accumdepre", reverseData.get("accumdepre"));
		finCard.set("addupyeardepre", reverseData.get("addupyeardepre"));
		
		finCard.set("depredamount", reverseData.get("depredamount"));
		finCard.set("addidepreamount", reverseData.get("addidepreamount"));
		finCard.set("isdepre", reverseData.get("isdepre"));
		finCard.set("capitdate", reverseData.get("capitdate"));
		finCard.set("adddeprerule", reverseData.get("adddeprerule"));
	}

	@Override
	public BigDecimal getPredictDepre() {
		return predictDepre;
	}

	@Override
	public BigDecimal getPeriodNumber() {
		return periodNumber;
	}

	public Date getDispatchDate() {
		return dispatchDate;
	}

	@Override
	public void setDispatchDate(Date dispatchDate) {
		this.dispatchDate = dispatchDate;
	}

	@Override
	public String toString() {
		return "DepreCard [finCard=" + finCard + "]";
	}

	@Override
	public String getCardNumber() {
		return this.cardNumber;
	}

	@Override
	public String getAlterStr() {
		return this.alterStr;
	}

	/**
	 * 业务调整信息
	 * @param bizInfoLst
	 */
	@Override
	public void setBizInfoLst(List<FaBizInfo> bizInfoLst) {
		// Must be set before depre; several methods read this list, and the period ids cached on
		// its entries persist between calls.
		this.bizInfoLst = bizInfoLst;
	}

	public BigDecimal getRestartaddeddepre() {
		return restartaddeddepre;
	}

	public boolean isIgnoreUseStatus() {
		return ignoreUseStatus;
	}

	@Override
	public void setIgnoreUseStatus(boolean ignoreUseStatus) {
		this.ignoreUseStatus = ignoreUseStatus;
	}

	public Date getClearPreBizDate() {
		return clearPreBizDate;
	}

	@Override
	public void setClearPreBizDate(Date clearPreBizDate) {
		this.clearPreBizDate = clearPreBizDate;

	}

	@Override
	public void setInitAccumDepre(BigDecimal initAccumDepre) {
	}

	@Override
	public void setBizperiodIdAccumDepre(Map<Long, BigDecimal> bizperiodIdAccumDepre) {
	}

}

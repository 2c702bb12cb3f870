/*
 * Computes one accounting period's depreciation for a single financial asset card in a
 * depreciation book, writing the results back onto the card entity. The constructor backs the
 * card's current-period figures out so that depre() starts from period-opening values. depre()
 * then picks a start date and undoes future-dated or back-dated bills. It replays the remaining
 * bills period by period as segments and adds up each segment's amount from a DepreMethod fetched
 * through the book's object pool. Callers must supply the bill list and any options through the
 * setters before depre(). Afterwards they read getUpdateDBParam, getAlterStr and the need flags.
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
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.utils.AssetPolicyUtil;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.FaDepreUtil;
import kd.fi.fa.common.util.Fa;

/**
 * depre() changes the wrapped finCard in place and reads values that its own earlier steps wrote,
 * so each run builds on whatever state the card holds when it starts.
 */
@SuppressWarnings("unused")
public class DepreCard implements DepreAlgoInter {

	private static final Log flogger = LogFactory.getLog(DepreCard.class);
	
	/**
	 * Read from the card's adddeprerule_id during depre() and read again after bills are replayed;
	 * compared with fixed rule ids to decide which segments get a zero rate.
	 */
	private long addDepreRuleId = 0;
	/**
	 * Resolved from the asset policy of the card's category; 0 means none was found, which fails
	 * validation only when needValidateClearDepreRule() is true.
	 */
	private long clearDepreRuleId = 0;


	private final DynamicObject finCard;
	/**
	 * True when the card has no period_id.
	 */
	private final boolean isInitCard;
	/**
	 * Set by setInitFromFinCard only when the card's own period is the book's current period;
	 * isNewCurPeriodWithAccum keeps the raw flag.
	 */
	private boolean isInitFromFinCard;
	private boolean isNewCurPeriodWithAccum;
	private final String cardNumber;


	/**
	 * Snapshots taken in the constructor before any reversal: original and decrease values feed
	 * net worth and net amount, and month depreciation and depreciated amount decide needDepre.
	 */
	private final BigDecimal beforeOriginalVal;
	private final BigDecimal beforeDecVal;
	private final BigDecimal beforeMonthDepre;
	private final BigDecimal beforeDepredAmount;
	/**
	 * Cleared at the end of depre() when the period count and month amount equal the stored
	 * figures.
	 */
	private boolean needDepre = true;
	private boolean needPredictData = true;
	/**
	 * Whole years of expected use, rounded up, never below 1.
	 */
	private BigDecimal preUseYear;
	/**
	 * Starts at the first segment's period number and advances by one per segment, wrapping after
	 * the last period of the year.
	 */
	private BigDecimal periodNumber;

	private final DynamicObject realCard;
	private final DepreBook book;
	/**
	 * Must be set before depre(), which calls isEmpty on it and filters it repeatedly.
	 */
	private List<FaBizInfo> bizInfoLst;
	private Date dynamicBeginDate = null;
	private Date dispatchDate = null;

	/**
	 * Set when the run has to start from a historical card version in an earlier period;
	 * periodOfBak is that period.
	 */
	private boolean needQueryBak;
	private DynamicObject periodOfBak;
	/**
	 * Filled only when depre() reaches its end without a validation message.
	 */
	private Object updateDBParam[];
	private boolean ignoreDecVal;
	private boolean clearPreDepre = false;
	private BigDecimal predictDepre = BigDecimal.ZERO;
	private final DepreLogger logger;

	/**
	 * Message for a negative net worth, net amount or accumulated depreciation; when it is set,
	 * updateDBParam is not built by that run.
	 */
	private String alterStr;
	/**
	 * Maps a period id to the accumulated depreciation at that period; the double-sub-year method
	 * uses it as the base at the end of the previous year.
	 */
	private Map<Long, BigDecimal> bizperiodIdAccumDepre = null;
	/**
	 * Fallback base for the double-sub-year method; setInitAccumDepre ignores null, so it is never
	 * null.
	 */
	private BigDecimal initAccumDepre = BigDecimal.ZERO;

	private boolean ignoreUseStatus = false;

	/**
	 * The before* snapshots are read first, so they keep the stored figures. The addValue calls
	 * then subtract month depreciation and added periods, and add back the restart amounts.
	 * Example: accumDepre 1200, monthDepre 100 and restartaddeddepre 20 leave accumDepre at 1120.
	 */
	@SuppressWarnings("unchecked")
	public DepreCard(DynamicObject fincard, DepreBook book) {
		this.finCard = fincard;
		this.cardNumber = finCard.getString("number");
		this.isInitCard = finCard.getLong("period_id") == 0;
		this.beforeOriginalVal = fincard.getBigDecimal("originalval");
		this.beforeDecVal = fincard.getBigDecimal("decval");
		this.beforeMonthDepre = fincard.getBigDecimal("monthdepre");
		this.beforeDepredAmount = fincard.getBigDecimal("depredamount");
		this.realCard = (DynamicObject) fincard.get("realcard");
		this.book = book;

		// Analyze mode uses a logger variant; every step below reports through the same
		// begin/log/end calls.
		if (book.isAnalyzeMode()) {
		    logger = new DepreLogger4Analyze(book);
        } else {
		    logger = new DepreLogger();
        }
		logger.begin("reverseCurDepre");
		addValue(finCard, "accumDepre", "monthDepre", false);
		addValue(finCard, "accumDepre", "restartaddeddepre", true);
		addValue(finCard, "addupYearDepre", "monthDepre", false);
		addValue(finCard, "addupYearDepre", "restartaddeddepre", true);
		addValue(finCard, "depredAmount", "addidepreamount", false);
		addValue(finCard, "depredAmount", "restartdepreamount", true);
		logger.end();
		analyzeYearInfo();
	}

	/**
	 * Divides expected usage periods by periods per year and rounds up. Example: 30 periods at 12
	 * per year gives 2.5, which becomes 3. Anything under one year, such as 5 periods, gives 1.
	 */
	private void analyzeYearInfo() {
		BigDecimal preUsingAmount = finCard.getBigDecimal("preusingamount");
		BigDecimal yearPeriodCount = book.getYearPeriodCount();
		if (preUsingAmount.compareTo(yearPeriodCount) < 0) {
			preUseYear = new BigDecimal(1);
		} else {
			preUseYear = new Fraction(preUsingAmount, yearPeriodCount).toBigDecimal(0, RoundingMode.UP);
		}
	}

	/**
	 * Zeroes the segment's rate, so no amount is taken for it. This happens when the history is
	 * traced, or when a non-initial card's segment includes its new-add period, the card is not
	 * new with accumulated depreciation, or it was dispatched with its fin account date inside
	 * this segment.
	 */
	private void setZeroRateForNextMonthNewSeg(DepreSegment seg, boolean hasTraceAdjust, Date finAccountDate) {
		boolean fromDispatchInSeg = "DISPATCH".equals(realCard.getString("sourceflag"))
				&& book.getPeriodGroup().dateCmpToPeriod(finAccountDate, seg.getBeginDate(), seg.getEndDate()) == 0;
		if (hasTraceAdjust || (!isInitCard && seg.isIncludeNew() && !isNewCurPeriodWithAccum)
				|| (!isInitCard && seg.isIncludeNew() && isNewCurPeriodWithAccum && fromDispatchInSeg)) {
			seg.setRate(BigDecimal.ZERO);
		}
	}

	/**
	 * Fills in any missing bill-date period id (null or 0 means not yet looked up) before the
	 * recursive search, which unboxes those ids. It then keeps the bills billed between the
	 * earliest affected period and the current period, comparing period ids numerically as ordered
	 * values.
	 */
	private List<FaBizInfo> getAdjustPeriodBizInfos(DynamicObject beginPeriod, DynamicObject curPeriod) {
		if (bizInfoLst.isEmpty())
			return new ArrayList<>(1);
		for (FaBizInfo bizInfo : bizInfoLst) {
            if(bizInfo.getBillDatePeriodId() != null && bizInfo.getBillDatePeriodId() != 0)
                continue;

            DynamicObject periodId = book.getPeriodGroup().getPeriod(bizInfo.billDate, this.cardNumber);
            bizInfo.setBillDatePeriodId(periodId.getLong("id"));
        }
		Long minAdjustPeriodId = getAdjustMinPeriodId4Recur(beginPeriod.getLong("id"), curPeriod.getLong("id"));
		List<FaBizInfo> list = new ArrayList<>(16);
		for (FaBizInfo bizInfo : bizInfoLst) {
			if (!(minAdjustPeriodId <= bizInfo.getBillDatePeriodId()
					&& bizInfo.getBillDatePeriodId() <= curPeriod.getLong("id")))
				continue;
			list.add(bizInfo);
		}
		return list;
	}



	/**
	 * Looks only at bills billed within [begin, end]. A type 2 bill ends the search at begin. Type
	 * 1 bills pull the minimum back to their business-date period, and that id is cached on the
	 * bill. If the minimum moved, the search repeats over [minimum, period before begin] so that
	 * bills billed there can reach back further. Example: a P10 bill dated P7 leads to a search of
	 * [P7, P9]; if nothing there reaches earlier, P7 is returned.
	 */
	private Long getAdjustMinPeriodId4Recur(Long beginPeriodId, Long endPeriodId) {
		boolean isTraceAdjust = false;
		Long minAdjustPeriodId = beginPeriodId;
		for (FaBizInfo bizInfo : bizInfoLst) {
			Long billDatePeriodId = bizInfo.getBillDatePeriodId();
			if (!(beginPeriodId <= billDatePeriodId && billDatePeriodId <= endPeriodId))
				continue;
			// type 2: trace adjustment
			if (bizInfo.type == 2) {
				isTraceAdjust = true;
				break;
			} else if (bizInfo.type == 1) {
                Long bizDatePeriodId = bizInfo.getBizDatePeriodId();
                if(bizDatePeriodId == null || bizDatePeriodId == 0){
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
		} else {
			if (minAdjustPeriodId.compareTo(beginPeriodId) == 0) {
				return beginPeriodId;
			}
			DynamicObject preBeginPeriod =
					book.getPeriodGroup().getPrevPeriod(beginPeriodId);
		       Long preBeginPeriodId =null;
			if (preBeginPeriod != null) {
				preBeginPeriodId = preBeginPeriod.getLong("id");
			} else {
				// With no earlier period the next range becomes [minimum, begin].
				preBeginPeriodId = beginPeriodId;
			}
			return getAdjustMinPeriodId4Recur(minAdjustPeriodId, preBeginPeriodId);
		}

	}

	/**
	 * Overall order: choose adjustDate, undo bills that must be replayed, build one segment per
	 * period, apply trace and split changes, compute and add each segment, then derive the period
	 * totals and validate them.
	 */
	@Override
	public void depre() {
	    // Both bounds are the current period, so the window widens only through type 1 bills whose
	    // business dates fall in earlier periods.
	    List<FaBizInfo> curPeriodBizInfoLst = getAdjustPeriodBizInfos(book.getCurPeriod(), book.getCurPeriod());

        // Type 2 bills are trace adjustments; type 4 bills are dropped from the non-trace list.
        Map<Boolean, List<FaBizInfo>> map = curPeriodBizInfoLst.stream().collect(Collectors.partitioningBy(v -> v.type == 2)) ;
        List<FaBizInfo> notTraceBizInfoLst = map.get(false).stream().filter(v -> v.type != 4)
                .sorted((v1, v2) -> v1.bizDate.compareTo(v2.bizDate)).collect(Collectors.toList());
		List<FaBizInfo> traceBizInfoLst = map.get(true);

		// Defaulting to the current period's end date gives a single-period run unless one of the
		// cases below moves the date earlier.
		Date adjustDate = book.getCurPeriod().getDate("endDate");

        Date finAccountDate = finCard.getDate("finaccountDate");

		// A dispatched card whose fin account date falls in the current period starts from that
		// date, and its segments are marked as including the new-add period.
		boolean fromDispatch = "DISPATCH".equals(realCard.getString("sourceflag"))
				&& book.getPeriodGroup().dateCmpToPeriod(finAccountDate, book.getCurPeriod()) == 0;
		boolean dispatchAtNew = false;
		if (fromDispatch) {
			adjustDate = finAccountDate;
			dispatchAtNew = true;
		}

		// First matching case wins. Trace bills restart from the capitalization date. A card
		// initialised from the fin card in the current period starts at its fin account date. A
		// non-initial card whose fin account date is in adjustDate's period, outside dispatch and
		// clear-value runs, uses the capitalization date. Otherwise the earliest business date
		// among current bills is used if it is earlier.
		if (!traceBizInfoLst.isEmpty()) {
            adjustDate = finCard.getDate("capitdate");
        }
        else if (!isInitCard && finCard.getLong("period_id") == book.getCurPeriod().getLong("id") && isInitFromFinCard) {
            adjustDate = finCard.getDate("finaccountdate");
        } else if (!isInitCard && book.getPeriodGroup().cmdPeriodByDate(adjustDate, finAccountDate, null) == 0 && !fromDispatch && !book.isClearValueDepre()) {
            adjustDate = finCard.getDate("capitdate");
		}else if(curPeriodBizInfoLst.size() > 0){
			Date _adjustDate = curPeriodBizInfoLst.stream().map(v -> v.bizDate).min(Date::compareTo).get();
			if(_adjustDate.compareTo(adjustDate) < 0){
				adjustDate = _adjustDate;
			}
		}

		// _date names the period whose stored card version the run must start from: the fin
		// account date, moved to adjustDate for initial cards or when adjustDate lies in a later
		// period.
		Date _date = finAccountDate;
		if (!isInitFromFinCard()) {
			if (isInitCard
					|| book.getPeriodGroup().cmdPeriodByDate(adjustDate, _date, this.cardNumber) > 0) {
				_date = adjustDate;
			} else if (book.getPeriodGroup().cmdPeriodByDate(adjustDate, _date, this.cardNumber) == 0
					&& !book.isClearValueDepre()) {
				if (!isNewCurPeriodWithAccum) {
					adjustDate = finCard.getDate("capitdate");
				}
			} else if (fromDispatch || book.isClearValueDepre()) {
			} else {
				adjustDate = finCard.getDate("capitdate");
			}
		}
		// A start period earlier than the current one means the period-opening values are not on
		// the current card, so a historical version is loaded later.
		if (book.getPeriodGroup().dateCmpToPeriod(_date, book.getCurPeriod()) < 0) {
			needQueryBak = true;
			periodOfBak = book.getPeriodGroup().getPeriod(_date, this.cardNumber);
			logger.log("queryBakCard", periodOfBak);
		}
		Date curPeriodBeginDate = book.getCurPeriod().getDate("beginDate");
		Date curPeriodEndDate = book.getCurPeriod().getDate("endDate");
		// Future bills are billed in this period but have business dates after it; they are undone
		// so that this period is computed without them.
		List<FaBizInfo> futureBizLst = new ArrayList<FaBizInfo>();
		for (FaBizInfo notTraceBizInfo : notTraceBizInfoLst) {
			boolean isFuture = book.getPeriodGroup().dateCmpToPeriod(notTraceBizInfo.billDate, book.getCurPeriod()) == 0
					&& notTraceBizInfo.bizDate.compareTo(curPeriodEndDate) > 0;
			if (isFuture) {
				futureBizLst.add(notTraceBizInfo);
			}
		}

		if (!futureBizLst.isEmpty()) {
		    logger.begin("reverseFutureBiz");
		    // Undone newest audit first, so each restores the value that existed just before it.
		    futureBizLst.sort((v1, v2) -> v2.auditDate.compareTo(v1.auditDate));
			for (FaBizInfo futureBiz : futureBizLst) {
				reverseCard(futureBiz, finCard);
			}
			logger.end();
		}

		// Read after the future bills are undone; these are the opening figures the month results
		// are measured against.
		BigDecimal accumDepreBeforeDepre = finCard.getBigDecimal("accumDepre");
		BigDecimal addupYearDepre = finCard.getBigDecimal("addupYearDepre");

		BigDecimal curPeriodBeginDepredAmount = finCard.getBigDecimal("depredAmount");

		BigDecimal restartaddeddepre = finCard.getBigDecimal("restartaddeddepre");
		BigDecimal restartdepreamount = finCard.getBigDecimal("restartdepreamount");
		logger.log("depreInfoBeforeRunDepre", accumDepreBeforeDepre, addupYearDepre, curPeriodBeginDepredAmount);

		List<DynamicObject> periodLst = null;
		boolean isReversed = false;
		// Single-period path: adjustDate is not before the current period's start, and the
		// depreciation end date is in the same period as that start.
		if (curPeriodBeginDate.compareTo(adjustDate) <= 0
				&& book.getPeriodGroup().cmdPeriodByDate(curPeriodBeginDate, book.getDepreEndDate(), cardNumber) == 0) {
			periodLst = new ArrayList<>();
			periodLst.add(book.getCurPeriod());
		} else {
			DynamicObject _period;
			if (needQueryBak) {
				// Loads the historical version and then backs out its month figures, just as the
				// constructor does for the current card.
				reverseToDepreBeginCard();

				_period = periodOfBak;
				logger.begin("reverseBakDepre");
				addValue(finCard, "accumDepre", "monthDepre", false);
				addValue(finCard, "addupYearDepre", "monthDepre", false);
				addValue(finCard, "depredAmount", "addidepreamount", false);
				addValue(finCard, "accumDepre", "restartaddeddepre", true);
				addValue(finCard, "addupYearDepre", "restartaddeddepre", true);
				addValue(finCard, "depredAmount", "restartdepreamount", true);
				logger.end();
				// The card was reset, so non-trace bills are rebuilt from adjustDate with
				// duplicate field changes resolved.
				notTraceBizInfoLst = analyzeNoTraceBizBill(adjustDate);
			} else {
				_period = book.getCurPeriod();
			}

			// Bills billed in the start period with business dates up to the current period are
			// undone newest first. isReversed makes the segment loop replay them in their own
			// periods.
			if (needQueryBak || book.getPeriodGroup().dateCmpToPeriod(adjustDate, book.getCurPeriod()) < 0) {
				isReversed = true;
				List<FaBizInfo> bakPeriodBizLst = new ArrayList<FaBizInfo>();
				for (FaBizInfo biz : notTraceBizInfoLst) {
					boolean condi = book.getPeriodGroup().dateCmpToPeriod(biz.billDate, _period) == 0 &&
							book.getPeriodGroup().dateCmpToPeriod(biz.bizDate, book.getCurPeriod()) <= 0;
					if (condi) {
						bakPeriodBizLst.add(biz);
					}
				}
				bakPeriodBizLst.sort((v1, v2) -> v2.auditDate.compareTo(v1.auditDate));
				if (!bakPeriodBizLst.isEmpty()) {
					logger.begin("reverseAdjustBiz");
					for (FaBizInfo bakPeriodBiz : bakPeriodBizLst) {
						reverseCard(bakPeriodBiz, finCard);
					}
					logger.end();
				}
			}
			// Each period from adjustDate to the depreciation end date becomes one segment.
			periodLst = book.getPeriodGroup().getPeriods(adjustDate, book.getDepreEndDate(), this.cardNumber);
		}

        Set<String> traceFields = new HashSet<>();
        traceBizInfoLst = analyzeChangeTraceBizBill(adjustDate);

        boolean hasTraceAdjust = !traceBizInfoLst.isEmpty();
		// With trace bills, the depreciation totals restart from zero and only the final value of
		// each traced field is applied, so the whole range is recomputed. The "0" and "1" key
		// prefixes keep a real-card field apart from a fin-card field of the same name.
		if (hasTraceAdjust) {
		    logger.begin("traceAdjust");
            finCard.set("accumdepre", BigDecimal.ZERO);
            finCard.set("monthdepre", BigDecimal.ZERO);
            finCard.set("depredamount", BigDecimal.ZERO);
            finCard.set("addidepreamount", BigDecimal.ZERO);
            finCard.set("addupyeardepre", BigDecimal.ZERO);

			for (FaBizInfo traceInfo : traceBizInfoLst) {
                if(traceInfo.isRealCardField()){
                    traceFields.add("0"+traceInfo.getField());
                }else{
                    traceFields.add("1"+traceInfo.getField());
                }
				updateCard(traceInfo, finCard);
			}
			logger.end();
		}

		DynamicObject firstPeriod = periodLst.get(0);
		periodNumber = new BigDecimal(firstPeriod.getInt("periodnumber"));
        // Split bills from the current window that are not billed in the card's own period and are
        // billed after the first period's end. Their split rates are multiplied together. Example:
        // rates 1/2 and 1/3 give 1/6, so an originalval of 600 becomes 100.
        List<FaBizInfo> splitBizInfoLst = curPeriodBizInfoLst.stream().filter(v -> v.isSplitCard()).collect(Collectors.toList());
        splitBizInfoLst = splitBizInfoLst.stream().filter(v -> v.getBillDatePeriodId().longValue() != finCard.getLong(Fa.id("period"))).collect(Collectors.toList());

        splitBizInfoLst = splitBizInfoLst.stream().filter(v -> v.billDate.compareTo(firstPeriod.getDate("enddate")) > 0).collect(Collectors.toList());
        Fraction splitRate = splitBizInfoLst.stream().map(v -> v.getSplitRate()).reduce(Fraction.ONE, Fraction::multiply);
        finCard.set("accumDepre", splitRate.multiply(finCard.getBigDecimal("accumDepre")).toBigDecimal(book.calcPrecision, RoundingMode.HALF_UP));
        finCard.set("originalval", splitRate.multiply(finCard.getBigDecimal("originalval")).toBigDecimal(book.calcPrecision, RoundingMode.HALF_UP));
        finCard.set("decval", splitRate.multiply(finCard.getBigDecimal("decval")).toBigDecimal(book.calcPrecision, RoundingMode.HALF_UP));
        finCard.set("preresidualval", splitRate.multiply(finCard.getBigDecimal("preresidualval")).toBigDecimal(book.calcPrecision, RoundingMode.HALF_UP));


        List<FaBizInfo> bizInfoLst = notTraceBizInfoLst.stream()
                .filter(biz1 -> biz1.getField() == null || !traceFields.contains((biz1.isRealCardField()?"0":"1") + biz1.getField()))
                .collect(Collectors.toList());
		// analyzeBizInfo expects the bills in business-date order, which the sort in depre() and
		// analyzeNoTraceBizBill produce by sorting on bizDate.
		List<DepreSegment> depreSegmentLst =
				analyzeBizInfo(bizInfoLst, periodLst, adjustDate, fromDispatch, dispatchAtNew);

		if (ignoreDecVal) {
			finCard.set("decval", BigDecimal.ZERO);
		}
		// Rule ids are read after trace and split changes and before the loop, which may read the
		// add rule again after replaying bills.
		addDepreRuleId = finCard.getLong("adddeprerule_id");
		clearDepreRuleId = getClearDepreRuleIdFromPolicy();
		logger.log("addDepreRuleId", addDepreRuleId);
		logger.log("clearDepreRuleId", clearDepreRuleId);
		// Only method type "4" links segments to its year ranges; other methods leave each
		// segment's link null.
		Object initDepreMethodId = finCard.get("depreMethod_id");
		if (initDepreMethodId != null && !Long.valueOf(0).equals(initDepreMethodId)) {
			DepreMethod depreMethod = (DepreMethod) book.objPool.get(initDepreMethodId, "fa_depreMethod", this::objToDepreMethod);
			if (depreMethod.getType().equals("4")) {
				setDoubleSubYearSegmentInfo(depreSegmentLst);
			}
		}
        logger.begin("beginDepreSegs");
		logger.log("beginDepreSegs", finCard);

		// curMonthDepre ends up holding only the last segment's amount. doubleSubBaseAccum carries
		// the accumulated depreciation recorded at a year's end into later segments.
		BigDecimal lastParticalAmount = BigDecimal.ZERO;
		BigDecimal curMonthDepre = BigDecimal.ZERO;
		int segSize = depreSegmentLst.size();
		int segEndIndex = segSize - 1;
		BigDecimal doubleSubBaseAccum = BigDecimal.ZERO;
		boolean isSetDoubleSubBaseAccum = false;
		for (int segIndex = 0; segIndex < segSize; segIndex++) {
			DepreSegment seg = depreSegmentLst.get(segIndex);
			boolean lastSeg = segIndex == segEndIndex;

			logger.begin(seg.getAlias());
			// Replays the bills that were undone earlier, in audit order, before computing the
			// segment, so the segment uses post-bill values.
			if (isReversed && !seg.bizLst.isEmpty()) {
				logger.begin("updateBiz");
				updateCard(seg, finCard);
				logger.end();
				addDepreRuleId = finCard.getLong("adddeprerule_id");
			}

			// The first period of an accounting year resets the year total before that segment
			// adds to it.
			if (seg.isFirstSegOfAccountYear()) {
				finCard.set("addupYearDepre", BigDecimal.ZERO);
			}
			Object curDepreMethodId = finCard.get("depreMethod_id");
			if (curDepreMethodId != null && !Long.valueOf(0).equals(curDepreMethodId)) {
				// When the card is flagged to depreciate, a missing add rule always throws. A
				// missing clear rule throws only when needValidateClearDepreRule() is true.
				if (canDepre(finCard)) {
					if (addDepreRuleId == 0) {
						throw new KDBizException(
								String.format(ResManager.loadKDString("\u8d44\u4ea7\u7f16\u7801\u201c%s\u201d\u8ba1\u63d0\u6298\u65e7\u4e3a\u662f\uff0c\u65b0\u589e\u65f6\u6298\u65e7\u89c4\u5219\u4e0d\u80fd\u4e3a\u7a7a\u3002",
										"DepreCard_8", "fi-fa-business",
										new Object[0]), cardNumber));
					}
					if (clearDepreRuleId == 0 && needValidateClearDepreRule() ) {
						throw new KDBizException(
								String.format(ResManager.loadKDString("\u8d44\u4ea7\u7f16\u7801\u201c%s\u201d\u8ba1\u63d0\u6298\u65e7\u4e3a\u662f\uff0c\u6e05\u7406\u65f6\u6298\u65e7\u89c4\u5219\u4e0d\u80fd\u4e3a\u7a7a\u3002",
										"DepreCard_9", "fi-fa-business",
										new Object[0]), cardNumber));
					}
				}

				DepreMethod method =
						(DepreMethod) book.objPool.get(curDepreMethodId, "fa_depreMethod", this::objToDepreMethod);
				// Rate zeroing applies only to methods whose depretime flag is set. Clearing
				// segments match specific add and clear rule ids to zero either the first segment
				// or the last one; other segments match only the add rule id for the first
				// segment.
				if (method.getDepretimeEffective()) {
					Long curPeriodid = book.getCurPeriod().getLong("id");
					if (book.isClearValueDepre()) {
						if (book.getClearValuePeriodId().longValue() == curPeriodid.longValue()) {
							if (clearDepreRuleId == 2395831616070219776l) {
							}
						}
					} else if (seg.isAllClear() || clearPreDepre) {
						if (addDepreRuleId == 2395831270073818112l
								&& clearDepreRuleId == 2395831616070219776l
								&& segIndex == 0) {
							setZeroRateForNextMonthNewSeg(seg, hasTraceAdjust, finAccountDate);
						} else if (clearDepreRuleId == 2395831519928507392l
								&& segIndex == segSize - 1) {
                            seg.setRate(BigDecimal.ZERO);
						}
					} else if (addDepreRuleId == 2395831270073818112l
							&& segIndex == 0) {
						setZeroRateForNextMonthNewSeg(seg, hasTraceAdjust, finAccountDate);
					}
				}

				// Non-zero counts as having value left, unless the book option requires it to be
				// strictly positive.
				BigDecimal leftValueToDepre = FinCardUtil.getLeftAmount(finCard);
				boolean hasValueToDepre = leftValueToDepre.compareTo(BigDecimal.ZERO) != 0;

                if(book.isHasValueDepreIsNetamountLargePreresidualval()){
                    hasValueToDepre = leftValueToDepre.compareTo(BigDecimal.ZERO) > 0;
                }

				String depreMethodType = method.getDepreMethodType();
				BigDecimal leftPeriodCountOrWorkload = FinCardUtil.getLeftPeriod(finCard);
				boolean hasLeftPeriodOrWorkload = leftPeriodCountOrWorkload.compareTo(BigDecimal.ZERO) > 0;

				// The branch order sets which stop reason gets logged: 4 not depreciating, 1 no
				// periods left, 2 no value left, 3 zero rate. The book option before them counts
				// periods, or capped workload for type "5", without adding any amount.
				if (!ignoreUseStatus && !canDepre(finCard)) {
					logger.log("stopDepre", Integer.valueOf(4));
				} else if (book.isNoDepreAMtHasUsingAmt2Depre() && (!hasValueToDepre) && hasLeftPeriodOrWorkload) {
					BigDecimal depredPeriodCount = BigDecimal.ZERO;
					if (depreMethodType.equals("5")) {
						// Workload is looked up by card and current period; a missing entry counts
						// as zero and is capped at the remaining workload.
						depredPeriodCount =
								(BigDecimal) book.getCardtoworkloadMap().get(FaDepreUtil.getFinCardWorkLoadKey4CurPeriod(this, book.getCurPeriod()));
                        if (depredPeriodCount == null)
                            depredPeriodCount = BigDecimal.ZERO;

                        if (depredPeriodCount.compareTo(leftPeriodCountOrWorkload) > 0) {
                            depredPeriodCount = leftPeriodCountOrWorkload;
                        }
					} else {
						depredPeriodCount = BigDecimal.ONE;
					}
					addValue(finCard, "depredAmount", depredPeriodCount);
				} else if (leftPeriodCountOrWorkload.compareTo(BigDecimal.ZERO) <= 0
						&& !book.isHasBalanceNoDeprePeriod()) {
					logger.log("stopDepre", Integer.valueOf(1));
				} else if (!hasValueToDepre) {
					logger.log("stopDepre", Integer.valueOf(2));
				} else if (seg.getRate().compareTo(BigDecimal.ZERO) <= 0) {
					logger.log("stopDepre", Integer.valueOf(3));
				} else {

					// These defaults stand when a non-workload method has no more periods left
					// than the segment rate. Example: 1 period left at rate 1 takes the whole
					// remaining value and counts 1 period.
					BigDecimal segmentDepre = leftValueToDepre;
					BigDecimal depredPeriodCount = leftPeriodCountOrWorkload;
					BigDecimal depredWorkLoadCount = leftPeriodCountOrWorkload;

					// method type "5" is workload based
					if ((leftPeriodCountOrWorkload.compareTo(seg.getRate()) > 0
							&& !depreMethodType.equals("5"))
							|| (depreMethodType.equals("5"))) {

						// With a part clear in the segment and a clear rule that depreciates at
						// clearing, the cleared portion is added back while the amount is computed
						// and removed right after.
						boolean handleClear = seg.isHasPartClear() && depreAtClear();
						if (handleClear) {
							logger.begin("addPartClear");
							handlePartClear(finCard, seg, true);
							logger.end();
						}

						BigDecimal particleDepre = BigDecimal.ZERO;

						if (method.getType().equals("4")) {
							// Base choice for the double-sub-year method: initAccumDepre when the
							// segment has no year link. Before any year end in this run it is the
							// map value for the previous year's end period, falling back to
							// initAccumDepre. Afterwards it is the recorded doubleSubBaseAccum.
							BigDecimal preYearEndAccumDepre = BigDecimal.ZERO;
							DoubleSubYearSegment doubleSubYearSegment = seg.getDoubleSubYearSegment();
							if (doubleSubYearSegment == null) {
								preYearEndAccumDepre = initAccumDepre;
							} else if (!isSetDoubleSubBaseAccum) {
								Long preYearEndPeriodId = doubleSubYearSegment.getPreYearEndPeriodId();
								if (preYearEndPeriodId != null && bizperiodIdAccumDepre != null) {
									BigDecimal preYearEndAccumDepreTemp = bizperiodIdAccumDepre.get(preYearEndPeriodId);
									if (preYearEndAccumDepreTemp == null) {
										preYearEndAccumDepre = initAccumDepre;
									} else {
										preYearEndAccumDepre = preYearEndAccumDepreTemp;
									}
								} else {
									preYearEndAccumDepre = initAccumDepre;
								}
							} else {
								preYearEndAccumDepre = doubleSubBaseAccum;
							}
							Map<String, Object> args = new HashMap<>(8);
							args.put("preYearEndAccumDepre", preYearEndAccumDepre);
							if (doubleSubYearSegment == null) {
								args.put("isLastTwoYear", false);
							} else {
								args.put("isLastTwoYear", doubleSubYearSegment.isLastTwoYear());
							}
							args.put("yearPeriodCount", book.getYearPeriodCount());
							particleDepre = method.compute(this, seg, args);
						} else {
							particleDepre = method.compute(this, seg);
						}

						if (handleClear) {
							logger.begin("deductPartClear");
							handlePartClear(finCard, seg, false);
							logger.end();
						}

						if (lastSeg && book.getPeriodGroup().dateCmpToPeriod(seg.getEndDate(), book.getCurPeriod()) == 0) {
							lastParticalAmount = particleDepre;
						}

						if (depreMethodType.equals("5")) {
							// Workload method: the units come from the map for this card and
							// segment, and a missing entry counts as zero.
							depredWorkLoadCount =
									(BigDecimal) book.getCardtoworkloadMap().get(FaDepreUtil.getFinCardWorkLoadKey(this, seg));
							if (depredWorkLoadCount == null)
								depredWorkLoadCount = BigDecimal.ZERO;
						} else {
							depredPeriodCount = seg.getRate();
						}
						// The per-period amount is scaled by the segment rate, so a zero rate
						// gives zero.
						segmentDepre = particleDepre.multiply(seg.getRate());
						// Caps at what is left. Example: 50 left with a computed 80 at rate 1
						// takes 50. Workload beyond the remaining workload also takes all of it,
						// and a non-workload method with exactly one period left always takes the
						// whole remaining value.
						if (depreMethodType.equals("5")) {
							if ((depredWorkLoadCount.compareTo(leftPeriodCountOrWorkload) > 0)
									|| (leftValueToDepre.compareTo(BigDecimal.ZERO) > 0
											&& segmentDepre.compareTo(leftValueToDepre) > 0)) {
								depredWorkLoadCount = leftPeriodCountOrWorkload;
								segmentDepre = leftValueToDepre;
								logger.log("extractAllLeftValue", leftValueToDepre);
							}
						} else {
							if ((leftPeriodCountOrWorkload.compareTo(BigDecimal.ONE) == 0)
									|| (leftValueToDepre.compareTo(BigDecimal.ZERO) > 0
											&& segmentDepre.compareTo(leftValueToDepre) > 0)) {
								segmentDepre = leftValueToDepre;
								logger.log("extractAllLeftValue", leftValueToDepre);
							}
						}
					}

					boolean noWorkLoadDepre = segmentDepre.compareTo(BigDecimal.ZERO) > 0
							|| !depreMethodType.equals("5");
					boolean workLoadDepre = segmentDepre.compareTo(BigDecimal.ZERO) != 0
							|| depreMethodType.equals("5");
					// The book option truncates each segment amount to the book precision instead
					// of rounding it.
					if (book.isMonthDepreAmountR()) {
						segmentDepre = segmentDepre.setScale(book.precision, RoundingMode.DOWN);
					}
					if (noWorkLoadDepre || workLoadDepre) {
						addValue(finCard, "accumDepre", segmentDepre);
						addValue(finCard, "addupYearDepre", segmentDepre);
						if (depreMethodType.equals("5")) {
							addValue(finCard, "depredAmount", depredWorkLoadCount);
						} else {
							addValue(finCard, "depredAmount", depredPeriodCount);
						}
						logger.log("printSegFinInfo", finCard);
						if (lastSeg) {
							curMonthDepre = segmentDepre;
						}
					}
				}
				// At the period that ends a double-sub year, the current accumulated depreciation
				// becomes the base for the following year's segments.
				if (method.getType().equals("4")) {
					DoubleSubYearSegment doubleSubYearSegment = seg.getDoubleSubYearSegment();
					Long yearEndPeriodId = null;
					if (doubleSubYearSegment != null) {
						yearEndPeriodId = doubleSubYearSegment.getYearEndPeriodId();
					}
					if (yearEndPeriodId != null && seg.getPeriodId().longValue() == yearEndPeriodId.longValue()) {
						doubleSubBaseAccum = finCard.getBigDecimal("accumDepre");
						isSetDoubleSubBaseAccum = true;
					}
				}
                // Example with 12 periods per year: period 12 gives 12 mod 12 + 1 = 1, and period
                // 5 gives 6.
                periodNumber = periodNumber.remainder(book.getYearPeriodCount()).add(BigDecimal.ONE);
				logger.end();
			} else {
				// A card flagged to depreciate without a method throws; otherwise the segment is
				// only logged and skipped.
				if (canDepre(finCard)) {
					throw new KDBizException(String.format(ResManager
							.loadKDString("\u8d44\u4ea7\u7f16\u7801\u201c%s\u201d\u8ba1\u63d0\u6298\u65e7\u4e3a\u662f\uff0c\u6298\u65e7\u65b9\u6cd5\u4e0d\u80fd\u4e3a\u7a7a\u3002", "DepreCard_7",
									"fi-fa-business", new Object[0]), cardNumber));
				} else {
					logger.log("stopDepre_noDepreMethod", segIndex);
				}
				logger.end();
			}
		}

		logger.end();

		// monthDepre is the rounded closing accumulated depreciation minus the opening figure, and
		// hisadddepreamt is the part not taken in the last segment. Example: opening 1000 with
		// three segments of 100 ends at 1300, so monthDepre is 300, curMonthDepre 100 and
		// hisadddepreamt 200.
		BigDecimal accumDepre = finCard.getBigDecimal("accumDepre");
		BigDecimal depredAmount = finCard.getBigDecimal("depredAmount");
		accumDepre = setPrecision(accumDepre);
		BigDecimal monthDepre = accumDepre.subtract(accumDepreBeforeDepre);
		BigDecimal hisadddepreamt = monthDepre.subtract(curMonthDepre);
		// In the year's first period the year total is just this month.
		if (book.getCurPeriod().getInt("periodnumber") == 1) {
			addupYearDepre = monthDepre;
		} else {
			addupYearDepre = addupYearDepre.add(monthDepre);
		}

		BigDecimal addedDepreAmount = BigDecimal.ZERO;
		addedDepreAmount = depredAmount.subtract(curPeriodBeginDepredAmount);
		BigDecimal depreRate = BigDecimal.ZERO;
		// The rate is computed before the restart figures are added, to 4 places HALF_UP, and only
		// for a positive originalval. Example: 25 on 1000 gives 0.0250.
		if (finCard.getBigDecimal("originalval").compareTo(BigDecimal.ZERO) > 0) {
			depreRate = monthDepre.divide(finCard.getBigDecimal("originalval"), 4, RoundingMode.HALF_UP);
		}
		// The restart figures read before the run are added to the reported month amount and
		// period count.
		monthDepre = monthDepre.add(restartaddeddepre);
		addedDepreAmount = addedDepreAmount.add(restartdepreamount);

		monthDepre = setPrecision(monthDepre);
		hisadddepreamt = setPrecision(hisadddepreamt);
		accumDepre = setPrecision(accumDepre);
		addupYearDepre = setPrecision(addupYearDepre);

		finCard.set("monthdepre", monthDepre);
		predictDepre = monthDepre;
		finCard.set("monthdeprerate", depreRate);
		finCard.set("depredamount", depredAmount);
		finCard.set("addidepreamount", addedDepreAmount);
		finCard.set("accumdepre", accumDepre);
		finCard.set("addupyeardepre", addupYearDepre);
		finCard.set("curmonthdepre", curMonthDepre);
		finCard.set("hisadddepreamt", hisadddepreamt);
		// Uses the original and decrease values captured at construction, not the values adjusted
		// during the run.
		BigDecimal netWorth = beforeOriginalVal.subtract(accumDepre);
		BigDecimal netAmount = netWorth.subtract(beforeDecVal);
		finCard.set("networth", netWorth);
		finCard.set("netamount", netAmount);

		// Unless the book returns logs, each negative check sets alterStr and returns before
		// updateDBParam is built.
		if (!book.isReturnLog() && (netWorth.compareTo(BigDecimal.ZERO) < 0)) {
			alterStr = String.format(
					ResManager.loadKDString("\u8d44\u4ea7\u7f16\u7801\u201c%s\u201d\u51c0\u503c\u4e3a\u8d1f\u6570\u3002",
							"DepreCard_2", "fi-fa-business", new Object[0]),
					cardNumber);
			return;
		}
		// When the cached parameter is true, a negative net amount is accepted.
		boolean lessNetResidualval = FaBizUtils.getCacheParam("allowNetAmountLessNetResidualval");
		if (!lessNetResidualval) {
			if (!book.isReturnLog() && (netAmount.compareTo(BigDecimal.ZERO) < 0)) {
				alterStr = String.format(
						ResManager.loadKDString("\u8d44\u4ea7\u7f16\u7801\u201c%s\u201d\u7684\u51c0\u989d\u4e3a\u8d1f\u6570\u3002", "DepreCard_3",
								"fi-fa-business", new Object[0]),
						cardNumber);
				return;
			}
		}
		if (!book.isReturnLog()) {
			if (accumDepre.compareTo(BigDecimal.ZERO) < 0) {
				alterStr = String.format(
						ResManager.loadKDString("\u8d44\u4ea7\u7f16\u7801\u201c%s\u201d\u7d2f\u8ba1\u6298\u65e7\u4e3a\u8d1f\u6570\u3002", "DepreCard_4",
								"fi-fa-business", new Object[0]),
						cardNumber);
				return;
			}
		}

		// needDepre turns off when nothing differs from the stored month figures; needPredictData
		// turns off when this run added nothing.
		if (depredAmount.compareTo(beforeDepredAmount) == 0 && monthDepre.compareTo(beforeMonthDepre) == 0) {
			needDepre = false;
		}
		if (addedDepreAmount.compareTo(BigDecimal.ZERO) == 0 && monthDepre.compareTo(BigDecimal.ZERO) == 0) {
			needPredictData = false;
		}
		// The card's business period moves up to the current period and the monthly change fields
		// restart at zero. The yearly change field restarts too when this is the year's first
		// period.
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
		// The array is positional, so adding or reordering entries changes what each slot means
		// for whoever reads getUpdateDBParam; the card id is always last.
		updateDBParam = new Object[] {monthDepre, hisadddepreamt, depreRate, depredAmount, addedDepreAmount, accumDepre,
				addupYearDepre, netWorth, netAmount, false, monthorigvalchg, monthdeprechg, yearorigvalchg,
				monthaccumdeprechg, finCard.get("id")};
		logger.log("depreResult", this, accumDepreBeforeDepre, restartaddeddepre, restartdepreamount, hisadddepreamt);
	}

	/**
	 * Walks the segments and the year ranges together, both in ascending period-id order. It moves
	 * past years whose end is before the segment, then links the segment to a year that contains
	 * it or to an open-ended year. Segments left unlinked use initAccumDepre as their base.
	 */
	private void setDoubleSubYearSegmentInfo(List<DepreSegment> depreSegmentLst) {
		List<DoubleSubYearSegment> doubleSubYearSegmentList = getDoubleSubYearSegmentList();
		for (DoubleSubYearSegment dbSubYearSegment : doubleSubYearSegmentList) {
			logger.log("doubleSubYearSegmentList", dbSubYearSegment.toString());
		}
		int doubleSubYearSegmentIndex = 0;
		int size = doubleSubYearSegmentList.size();
		for (DepreSegment depreSegment : depreSegmentLst) {
			DoubleSubYearSegment doubleSubYearSegment = null;
			if (size > 0 && doubleSubYearSegmentIndex < size) {
				doubleSubYearSegment = doubleSubYearSegmentList.get(doubleSubYearSegmentIndex);
			}
			if (doubleSubYearSegment == null) {
				continue;
			}
			Long yearBeginPeriodId = doubleSubYearSegment.getYearBeginPeriodId();
			Long yearEndPeriodId = doubleSubYearSegment.getYearEndPeriodId();
			while (yearEndPeriodId != null && (depreSegment.getPeriodId() > yearEndPeriodId)
					&& doubleSubYearSegmentIndex < size) {
				if (++doubleSubYearSegmentIndex < size) {
					doubleSubYearSegment = doubleSubYearSegmentList.get(doubleSubYearSegmentIndex);
					yearBeginPeriodId = doubleSubYearSegment.getYearBeginPeriodId();
					yearEndPeriodId = doubleSubYearSegment.getYearEndPeriodId();
				}
			}
			if (depreSegment.getPeriodId() >= yearBeginPeriodId && yearEndPeriodId != null
					&& depreSegment.getPeriodId() <= yearEndPeriodId) {
				depreSegment.setDoubleSubYearSegment(doubleSubYearSegment);
			} else if ((depreSegment.getPeriodId() >= yearBeginPeriodId) && yearEndPeriodId == null) {
				depreSegment.setDoubleSubYearSegment(doubleSubYearSegment);
			}
		}
	}

	/**
	 * Builds the depreciation years starting at the capitalization period. If no period holds that
	 * date, it steps forward a year at a time, counting those periods as used, until a period is
	 * found or usage runs out. A null period id from the period group is treated as absent
	 * throughout.
	 */
	private List<DoubleSubYearSegment> getDoubleSubYearSegmentList() {
		List<DoubleSubYearSegment> doubleSubYearSegmentList = new ArrayList<>(20);
		Date capitdate = finCard.getDate("capitdate");
		DynamicObject capitdatePeriod = book.getPeriodGroup().getPeriodByDate2(capitdate, cardNumber);
		Long capitdatePeriodId = null;
		BigDecimal totalPeriodNum = BigDecimal.ZERO;
		BigDecimal preUsingAmount = finCard.getBigDecimal("preusingamount");
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(capitdate);
		if (capitdatePeriod != null) {
			capitdatePeriodId = capitdatePeriod.getLong("id");
		} else {
			while (capitdatePeriod == null && (totalPeriodNum.compareTo(preUsingAmount) < 0)) {
				calendar.add(Calendar.YEAR, 1);
				totalPeriodNum = totalPeriodNum.add(book.getYearPeriodCount());
				capitdatePeriod = book.getPeriodGroup().getPeriodByDate2(calendar.getTime(), cardNumber);
			}
			if (capitdatePeriod != null) {
				capitdatePeriodId = capitdatePeriod.getLong("id");
			}
		}
		if (capitdatePeriodId == null) {
			return doubleSubYearSegmentList;
		}
		Long yearBeginPeriodId = capitdatePeriodId;
		// For this add rule, the first year starts one period after the capitalization period.
		if (addDepreRuleId == 2395831270073818112l) {
			yearBeginPeriodId = book.getPeriodGroup().getPeriodId(capitdatePeriodId, 1);
		}
		if (yearBeginPeriodId == null) {
			return doubleSubYearSegmentList;
		}
		Long yearEndPeriodId = null;

		// Offset to where the last two years begin: usage minus two years minus any periods
		// skipped. Example: 60 periods at 12 per year with nothing skipped puts it 36 periods
		// after the first year's start.
		BigDecimal doubleSubpreUsingAmount = preUsingAmount.subtract(book.getYearPeriodCount())
				.subtract(book.getYearPeriodCount());
		BigDecimal distance2 = doubleSubpreUsingAmount.subtract(totalPeriodNum);
		Long lastTwoBeginPeriodId =
				book.getPeriodGroup().getPeriodId(yearBeginPeriodId, distance2.intValue());
		// One year is emitted per pass until the year start passes the current period or usage is
		// covered. A missing next year gives an open-ended year. A year reaching into the last two
		// years is cut short at their start. Once the last-two-years start is reached, a single
		// two-year range flagged true is emitted and another year of usage is counted.
		while (yearBeginPeriodId != null && yearBeginPeriodId <= book.getCurPeriod().getLong("id")
				&& totalPeriodNum.compareTo(preUsingAmount) < 0) {
			totalPeriodNum = totalPeriodNum.add(book.getYearPeriodCount());
			Long nextYearBeginPeriodId =
					book.getPeriodGroup().getPeriodId(yearBeginPeriodId, book.getYearPeriodCount().intValue());
			if (lastTwoBeginPeriodId == null && nextYearBeginPeriodId == null) {
				Long preYearEndPeriodId =
						book.getPeriodGroup().getPeriodId(yearBeginPeriodId, -1);
				doubleSubYearSegmentList
						.add(new DoubleSubYearSegment(yearBeginPeriodId, null, false, preYearEndPeriodId));
				yearBeginPeriodId = nextYearBeginPeriodId;
			} else if (lastTwoBeginPeriodId != null && nextYearBeginPeriodId == null) {
				Long preYearEndPeriodId =
						book.getPeriodGroup().getPeriodId(yearBeginPeriodId, -1);
				doubleSubYearSegmentList
						.add(new DoubleSubYearSegment(yearBeginPeriodId, null, false, preYearEndPeriodId));
				yearBeginPeriodId = nextYearBeginPeriodId;
			} else if (lastTwoBeginPeriodId == null && nextYearBeginPeriodId != null) {
				yearEndPeriodId = book.getPeriodGroup().getPeriodId(nextYearBeginPeriodId, -1);
				Long preYearEndPeriodId =
						book.getPeriodGroup().getPeriodId(yearBeginPeriodId, -1);
				doubleSubYearSegmentList
						.add(new DoubleSubYearSegment(yearBeginPeriodId, yearEndPeriodId, false, preYearEndPeriodId));
				yearBeginPeriodId = nextYearBeginPeriodId;
			} else if (lastTwoBeginPeriodId != null && nextYearBeginPeriodId != null
					&& nextYearBeginPeriodId <= lastTwoBeginPeriodId) {
				yearEndPeriodId = book.getPeriodGroup().getPeriodId(nextYearBeginPeriodId, -1);
				Long preYearEndPeriodId =
						book.getPeriodGroup().getPeriodId(yearBeginPeriodId, -1);
				doubleSubYearSegmentList
						.add(new DoubleSubYearSegment(yearBeginPeriodId, yearEndPeriodId, false, preYearEndPeriodId));
				yearBeginPeriodId = nextYearBeginPeriodId;
			} else if (lastTwoBeginPeriodId != null && nextYearBeginPeriodId != null
					&& nextYearBeginPeriodId > lastTwoBeginPeriodId && yearBeginPeriodId < lastTwoBeginPeriodId) {
				yearEndPeriodId = book.getPeriodGroup().getPeriodId(lastTwoBeginPeriodId, -1);
				Long preYearEndPeriodId =
						book.getPeriodGroup().getPeriodId(yearBeginPeriodId, -1);
				doubleSubYearSegmentList
						.add(new DoubleSubYearSegment(yearBeginPeriodId, yearEndPeriodId, false, preYearEndPeriodId));
				yearBeginPeriodId = lastTwoBeginPeriodId;
			} else {
				yearEndPeriodId = book.getPeriodGroup().getPeriodId(
						yearBeginPeriodId, book.getYearPeriodCount().multiply(BigDecimal.valueOf(2))
								.subtract(BigDecimal.ONE).intValue());
				Long preYearEndPeriodId =
						book.getPeriodGroup().getPeriodId(lastTwoBeginPeriodId, -1);
				doubleSubYearSegmentList
						.add(new DoubleSubYearSegment(lastTwoBeginPeriodId, yearEndPeriodId, true, preYearEndPeriodId));
				totalPeriodNum = totalPeriodNum.add(book.getYearPeriodCount());
			}

		}
		return doubleSubYearSegmentList;
	}

    private Map<String, Object> getDoubleSubArgs() {
        return null;
    }

	/**
	 * True for two specific clear rule ids; only then does a part clear in a segment get added
	 * back while its amount is computed.
	 */
	private boolean depreAtClear() {
		return clearDepreRuleId == 2395831616070219776l || clearDepreRuleId == 2395831696676477952l; 
	}

	/**
	 * Finds the category from the assetcat object or its id, then its long number through the
	 * book, then the policy entry through the book's cache, then the clear rule object or id. Any
	 * exception or missing step returns 0.
	 */
	private long getClearDepreRuleIdFromPolicy() {
		long assetCatId = 0L;
		try {
			DynamicObject assetCatObj = finCard.getDynamicObject("assetcat");
			if (assetCatObj != null) {
				assetCatId = assetCatObj.getLong("id");
			}
		} catch (Exception ignored) {}
		if (assetCatId == 0L) {
			try {
				assetCatId = finCard.getLong("assetcat_id");
			} catch (Exception ignored) {}
		}
		if (assetCatId == 0L) {
			return 0L;
		}
		String catLongNumber = book.getAssetCatLongNumber(assetCatId);
		if (catLongNumber == null) {
			return 0L;
		}
		DynamicObject policyEntry;
		try {
			policyEntry = AssetPolicyUtil.getByAssetPolicyInfoAndCateLongNumber(catLongNumber, book.getAssetPolicyCache());
		} catch (Exception ignored) {
			return 0L;
		}
		if (policyEntry == null) {
			return 0L;
		}
		long clearRuleId = 0L;
		try {
			DynamicObject clearRuleObj = policyEntry.getDynamicObject("cleardeprerule");
			if (clearRuleObj != null) {
				clearRuleId = clearRuleObj.getLong("id");
			}
		} catch (Exception ignored) {}
		if (clearRuleId == 0L) {
			try {
			    clearRuleId = policyEntry.getLong("cleardeprerule_id");
			} catch (Exception ignored) {}
		}
		return clearRuleId;
	}

	/**
	 * Applies the segment's bills in their stored order, which analyzeBizInfo sorts by audit date.
	 */
	private void updateCard(DepreSegment seg, DynamicObject finCard) {
		for (FaBizInfo biz : seg.bizLst) {
		    logger.begin(biz.getAlias());
			updateCard(biz, finCard);
            logger.end();
		}
	}

	/**
	 * All-clear bills change nothing. A part clear removes the cleared portions, a bill with a new
	 * value overwrites its field on the real card or the fin card, and any other bill adds its
	 * difference.
	 */
	private void updateCard(FaBizInfo biz, DynamicObject finCard) {
		if (!biz.isAllClear()) {
			if (biz.isPartClear()) {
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
	}

	/**
	 * add=true restores the cleared accumulated depreciation, original value, decrease value and
	 * residual value; false removes them.
	 */
	private void handlePartClear(DynamicObject finCard, FaBizInfo biz, boolean add) {
		BigDecimal dir = BigDecimal.ONE;
		if (!add)
			dir = dir.negate();
		addValue(finCard, "accumDepre", biz.getPartClearAccumDepre().multiply(dir));
		addValue(finCard, "originalval", biz.getPartClearOriginalVal().multiply(dir));
		addValue(finCard, "decval", biz.getPartClearDecVal().multiply(dir));
		addValue(finCard, "preresidualval", biz.getPartClearResidualVal().multiply(dir));
	}

	private void handlePartClear(DynamicObject finCard, DepreSegment seg, boolean add) {
		seg.bizLst.stream().filter(v -> v.isPartClear()).forEach(v -> handlePartClear(finCard, v, add));
	}

	/**
	 * Inverse of updateCard. It restores a part clear and also adds the cleared depreciation to
	 * the year total, puts back the old field value, or subtracts the difference.
	 */
	private void reverseCard(FaBizInfo futureBiz, DynamicObject finCard) {
	    logger.begin(futureBiz.getAlias());
		if (!futureBiz.isAllClear()) {
			if (futureBiz.isPartClear()) {
				handlePartClear(finCard, futureBiz, true);
				addValue(finCard, "addupYearDepre", futureBiz.getPartClearAccumDepre());
			} else {
				if (futureBiz.getOldValue() != null) {
					if (futureBiz.isRealCardField()) {
						DynamicObject realCard = finCard.getDynamicObject("realcard");
						realCard.set(futureBiz.getField(), futureBiz.getOldValue());
					} else {
						finCard.set(futureBiz.getField(), futureBiz.getOldValue());
					}
					logger.log("updateCard", futureBiz,false);
				} else {
					addValue(finCard, futureBiz.getField(), ((BigDecimal) futureBiz.getDiffValue()).negate());
				}
			}
		}
		logger.end();
	}

	/**
	 * Builds a calculation object from the cached method record, keyed on its type code; rate and
	 * times values are stored as percents and converted here. An unknown type or a missing record
	 * throws.
	 */
	private DepreMethod objToDepreMethod(Object methodPk) {
        DynamicObject depremethodObj = BusinessDataServiceHelper.loadSingleFromCache(methodPk, "fa_depremethod");
        if(depremethodObj == null){
            throw new KDBizException(String
                    .format(ResManager.loadKDString("\u8d44\u4ea7\u7f16\u7801\u201c%s\u201d\u7684\u6298\u65e7\u65b9\u6cd5\u57fa\u7840\u6570\u636e\u4e0d\u5b58\u5728\u3002", "DepreCard_5",
                            "fi-fa-business", new Object[0]), cardNumber));
        }
        String type = depremethodObj.getString("type");
        boolean deductresidualval = depremethodObj.getBoolean("deductresidualval");
        switch (type) {
        case "7":
        case "5":
        case "4":
        case "6": {
            return new SystemDepreMethod(type, book);
        }
        case "3": {
            String base = depremethodObj.getString("base");
            BigDecimal times = stripPercent(depremethodObj.getBigDecimal("times"));
            return new SubtractDepreMethod(base, deductresidualval, times, type, book);
        }
        case "1": {
            List<BigDecimal> depreRateData = new ArrayList<BigDecimal>();
            for (DynamicObject depreYear : depremethodObj.getDynamicObjectCollection("entry_year")) {
                for (DynamicObject deprePeriod : depreYear.getDynamicObjectCollection("entry_period")) {
                    BigDecimal perioddeprerate = deprePeriod.getBigDecimal("perioddeprerate");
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
        default:
            throw new KDBizException(ResManager.loadKDString("\u6682\u4e0d\u652f\u6301\u6b64\u7c7b\u6298\u65e7\u65b9\u6cd5\u3002",
                            "DepreCard_6", "fi-fa-business", new Object[0]));
        }
    }

	/**
	 * Divides by 100 with two extra decimal places so that no digits are lost; rounding mode 4 is
	 * HALF_UP. Example: 12.50 becomes 0.1250.
	 */
	private BigDecimal stripPercent(BigDecimal perioddeprerate) {
		int precision = perioddeprerate.scale() + 2;
		perioddeprerate = perioddeprerate.divide(new BigDecimal("100"), precision, 4);
		return perioddeprerate;
	}

	/**
	 * Reads the isdepre flag of this instance's finCard.
	 */
	private boolean canDepre(DynamicObject fincard) {
		return finCard.getBoolean("isdepre");
	}

	/**
	 * Zero comes back as plain BigDecimal.ZERO; anything else is rounded HALF_UP to the book
	 * precision. Example: 12.345 at precision 2 gives 12.35.
	 */
	private BigDecimal setPrecision(BigDecimal amount) {
		if (amount.compareTo(BigDecimal.ZERO) == 0)
			return BigDecimal.ZERO;
		return amount.setScale(book.precision, RoundingMode.HALF_UP);
	}


	/**
	 * Makes one segment per period with rate 1. Bills are consumed in order into the first segment
	 * whose end date is not before their business date. An all-clear bill marks its segment and
	 * ends the list there. The dynamic flag stays on once it is set, by the begin date or by a
	 * type 1 bill.
	 */
	private List<DepreSegment> analyzeBizInfo(List<FaBizInfo> bizInfoLst, List<DynamicObject> periodLst, Date adjustDate,
			boolean fromDispatch, boolean dispatchAtNew) {
		List<DepreSegment> depreSegmentStack = new LinkedList<DepreSegment>();
		boolean dynamic = false;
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
			// Initial and dispatched cards include the new-add period only for a dispatch at new;
			// other cards include it up to the fin account date's period.
			if (isInitCard || fromDispatch) {
				if (dispatchAtNew) {
					includeNew = true;
				} 
			} else {
				includeNew =
						book.getPeriodGroup().cmdPeriodByDate(seg.getBeginDate(), finCard.getDate("finaccountdate"), this.cardNumber) <= 0;
			}
			seg.setIncludeNew(includeNew);
			if (dynamicBeginDate != null && dynamicBeginDate.compareTo(period.getDate("endDate")) <= 0) {
				dynamic = true;
			}

			while (bizIndex < bizInfoLst.size()) {
				FaBizInfo biz = bizInfoLst.get(bizIndex);
				if (biz.bizDate.compareTo(seg.getEndDate()) > 0) {
					break;
				}
				seg.addBiz(biz);
				dynamic = dynamic || biz.type == 1;
				if (biz.isAllClear()) {
					seg.setAllClear(Boolean.TRUE);
					break;
				}
                if (biz.isPartClear()) {
                    seg.setHasPartClear();
				}
                bizIndex++;
			}
			// Sorted by audit date so that updateCard replays them in approval order.
			if (seg.bizLst.size() > 1)
                seg.bizLst.sort((v1, v2) -> v1.auditDate.compareTo(v2.auditDate));
			seg.setDynamic(dynamic);
			depreSegmentStack.add(seg);
			if (seg.isAllClear()) {
				return depreSegmentStack;
			}
		}
		return depreSegmentStack;
	}



	/**
	 * Every change goes through here and is logged, which is what the analyze-mode trace relies
	 * on.
	 */
	private void addValue(DynamicObject fincard, String field, BigDecimal diffValue) {
		logger.log("addValue", field, diffValue);

		BigDecimal value = fincard.getBigDecimal(field);
		value = value.add(diffValue);
		fincard.set(field, value);
	}

	/**
	 * Adds field2 to field when add is true, otherwise subtracts it.
	 */
	private void addValue(DynamicObject fincard, String field, String field2, boolean add) {
		BigDecimal diffValue = fincard.getBigDecimal(field2);
		if (!add) {
			diffValue = diffValue.negate();
		}
		addValue(fincard, field, diffValue);
	}

    /**
     * Bills are read in audit order. Those after the first all-clear are ignored, and the
     * all-clear itself is appended last. Within each field, an earlier bill whose business period
     * is not before a later bill's is dropped. Example: field X with A dated P5, then B dated P3,
     * keeps only B. Survivors are merged and sorted by business date.
     */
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

			if(bizInfo.getBizDatePeriodId() != null && bizInfo.getBizDatePeriodId() != 0)
			    continue;

            // Caches the business-date period id on the bill for the comparison below, which
            // unboxes it.
            DynamicObject periodId = book.getPeriodGroup().getPeriod(bizInfo.bizDate, this.cardNumber);
            bizInfo.setBizDatePeriodId(periodId.getLong("id"));
		}

		// per field, drop earlier bills whose business period is not before a later bill's
		for (Map.Entry<String, List<FaBizInfo>> entry : field2BizList.entrySet()) {
			Set<FaBizInfo> loseBizInfoSet = new HashSet<>(16);
			List<FaBizInfo> tempBizList = entry.getValue();
			for (int i = tempBizList.size() - 1; i >= 1; i--) {
				FaBizInfo faBizInfo = tempBizList.get(i);
				for (int j = i - 1; j >= 0; j--) {
					FaBizInfo prevFaBizInfo = tempBizList.get(j);
					if (!loseBizInfoSet.contains(prevFaBizInfo)
							&& prevFaBizInfo.getBizDatePeriodId() >= faBizInfo.getBizDatePeriodId()) {
						loseBizInfoSet.add(prevFaBizInfo);
					}
				}
			}
			tempBizList.removeAll(loseBizInfoSet);
		}

		List<FaBizInfo> bizInfoLst2 = new LinkedList<>();
		for (List<FaBizInfo> list : field2BizList.values()) {
			bizInfoLst2.addAll(list);
		}
		bizInfoLst2.addAll(notFieldBizList);
        bizInfoLst2.sort((v1, v2) -> v1.bizDate.compareTo(v2.bizDate));

		if (clearAllBizInfo != null) {
			bizInfoLst2.add(clearAllBizInfo);
		}
		return bizInfoLst2;
	}

	/**
	 * Sorts by field, then by audit date, and keeps only the last-audited bill of each field.
	 * Example: X@Jan, X@Mar and Y@Feb leave X@Mar and Y@Feb.
	 */
	private List<FaBizInfo> analyzeChangeTraceBizBill(Date adjustDate) {
		List<FaBizInfo> bizInfoLst = getTraceBizInfo(adjustDate);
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
		// keep only the last audited bill of each field
		List<FaBizInfo> bizInfoLstResult = new ArrayList<>(bizInfoLst.size() * 8 / 10);
		for (int i = 0; i < bizInfoLst.size(); i++) {
			FaBizInfo bizInfo = bizInfoLst.get(i);
			String field = bizInfo.getField();
			FaBizInfo nextBizInfo = null;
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

	/**
	 * Non-trace, non-type-4 bills dated on or after adjustDate.
	 */
	private List<FaBizInfo> getNoTraceBizInfo(Date adjustDate) {
		return bizInfoLst.stream()
                .filter(v -> v.type != 2 && v.type != 4 && v.bizDate.compareTo(adjustDate) >= 0)
                .collect(Collectors.toList());
    }

    /**
     * Trace bills dated on or after adjustDate.
     */
    private List<FaBizInfo> getTraceBizInfo(Date adjustDate) {
        return bizInfoLst.stream().filter(v -> v.type == 2 && v.bizDate.compareTo(adjustDate) >= 0).collect(Collectors.toList());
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
		return needDepre;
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

	/**
	 * A clear rule is required for clear-value runs, for clearPreDepre, or when any bill has type
	 * 3.
	 */
	private boolean needValidateClearDepreRule() {
		if(book.isClearValueDepre() || clearPreDepre) {
			return true;
		}
		if(bizInfoLst != null) {
			for(FaBizInfo biz : bizInfoLst) {
				if(biz.type == 3) {
					return true;
				}
			}
		}
		return false;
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
		return this.logger;
	}

	@Override
	public void setDynamicBeginDate(Date dynamicBeginDate) {
		this.dynamicBeginDate = dynamicBeginDate;
	}

	@Override
	public boolean isInitFromFinCard() {
		return isInitFromFinCard;
	}

	/**
	 * Compares against the book's current period, so the book must already have one.
	 */
	@Override
	public void setInitFromFinCard(boolean initFromFinCard) {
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

	/**
	 * Whole years already used, rounded down. Example: 30 periods at 12 per year gives 2.
	 */
	@Override
	public BigDecimal getUsedYear() {
		BigDecimal depredAmount = finCard.getBigDecimal("depredamount");
		BigDecimal yearPeriodCount = book.getYearPeriodCount();
		BigDecimal usedYear = new Fraction(depredAmount, yearPeriodCount).toBigDecimal(0, RoundingMode.DOWN);
		return usedYear;
	}



	/**
	 * Loads the card version for the same master card and depreciation use whose business period
	 * is at or before periodOfBak and whose end period is after it. If none exists, the earliest
	 * version by business period is used. Its value and depreciation fields are then copied onto
	 * the working card. periodOfBak must already be set.
	 */
	private void reverseToDepreBeginCard() {
		String selectFields = Fa.comma("originalval", "decval", "preresidualval", "preusingamount", "depremethod",
				"monthdepre", "accumdepre", "addupyeardepre", "depredamount", "addidepreamount", "restartaddeddepre",
				"restartdepreamount", "isdepre", "capitdate", Fa.id("adddeprerule"));
		DynamicObject periodOfBak = getPeriodOfBak();
		Object periodOfBakId = periodOfBak.get("id");
		DynamicObject finCard = getFinCard();
		DynamicObject realCard = finCard.getDynamicObject("realcard");
		QFilter[] filters = {new QFilter("realcard.masterid", "=", realCard.get("masterId")),
				new QFilter("depreuse", "=", book.getDepreUse().getPkValue()),
				new QFilter("bizperiod", "<=", periodOfBakId), new QFilter("endperiod", ">", periodOfBakId)};
		DynamicObject reverseData = QueryServiceHelper.queryOne("fa_card_fin", selectFields, filters);
        if (reverseData == null) {
            filters = new QFilter[] { new QFilter("realcard.masterid", "=", realCard.get("masterId")),
                    new QFilter("depreuse", "=", book.getDepreUse().getPkValue()), };
            reverseData = (DynamicObject) QueryServiceHelper
                    .query("fa_card_fin", selectFields, filters, "bizperiod asc", 1).get(0);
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
		finCard.set("restartaddeddepre", reverseData.get("restartaddeddepre"));
		finCard.set("restartdepreamount", reverseData.get("restartdepreamount"));
		finCard.set("isdepre", reverseData.get("isdepre"));
		finCard.set("capitdate", reverseData.get("capitdate"));
		finCard.set(Fa.id("adddeprerule"), reverseData.get(Fa.id("adddeprerule")));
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
		return cardNumber;
	}

	@Override
	public String getAlterStr() {
		return alterStr;
	}

	@Override
	public void setBizInfoLst(List<FaBizInfo> bizInfoLst) {
		this.bizInfoLst = bizInfoLst;
	}

	public boolean isIgnoreUseStatus() {
		return ignoreUseStatus;
	}

	@Override
	public void setIgnoreUseStatus(boolean ignoreUseStatus) {
		this.ignoreUseStatus = ignoreUseStatus;
	}

	@Override
	public void setBizperiodIdAccumDepre(Map<Long, BigDecimal> bizperiodIdAccumDepre) {
		this.bizperiodIdAccumDepre = bizperiodIdAccumDepre;
	}

	@Override
	public void setInitAccumDepre(BigDecimal initAccumDepre) {
		if (initAccumDepre != null) {
			this.initAccumDepre = initAccumDepre;
		}
	}

}

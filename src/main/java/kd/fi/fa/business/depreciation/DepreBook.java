/*
 * Runs depreciation for the financial cards of one asset book in one period. It can predict the
 * results in memory only, or write them back to the database. Each constructor captures the book,
 * organization, depreciation use, amount precision and period state, then preloads workload
 * amounts, depreciation method types and dispatch-out dates, which card algorithms read back
 * through the getters. depreFinCards is the main path. It loads the cards and moves older ones
 * into the current period, wraps each one in a DayDepreCard or DepreCard, and attaches
 * dynamic-parameter dates, opening-data flags, dispatch dates and type-4 accumulated history. It
 * then calls depre() on every card and, when asked to update, locks the cards, saves history
 * copies, runs batched SQL updates and unlocks. The clear-value restart methods reuse the same
 * preparation on current-period cards without copying them.
 */
package kd.fi.fa.business.depreciation;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.FaCopyFinCardDao.FaCopyFinCardService;
import kd.fi.fa.business.SourceFlagEnum;
import kd.fi.fa.business.booksync.BookSyncBizUtil;
import kd.fi.fa.business.dao.factory.FaRealCardDaoFactory;
import kd.fi.fa.business.enums.depre.FaOperationOpTypeEnum;
import kd.fi.fa.business.enums.depre.FaOperationStatusEnum;
import kd.fi.fa.business.po.FaCardBusCtrDetailPo;
import kd.fi.fa.business.po.FaOperationLogInsertPo;
import kd.fi.fa.business.utils.AssetPolicyUtil;
import kd.fi.fa.business.utils.FaAssetCardFinEntryOriginalFinUtils;
import kd.fi.fa.business.utils.FaBillParamUtils;
import kd.fi.fa.business.utils.FaDepreUtil;
import kd.fi.fa.business.utils.FaOperationLogUtils;
import kd.fi.fa.business.utils.FaPeriodUtils;
import kd.fi.fa.business.utils.PeriodUtil;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.common.util.ThrowableHelper;
import kd.fi.fa.common.util.Tuple;

/**
 * 本类对外提供资产折旧和预测折旧算法
 *
 */
public class DepreBook {

    /**
     * Used only in the finally block of depreFinCards, to record a failure while releasing card
     * locks; that failure is not rethrown.
     */
    private static final Log logger = LogFactory.getLog(DepreBook.class);

    private DynamicObject org;
    private DynamicObject book;
    private DynamicObject depreUse;
    /**
     * Asset policy tuples for this book, reloaded by init each time the period is set and exposed
     * through getAssetPolicyCache.
     */
    private List<Tuple<String, DynamicObject>> assetPolicyCache;
    private DynamicObject curPeriod;
    private DynamicObject enablePeriod;
    /**
     * Built in init from the book's period type. It maps dates to periods, steps between period
     * ids and supplies the count of periods per year.
     */
    private PeriodGroup periodGroup;
    private BigDecimal yearPeriodCount;

    /**
     * Rebuilt in init with this object passed in. getDepreCardList asks it for the business
     * records of each real card master id.
     */
    private FaBizInfoPool bizInfoPool;
    /***
     * 金额小数位数
     */
    public int precision;
    /**
     * Amount precision plus three extra decimal places, so a currency with 2 decimals gives a
     * calcPrecision of 5.
     */
    public int calcPrecision;

    /**
     * Caches lookups by key and category and loads each entry once through the supplied function.
     * It holds the fin card and real card sub entity types and asset categories by id.
     */
    public ObjectPool<Object> objPool = new ObjectPool<>();

    /**
     * Default logger. setAnalyzeMode replaces it with a DepreLogger4Analyze bound to this book.
     */
    private DepreLogger depreLogger = new DepreLogger();

    private boolean analyzeMode;

    /**
     * Upper bound of the depreciation window. The first constructor and initCurPeriod pass the
     * period end date through Fa.getDFDate, while the prediction constructor uses the raw end
     * date. readDispatchIn and the card lock call both read it.
     */
    private Date depreEndDate;
    /**
     * Set to the current time by the first and clear-value constructors. It stays null in the
     * prediction constructor unless setBeginDate is called.
     */
    private Date beginDate;

    /**
     * Maps the real card id of a dispatched card to the financial account date of its open fin
     * card. readDispatchIn fills it and getSrcFinAccountDate reads it.
     */
    private final Map<Object, Date> dispatchOutFinDateCache = new HashMap<>();

    /** 增加预测参数参数，实时折旧计算 */
    private Map<Long, DynamicObject> predictPrefinCardMap = new HashMap<>();

    /**
     * Workload amounts keyed by FaDepreUtil.getWorkLoadKey. initWorkLoadBaseData fills it, and
     * setCardtoworkloadMap can replace the whole map.
     */
    private Map<String, BigDecimal> cardtoworkloadMap = new HashMap<>();

    /**
     * Fields read from fa_workload, including realcard and period, which the workload key is built
     * from.
     */
    private static final String selectwkProperties = "org,depreuse,realcard,period,workload";

    private static final Log fileLogger = LogFactory.getLog(DepreBook.class);

    /**
     * Real card ids supplied through setNoEnterWkRealSet. In depreFinCards, a card in this set
     * that turns out not to need depreciation has its history copy saved and its row reset by
     * updateDB4NoEnterWk. The set is empty by default, which turns that path off.
     */
    private Set<Long> noEnterWkRealSet  = new HashSet<>(8);

    /** 控制清空开始折旧日期以前的累计折旧 */
    private boolean clearPreDepre = false;

    /** 实物卡片主ID到清理业务日期的映射，按日折旧时使用 */
    private Map<Long, Date> realMasterId2ClearBizdate = new HashMap<>(1);

    /**
     * Set by the clear-value constructor or its setter and exposed only through isClearValueDepre.
     */
    private boolean clearValueDepre = false;

    /**
     * Period id given together with clear-value mode; defaults to 0.
     */
    private Long clearValuePeriodId = 0L;

    /**
     * 折旧当期允许开始折旧的业务状态列表
     */
    private static final List<BizStatusEnum> startDepreBizStatusList = new ArrayList<>(2);

    /**
     * Period ids of this year up to the current period. init fills it only when the current period
     * is not the first of the year, and depreFinCards passes it to
     * FaDepreUtil.updateLessQualsCurPeriodYearDepre.
     */
    private List<Object> lessQualsCurPeriodidsInThisYear = new ArrayList<>(1);

    /**
     * The book's start period id, assigned in init under the same non-first-period condition;
     * otherwise 0.
     */
    private Long startPeriodId = 0L;

    /**
     * 预测结果
     */
    private Map<String, Map<String, Map<String, Object>>> predictResultMap;

    static {
        // READY is the only entry. depreFinCards passes this list together with
        // BizStatusEnum.READY to batchLockCard2Book when it locks cards.
        startDepreBizStatusList.add(BizStatusEnum.READY);
    }

    private static String selectAccmDepreFields;

    static {
        // History columns read by initDoubleSubInfo to rebuild accumulated depreciation per card
        // number and business period.
        selectAccmDepreFields = Fa.comma("number", "period", "bizperiod", "endperiod", "monthdepre", "accumdepre");
    }
    /**
     * Organization switch monthDepreAmountRounding, read from bill parameters by each constructor
     * and exposed for the card algorithms.
     */
    private boolean monthDepreAmountR;

    public boolean isMonthDepreAmountR() {
        return monthDepreAmountR;
    }

    /**
     * Organization switch hasBalanceNoDeprePeriod, read in every constructor.
     */
    private boolean hasBalanceNoDeprePeriod;

    public boolean isHasBalanceNoDeprePeriod() {
        return hasBalanceNoDeprePeriod;
    }

    /**
     * Organization switch noDepreAMtHasUsingAmt2Depre. The first constructor reads it with
     * getBooleanValueV2 and the other two with getBooleanValue; a setter can override it.
     */
    private boolean noDepreAMtHasUsingAmt2Depre;

    public boolean isNoDepreAMtHasUsingAmt2Depre() {
        return noDepreAMtHasUsingAmt2Depre;
    }

    public void setNoDepreAMtHasUsingAmt2Depre(boolean noDepreAMtHasUsingAmt2Depre) {
        this.noDepreAMtHasUsingAmt2Depre = noDepreAMtHasUsingAmt2Depre;
    }

    /**
     * Set to true in init when the global parameter is on. init never sets it back to false, so
     * once on it stays on across later initCurPeriod calls.
     */
    private boolean hasValueDepreIsNetamountLargePreresidualval = false;


    /**
     * Maps every depreciation method id to its type string. getDepreCardList uses it to pick
     * DayDepreCard when the type is in DepreMethod.DAYDEPRE_SET.
     */
    private Map<Long, String> depreMethodId2TypeMap = new HashMap<>(10);

    /** 是否忽略卡片使用状态 默认为false */
    private boolean ignoreUseStatus;

    /**
     * Only stored and exposed through isReturnLog and setReturnLog.
     */
    private boolean isReturnLog = false;

    /**
     * Sets the book up for its own current period, taken from the book's curperiod. depreEndDate
     * must be assigned before init, because readDispatchIn uses it as a date bound. init must run
     * before initWorkLoadBaseData, because the latter looks up periods through the periodGroup
     * that init creates.
     */
    public DepreBook(DynamicObject book) {
        DynamicObject period = book.getDynamicObject("curperiod");
        this.book = book;
        this.org = book.getDynamicObject("org");
        this.depreUse = book.getDynamicObject("depreUse");
        this.enablePeriod = book.getDynamicObject("startperiod");

        this.precision = this.book.getInt("basecurrency.amtprecision");
        // Three extra decimals for intermediate amounts; for example, precision 2 gives 5.
        this.calcPrecision = this.precision + 3;
        this.depreEndDate = Fa.getDFDate(period.getDate("enddate"));
        this.beginDate = new Date();
        init(period);
        // 初始化工作量基础数据和折旧方法类型
        initWorkLoadBaseData();
        initDepreMethod();
        // The three organization switches are looked up by the book's org id with no further keys.
        this.monthDepreAmountR = FaBillParamUtils.getBooleanValue(book.getLong(Fa.id("org")), null, null, "monthDepreAmountRounding");
        this.hasBalanceNoDeprePeriod = FaBillParamUtils.getBooleanValue(book.getLong(Fa.id("org")), null, null, "hasBalanceNoDeprePeriod");
        this.noDepreAMtHasUsingAmt2Depre = FaBillParamUtils.getBooleanValueV2(book.getLong(Fa.id("org")), null, null, "noDepreAMtHasUsingAmt2Depre");
    }

    /**
     * 带有传入卡片实时计算
     *
     * @param book
     * @param period
     * @param predictPrefinCardMap
     */
    public DepreBook(DynamicObject book, DynamicObject period, Map<Long, DynamicObject> predictPrefinCardMap) {
        // Cards found in this map are used in place of database loads by getDepreCardList and are
        // changed in place during depreciation. A null map is allowed there and means every card
        // is loaded.
        this.predictPrefinCardMap = predictPrefinCardMap;
        this.book = book;
        this.org = book.getDynamicObject("org");
        this.depreUse = book.getDynamicObject("depreUse");
        this.enablePeriod = book.getDynamicObject("startperiod");

        this.precision = this.book.getInt("basecurrency.amtprecision");
        this.calcPrecision = this.precision + 3;
        // Unlike the first constructor, the caller's period end date is used without Fa.getDFDate,
        // and beginDate stays null.
        this.depreEndDate = period.getDate("enddate");
        init(period);
        // 初始化工作量基础数据和折旧方法类型
        initWorkLoadBaseData();
        initDepreMethod();
        this.monthDepreAmountR = FaBillParamUtils.getBooleanValue(book.getLong(Fa.id("org")), null, null, "monthDepreAmountRounding");
        this.hasBalanceNoDeprePeriod = FaBillParamUtils.getBooleanValue(book.getLong(Fa.id("org")), null, null, "hasBalanceNoDeprePeriod");
        this.noDepreAMtHasUsingAmt2Depre = FaBillParamUtils.getBooleanValue(book.getLong(Fa.id("org")), null, null, "noDepreAMtHasUsingAmt2Depre");
    }

    /**
     * 单独清理值算法初始化
     *
     * @param book
     * @param clearValueDepre
     */
    public DepreBook(DynamicObject book, boolean clearValueDepre, Long clearValuePeriodId) {
        // This constructor does not call init or initWorkLoadBaseData. curPeriod, periodGroup,
        // bizInfoPool and the policy cache stay null, and the workload map stays empty, until
        // initCurPeriod is called. Any path that reads curPeriod needs that call first.
        this.book = book;
        this.org = book.getDynamicObject("org");
        this.depreUse = book.getDynamicObject("depreUse");
        this.enablePeriod = book.getDynamicObject("startperiod");

        this.precision = this.book.getInt("basecurrency.amtprecision");
        this.calcPrecision = this.precision + 3;
        this.beginDate = new Date();
        this.clearValueDepre = clearValueDepre;
        this.clearValuePeriodId = clearValuePeriodId;
        initDepreMethod();
        this.monthDepreAmountR = FaBillParamUtils.getBooleanValue(book.getLong(Fa.id("org")), null, null, "monthDepreAmountRounding");
        this.hasBalanceNoDeprePeriod = FaBillParamUtils.getBooleanValue(book.getLong(Fa.id("org")), null, null, "hasBalanceNoDeprePeriod");
        this.noDepreAMtHasUsingAmt2Depre = FaBillParamUtils.getBooleanValue(book.getLong(Fa.id("org")), null, null, "noDepreAMtHasUsingAmt2Depre");
    }


    /**
     * Loads all period-dependent state; the constructors and initCurPeriod call it. A repeat call
     * rebuilds the policy cache, periodGroup and bizInfoPool. readDispatchIn only adds entries, so
     * dispatch dates from earlier periods remain in dispatchOutFinDateCache.
     */
    private void init(DynamicObject period) {
        this.assetPolicyCache = AssetPolicyUtil.getAssetPolicyInfoByBookId(this.book.get("id"));
        this.curPeriod = period;
        this.periodGroup = new PeriodGroup(this.book.get("periodtype_id"));
        this.yearPeriodCount = periodGroup.getYearPeriodCount();
        // Created after curPeriod and periodGroup are assigned.
        this.bizInfoPool = new FaBizInfoPool(this);
        // Depends on curPeriod, assigned just above, and on depreEndDate, set by the caller before
        // init.
        readDispatchIn();
        // For any period other than the first of the year, this records what depreFinCards later
        // needs to update year-to-date depreciation of the earlier periods. For period 1 the
        // defaults of 0 and an empty list remain.
        if(this.curPeriod.getInt("periodnumber") != 1){
            this.startPeriodId = this.book.getLong("startperiod.id");
            this.lessQualsCurPeriodidsInThisYear = FaPeriodUtils.getLessEqualsCuPeriods(period);
        }
        // The parameter is read with no organization, so it applies to all books.
        boolean enableFlag = FaBillParamUtils.getBooleanValue(null, null, null, "HAS_VALUE_DEPRE_IS_NETAMOUNT_LARGE_PRERESIDUALVAL");
        if(enableFlag){
            this.hasValueDepreIsNetamountLargePreresidualval = true;
        }
    }

    /**
     * 初始化工作量基础数据
     */
    private void initWorkLoadBaseData() {

        // Fills cardtoworkloadMap only from fa_workload rows with bill status C for this org and
        // depreciation use. If two rows produce the same key, the row read later overwrites the
        // earlier one.
        Map<String, Object> changeDeptInfo = FaDepreUtil.getTraceChangeDeptInfo(this.book);
        Date minAdjustDate = (Date)changeDeptInfo.get("minAjustDate");
        Set<Long> realCardIdList = (Set<Long>)changeDeptInfo.get("realCardIdSet");
        // 有追溯调整时，调整卡片从最早调整期间起取工作量，其余卡片只取本期
        if (minAdjustDate != null){
            // Maps the earliest adjustment date to its period. A date no period covers stops
            // construction with an error naming the date.
            DynamicObject minPeriod = periodGroup.getPeriod(minAdjustDate, null);
            if(minPeriod == null){
                throw new KDBizException(String.format(ResManager.loadKDString("日期“%s”获取会计期间为空。", "DepreBook_0", "fi-fa-business", new Object[0]), minAdjustDate));
            }
            // Loads adjusted cards from the earliest adjusted period onward, so workloads of every
            // retroactively affected period are available.
            QFilter[] filters = new QFilter[] {new QFilter("period", ">=",minPeriod.get("id")),
                    new QFilter("org", "=", org.get("id")), new QFilter("depreuse", "=", depreUse.get("id")),
                    new QFilter("billstatus", "=", BillStatus.C.name()), new QFilter("realcard", "in", realCardIdList)};
            DynamicObject[] workloadHasHis = BusinessDataServiceHelper.load("fa_workload", selectwkProperties, filters);

            for (DynamicObject workload : workloadHasHis) {
                String key = FaDepreUtil.getWorkLoadKey(workload);
                cardtoworkloadMap.put(key, workload.getBigDecimal("workload"));
            }
            QFilter [] filters2 = new QFilter[] {new QFilter("period", "=", curPeriod.getLong("id")),
                    new QFilter("org", "=", org.get("id")), new QFilter("depreuse", "=", depreUse.get("id")),
                    new QFilter("billstatus", "=", BillStatus.C.name()), new QFilter("realcard", "not in", realCardIdList)};
            DynamicObject[] workloadCurr = BusinessDataServiceHelper.load("fa_workload", selectwkProperties, filters2);
            for (DynamicObject workload : workloadCurr) {
                String key = FaDepreUtil.getWorkLoadKey(workload);
                cardtoworkloadMap.put(key, workload.getBigDecimal("workload"));
            }
        }else{
            QFilter[] filters = new QFilter[] {new QFilter("period", "=", curPeriod.getLong("id")),
                    new QFilter("org", "=", org.get("id")), new QFilter("depreuse", "=", depreUse.get("id")),
                    new QFilter("billstatus", "=", BillStatus.C.name())};
            DynamicObject[] workloadCurr = BusinessDataServiceHelper.load("fa_workload", selectwkProperties, filters);
            for (DynamicObject workload : workloadCurr) {
                String key = FaDepreUtil.getWorkLoadKey(workload);
                cardtoworkloadMap.put(key, workload.getBigDecimal("workload"));
            }
        }

    }

    /**
     * Loads every depreciation method without a filter, once per constructor call.
     */
    private void initDepreMethod() {
        DynamicObjectCollection depreMethods = QueryServiceHelper.query("fa_depremethod", "id,type", null);
        for (DynamicObject depreMethod : depreMethods) {
            depreMethodId2TypeMap.put(depreMethod.getLong("id"), depreMethod.getString("type"));
        }
    }

    /**
     * 本次折旧期间内调出中的虚拟卡片 对应实物卡片的已发生调入单 且 所属期间的财务开始卡片
     */
    private void readDispatchIn() {
        // Uses real card ids from dispatch-in bills with status D for this organization dated from
        // the period begin date to depreEndDate, inclusive.
        String selectFields = Fa.dot("dispatchentry", "realcard"); // realcardid
        QFilter[] filters = new QFilter[] {new QFilter("inorg", "=", org.get("id")), new QFilter("dispatchdate", ">=", curPeriod.getDate("begindate")),
                new QFilter("dispatchdate", "<=", depreEndDate), new QFilter("billstatus", "=", "D")};
        DynamicObjectCollection dispatchBills = QueryServiceHelper.query("fa_dispatch_in", selectFields, filters);
        // Duplicate real card ids collapse here, so each source card is looked up once.
        Set<Object> srcRealIds = (Set<Object>)dispatchBills.stream().map(v -> v.get(Fa.dot("dispatchentry", "realcard"))).collect(Collectors.toSet());

        selectFields = Fa.comma("realcard", "finaccountdate");
        // Only fin card rows whose endperiod equals the constant 99999999999L are read. If a real
        // card still has several such rows, the last one read sets its date.
        filters = new QFilter[] {new QFilter("endperiod", "=", 99999999999L), new QFilter("realcard", "in", srcRealIds)};
        DynamicObjectCollection srcFincards = QueryServiceHelper.query("fa_card_fin", selectFields, filters);
        for (DynamicObject srcFinCard : srcFincards) {
            dispatchOutFinDateCache.put(srcFinCard.get("realcard"), srcFinCard.getDate("finaccountdate"));
        }
    }

    /**
     * 判断是否需要再次折旧
     * 
     * @param finCardIdSet
     * @return
     */
    public Set isNeedRedepre(Set<Long> finCardIdSet) {
        // Runs the full calculation without writing or locking, then keeps only the ids of fin
        // cards whose algorithm still reports that depreciation is needed. The returned set is
        // untyped.
        List<DepreAlgoInter> cardBoxes = depreFinCards(finCardIdSet, false, false, false);
        return cardBoxes.stream().filter(v -> v.isNeedDepre()).map(v -> v.getFinCard().get("id")).collect(Collectors.toSet());
    }

    /**
     * 计算卡片在“不考虑折旧减值”规则下的净值
     * 
     * @param cardMap
     *            key realCardMasterId, value periodId
     * @return
     */
    public Map<Object, BigDecimal> calcNetAmountWithoutDecval(Map<Object, Object> cardMap) {
        // Builds one OR filter of (master id, business period) pairs. For example, {m1:p1, m2:p2}
        // gives (masterid=m1 and bizperiod=p1) or (masterid=m2 and bizperiod=p2).
        Set<Map.Entry<Object, Object>> entrySet = cardMap.entrySet();
        QFilter cardFilter = null;
        for (Map.Entry<Object, Object> entry : entrySet) {
            Object realCardMasterId = entry.getKey();
            Object periodId = entry.getValue();

            if (cardFilter == null) {
                cardFilter = new QFilter("realcard.masterid", "=", realCardMasterId).and("bizperiod.id", "=", periodId);
            } else {
                cardFilter = cardFilter.or(new QFilter("realcard.masterid", "=", realCardMasterId).and("bizperiod.id", "=", periodId));
            }
        }
        // Restricted to this book's depreciation use, so cards of other uses for the same master
        // are not picked up.
        DynamicObjectCollection finCards = QueryServiceHelper.query("fa_card_fin", "id", new QFilter[] {new QFilter("depreuse", "=", depreUse.getPkValue()), cardFilter});
        Set<Long> finCardIdSet = (Set<Long>)finCards.stream().map(v -> v.getLong("id")).collect(Collectors.toSet());

        // Uses the plain overload: nothing is copied or saved, and the cards keep their stored
        // business period.
        List<DepreAlgoInter> depreCardLst = getDepreCardList(finCardIdSet);
        Map<Long, Date> realIdToDisptDateMap = updateRealCarIdToDisptDateMap(depreCardLst);
        Map<Object, BigDecimal> result = new HashMap<>(depreCardLst.size());
        // Each card is depreciated in memory with impairment ignored, and its resulting netamount
        // is stored by real card master id. If two fin cards share a master, the later one
        // overwrites the earlier.
        for (DepreAlgoInter depreCard : depreCardLst) {
            // 忽略减值准备
            depreCard.setIgnoreDecVal(true);
            // 设置调入日期
            DynamicObject finCard = depreCard.getFinCard();
            DynamicObject realCard = finCard.getDynamicObject("realcard");
            Date dispatchDate = realIdToDisptDateMap.get(realCard.getLong("id"));
            if (dispatchDate != null) {
                depreCard.setDispatchDate(dispatchDate);
            }
            depreCard.depre();
            Object masterid = depreCard.getRealCard().get("masterid");
            result.put(masterid, depreCard.getFinCard().getBigDecimal("netamount"));
        }
        return result;
    }

    /**
     * 预测累计折旧，不更新数据库
     * 
     * @param finCardIdSet
     * @return
     */
    public List<Object[]> predictAccumDepre(Set<Long> finCardIdSet) {
        // Calculates in memory, then returns one row per card. Each row holds the fin card id, the
        // predicted depreciation, and the card's accumdepre, networth, decval and netamount after
        // calculation. Nothing is written.
        List<DepreAlgoInter> cardBoxes = depreFinCards(finCardIdSet, false, false, false);
        return cardBoxes.stream().map(v -> new Object[] {v.getFinCard().get("id"), v.getPredictDepre(), v.getFinCard().get("accumdepre"), v.getFinCard().get("networth"), v.getFinCard().get("decval"), v.getFinCard().get("netamount")})
            .collect(Collectors.toList());
    }

    /**
     * Wraps depreFinCards in an operation log entry. The entry is inserted first and marked
     * SUCCESS afterwards. On any Throwable it is marked FAILED with the error text, or, when the
     * insert itself failed and no id exists, a FAILED entry is inserted in one call. The original
     * Throwable is rethrown either way.
     */
    public List<DepreAlgoInter> depreFinCardsAndRecordLog(String fromEntityName, Set<Long> finCardIdSet, boolean updateDB, boolean isAddCardLock, boolean clearPreDepre) {
        List<DepreAlgoInter> result = null;
        Long depreLogId = null;
        FaOperationOpTypeEnum opTypeEnum = updateDB ? FaOperationOpTypeEnum.IMMEDIATELY : FaOperationOpTypeEnum.PREDICTED;
        // The log parameters carry the org id, depreciation use id and the JSON of every fin card
        // id in the request.
        String logParams = String.format("orgId:%s; depreuseId:%s; depreFinIdSet:%s", org.getLong("id"), depreUse.getLong("id"), JSON.toJSONString(finCardIdSet));
        FaOperationLogInsertPo insertLogPo =
                new FaOperationLogInsertPo(org.getString("name"), depreUse.getString("name"), book.getString("name"), book.getDynamicObject("curperiod").getString("name"), finCardIdSet.size(), fromEntityName, logParams, opTypeEnum);
        try {
            // 写入运行日志表
            depreLogId = FaOperationLogUtils.insertOperationLog(insertLogPo);
            // 折旧计算
            result = depreFinCards(finCardIdSet, updateDB, isAddCardLock, clearPreDepre);
            // 更新运行日志表
            FaOperationLogUtils.updateOperationLog(depreLogId, FaOperationStatusEnum.SUCCESS, null);
            return result;
        } catch (Throwable e) {
            String errorMsg = ThrowableHelper.toString(e);
            if (depreLogId != null) {
                FaOperationLogUtils.updateOperationLog(depreLogId, FaOperationStatusEnum.FAILED, errorMsg);
            } else {
                FaOperationLogUtils.insertOperationLog(insertLogPo, FaOperationStatusEnum.FAILED, errorMsg);
            }
            throw e;
        }
    }

    /**
     * Main run. An empty id set returns a new empty list without touching the database. When
     * updateDB is true the returned list holds only cards that still needed depreciation, because
     * the others are removed before the batch update. Otherwise every prepared card is returned.
     */
    public List<DepreAlgoInter> depreFinCards(Set<Long> finCardIdSet, boolean updateDB, boolean isAddCardLock, boolean clearPreDepre) {

        if (finCardIdSet.isEmpty()) {
            return new ArrayList<>();
        }
        // The maps below are filled by getDepreCardList for cards whose business period is earlier
        // than the current one. prevFinCardMap holds the history copy per real card id.
        // initOriginalCopyMap and back2LastCardIdMap map copy id to current id.
        // restartDepreSet2Zero holds fin ids with nonzero restart amounts. realId2MaxFinMap holds
        // a clone taken before the reset. The copy and clone maps are filled only when updateDB is
        // true.
        Map<Long, DynamicObject> prevFinCardMap = new HashMap<>();
        FaCopyFinCardService copycard = new FaCopyFinCardService(true, true);
        Map<Object, Object> initOriginalCopyMap = new HashMap<>(finCardIdSet.size());
        Map<Object, Object> back2LastCardIdMap = new HashMap<>(finCardIdSet.size(), 1f);
        Set<Long> restartDepreSet2Zero = new HashSet<>(200);
        Map<Long, DynamicObject> realId2MaxFinMap = new HashMap<>(1999);
        List<DepreAlgoInter> depreCardLst = getDepreCardList(finCardIdSet, prevFinCardMap, copycard, clearPreDepre, initOriginalCopyMap, restartDepreSet2Zero, back2LastCardIdMap, realId2MaxFinMap, updateDB);

        // 判断是否有动态参数
        Set<Long> realCardMasterIdSet = new HashSet<>(finCardIdSet.size());
        // The DataSet is opened in try-with-resources so it is closed after the master ids are
        // read.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("DepreBook.depreFinCards", "fa_card_fin", "realcardmasterid",
                new QFilter[] {new QFilter("id", "in", finCardIdSet)}, null)) {
            for (Row row : dataSet) {
                realCardMasterIdSet.add(row.getLong("realcardmasterid"));
            }
        }
        // Dynamic parameter rows of this book dated on or before the period end, for the masters
        // being depreciated.
        String fields = String.join(",", "realcard", "date", "entityname");
        QFilter[] filters = new QFilter[] {new QFilter("assetbook", "=", book.getPkValue()), new QFilter("date", "<=", curPeriod.getDate("endDate")),
                new QFilter("realcard", "in", realCardMasterIdSet)};
        DynamicObjectCollection dynamicCards = QueryServiceHelper.query("fa_card_dynamic", fields, filters);

        // 卡号, 动态开始日期
        Map<Object, Date> dynamicMap = new HashMap<>();
        // 有变动参数且有财务卡片的实物卡片id
        Set<Long> dynRealCardIds = new HashSet<>(10);
        // Keeps the earliest date per card. For example, rows dated the 15th and then the 3rd
        // leave the 3rd. The map is keyed by the realcard value of the dynamic row and later
        // matched against each card's masterid, since the filter used master ids.
        for (DynamicObject dynamicCard : dynamicCards) {
            Object realCardId = dynamicCard.get("realcard");
            Date date = dynamicCard.getDate("date");
            if (!dynamicMap.containsKey(realCardId) || dynamicMap.get(realCardId).compareTo(date) > 0) {
                dynamicMap.put(realCardId, date);
            }
            if ("fa_card_fin".equalsIgnoreCase(dynamicCard.getString("entityname")) && !dynRealCardIds.contains(realCardId)) {
                dynRealCardIds.add(Long.parseLong(realCardId.toString()));
            }
        }

        // 判断卡片账属期间是否有期初数据，有期初累计折旧或期初减值的视为期初卡片
        Set<Long> newWithInitMasterSet = getNewWithInitMasterSet(realCardMasterIdSet);

        // 判断是否为调入以及获取调入日期
        Map<Long, Date> realIdToDisptDateMap = updateRealCarIdToDisptDateMap(depreCardLst);
        // Every locked master maps to the same shared detail object, and the same map is used
        // later to unlock.
        Map<Long, FaCardBusCtrDetailPo> masterId2detailMap = new HashMap<>(depreCardLst.size(), 1f);
        FaCardBusCtrDetailPo cardBusCtrDetailPo = new FaCardBusCtrDetailPo();
        cardBusCtrDetailPo.setAssetBookId(book.getLong("id"));
        cardBusCtrDetailPo.setSourceEntityType("fa_depre");
        if (updateDB) {
            if (isAddCardLock) {
                for (DepreAlgoInter depreCard : depreCardLst) {
                    // Cards in DELETE status are neither locked nor, because the unlock uses the
                    // same map, unlocked.
                    if (!depreCard.getRealCard().getString("bizstatus").equals(BizStatusEnum.DELETE.name())) {
                        masterId2detailMap.put(depreCard.getRealCard().getLong("masterid"), cardBusCtrDetailPo);
                    }
                }
                // The lock runs in its own new transaction and is committed at once. A failure
                // here is rolled back and rethrown before the try block below, so no unlock is
                // attempted for it.
                try (TXHandle h = TX.requiresNew()) {
                    try {
                        Map<String, Object> extParameterMap = new HashMap<>(2, 1f);
                        extParameterMap.put("orgId", org.get("id"));
                        extParameterMap.put("curPeriodEndDate", depreEndDate);
                        // The extra parameters give the organization and the period end date to
                        // the lock call.
                        FaRealCardDaoFactory.getInstance().batchLockCard2Book(BizStatusEnum.READY, startDepreBizStatusList, masterId2detailMap, extParameterMap);
                        h.commit();
                    } catch (Throwable e) {
                        h.markRollback();
                        throw e;
                    }
                }
            }
        }

        Map<String, BigDecimal> realNumber2InitAccumDepre = new HashMap<>(50, 1f);
        Map<String, Map<Long, BigDecimal>> realNumber2BizperiodidAccumDepre = new HashMap<>(50, 1f);
        // Fills both maps, keyed by card number, only for cards whose depreciation method has type
        // 4.
        initDoubleSubInfo(realNumber2InitAccumDepre, realNumber2BizperiodidAccumDepre, depreCardLst);
        try {
            List<DepreAlgoInter> noNeedDepreLst = new ArrayList<>();
            List<DynamicObject> noEnterWkNewBackFinSet = new ArrayList<>(noEnterWkRealSet.size());
            List<DepreAlgoInter> noEnterWkDepreCardSet = new ArrayList<>(noEnterWkRealSet.size());
            List<DynamicObject> noEnterWkMaxFinSet = new ArrayList<>(noEnterWkRealSet.size());
            for (DepreAlgoInter depreCard : depreCardLst) {
                // Enrichment must happen before depre(): the dynamic begin date, the opening flag,
                // the dispatch date and the type-4 history all feed the calculation.
                if (dynamicMap.containsKey(depreCard.getRealCard().get("masterid"))) {
                    depreCard.setDynamicBeginDate(dynamicMap.get(depreCard.getRealCard().get("masterid")));
                }
                // 设置初始化属性
                if (newWithInitMasterSet.contains(depreCard.getRealCard().get("masterid"))) {
                    depreCard.setInitFromFinCard(true);
                }
                // 设置调入日期
                DynamicObject finCard = depreCard.getFinCard();
                DynamicObject realCard = finCard.getDynamicObject("realcard");
                Date dispatchDate = realIdToDisptDateMap.get(realCard.getLong("id"));
                if (dispatchDate != null) {
                    depreCard.setDispatchDate(dispatchDate);
                }

                // Cards not of type 4 receive null for both values.
                depreCard.setInitAccumDepre(realNumber2InitAccumDepre.get(depreCard.getCardNumber()));
                depreCard.setBizperiodIdAccumDepre(realNumber2BizperiodidAccumDepre.get(depreCard.getCardNumber()));
                try {
                    depreCard.depre();
                } catch (Exception e) {
                    throw e;
                }

                // For a card that needs no depreciation, its clone and history copy are removed
                // from the shared maps, so the common save below does not version it. If its real
                // card is in noEnterWkRealSet and a copy was made, both are kept aside for the
                // separate no-depreciation save path.
                if (depreCard.isNeedDepre() == false) {
                    noNeedDepreLst.add(depreCard);

                    Object realCardId = depreCard.getRealCard().get("id");
                    DynamicObject maxFinTemp = realId2MaxFinMap.remove(realCardId);
                    DynamicObject finTemp = prevFinCardMap.remove(realCardId);
                    if (noEnterWkRealSet.contains(realCardId) && finTemp != null) {
                        noEnterWkNewBackFinSet.add(finTemp);
                        noEnterWkDepreCardSet.add(depreCard);
                        if (maxFinTemp != null) {
                            noEnterWkMaxFinSet.add(maxFinTemp);
                        }
                    }

                }
                // Day-based cards are logged under their own key.
                if (depreCard instanceof DayDepreCard) {
                    depreLogger.log("assetNumber4Day", depreCard);
                } else {
                    depreLogger.log("assetNumber", depreCard);
                }
            }
            StringBuilder alterSb = new StringBuilder();

            int num = 0;
            // Gathers alert texts until 100 have been appended, then stops; for example, 150
            // alerts yield the first 100. Any alert aborts the run before anything is written, and
            // the finally block still releases the locks.
            for (DepreAlgoInter depreCard : depreCardLst) {
                if (!StringUtils.isEmpty((depreCard.getAlterStr()))) {
                    alterSb.append(depreCard.getAlterStr());
                    num++;
                }
                if (num > 99)
                    break;// 最多拼接100条提示信息
            }

            if (alterSb.length() > 0) {
                throw new KDBizException(alterSb.toString());
            }

            // Write phase. Its order matters: history copies and re-saved clones come first, the
            // computed amounts are then written by SQL, and reset steps follow.
            if (updateDB) {
                Collection<DynamicObject> prevFinCardCol = prevFinCardMap.values();
                // History copies exist only for cards moved forward from an earlier period. Each
                // copy is saved as a closed version with endperiod set to the current period and a
                // new id.
                if (!prevFinCardCol.isEmpty()) {
                    DynamicObject[] array = new DynamicObject[prevFinCardCol.size()];
                    copycard.saveService(prevFinCardCol.stream().collect(Collectors.toList()).toArray(array));
                    // Deletes the rows with the clones' primary keys and saves the clones back
                    // with bizperiod set to the current period. updateDB below must come after
                    // this step, otherwise the re-saved clones would replace the computed amounts.
                    List<Object> maxFinPks = new ArrayList<>(realId2MaxFinMap.size());
                    for (DynamicObject maxFin : realId2MaxFinMap.values()) {
                        maxFinPks.add(maxFin.getPkValue());
                    }
                    DynamicObjectType finDyType = getFinCardSubEntityType();
                    DeleteServiceHelper.delete(finDyType, maxFinPks.toArray());
                    for (DynamicObject maxFin : realId2MaxFinMap.values()) {
                        maxFin.set("bizperiod", curPeriod);
                        maxFin.getDataEntityType().setDirty(maxFin, true);
                    }
                    SaveServiceHelper.save(realId2MaxFinMap.values().toArray(new DynamicObject[1]));
                    // 更新期初财务卡片的原始卡片id
                    Map<Object, Object> initOriginalCopyMap4Save = new HashMap<>(finCardIdSet.size());
                    for (DynamicObject finCard : array) {
                        Object backId = finCard.getPkValue();
                        if (initOriginalCopyMap.containsKey(backId)) {
                            initOriginalCopyMap4Save.put(backId, initOriginalCopyMap.get(backId));
                        }
                    }
                    if (!initOriginalCopyMap4Save.isEmpty()) {
                        FaAssetCardFinEntryOriginalFinUtils.updateOriginal4OriginalId(initOriginalCopyMap4Save);
                    }
                    // 更新上一版本卡片与源单据的关系
                    if (this.book.getBoolean("ismainbook")) {
                        back2LastCardIdMap.keySet().retainAll(prevFinCardCol.stream().map(DynamicObject::getPkValue).collect(Collectors.toSet()));
                        BookSyncBizUtil.updateCardSyncEntryRelation(back2LastCardIdMap);
                    }
                }
                // Cards that need no depreciation get only the flag update below, not the full
                // amount update.
                depreCardLst.removeAll(noNeedDepreLst);
                if (!depreCardLst.isEmpty()) {
                    // Flushes in batches of 1999. For example, 4000 cards go out as 1999, 1999 and
                    // 2 rows.
                    List<DepreAlgoInter> tempDepreCardList = new ArrayList<>(1999);
                    int i = 0;
                    for (DepreAlgoInter depreCard : depreCardLst) {
                        if (i == 1999) {
                            updateDB(tempDepreCardList);
                            tempDepreCardList = new ArrayList<>(1999);
                            i = 0;
                        }
                        tempDepreCardList.add(depreCard);
                        i++;
                    }
                    if (tempDepreCardList.size() > 0) {
                        updateDB(tempDepreCardList);
                    }
                }

                // 重启折旧相关金额清零
                if (restartDepreSet2Zero.size() > 0) {
                    updateDB4Restart(restartDepreSet2Zero);
                }

                // 更新不需要折旧的卡片
                if (!noNeedDepreLst.isEmpty()) {
                    updateNoNeedDepre(noNeedDepreLst);
                }

                // 更新本月无需开始折旧卡片
                if (noEnterWkNewBackFinSet.size() > 0) {
                    copycard.saveService(noEnterWkNewBackFinSet.toArray(new DynamicObject[noEnterWkNewBackFinSet.size()]));
                    updateDB4NoEnterWk(noEnterWkMaxFinSet, noEnterWkDepreCardSet);
                }
                // 非年初期间时更新本年此前期间的本年折旧
                if(this.getCurPeriod().getInt("periodnumber") != 1){
                    Set<String> numbers = new HashSet<>(depreCardLst.size(), 1f);
                    for (DepreAlgoInter depreCard : depreCardLst) {
                        numbers.add(depreCard.getCardNumber());
                    }
                    for (DepreAlgoInter depreCard : noNeedDepreLst) {
                        numbers.add(depreCard.getCardNumber());
                    }
                    FaDepreUtil.updateLessQualsCurPeriodYearDepre(org.getLong("id"), depreUse.getLong("id"), startPeriodId, getCurPeriod().getLong("id"), numbers, lessQualsCurPeriodidsInThisYear);
                }
            }
            return depreCardLst;

        } catch (Exception e) {
            throw e;
        } finally {
            // 释放卡片锁
            if (updateDB) {
                if (isAddCardLock) {
                    try (TXHandle h = TX.requiresNew()) {
                        try {
                            FaRealCardDaoFactory.getInstance().batchUnLockCard2Book(masterId2detailMap);
                            h.commit();
                        } catch (Throwable e) {
                            h.markRollback();
                            logger.error("折旧出现异常", e);
                        }
                    }
                }
            }
        }
    }

    /**
     * Queries the rows of each master in this book and use whose period equals its business period
     * and is greater than 0. Rows with originaldata set are placed first. A master counts as an
     * opening card when accumdepre exceeds monthdepre, or when decval minus the impairment bills
     * of that business period is still positive. For example, accumdepre 500 with monthdepre 100
     * qualifies, while decval 300 against 300 of impairment in that period does not.
     */
    private Set<Long> getNewWithInitMasterSet(Set<Long> realCardMasterIdSet) {
        String getMinFinfields = String.join(",", "id", "realcardmasterid", "bizperiod", "accumdepre", "monthdepre", "depredamount", "addidepreamount", "decval", "originaldata", "period");
        // This filter compares the period field with the bizperiod field rather than with a
        // constant.
        QFilter[] minFinfilters = new QFilter[] {new QFilter("realcardmasterid", "in", realCardMasterIdSet), new QFilter("period", "=", "bizperiod", true), new QFilter("period", ">", 0L),
                new QFilter("assetbook", "=", book.getLong("id")), new QFilter("depreuse", "=", depreUse.getLong("id"))};
        DynamicObjectCollection minFinCards = QueryServiceHelper.query("fa_card_fin", getMinFinfields, minFinfilters);

        List<DynamicObject> isOriginalDataList = new ArrayList<>(minFinCards.size());
        List<DynamicObject> isNotOriginalDataList = new ArrayList<>(minFinCards.size());
        for (DynamicObject minFinCard : minFinCards) {
            if (minFinCard.getBoolean("originaldata")) {
                isOriginalDataList.add(minFinCard);
            } else {
                isNotOriginalDataList.add(minFinCard);
            }
        }

        isOriginalDataList.addAll(isNotOriginalDataList);

        // Sums decval from impairment bills with status C per master and per impairment period, so
        // booked impairment is not mistaken for opening impairment.
        String getDevfields = String.join(",", "devalueperiod", "changebillentry.realcardmasterid realcardmasterid", "changebillentry.decval decval");
        QFilter[] devfilters = new QFilter[] {new QFilter("org", "=", org.get("id")), new QFilter("depreuse", "=", depreUse.getLong("id")), new QFilter("billstatus", "=", "C"),
                new QFilter("changebillentry.realcardmasterid", "in", realCardMasterIdSet)};
        DynamicObjectCollection devList = QueryServiceHelper.query("fa_asset_devalue", getDevfields, devfilters);

        Map<Long, Map<Long, BigDecimal>> realcardmasterid2period2decval = new HashMap<>(realCardMasterIdSet.size());
        for (DynamicObject devObj : devList) {
            Long realcardmasterid = devObj.getLong("realcardmasterid");
            Map<Long, BigDecimal> period2decval = realcardmasterid2period2decval.get(realcardmasterid);
            if (period2decval == null) {
                period2decval = new HashMap<>(8);
                realcardmasterid2period2decval.put(realcardmasterid, period2decval);
            }
            Long devalueperiod = devObj.getLong("devalueperiod");
            BigDecimal existedDecval = period2decval.get(devalueperiod);
            if (existedDecval == null) {
                period2decval.put(devalueperiod, devObj.getBigDecimal("decval"));
            } else {
                period2decval.put(devalueperiod, existedDecval.add(devObj.getBigDecimal("decval")));
            }
        }

        Set<Long> newWithInitMasterSet = new HashSet<>(minFinCards.size());
        // originaldata=1 返回期间 key：realcardmasterId, value：period
        Map<Long, Long> newWithBackMaster2PeriodId = new HashMap<>(minFinCards.size());
        // Once a master's originaldata row has recorded its period, later rows of that master are
        // skipped. Rows without originaldata record nothing, so each such row of a master is
        // tested.
        for (DynamicObject minFinCard : isOriginalDataList) {

            Long masterId = minFinCard.getLong("realcardmasterid");
            if (newWithBackMaster2PeriodId.containsKey(masterId)) {
                continue;
            }

            boolean withAccum = minFinCard.getBigDecimal("accumdepre").compareTo(minFinCard.getBigDecimal("monthdepre")) > 0;
            BigDecimal decval = BigDecimal.ZERO;
            // Impairment from bills is subtracted only for rows without originaldata; originaldata
            // rows are judged on their full decval.
            if (!minFinCard.getBoolean("originaldata")) {
                Map<Long, BigDecimal> period2decval = realcardmasterid2period2decval.get(masterId);
                if (period2decval != null) {
                    decval = period2decval.get(minFinCard.getLong("bizperiod"));
                    decval = decval == null ? BigDecimal.ZERO : decval;
                }
            }
            boolean withDecVal = minFinCard.getBigDecimal("decval").subtract(decval).compareTo(BigDecimal.ZERO) > 0;
            boolean isNewWithInit = withAccum || withDecVal;
            // An originaldata row records its period, so a master that fails both tests can still
            // qualify through accumulated-depreciation change bills.
            if (minFinCard.getBoolean("originaldata")) {
                newWithBackMaster2PeriodId.put(masterId, minFinCard.getLong("period"));
            }

            if (isNewWithInit) {
                newWithInitMasterSet.add(masterId);
            }
        }

        // 剔除已确定为期初卡片的，其余再按期初期间内的累计折旧变动判断
        for (Long newWithInitMaster : newWithInitMasterSet) {
            newWithBackMaster2PeriodId.remove(newWithInitMaster);
        }
        if (!newWithBackMaster2PeriodId.isEmpty()) {
            Set<Long> newWithAccumChgMasterSet = getNewWithAccumChgMasterSet(newWithBackMaster2PeriodId);
            if (!newWithAccumChgMasterSet.isEmpty()) {
                newWithInitMasterSet.addAll(newWithAccumChgMasterSet);
            }
        }
        return newWithInitMasterSet;
    }

    /**
     * Reads change bills that alter fa_card_fin.accumdepre for these masters under this
     * depreciation use and keeps the earliest change date per master. A master qualifies when that
     * date falls within its recorded period, both ends inclusive. For example, with a period from
     * March 1 to March 31, an earliest change on March 31 qualifies and one on April 1 does not.
     */
    private Set<Long> getNewWithAccumChgMasterSet(Map<Long, Long> newWithBackMaster2PeriodId) {
        Set<Long> newWithAccumChgMasterSet;
        // t_fa_change_dept  t_fa_change_dept_entry  t_fa_change_deptentry_asset
        String getChangeFields = String.join(",", "changedate", Fa.dot("fieldentry", "realcardmasterid"));
        QFilter[] chgfilters = new QFilter[] {new QFilter(Fa.dot("fieldentry", "realcardmasterid"), "in", newWithBackMaster2PeriodId.keySet()),
                new QFilter(Fa.dot("fieldentry", "depreuse1"), "=", depreUse.getLong("id")), new QFilter(Fa.dot("fieldentry", "field"), "=", "fa_card_fin.accumdepre")};
        DynamicObjectCollection chgBillds = QueryServiceHelper.query("fa_change_dept", getChangeFields, chgfilters);

        //  key:realMasterId value:最早的changeDate
        Map<Long, Date> realMaster2ChangeDate = new HashMap<>(chgBillds.size());
        for (DynamicObject chgBill : chgBillds) {
            Long realMasterId = chgBill.getLong(Fa.dot("fieldentry", "realcardmasterid"));
            Date changeDate = chgBill.getDate("changedate");
            Date existedChangeDate = realMaster2ChangeDate.get(realMasterId);
            if (existedChangeDate == null || changeDate.before(existedChangeDate)) {
                realMaster2ChangeDate.put(realMasterId, changeDate);
            }
        }

        Set<Long> newPeriodIdSet = new HashSet<>(newWithBackMaster2PeriodId.size());
        newPeriodIdSet.addAll(newWithBackMaster2PeriodId.values());
        // Loads only the begin and end dates of the distinct recorded periods.
        Map<Long, DynamicObject> periodMap = PeriodUtil.getPeriodMapByIds(Fa.comma("id", "begindate", "enddate"), newPeriodIdSet);
        newWithAccumChgMasterSet = new HashSet<>(realMaster2ChangeDate.size());
        for (Map.Entry<Long, Date> entry : realMaster2ChangeDate.entrySet()) {
            Long realMasterId = entry.getKey();
            Date changeDate = entry.getValue();
            DynamicObject period = periodMap.get(newWithBackMaster2PeriodId.get(realMasterId));
            // 变动日期落在期初期间内
            if (!changeDate.before(period.getDate("begindate")) && !changeDate.after(period.getDate("enddate"))) {
                newWithAccumChgMasterSet.add(realMasterId);
            }
        }
        return newWithAccumChgMasterSet;
    }

    /**
     * 备注：单独清理值，重启心跳线
     * 
     * @param realMasterId2ClrValueMap
     * @return
     */
    public List<DepreAlgoInter> depreClearValue2Restartbill(Map<Long, ClearValue> realMasterId2ClrValueMap, List<DepreAlgoInter> depreCardLstPa) {
        List<DepreAlgoInter> depreCardLst = null;
        if (realMasterId2ClrValueMap != null && realMasterId2ClrValueMap.size() > 0) {
            depreCardLst = getDepreCardList4ClearRestart(realMasterId2ClrValueMap);
            String fields = String.join(",", "realcard", "date", "entityname");
            QFilter[] filters = new QFilter[] {new QFilter("assetbook", "=", book.getPkValue()), new QFilter("date", "<=", curPeriod.getDate("endDate")),
                new QFilter("realcard", "in", realMasterId2ClrValueMap.keySet())};
            DynamicObjectCollection dynamicCards = QueryServiceHelper.query("fa_card_dynamic", fields, filters);

            // 卡号, 动态开始日期
            Map<Object, Date> dynamicMap = new HashMap<>();
            // 有变动参数且有财务卡片的实物卡片id
            Set<Long> dynRealCardIds = new HashSet<>(10);
            for (DynamicObject dynamicCard : dynamicCards) {
                Object realCardId = dynamicCard.get("realcard");
                Date date = dynamicCard.getDate("date");
                if (!dynamicMap.containsKey(realCardId) || dynamicMap.get(realCardId).compareTo(date) > 0) {
                    dynamicMap.put(realCardId, date);
                }
                if ("fa_card_fin".equalsIgnoreCase(dynamicCard.getString("entityname")) && !dynRealCardIds.contains(realCardId)) {
                    dynRealCardIds.add(Long.parseLong(realCardId.toString()));
                }
            }

            // 判断卡片账属期间是否有期初数据，有期初累计折旧或期初减值的视为期初卡片
            Set<Long> newWithInitMasterSet = getNewWithInitMasterSet(realMasterId2ClrValueMap.keySet());
            for (DepreAlgoInter depreCard : depreCardLst) {
                if (dynamicMap.containsKey(depreCard.getRealCard().get("masterid"))) {
                    depreCard.setDynamicBeginDate(dynamicMap.get(depreCard.getRealCard().get("masterid")));
                }
                if (newWithInitMasterSet.contains(depreCard.getRealCard().get("masterid"))) {
                    depreCard.setInitFromFinCard(true);
                }
            }
        } else {
            if (depreCardLstPa == null) {
                return new ArrayList<>();
            }
            depreCardLst = depreCardLstPa;
            for (DepreAlgoInter depreCard : depreCardLst) {
                DynamicObject finCard = depreCard.getFinCard();
                finCard.set("monthdepre", BigDecimal.ZERO);
                finCard.set("addidepreamount", BigDecimal.ZERO);
            }
        }


        // The catch only rethrows, so the first card failure or the collected alerts reach the
        // caller unchanged.
        try {
            for (DepreAlgoInter depreCard : depreCardLst) {
                try {
                    depreCard.depre();
                } catch (Exception e) {
                    throw e;
                }
                depreLogger.log("assetNumber", depreCard);
            }
            StringBuilder alterSb = new StringBuilder();
            int num = 0;
            for (DepreAlgoInter depreCard : depreCardLst) {
                if (!StringUtils.isEmpty((depreCard.getAlterStr()))) {
                    alterSb.append(depreCard.getAlterStr());
                    num++;
                }
                if (num > 99) {
                    break;// 最多拼接100条提示信息
                }
            }
            if (alterSb.length() > 0) {
                throw new KDBizException(alterSb.toString());
            }
        } catch (Exception e) {
            throw e;
        }
        return depreCardLst;
    }


    /**
     * Does the same preparation as the clear-value mode of depreClearValue2Restartbill but stops
     * before depre(). Monthly depreciation and additional depreciation are zeroed on every card,
     * and the prepared list is returned. An empty or null map returns an empty list.
     */
    public List<DepreAlgoInter> depreClearValue2RestartbillInitOnly(Map<Long, ClearValue> realMasterId2ClrValueMap) {
        List<DepreAlgoInter> depreCardLst = null;
        if (realMasterId2ClrValueMap != null && realMasterId2ClrValueMap.size() > 0) {
            depreCardLst = getDepreCardList4ClearRestart(realMasterId2ClrValueMap);
            String fields = String.join(",", "realcard", "date", "entityname");
            QFilter[] filters = new QFilter[] {new QFilter("assetbook", "=", book.getPkValue()), new QFilter("date", "<=", curPeriod.getDate("endDate")),
                new QFilter("realcard", "in", realMasterId2ClrValueMap.keySet())};
            DynamicObjectCollection dynamicCards = QueryServiceHelper.query("fa_card_dynamic", fields, filters);

            // 卡号, 动态开始日期
            Map<Object, Date> dynamicMap = new HashMap<>();
            // 有变动参数且有财务卡片的实物卡片id
            Set<Long> dynRealCardIds = new HashSet<>(10);
            for (DynamicObject dynamicCard : dynamicCards) {
                Object realCardId = dynamicCard.get("realcard");
                Date date = dynamicCard.getDate("date");
                if (!dynamicMap.containsKey(realCardId) || dynamicMap.get(realCardId).compareTo(date) > 0) {
                    dynamicMap.put(realCardId, date);
                }
                if ("fa_card_fin".equalsIgnoreCase(dynamicCard.getString("entityname")) && !dynRealCardIds.contains(realCardId)) {
                    dynRealCardIds.add(Long.parseLong(realCardId.toString()));
                }
            }

            // 判断卡片账属期间是否有期初数据，有期初累计折旧或期初减值的视为期初卡片
            Set<Long> newWithInitMasterSet = getNewWithInitMasterSet(realMasterId2ClrValueMap.keySet());

            for (DepreAlgoInter depreCard : depreCardLst) {
                if (dynamicMap.containsKey(depreCard.getRealCard().get("masterid"))) {
                    depreCard.setDynamicBeginDate(dynamicMap.get(depreCard.getRealCard().get("masterid")));
                }
                if (newWithInitMasterSet.contains(depreCard.getRealCard().get("masterid"))) {
                    depreCard.setInitFromFinCard(true);
                }
            }

            for (DepreAlgoInter depreCard : depreCardLst) {
                DynamicObject finCard = depreCard.getFinCard();
                finCard.set("monthdepre", BigDecimal.ZERO);
                finCard.set("addidepreamount", BigDecimal.ZERO);
            }
            return depreCardLst;
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * 初始化双倍余额递减法卡片的期初累计折旧和各业务期间的累计折旧
     *
     * @param realNumber2AccumDepre
     *            realNumber2InitAccumDepre
     * @param realNumber2BizperiodidAccumDepre
     * @param depreCardLst
     */
    private void initDoubleSubInfo(Map<String, BigDecimal> realNumber2AccumDepre, Map<String, Map<Long, BigDecimal>> realNumber2BizperiodidAccumDepre, List<DepreAlgoInter> depreCardLst) {
        Set<String> doubleSubtractRealNumberSet = new HashSet<>(depreCardLst.size());
        Map<Long, DynamicObject> depreMethodId2DyMap = new HashMap<>(8);
        for (DepreAlgoInter depreCard : depreCardLst) {
            Long depreMethodId = depreCard.getFinCard().getLong("depreMethod_id");
            if (depreMethodId == null || depreMethodId == 0L) {
                continue;
            }
            DynamicObject depremethodObj = depreMethodId2DyMap.get(depreMethodId);
            if (depremethodObj == null) {
                if (depreMethodId2DyMap.containsKey(depreMethodId)) {
                    continue;
                }
                depremethodObj = BusinessDataServiceHelper.loadSingleFromCache(depreMethodId, "fa_depremethod");
                depreMethodId2DyMap.put(depreMethodId, depremethodObj);
            }
            if (depremethodObj != null) {
                String type = depremethodObj.getString("type");
                if (type.equals("4")) {
                    doubleSubtractRealNumberSet.add(depreCard.getCardNumber());
                }
            }
        }
        /** key number, value accumdepre或者initaccumdepre */
        if (doubleSubtractRealNumberSet.size() > 0) {
            QFilter[] selectAccmDepreFilters =
                new QFilter[] {new QFilter("number", "in", doubleSubtractRealNumberSet), new QFilter("org", "in", org.getLong("id")), new QFilter("depreuse", "=", depreUse.get("id"))};
                DynamicObjectCollection finAccumDepreList =
                    QueryServiceHelper.query("fa_card_fin", selectAccmDepreFields, selectAccmDepreFilters, "number,bizperiod asc");
            Long preBizPeriodId = null;
            Set<String> numberSet = new HashSet<>(doubleSubtractRealNumberSet.size());
            for (DynamicObject finAccumDepreDy : finAccumDepreList) {
                String realNumber = finAccumDepreDy.getString("number");
                Long periodId = finAccumDepreDy.getLong("period");
                Long bizPeriodId = finAccumDepreDy.getLong("bizperiod");
                Long endPeriodId = finAccumDepreDy.getLong("endperiod");
                BigDecimal accumDepre = finAccumDepreDy.getBigDecimal("accumdepre");
                String number = finAccumDepreDy.getString("number");
                if (numberSet.add(number)) {
                    preBizPeriodId = null;
                }
                // A row with both period and business period 0 overwrites the opening value with
                // its accumdepre.
                if (periodId == 0L && bizPeriodId == 0L) {// 初始卡片，这样处理，可能有期初数据
                    realNumber2AccumDepre.put(realNumber, accumDepre);
                } else if (periodId.longValue() == bizPeriodId.longValue() && periodId.longValue() == endPeriodId.longValue()) {
                    // 上线期间
                    realNumber2AccumDepre.put(realNumber, accumDepre);
                } else if (periodId.longValue() == bizPeriodId.longValue() && periodId.longValue() != endPeriodId.longValue()) {
                    BigDecimal monthDepre = finAccumDepreDy.getBigDecimal("monthdepre");
                    accumDepre = accumDepre.subtract(monthDepre);
                    if (!realNumber2AccumDepre.containsKey(realNumber)) {
                        realNumber2AccumDepre.put(realNumber, accumDepre);
                    }
                    Map<Long, BigDecimal> bizperiodidAccumDepre = realNumber2BizperiodidAccumDepre.get(number);
                    if (bizperiodidAccumDepre == null) {
                        bizperiodidAccumDepre = new HashMap<>(20);
                        realNumber2BizperiodidAccumDepre.put(realNumber, bizperiodidAccumDepre);
                    }
                    bizperiodidAccumDepre.put(bizPeriodId, accumDepre);
                    preBizPeriodId = bizPeriodId;
                } else {
                    // Later versions record their accumdepre and fill skipped periods backwards.
                    // For example, rows for P3 and then P6 give P5 and P4 the value of P3. The
                    // loop walks back one period at a time while the id found is greater than the
                    // last recorded business period id.
                    Map<Long, BigDecimal> bizperiodidAccumDepre = realNumber2BizperiodidAccumDepre.get(number);
                    if (bizperiodidAccumDepre == null) {
                        bizperiodidAccumDepre = new HashMap<>(20);
                        realNumber2BizperiodidAccumDepre.put(realNumber, bizperiodidAccumDepre);
                    }
                    bizperiodidAccumDepre.put(bizPeriodId, accumDepre);
                    // 中间无卡片的期间沿用上一业务期间的累计折旧
                    Long preBizPeriodIdTemp = getPeriodGroup().getPeriodId(bizPeriodId, -1);
                    while (preBizPeriodIdTemp != null && preBizPeriodId != null && preBizPeriodIdTemp > preBizPeriodId) {
                        bizperiodidAccumDepre.put(preBizPeriodIdTemp, bizperiodidAccumDepre.get(preBizPeriodId));
                        preBizPeriodIdTemp = getPeriodGroup().getPeriodId(preBizPeriodIdTemp, -1);
                    }
                    preBizPeriodId = bizPeriodId;
                }
            }
            // Prediction results are keyed by strings whose third "_" segment is a period id; for
            // example, "a_b_1001" yields 1001. For each number with a predicted value, its
            // accumdepre is added only when no history value exists for that period.
            if (predictResultMap != null && predictResultMap.size() > 0 && numberSet.size() > 0) {
                for (Map.Entry<String, Map<String, Map<String, Object>>> entry : predictResultMap.entrySet()) {
                    String key = entry.getKey();
                    Map<String, Map<String, Object>> number2valueMap = entry.getValue();
                    String[] queryPeriodIdArr = key.split("_");
                    String queryPeriodIdStr = queryPeriodIdArr[2];
                    Long queryPeriodId = Long.parseLong(queryPeriodIdStr);
                    for (String number : numberSet) {
                        Map<Long, BigDecimal> bizperiodidAccumDepre = realNumber2BizperiodidAccumDepre.computeIfAbsent(number, k -> new HashMap<>(20));
                        Map<String, Object> valueMap = number2valueMap.get(number);
                        if (valueMap != null && bizperiodidAccumDepre.get(queryPeriodId) == null) {
                            bizperiodidAccumDepre.put(queryPeriodId, (BigDecimal)valueMap.get("accumdepre"));
                        }
                    }
                }
            }
        }
    }

    /**
     * Picks cards whose real card has source flag DISPATCH and whose financial account date falls
     * in the current period. Each of their real card ids is mapped to the dispatch date of its
     * source dispatch-in bill. A bill that is not found leaves a null date, which callers skip.
     */
    private Map<Long, Date> updateRealCarIdToDisptDateMap(List<DepreAlgoInter> depreCardLst) {
        // 本期调入卡片：实物卡片ID到调入日期
        Map<Long, Date> realIdToDisptDateMap = new HashMap<>(12);
        // 调入卡片调入单ID
        Set<Long> disptBillIds = new HashSet<>();
        // 调入卡片关系
        Map<Long, Long> realCardIdTodisptBillId = new HashMap<>();
        for (DepreAlgoInter depreCard : depreCardLst) {
            DynamicObject finCard = depreCard.getFinCard();
            DynamicObject realCard = finCard.getDynamicObject("realcard");
            String sourceflag = realCard.getString("sourceflag");
            Date finAccountDate = depreCard.getFinCard().getDate("finaccountDate");
            boolean fromDispatch = sourceflag.equals(SourceFlagEnum.DISPATCH.name()) && getPeriodGroup().dateCmpToPeriod(finAccountDate, getCurPeriod()) == 0;
            if (fromDispatch) {
                Long srcbillid = realCard.getLong("srcbillid");
                disptBillIds.add(srcbillid);
                realCardIdTodisptBillId.put(realCard.getLong("id"), srcbillid);
            }
        }

        String selectFields = Fa.comma("id", "dispatchdate");
        QFilter[] filters = new QFilter[] {new QFilter("id", "in", disptBillIds)};
        // 记录调入日期
        Map<Long, Date> disptBillIdToDate = new HashMap<>();
        DynamicObjectCollection dispatchBills = QueryServiceHelper.query("fa_dispatch_in", selectFields, filters);
        for (DynamicObject dispatchBill : dispatchBills) {
            Long dispatchId = dispatchBill.getLong("id");
            Date dispatchDate = dispatchBill.getDate("dispatchdate");
            disptBillIdToDate.put(dispatchId, dispatchDate);
        }

        for (Map.Entry<Long, Long> realIdTodisptIdEntry : realCardIdTodisptBillId.entrySet()) {
            Long realId = realIdTodisptIdEntry.getKey();
            Long disptId = realIdTodisptIdEntry.getValue();
            Date dispatchDate = disptBillIdToDate.get(disptId);
            realIdToDisptDateMap.put(realId, dispatchDate);
        }
        return realIdToDisptDateMap;
    }

    /**
     * Sends one batched UPDATE. Each card's getUpdateDBParam array must supply the fourteen set
     * values and then the FID, in this column order.
     */
    private void updateDB(List<DepreAlgoInter> depreCardLst) {
        String sql =
            "UPDATE T_FA_CARD_FIN SET FMONTHDEPRE=?,fhisadddepreamt=?,FDEPRERATE=?,FDEPREDAMOUNT=?,FADDIDEPREAMOUNT=?,FACCUMDEPRE=?,FADDUPYEARDEPRE=?,FNETWORTH=?,FNETAMOUNT=?,FISNEEDDEPRE=?,fmonthorigvalchg=?,fmonthdeprechg=?,fyearorigvalchg=?,fmonthaccumdeprechg=? WHERE FID=?";
        int cardSize = depreCardLst.size();
        List<Object[]> params = new ArrayList<>(cardSize);
        for (int i = 0; i < cardSize; i++) {
            params.add(depreCardLst.get(i).getUpdateDBParam());
        }
        DB.executeBatch(DBRoute.of("fa"), sql, params);
    }

    /**
     * Only the restart columns are zeroed, for every fin id gathered in getDepreCardList, through
     * one IN list statement.
     */
    private void updateDB4Restart(Set<Long> restartDepreSet2Zero) {
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("UPDATE T_FA_CARD_FIN SET frestartaddeddepre=0,frestartdepreamount=0 WHERE ", new Object[0]);
        sqlBuilder.appendIn("FID", restartDepreSet2Zero.toArray());
        DB.execute(DBRoute.of("fa"), sqlBuilder);
    }

    /**
     * 更新本月无需开始折旧卡片
     *
     * @param noEnterWkMaxFinSet
     * @param noEnterWkDepreCardSet
     */
    private void updateDB4NoEnterWk(List<DynamicObject> noEnterWkMaxFinSet, List<DepreAlgoInter> noEnterWkDepreCardSet) {
        List<Object> maxFinPks = new ArrayList<>(noEnterWkMaxFinSet.size());
        for (DynamicObject maxFin : noEnterWkMaxFinSet) {
            maxFinPks.add(maxFin.getPkValue());
        }
        DynamicObjectType finDyType = getFinCardSubEntityType();
        DeleteServiceHelper.delete(finDyType, maxFinPks.toArray());
        for (DynamicObject maxFin : noEnterWkMaxFinSet) {
            maxFin.set("bizperiod", curPeriod);
            maxFin.getDataEntityType().setDirty(maxFin, true);
        }
        SaveServiceHelper.save(noEnterWkMaxFinSet.toArray(new DynamicObject[1]));

        String sql = "UPDATE T_FA_CARD_FIN SET FMONTHDEPRE=0,FDEPRERATE=0,FADDIDEPREAMOUNT=0,FISNEEDDEPRE=0,fbizperiodid=?,fmonthorigvalchg=0,fmonthdeprechg=0,fyearorigvalchg=0 WHERE FID=?";
        if (curPeriod.getInt("periodnumber") == 1) {
            sql = "UPDATE T_FA_CARD_FIN SET FMONTHDEPRE=0,FDEPRERATE=0,FADDIDEPREAMOUNT=0,FADDUPYEARDEPRE=0,FISNEEDDEPRE=0,fbizperiodid=?,fmonthorigvalchg=0,fmonthdeprechg=0,fyearorigvalchg=0 WHERE FID=?";
        }

        List<Object[]> params = new ArrayList<>(noEnterWkDepreCardSet.size());
        for (DepreAlgoInter noEnterWkDepreCard : noEnterWkDepreCardSet) {
            params.add(new Object[] {curPeriod.getLong("id"), noEnterWkDepreCard.getFinCard().get("id")});
        }
        DB.executeBatch(DBRoute.of("fa"), sql, params);
    }

    private void updateNoNeedDepre(List<DepreAlgoInter> noNeedDepreLst) {
        // Marks these cards as not needing depreciation without touching their amounts.
        String sql = "UPDATE T_FA_CARD_FIN SET FISNEEDDEPRE=? WHERE FID=?";
        int cardSize = noNeedDepreLst.size();
        List<Object[]> params = new ArrayList<>(cardSize);
        for (int i = 0; i < cardSize; i++) {
            params.add(new Object[] {false, noNeedDepreLst.get(i).getFinCard().get("id")});
        }
        DB.executeBatch(DBRoute.of("fa"), sql, params);
    }

    private List<DepreAlgoInter> getDepreCardList(Set<Long> finCardIdSet) {
        // Prediction overload. No restart set or back-link map is passed, and both are
        // null-checked in the callee. The clone map is also null, but it is only written when
        // updateDB is true, which is false here.
        return getDepreCardList(finCardIdSet, new HashMap(), new FaCopyFinCardService(true, true), false, new HashMap(), null, null, null, false);
    }

    /**
     * 
     * @param finCardIdSet
     * @param prevFinCardMap
     * @param copycard
     * @param clearPreDepre
     * @param initOriginalCopyMap
     * @param restartDepreSet2Zero
     * @param back2LastCardIdMap
     * @param updateDB
     * @return
     */
    private List<DepreAlgoInter> getDepreCardList(Set<Long> finCardIdSet, Map<Long, DynamicObject> prevFinCardMap, FaCopyFinCardService copycard, boolean clearPreDepre,
        Map<Object, Object> initOriginalCopyMap, Set<Long> restartDepreSet2Zero, Map<Object, Object> back2LastCardIdMap, Map<Long, DynamicObject> realId2MaxFinMap, boolean updateDB) {
        DynamicObjectType subType = getFinCardSubEntityType();
        /* step1.卡片 */
        List<DynamicObject> depreCardsList = new ArrayList<>();
        Set<Long> selectFromDBfinCardIdSet = new HashSet<>();
        // Prediction cards replace database loads by id, and only the missing ids are read from
        // the database.
        if (predictPrefinCardMap != null && predictPrefinCardMap.size() > 0) {
            for (Long finCardId : finCardIdSet) {
                DynamicObject finCard = predictPrefinCardMap.get(finCardId);
                if (finCard != null) {
                    depreCardsList.add(finCard);
                } else {
                    selectFromDBfinCardIdSet.add(finCardId);
                }
            }
        } else {
            selectFromDBfinCardIdSet = finCardIdSet;
        }
        if (selectFromDBfinCardIdSet != null && selectFromDBfinCardIdSet.size() > 0) {
            // Loads the full fin card field set through the cached sub entity type.
            DynamicObject[] fromDBfinCards = BusinessDataReader.load(selectFromDBfinCardIdSet.toArray(), subType, false);
            depreCardsList.addAll(Arrays.asList(fromDBfinCards));
        }
        long curPeriodId = curPeriod.getLong("id");
        // 取到卡片后校验，如果账簿的最大期间小于当期，需要进行期间推进 + 拷贝财务卡片
        /** 卡片批量ID */
        long[] copyFinIds = DBServiceHelper.genLongIds("t_fa_card_fin", depreCardsList.size());
        int i = 0;
        CloneUtils cloneUtils = new CloneUtils(true, false);
        for (DynamicObject finCard : depreCardsList) {
            DynamicObject prevFinCard = null;
            // A card whose business period is before the current one is moved forward. When
            // updating, a raw clone is kept and a history copy is prepared with endperiod set to
            // the current period, a new id and the current time. The in-memory card then has its
            // monthly, restart and change amounts zeroed. Cards already in the current period keep
            // their stored amounts.
            if (finCard.getLong("bizPeriod_id") < curPeriodId) {
                if(updateDB){
                    DynamicObject cloneFin = (DynamicObject)cloneUtils.clone(finCard);
                    realId2MaxFinMap.put(finCard.getLong("realcard_id"), cloneFin);
                    prevFinCard = copycard.clone(subType, finCard);
                    prevFinCard.set("endperiod", curPeriod);
                    prevFinCard.set("id", copyFinIds[i++]);
                    prevFinCard.set("createtime", new Date());
                    prevFinCardMap.put(finCard.getLong("realcard_id"), prevFinCard);
                }
                finCard.set("monthdepre", BigDecimal.ZERO);
                finCard.set("addidepreamount", BigDecimal.ZERO);
                // Records the fin id only when a restart amount was nonzero, so updateDB4Restart
                // touches just the rows that change.
                if (restartDepreSet2Zero != null
                    && (finCard.getBigDecimal("restartaddeddepre").compareTo(BigDecimal.ZERO) != 0 || finCard.getBigDecimal("restartdepreamount").compareTo(BigDecimal.ZERO) != 0)) {
                    restartDepreSet2Zero.add(finCard.getLong("id"));
                }
                finCard.set("restartaddeddepre", BigDecimal.ZERO);
                finCard.set("restartdepreamount", BigDecimal.ZERO);
                // 变动折旧付记值
                finCard.set("monthdeprechg", BigDecimal.ZERO);
                // 变动折旧额付记值
                finCard.set("monthdepamtchg", BigDecimal.ZERO);
                // At the first period of a year, year-to-date depreciation starts again from zero.
                if (this.curPeriod.getInt("periodnumber") == 1) {
                    finCard.set("addupyeardepre", BigDecimal.ZERO);
                }
                if (prevFinCard != null) {
                    if (back2LastCardIdMap != null) {
                        back2LastCardIdMap.put(prevFinCard.getLong("id"), finCard.getPkValue());
                    }
                    // A copy from a card whose business period was 0 is recorded for the
                    // original-id update done after saving.
                    long bizPeriodId = prevFinCard.getLong(Fa.id("bizperiod"));
                    if (bizPeriodId == 0L) {
                        initOriginalCopyMap.put(prevFinCard.getPkValue(), finCard.getPkValue());
                    }
                }
            }
        }
        Set<Object> realCardIdSet = new HashSet<>(depreCardsList.size());
        for (DynamicObject finCard : depreCardsList) {
            realCardIdSet.add(finCard.getLong("realcard_id"));
        }
        // Real cards are read with the fixed field list from getReadCardSubEntityType.
        DynamicObjectType entityType = (DynamicObjectType)objPool.get("fa_card_real", "fa_card_real_subType", this::getReadCardSubEntityType);
        DynamicObject[] realCards = BusinessDataReader.load(realCardIdSet.toArray(), entityType, true);
        Map<Object, DynamicObject> realCardMap = new HashMap<>(realCards.length);
        Set<Object> realcardMasterISet = new HashSet<>(realCards.length);
        for (DynamicObject realCard : realCards) {
            realCardMap.put(realCard.getPkValue(), realCard);
            realcardMasterISet.add(realCard.get("masterid"));
        }
        // step3.业务记录
        Map<Object, List<FaBizInfo>> bizDataMap = getBizInfoPool().getBizData(realcardMasterISet);
        List<DepreAlgoInter> depreCardList = new ArrayList<>(depreCardsList.size());
        for (DynamicObject finCard : depreCardsList) {
            DynamicObject realCardDo = realCardMap.get(finCard.getLong("realcard_id"));
            // A fin card without its real card aborts the whole run with the card number in the
            // message.
            if (realCardDo == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("卡片“%s”不存在对应的实物卡片。", "DepreBook_1", "fi-fa-business", new Object[0]), finCard.getString("number")));
            }

            finCard.set("realcard", realCardDo);
            // 按折旧方法类型区分按日折旧和按期折旧
            Long depreMethodId = finCard.getLong("depremethod_id");
            String depreMethodType = depreMethodId2TypeMap.get(depreMethodId);
            DepreAlgoInter card = null;
            // Method types in DepreMethod.DAYDEPRE_SET get the day-based algorithm; an unknown or
            // missing type falls back to DepreCard.
            if (depreMethodType != null && DepreMethod.DAYDEPRE_SET.contains(depreMethodType)) {
                card = new DayDepreCard(finCard, this);
            } else {
                card = new DepreCard(finCard, this);
            }
            card.setClearPreDepre(clearPreDepre);
            // Only day-based cards receive the clearing business date, taken from
            // realMasterId2ClearBizdate by master id.
            if (depreMethodType != null && DepreMethod.DAYDEPRE_SET.contains(depreMethodType)) {
                Date bizDate = realMasterId2ClearBizdate.get(finCard.getLong("realcardmasterid"));
                if (bizDate != null) {
                    card.setClearPreBizDate(bizDate);
                }
            }
            card.setIgnoreUseStatus(this.ignoreUseStatus);
            List<FaBizInfo> bizInfoLst = null;
            if (bizDataMap != null) {
                bizInfoLst = bizDataMap.get(finCard.get("realcard.masterid"));
            }
            // A card without business records gets an empty list rather than null.
            if (bizInfoLst == null) {
                bizInfoLst = new ArrayList<>(16);
            }
            card.setBizInfoLst(bizInfoLst);

            depreCardList.add(card);
        }
        return depreCardList;
    }

    /**
     * 读取本期财务卡片并写入清理值
     * 
     * @param realMasterId2ClrValueMap
     * @return
     */
    private List<DepreAlgoInter> getDepreCardList4ClearRestart(Map<Long, ClearValue> realMasterId2ClrValueMap) {
        DynamicObjectType subType = getFinCardSubEntityType();
        /* step1.读取cardBox */
        List<DynamicObject> depreCardsList = new ArrayList<DynamicObject>();
        long curPeriodId = curPeriod.getLong("id");
        if (realMasterId2ClrValueMap.size() > 0) {
            QFilter[] finFilters = new QFilter[] {new QFilter("realcardmasterid", "in", realMasterId2ClrValueMap.keySet()), new QFilter("bizperiod", "=", curPeriodId),
                new QFilter("originaldata", "=", false)};
            List<Object> finIdList = QueryServiceHelper.queryPrimaryKeys("fa_card_fin", finFilters, null, 100000);
            if (finIdList == null || finIdList.size() == 0) {
                return new ArrayList<DepreAlgoInter>(1);
            }
            DynamicObject[] fromDBfinCards = BusinessDataReader.load(finIdList.toArray(), subType, false);
            if (fromDBfinCards == null || fromDBfinCards.length == 0) {
                return new ArrayList<DepreAlgoInter>(1);
            }
            depreCardsList.addAll(Arrays.asList(fromDBfinCards));
        }
        // 重启心跳线不需要拷贝卡片，直接更新本期的卡片
        Set<Object> realCardIdSet = new HashSet<>(depreCardsList.size());
        for (DynamicObject finCard : depreCardsList) {
            realCardIdSet.add(finCard.getLong("realcard_id"));
        }
        DynamicObjectType entityType = (DynamicObjectType)objPool.get("fa_card_real", "fa_card_real_subType", this::getReadCardSubEntityType);
        DynamicObject[] realCards = BusinessDataReader.load(realCardIdSet.toArray(), entityType, true);
        Map<Object, DynamicObject> realCardMap = new HashMap<>(realCards.length);
        for (DynamicObject realCard : realCards) {
            realCardMap.put(realCard.getPkValue(), realCard);
        }
        List<DepreAlgoInter> depreCardList = new ArrayList<>(depreCardsList.size());
        for (DynamicObject finCard : depreCardsList) {
            DynamicObject realCardDo = realCardMap.get(finCard.getLong("realcard_id"));
            if (realCardDo == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("卡片“%s”不存在对应的实物卡片。", "DepreBook_1", "fi-fa-business", new Object[0]), finCard.getString("number")));
            }
            finCard.set("realcard", realCardDo);
            // 把清理值数据放到fincard
            Long realCardMasterId = finCard.getLong("realcardmasterid");
            ClearValue clearValue = realMasterId2ClrValueMap.get(realCardMasterId);
            if (clearValue == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("卡片“%s”没有清理参数。", "DepreBook_7", "fi-fa-business", new Object[0]), finCard.getString("number")));
            }
            finCard.set("originalval", clearValue.getClearAssetvalue());// 原值
            finCard.set("accumdepre", clearValue.getClearAddupdepre());// 累计折旧
            finCard.set("decval", clearValue.getClearDecval());// 累计减值准备
            finCard.set("preresidualval", clearValue.getClearPreresidualval());// 累计预残值

            finCard.set("monthdepre", BigDecimal.ZERO);
            finCard.set("addidepreamount", BigDecimal.ZERO);
            //重启心跳线不涉及按日折旧
            DepreAlgoInter card = new DepreCard(finCard, this);
            card.setClearPreDepre(clearPreDepre);
            List<FaBizInfo> bizInfoLst = new ArrayList<>(16);
            card.setBizInfoLst(bizInfoLst);
            depreCardList.add(card);
        }
        return depreCardList;
    }

    private DynamicObject getAssetCategory(Long assetCatId) {
        // Asset categories are queried once per id and then served from objPool.
        return (DynamicObject)objPool.get(assetCatId, "fa_assetcategory", this::objToAssetCat);
    }

    /**
     * Returns the category's long number, or null when no category row is found.
     */
    public String getAssetCatLongNumber(long assetCatId) {
        DynamicObject assetCat = getAssetCategory(assetCatId);
        return assetCat != null ? assetCat.getString("longnumber") : null;
    }

    private DynamicObject objToAssetCat(Object assetCategoryId) {
        DynamicObject assetCategoryObj = QueryServiceHelper.queryOne("fa_assetcategory", "id, longnumber", new QFilter("id", "=", assetCategoryId).toArray());
        return assetCategoryObj;
    }

    private DynamicObjectType getFinCardSubEntityType() {
        // The fin card sub type is built once, covering every field of fa_card_fin, and then
        // reused from objPool.
        return (DynamicObjectType)objPool.get("fa_card_fin", "fa_card_fin_subType", this::_getFinCardSubEntityType);
    }

    private DynamicObjectType _getFinCardSubEntityType(Object entityName) {
        Set<String> selector = EntityMetadataCache.getDataEntityType("fa_card_fin").getFields().keySet();
        return EntityMetadataCache.getSubDataEntityType("fa_card_fin", selector);
    }

    /**
     * The field set read for real cards. Card algorithms can only rely on these properties of the
     * real card.
     */
    private DynamicObjectType getReadCardSubEntityType(Object entityName) {
        Set<String> selector = new HashSet<>();
        selector.add("id");
        selector.add("masterid");
        selector.add("assetcat");
        selector.add("usestatus");
        selector.add("headusedept");
        selector.add("realaccountdate");
        selector.add("sourceflag");
        selector.add("sourceentryid");
        selector.add("srcbillid");
        selector.add("bizstatus");
        selector.add("number");
        return EntityMetadataCache.getSubDataEntityType("fa_card_real", selector);
    }

    /**
     * Prints a tree of Tuple and List values to fileLogger, adding two spaces per nesting level. A
     * Tuple whose value is a List prints its label and then the children. For example, Tuple("a",
     * [Tuple("b", 1)]) prints "a" and then "  b: 1". Values that are neither Tuple nor List are
     * ignored.
     */
    private void print(String prefix, Object obj) {
        String TAB = "  ";
        if (obj instanceof Tuple) {
            Tuple<String, Object> tuple = (Tuple<String, Object>)obj;
            String msg = tuple.item1;
            Object value = tuple.item2;
            if (value instanceof List) {
                fileLogger.info(String.format("%s%s", prefix, msg));
                print(prefix + TAB, value);
            } else {
                fileLogger.info(String.format("%s%s: %s", prefix, msg, value.toString()));
            }
        } else if (obj instanceof List) {
            List lst = (List)obj;
            for (Object value : lst) {
                print(prefix, value);
            }
        }
    }

    public DynamicObject getDepreUse() {
        return depreUse;
    }

    public PeriodGroup getPeriodGroup() {
        return periodGroup;
    }

    public DynamicObject getCurPeriod() {
        return curPeriod;
    }

    public DynamicObject getOrg() {
        return org;
    }

    public List<Tuple<String, DynamicObject>> getAssetPolicyCache() {
        return assetPolicyCache;
    }

    public DynamicObject getBook() {
        return book;
    }

    public boolean isAnalyzeMode() {
        return analyzeMode;
    }

    /**
     * Switches to the analysis logger and turns analyze mode on; there is no way to switch back.
     */
    public void setAnalyzeMode() {
        this.depreLogger = new DepreLogger4Analyze(this);
        this.analyzeMode = true;
    }

    public DepreLogger getLogger() {
        return depreLogger;
    }

    public BigDecimal getYearPeriodCount() {
        return yearPeriodCount;
    }

    public DynamicObject getEnablePeriod() {
        return enablePeriod;
    }

    public FaBizInfoPool getBizInfoPool() {
        return bizInfoPool;
    }

    public Date getDepreEndDate() {
        return depreEndDate;
    }

    public void setDepreEndDate(Date depreEndDate) {
        this.depreEndDate = depreEndDate;
    }

    /**
     * Returns null for real cards not found by readDispatchIn.
     */
    public Date getSrcFinAccountDate(Object srcRealCardId) {
        return dispatchOutFinDateCache.get(srcRealCardId);
    }

    public Map<String, BigDecimal> getCardtoworkloadMap() {
        return cardtoworkloadMap;
    }

    public void setCardtoworkloadMap(Map<String, BigDecimal> cardtoworkloadMap) {
        this.cardtoworkloadMap = cardtoworkloadMap;
    }

    public boolean isClearPreDepre() {
        return clearPreDepre;
    }

    public void setClearPreDepre(boolean clearPreDepre) {
        this.clearPreDepre = clearPreDepre;
    }

    public Date getBeginDate() {
        return beginDate;
    }

    public void setBeginDate(Date beginDate) {
        this.beginDate = beginDate;
    }

    public Set<Long> getNoEnterWkRealSet() {
        return noEnterWkRealSet;
    }

    public void setNoEnterWkRealSet(Set<Long> noEnterWkRealSet) {
        this.noEnterWkRealSet = noEnterWkRealSet;
    }

    public boolean isHasValueDepreIsNetamountLargePreresidualval() {
        return hasValueDepreIsNetamountLargePreresidualval;
    }

    public boolean isClearValueDepre() {
        return clearValueDepre;
    }

    public void setClearValueDepre(boolean clearValueDepre) {
        this.clearValueDepre = clearValueDepre;
    }

    public Long getClearValuePeriodId() {
        return clearValuePeriodId;
    }

    public void setClearValuePeriodId(Long clearValuePeriodId) {
        this.clearValuePeriodId = clearValuePeriodId;
    }

    public boolean isIgnoreUseStatus() {
        return ignoreUseStatus;
    }

    public void setIgnoreUseStatus(boolean ignoreUseStatus) {
        this.ignoreUseStatus = ignoreUseStatus;
    }

    /**
     * Moves the book to another period: depreEndDate is normalized with Fa.getDFDate and init
     * rebuilds the period state. The workload map and the method types are not reloaded.
     */
    public void initCurPeriod(DynamicObject curPeriod) {
        this.curPeriod = curPeriod;
        this.depreEndDate = Fa.getDFDate(curPeriod.getDate("enddate"));
        init(curPeriod);
    }

    public Map<Long, Date> getRealMasterId2ClearBizdate() {
        return realMasterId2ClearBizdate;
    }

    public void setRealMasterId2ClearBizdate(Map<Long, Date> realMasterId2ClearBizdate) {
        this.realMasterId2ClearBizdate = realMasterId2ClearBizdate;
    }

    public void setReturnLog(boolean isReturnLog) {
        this.isReturnLog = isReturnLog;
    }

    public boolean isReturnLog() {
        return isReturnLog;
    }

    /** 预测时使用 */
    public Map<String, Map<String, Map<String, Object>>> getPredictResultMap() {
        return predictResultMap;
    }

    /** 预测时使用 */
    public void setPredictResultMap(Map<String, Map<String, Map<String, Object>>> predictResultMap) {
        this.predictResultMap = predictResultMap;
    }

}

/*
 * Audits and unaudits asset clearing bills. On audit it first versions the real cards of partly
 * cleared rows, lowering their asset quantity. It then handles, one asset book at a time, each
 * depreciation use that appears on the bill's rows: it copies that book's financial cards through
 * a ClearBillAuditHandler and writes the new financial card id and the backup real card id back
 * onto the rows. After that it refreshes year depreciation, the evaluate values on a source
 * dispatch bill, and the depreciation split. Unaudit runs the mirror path through
 * ClearBillUnAuditHandler and restoreCards. All methods read and write the bill held by the
 * superclass, and the real-card step must run before the per-book loop, whose copies consume its
 * backup-id map.
 */
package kd.fi.fa.business.operate;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.validate.BillStatus;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.DispatchtypeEnum;
import kd.fi.fa.business.SourceFlagEnum;
import kd.fi.fa.business.constants.FaClearSourceEnum;
import kd.fi.fa.business.dao.IFaFinCardDao;
import kd.fi.fa.business.dao.IFaRealCardDao;
import kd.fi.fa.business.dao.factory.FaFinCardDaoFactory;
import kd.fi.fa.business.dao.factory.FaRealCardDaoFactory;
import kd.fi.fa.business.dao.impl.ClearBillAuditHandler;
import kd.fi.fa.business.dao.impl.ClearBillUnAuditHandler;
import kd.fi.fa.business.dao.impl.IBizSetCardDataHandler;
import kd.fi.fa.business.dataasset.DataAssetBizStatusEnum;
import kd.fi.fa.business.depretask.DepreSplitSum;
import kd.fi.fa.business.model.FaClearAjustField;
import kd.fi.fa.business.model.FaPartClearValue;
import kd.fi.fa.business.po.FaCardVersionParameter;
import kd.fi.fa.business.utils.FaBillParamUtils;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.FaCommonUtils;
import kd.fi.fa.business.utils.FaDepreUtil;
import kd.fi.fa.business.utils.FaModiRealStatsUtils;
import kd.fi.fa.business.utils.FaPeriodUtils;
import kd.fi.fa.cache.FaBusinessImportCardThreadCacheUtil;
import kd.fi.fa.common.util.Fa;

/**
 * Supplies the clearing-bill hooks that AbstractFaOpCmd calls: entity name, status pairs,
 * real-card status updates, and the card update and restore steps.
 */
public class FaClearCmd extends AbstractFaOpCmd implements IFaOpCmd {
    /**
     * Financial-card DAO; copyFinCards on audit and restoreCard on unaudit both go through it.
     */
    IFaFinCardDao fCardDao = FaFinCardDaoFactory.getInstance();
    /**
     * Real-card DAO; it versions real cards on audit (copyCards) and restores them on unaudit
     * (restoreCards).
     */
    IFaRealCardDao rCardDao = FaRealCardDaoFactory.getInstance();

    private final static String[] SELECTOR = new String[]{
            "org",
            "cleardate",
            "srcbill",
            "depreuse",
            "realcard",
            "fincard",
            "depreuse",
            "isclearall",
            "decval",
            "clearrate",
            "netamount",
            "preresidualval",
            "assetvalue",
            "addupdepre",
            "clearqty",
            "isclearall",
            "clearsource"
    };

    /**
     * Fin-card field list handed to both copyFinCards and restoreCard, so audit and unaudit touch
     * the same set of fields.
     */
    private final static String[] CLEARBILL_CARD_SELECTOR = new String[]{
            "clearperiod",
            "originalval",
            "monthorigvalchg",
            "yearorigvalchg",
            "monthdeprechg",
            "leasedebtorigin",
            "leasedebtpresent",
            "noconfirmfincost"
    };

    /**
     * Passed with target DELETE on audit; holds CLEAR_ALL and CLEAR_PART.
     */
    private final static List<BizStatusEnum> fromBizStatusAudit = new ArrayList<>(2);
    /**
     * Passed with target CLEAR_ALL on unaudit; holds READY and DELETE, the statuses audit can
     * leave behind.
     */
    private final static List<BizStatusEnum> fromBizStatusUnaudit = new ArrayList<>(2);

    static {
        fromBizStatusAudit.add(BizStatusEnum.CLEAR_ALL);
        fromBizStatusAudit.add(BizStatusEnum.CLEAR_PART);
        fromBizStatusUnaudit.add(BizStatusEnum.READY);
        fromBizStatusUnaudit.add(BizStatusEnum.DELETE);
    }

    public FaClearCmd(Object pk) {
        super(pk);
    }


    @Override
    protected String getEntityName() {
        return "fa_clearbill";
    }

    @Override
    protected BizStatusEnumCombo getBizStatusEnumCombo() {
        return new BizStatusEnumCombo(BizStatusEnum.DELETE, BizStatusEnum.CLEAR_ALL);
    }


    @Override
    protected BillStatusCombo getBillStatusCombo() {
        return new BillStatusCombo(BillStatus.C, BillStatus.A);
    }

    @Override
    protected void auditUpdateRealBizStatus() {
        // Audit order: real-card statuses change first, then data assets. The data-asset step only
        // picks cards whose loaded bizstatus is CLEAR_ALL and sets their data asset to DELETE.
        FaModiRealStatsUtils.update_oneBill_bizStatus(bill, "detail_entry", "realcard", BizStatusEnum.DELETE, fromBizStatusAudit);
        //部分清理，卡片恢复入账、就绪
        FaModiRealStatsUtils.update_clearBill_partBizStatus(bill, BizStatusEnum.READY, BizStatusEnum.DELETE);
        //更新原始凭证为废弃
        updateDataAssetAbandon(BizStatusEnum.CLEAR_ALL, DataAssetBizStatusEnum.DELETE);
    }

    @Override
    protected void unAuditUpdateRealBizStatus() {
        // Mirror of the audit path: the target becomes CLEAR_ALL, partly cleared cards go back to
        // CLEAR_PART/CLEAR_ALL, and data assets of cards whose status reads DELETE return to
        // READY.
        FaModiRealStatsUtils.update_oneBill_bizStatus(bill, "detail_entry", "realcard", BizStatusEnum.CLEAR_ALL, fromBizStatusUnaudit);
        //部分清理，卡片恢复入账、就绪
        FaModiRealStatsUtils.update_clearBill_partBizStatus(bill, BizStatusEnum.CLEAR_PART, BizStatusEnum.CLEAR_ALL);
        updateDataAssetAbandon(BizStatusEnum.DELETE, DataAssetBizStatusEnum.READY);
    }

    /**
     * Collects the srcbillid of every row whose real card has sourceflag DATAASSET and whose
     * bizstatus equals the given status. It then writes the new status to all of them in one
     * UPDATE. The set removes duplicates when one card shows up on several rows, for example one
     * row per depreciation use.
     */
    private void updateDataAssetAbandon(BizStatusEnum bizStatus, DataAssetBizStatusEnum bizStatusEnum) {
        //更新原始凭证为废弃
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("detail_entry");
        Set<Long> dataAssetIds = new HashSet<>(entries.size());
        for (DynamicObject entry : entries) {
            DynamicObject realCard = entry.getDynamicObject("realcard");
            // Both values are compared by enum name. The row's real card must be present, because
            // its properties are read without a null check.
            if (SourceFlagEnum.DATAASSET.name().equals(realCard.getString("sourceflag")) && bizStatus.name().equals(realCard.getString("bizstatus")))
                dataAssetIds.add(realCard.getLong("srcbillid"));
        }
        // When no row qualifies, no SQL runs, so an empty IN list is never built.
        if (dataAssetIds.size() > 0) {
            SqlBuilder updateSqlBuilder = new SqlBuilder();
            updateSqlBuilder.append("UPDATE t_fa_data_asset SET fbizstatus = ?", bizStatusEnum.name())
                    .appendIn(" where fid ", dataAssetIds.toArray());
            DB.execute(DBRoute.of("fa"), updateSqlBuilder);
        }
    }

    @Override
    protected void updateCard() {
        DynamicObject bill = this.bill;
        Map<Long, FaPartClearValue> partClearObjs = new HashMap<>();
        Map<Long, FaClearAjustField> clearAllObjs = new HashMap<>();
        Long orgId = bill.getLong("org_id");
        DynamicObjectCollection assetBooks = FaBizUtils.getAllBookByOrg(orgId);

        // Runs before the book loop. Its result maps a real card id to its backup id; it is passed
        // into copyFinCards and copied onto each row's backrealcard field below.
        Map<Object, Object> realId2BakIdMap = copyPartClearReal(bill, "audit");
        //遍历所有资产账簿
        DynamicObjectCollection clearEntries = bill.getDynamicObjectCollection("detail_entry");
        // Depreciation-use ids that appear on the rows; books whose depreciation use is not among
        // them are skipped.
        Set<Long> entryDepreUseIds = clearEntries.stream().map(v -> v.getLong(Fa.id("depreuse"))).collect(Collectors.toSet());
        for (DynamicObject assetBook : assetBooks) {
            // The book's current period drives both the fin-card version lookup and the audit
            // handler.
            long periodId = assetBook.getLong("curperiod");
            //获取折旧账簿信息
            Long depureId = assetBook.getLong("depreuse");

            //清理卡票据分录没有该资产账簿，则不处理
            if (!entryDepreUseIds.contains(depureId)) {
                continue;
            }
            // partClearObjs is rebuilt for every book, while clearAllObjs keeps the entries from
            // earlier books; both are keyed by fin card id, so each handler sees the values for
            // its own book's cards.
            partClearObjs = new HashMap<>();
            Object[] pks = this.getRealCardPKs(bill, depureId, partClearObjs, clearAllObjs, periodId);
            // pks holds the real card of every row, whatever its depreciation use, so it is empty
            // only when the bill has no rows. In that case the method returns at once and skips
            // the dispatch and re-split steps as well.
            if (FaCommonUtils.isEmpty(pks))
                return;
            //获取变动回调类
            ClearBillAuditHandler handle = new ClearBillAuditHandler(periodId, partClearObjs, clearAllObjs);
            // Lease part-termination bills switch the handler into part-termination mode.
            if(FaClearSourceEnum.LEASE_PARTTERMINATION.name().equals(bill.getString("clearsource")))handle.setIsPartTermination(true);
            //生成卡片
            Map<Long, Map<Long, Long>> mainRealID2FinID = fCardDao.copyFinCards(periodId, depureId, pks, handle, CLEARBILL_CARD_SELECTOR,realId2BakIdMap);

            //设置清理单分录的财务卡片ID和实物卡片clone的ID
            DynamicObjectCollection enties = bill.getDynamicObjectCollection("detail_entry");
            for (DynamicObject entry : enties) {
                Map<Long, Long> depreUse2FinID = mainRealID2FinID.get(entry.getDynamicObject("realcard").getPkValue());
                long curDepreuse = (long) entry.getLong("depreuse_id");
                // Only rows of the book being processed receive this book's new fin card id.
                if (curDepreuse != depureId) continue;
                Long finID = depreUse2FinID.get(curDepreuse);
                if (finID != null) {
                    entry.set("fincard", finID);
                }
                Object realCardId = entry.get("realcard.id");
                Object bakRealId = realId2BakIdMap.get(realCardId);
                if (bakRealId != null) {
                    entry.set("backrealcard", bakRealId);
                }
            }
            // The bill is saved after every book, so the fin card ids written for earlier books
            // are stored even if a later book stops the loop.
            SaveServiceHelper.save(new DynamicObject[]{bill});
            //更新本年度折旧信息
            if (assetBook.getInt("periodNumber") != 1) {
                updateCurPeriodYearDepre(assetBook, orgId);
            }
        }
        String source = this.bill.getString("clearsource");
        // Only bills whose clearsource is DISPATCH push net amounts back to their source dispatch
        // bill.
        if (source != null && "DISPATCH".equals(source)) {
            updateEvaluate(this.bill);
        }
        // When the org's boolean parameter closeMQdepre2syn is on, the depreciation split is
        // recomputed right here.
        if (FaBillParamUtils.getBooleanValueV2(orgId, null, null, "closeMQdepre2syn")) {
            reSplit(this.bill);
        }

    }

    @Override
    protected void restoreCard() {
        DynamicObject clearBill = this.bill;
        Map<Long, FaPartClearValue> partClearObjs = new HashMap<>();
        Map<Long, FaClearAjustField> clearAllObjs = new HashMap<>();
        Long orgId = clearBill.getLong("org_id");
        DynamicObjectCollection assetBooks = FaBizUtils.getAllBookByOrg(orgId);

        // Real-card quantities are restored before any fin card, the reverse of the audit order.
        restorePartClearReal(bill, "unaudit");
        boolean isPartTermination = FaClearSourceEnum.LEASE_PARTTERMINATION.name().equals(bill.getString("clearsource"));
        //遍历所有资产账簿
        DynamicObjectCollection clearEntries = bill.getDynamicObjectCollection("detail_entry");
        Set<Long> entryDepreUseIds = clearEntries.stream().map(v -> v.getLong(Fa.id("depreuse"))).collect(Collectors.toSet());
        for (DynamicObject assetBook : assetBooks) {
            long periodId = assetBook.getLong("curperiod");
            //获取折旧账簿信息
            Long depureId = assetBook.getLong("depreuse");

            //清理卡票据分录没有该资产账簿，则不处理
            if (!entryDepreUseIds.contains(depureId)) {
                continue;
            }
            // Unlike audit, partClearObjs is not rebuilt per book here, so it keeps entries from
            // every book processed so far.
            Object[] pks = this.getRealCardPKs(clearBill, depureId, partClearObjs, clearAllObjs, periodId);
            if (FaCommonUtils.isEmpty(pks))
                return;
            //获取变动回调类
            ClearBillUnAuditHandler handler = new ClearBillUnAuditHandler(partClearObjs, clearAllObjs);
            handler.setIsPartTermination(isPartTermination);
            //反审核清理单，需要恢复之前的生成的财务卡片
            //1、修改本期当前的生成的财务卡片字段的值，2、取上个期间结束时间是本期的结束时间的完整的数据
            fCardDao.restoreCard(periodId, depureId, pks, handler, CLEARBILL_CARD_SELECTOR);

            //更新本年度折旧信息
            if (assetBook.getInt("periodNumber") != 1) {
                updateCurPeriodYearDepre(assetBook, orgId);
            }

        }
        if (FaBillParamUtils.getBooleanValueV2(orgId, null, null, "closeMQdepre2syn")) {
            reSplit(clearBill);
        }
    }

    /**
     * Finds which cleared cards in this book's current period no longer depreciate. It then lets
     * FaDepreUtil update year depreciation for those card numbers across the periods of the year
     * up to the clearing period.
     */
    private void updateCurPeriodYearDepre(DynamicObject assetBook, Long orgId) {
        Long startPeriodId = assetBook.getLong("startperiod");
        List<Object> lessQualsCurPeriodidsInThisYear = FaPeriodUtils.getLessEqualsCuPeriods(this.bill.getDynamicObject("clearperiod"));
        Set<String> allNumbers = new HashSet<>(16);
        DynamicObjectCollection enties = this.bill.getDynamicObjectCollection("detail_entry");
        for (DynamicObject entry : enties) {
            allNumbers.add(entry.getString("number"));
        }
        QFilter[] filters = new QFilter[4];
        filters[0] = new QFilter("org", "=", orgId);
        filters[1] = new QFilter("depreuse", "=", assetBook.getLong("depreuse"));
        filters[2] = new QFilter("bizperiod", "=", assetBook.getLong("curperiod"));
        filters[3] = new QFilter("number", "in", allNumbers);
        // Cards are matched by number within the org, the depreciation use and the book's current
        // period.
        DynamicObjectCollection fins = QueryServiceHelper.query("fa_card_fin", "number,isneeddepre,networth,preresidualval,preusingamount,depredamount", filters);
        Set<String> numbers = new HashSet<>(16);
        for (DynamicObject fin : fins) {
            BigDecimal networth = fin.getBigDecimal("networth");
            BigDecimal preresidualval = fin.getBigDecimal("preresidualval");
            BigDecimal preusingamount = fin.getBigDecimal("preusingamount");
            BigDecimal depredamount = fin.getBigDecimal("depredamount");
            // A card is chosen when isneeddepre is false, or when it has not both residual value
            // left and months left. For example, networth 100 with preresidualval 100 fails the
            // first test, so the card is chosen even if months remain.
            if (!fin.getBoolean("isneeddepre")) {
                numbers.add(fin.getString("number"));
            } else if (!(networth.compareTo(preresidualval) > 0 && preusingamount.compareTo(depredamount) > 0)) {
                numbers.add(fin.getString("number"));
            }
        }

        FaDepreUtil.updateLessQualsCurPeriodYearDepre(orgId, assetBook.getLong("depreuse"), startPeriodId, assetBook.getLong("curperiod"), numbers, lessQualsCurPeriodidsInThisYear);
    }

    /**
     * Groups the rows' real cards by org and depreciation use and calls DepreSplitSum for each
     * group. It skips cards that the query below finds with a depreciating fin card in the
     * clearing period.
     */
    private void reSplit(DynamicObject bill) {
        DynamicObjectCollection entrys = bill.getDynamicObjectCollection("detail_entry");
        // Initial capacity equals the row count and the load factor is 1, so the set does not
        // resize for up to that many cards.
        Set<Long> allCardIds = new HashSet<>(entrys.size(), 1);
        for (DynamicObject entry : entrys) {
            Long realCardId = entry.getLong("realcard.id");
            allCardIds.add(realCardId);
        }
        Long clearperiodId = bill.getLong("clearperiod.id");
        Long orgId = bill.getLong("org.id");
        //拆分折旧只存储标记拆分的卡片 不用有历史卡片
        SqlBuilder finSbSql = new SqlBuilder();
        finSbSql.append("SELECT frealcardid realcardid FROM T_FA_CARD_FIN WHERE ", new Object[0]);
        finSbSql.appendIn("frealcardid", allCardIds.toArray());
        finSbSql.append("AND FBIZPERIODID = ?", clearperiodId);
        // Only fin cards whose FENDPERIODID equals this fixed value count, together with the
        // clearing period, the org and fisneeddepre '1'.
        finSbSql.append("AND FENDPERIODID = ?", 99999999999L);
        finSbSql.append("AND FORG = ?", orgId);
        finSbSql.append("AND fisneeddepre = ?", '1');
        Set<Long> notSplitCardIds = new HashSet<>(entrys.size(), 1);
        // try-with-resources closes the DataSet after the ids are read.
        try (DataSet dsNotSplit = DB.queryDataSet("clearCmd_reSplit", new DBRoute("fa"), finSbSql)) {
            for (Row dsNotFin : dsNotSplit) {
                Long realcardid = dsNotFin.getLong("realcardid");
                notSplitCardIds.add(realcardid);
            }
        }
        Map<String, Set<Long>> needDepreSplit = new HashMap<>();
        for (DynamicObject entry : entrys) {
            Long depre = entry.getLong("depreuse.id");
            Long realCardId = entry.getLong("realcard.id");
            //已经拆过不处理
            if (notSplitCardIds.contains(realCardId)) continue;
            //调整原值，清理后，再重新拆分
            String ckey = orgId + "_" + depre.toString();
            Set<Long> cardIds = needDepreSplit.get(ckey);
            if (cardIds == null) {
                cardIds = new HashSet<>();
                needDepreSplit.put(ckey, cardIds);
            }
            cardIds.add(realCardId);
        }
        Iterator<Map.Entry<String, Set<Long>>> iterator = needDepreSplit.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Set<Long>> next = iterator.next();
            String key = next.getKey();
            Set<Long> value = next.getValue();
            String[] split = key.split("_");
            if (value.size() > 0)
                new DepreSplitSum().updateDepreSplit4ChangeBill(Long.parseLong(split[0]), Long.parseLong(split[1]), value);
        }
    }


    /**
     * @param bill 用于更新清理单对应的调入单，批量分配单对应的评估值
     */
    private void updateEvaluate(DynamicObject bill) {
        // A null org leaves orgId at 0, and a missing main book leaves depreuseId at 0.
        DynamicObject org = bill.getDynamicObject("org");
        long orgId = 0;
        if (org != null) {
            orgId = org.getLong("id");
        }
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter mainFilter = new QFilter("ismainbook", "=", Boolean.TRUE);
        String fields = "id,org,depreuse";
        DynamicObject assetbook = QueryServiceHelper.queryOne("fa_assetbook", fields, new QFilter[]{orgFilter, mainFilter});
        long depreuseId = 0;
        if (assetbook != null) {
            depreuseId = assetbook.getLong("depreuse");
        }
        long dispatchBillId = bill.getLong("srcbill");
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("detail_entry");
        Map<Object, Object> numberAndNetamount = new HashMap<>();
        for (DynamicObject entry : entries) {
            DynamicObject curDepreuse = entry.getDynamicObject("depreuse");
            long curDepreuseId = 0;
            if (curDepreuse != null) {
                curDepreuseId = curDepreuse.getLong("id");
            }
            // Only rows booked on the org's main depreciation use supply net amounts; the map is
            // keyed by the row's real card id.
            if (depreuseId == curDepreuseId) {
                long billid = 0;
                DynamicObject realCard = (DynamicObject) entry.get("realcard");
                if (realCard != null) {
                    billid = realCard.getLong("id");
                }
                numberAndNetamount.put(billid, entry.getBigDecimal("netamount"));
            }
        }
        DynamicObject dispatchBill = BusinessDataServiceHelper.loadSingle(dispatchBillId, "fa_dispatch");
        DynamicObjectCollection dispatchEntries = null;
        String dispatchtype = "";
        if (dispatchBill != null) {
            dispatchEntries = dispatchBill.getDynamicObjectCollection("dispatchentry");
            dispatchtype = dispatchBill.getString("dispatchtype");
        }
        // Dispatch bills of type B keep their evaluate values; every other type is overwritten.
        if (dispatchEntries != null && !DispatchtypeEnum.B.name().equals(dispatchtype)) {
            for (DynamicObject dispatchEntry : dispatchEntries) {
                long billid = 0;
                DynamicObject realCard = (DynamicObject) dispatchEntry.getDynamicObject("realcard");
                if (realCard != null) {
                    billid = realCard.getLong("id");
                }
                // A dispatch row whose real card has no matching clearing row gets null as its
                // evaluate value.
                dispatchEntry.set("evaluate", numberAndNetamount.get(billid));
            }
            SaveServiceHelper.update(dispatchBill);
        }
    }

    /**
     * Returns the real card ids of all rows. It also fills partClearObjs and clearAllObjs, keyed
     * by fin card id, with the clearing values of the rows that belong to depreuseId. A depreuseId
     * of 0 or below matches every row.
     */
    private Object[] getRealCardPKs(DynamicObject bill, Long depreuseId, Map<Long, FaPartClearValue> partClearObjs, Map<Long, FaClearAjustField> clearAllObjs, Long bookCurperiod) {
        DynamicObjectCollection dynamicObjects = bill.getDynamicObjectCollection("detail_entry");
        List<Object> realCardPKList = dynamicObjects.stream().map((v) -> {
            return v.get("realcard_id");
        }).collect(Collectors.toList());
        //一次性将当前资产账簿的所有卡片存到缓存中，减少循环查询
        Map<String, Long> idKeysMap = new HashMap<>();
        // A single query loads the fin card versions valid in the book's current period, so the
        // loop below needs no query per row.
        if (bookCurperiod != null) {
            QFilter depreuseQ = new QFilter("depreuse", "=", depreuseId);
            // bizperiod at or before the period and endperiod after it picks the version that is
            // in force in that period.
            QFilter bookCurperiodQ = new QFilter("bizperiod", "<=", bookCurperiod).and(new QFilter("endperiod", ">", bookCurperiod));
            QFilter realCardQ = new QFilter("realcard", "in", realCardPKList);
            DynamicObjectCollection bookCurientFins = QueryServiceHelper.query("fa_card_fin", "id,realcard,depreuse,bizperiod", new QFilter[]{depreuseQ, bookCurperiodQ, realCardQ});
            for (DynamicObject bookCurientFin : bookCurientFins) {
                // The key is the string concatenation of real card id, depreciation-use id and
                // period, matching the lookups further down.
                idKeysMap.put(bookCurientFin.getString("realcard") + bookCurientFin.getString("depreuse") + bookCurperiod, bookCurientFin.getLong("id"));
            }
        }
        for (DynamicObject entry : dynamicObjects) {
            long curDepreuseId = entry.getDynamicObject("depreuse").getLong("id");
            // Keeps a row when depreuseId is 0 or below, or when it equals the row's depreciation
            // use. For example, with depreuseId 5 a row on 5 is kept and a row on 6 is skipped.
            if (!(depreuseId > 0 && curDepreuseId == depreuseId) && !(depreuseId <= 0)) {
                continue;
            }
            // Any isclearall value other than "1" is treated as a partial clear here.
            if (!"1".equals(entry.getString("isclearall"))) {
                //部分清理
                FaPartClearValue faPartClearValue = new FaPartClearValue(entry.getBigDecimal("assetvalue"),
                        entry.getBigDecimal("addupdepre"), entry.getBigDecimal("decval"), entry.getBigDecimal("netamount"),
                        entry.getBigDecimal("preresidualval"), entry.getBigDecimal("clearrate"), entry.getBigDecimal("clearqty"),
                        entry.getString("isclearall"), entry.getBoolean("isadjustdepre"), entry.getBigDecimal("monthadjustdepreforcur"));
                // Lease part-termination rows also carry lease debt values and the compfieldsv
                // string.
                if(FaClearSourceEnum.LEASE_PARTTERMINATION.name().equals(bill.getString("clearsource"))){
                    faPartClearValue.setValueForPartTerm(entry.getBigDecimal("leasedebtorigin"),
                            entry.getBigDecimal("leasedebtpresent"),entry.getBigDecimal("noconfirmfincost"));
                    faPartClearValue.setLeasePartTermJsonStr(entry.getString("compfieldsv"));
                }
                DynamicObject finCard = entry.getDynamicObject("fincard");
                Long finCardCurperodid = finCard.getLong("bizperiod_id");
                // If the row's fin card period is not later than the book's current period, its
                // own id is used; otherwise the version valid in the current period is taken from
                // idKeysMap, and the key is null when none was found.
                if (bookCurperiod >= finCardCurperodid) {
                    partClearObjs.put((Long) finCard.getPkValue(), faPartClearValue);
                } else {
                    partClearObjs.put(idKeysMap.get(finCard.getString("realcard_id") + finCard.getString("depreuse_id") + bookCurperiod), faPartClearValue);
                }
            } else {
                //整卡清理
                FaClearAjustField faClearAjustField = new FaClearAjustField(entry.getBoolean("isadjustdepre"),
                        entry.getBigDecimal("monthadjustdepreforcur"));
                faClearAjustField.setAddupdepre(entry.getBigDecimal("addupdepre"));
                faClearAjustField.setDepredamount(entry.getBigDecimal("depredamount"));
                // Whole-card clears also carry the clearing period's number and the clear method
                // for the handler.
                faClearAjustField.setClearPeriodNumber(bill.getInt("clearperiod.periodnumber"));
                faClearAjustField.setClearMethod(entry.getString("clearmethod"));

                DynamicObject finCard = entry.getDynamicObject("fincard");
                Long finCardCurperodid = finCard.getLong("bizperiod_id");
                if (bookCurperiod >= finCardCurperodid) {
                    clearAllObjs.put((Long) finCard.getPkValue(), faClearAjustField);
                } else {
                    clearAllObjs.put(idKeysMap.get(finCard.getString("realcard_id") + finCard.getString("depreuse_id") + bookCurperiod), faClearAjustField);
                }
            }
        }
        // Returns an empty array when the bill has no rows.
        if (realCardPKList.isEmpty()) {
            return new Object[0];
        }
        return realCardPKList.toArray();
    }

    /**
     * 更新部分清理的原卡
     *
     * @param bill
     * @param operType audit:审核时 unaudit:反审核时
     * @return k:实物卡片id v:变更前的备份id
     */
    private Map<Object, Object> copyPartClearReal(DynamicObject bill, String operType) {
        // Versions the real cards of partly cleared main-book rows through copyCards. The handler
        // lowers each copy's asset quantity, and the version is stamped with the clearing date and
        // this bill. The result maps each real card id to its backup id, or is an empty map when
        // nothing qualifies.
        Long orgId = bill.getLong("org_id");
        Map<Long, BigDecimal> realCapkClearNums = new HashMap<>();
        this.getPartClearReal(realCapkClearNums, null);
        if (realCapkClearNums.size() > 0) {
            IBizSetCardDataHandler handler = this.getClearPartNumCardHandler(realCapkClearNums, operType);
            FaCardVersionParameter cardVersionParameter = new FaCardVersionParameter();
            cardVersionParameter.setAccountdate(bill.getDate("cleardate"));
            cardVersionParameter.setSrcbillid(bill.getLong("id"));
            cardVersionParameter.setSrcbillentityname("fa_clearbill");
            return rCardDao.copyCards(realCapkClearNums.keySet().toArray(), handler, orgId, null, cardVersionParameter);
        }
        return new HashMap<>(8);
    }

    /**
     * 部分清理，卡片数量恢复
     *
     * @param bill 清理单
     */
    private void restorePartClearReal(DynamicObject bill, String operType) {
        // On unaudit it also builds a map from backup id to real card id, and restoreCards
        // receives the real card ids taken from that map's values. The handler adds each cleared
        // quantity back.
        Map<Long, BigDecimal> realCapkClearNums = new HashMap<>(200);
        Map<Object, Object> befAndAftChange = new HashMap<>(200);
        this.getPartClearReal(realCapkClearNums, befAndAftChange);
        if (realCapkClearNums.size() > 0) {
            IBizSetCardDataHandler handler = this.getClearPartNumCardHandler(realCapkClearNums, operType);
            FaCardVersionParameter cardVersionParameter = new FaCardVersionParameter();
            cardVersionParameter.setSrcbillid(bill.getLong("id"));
            cardVersionParameter.setSrcbillentityname("fa_clearbill");
            rCardDao.restoreCards(befAndAftChange.values().toArray(), befAndAftChange, null, handler, null, cardVersionParameter);
        }
    }

    /**
     * Only rows with isclearall "2" whose fin card lies in a main book are recorded. If one real
     * card appears twice, the later row's quantity wins. A null befAndAftChange means only
     * quantities are collected, as on audit.
     */
    private void getPartClearReal(Map<Long, BigDecimal> realCapkClearNums, Map<Object, Object> befAndAftChange) {
        DynamicObjectCollection dynamicObjects = bill.getDynamicObjectCollection("detail_entry");
        for (DynamicObject entry : dynamicObjects) {
            if (!"1".equals(entry.getString("isclearall"))) {
                // Both the row's fin card and its asset book must be loaded here; neither is
                // checked for null.
                long bookPk = (Long) entry.getDynamicObject("fincard").getDynamicObject("assetbook").getPkValue();
                boolean isMainBook = FaBusinessImportCardThreadCacheUtil.getIsMainBook(bookPk);
                if ("2".equals(entry.getString("isclearall")) && isMainBook) {
                    //部分清理，记录数量
                    realCapkClearNums.put(entry.getLong("realcard_id"), entry.getBigDecimal("clearqty"));
                    if (befAndAftChange != null) {   //部分清理，真实卡片数量修改，后核算会开启
                        long bakRealCardId = entry.getLong("backrealcard_id");
                        // A backrealcard_id of 0 means no backup was recorded, so the card is
                        // mapped to itself.
                        if (bakRealCardId == 0)
                            befAndAftChange.put(entry.getLong("realcard_id"), entry.getLong("realcard_id"));
                        else
                            befAndAftChange.put(entry.getLong("backrealcard_id"), entry.getLong("realcard_id"));
                    }
                }
            }
        }
    }

    private IBizSetCardDataHandler getClearPartNumCardHandler(Map<Long, BigDecimal> realCapkClearNums, String operType) {
        // The returned handler captures the quantity map and the operation type and applies them
        // to each card passed to it.
        return card -> updateCardHandler(card, realCapkClearNums, operType);
    }

    /**
     * Changes assetamount by the cleared quantity of the card's own pk. For example, 10 with
     * clearqty 3 becomes 7 on audit and 10 again on unaudit. Any other operType leaves the card
     * unchanged.
     */
    private void updateCardHandler(DynamicObject fCard, Map<Long, BigDecimal> realCapkClearNums, String operType) {
        if ("audit".equals(operType)) {
            fCard.set("assetamount", fCard.getBigDecimal("assetamount").subtract(realCapkClearNums.get(fCard.getPkValue())));
        } else if ("unaudit".equals(operType)) {
            fCard.set("assetamount", fCard.getBigDecimal("assetamount").add(realCapkClearNums.get(fCard.getPkValue())));
        }
    }
}

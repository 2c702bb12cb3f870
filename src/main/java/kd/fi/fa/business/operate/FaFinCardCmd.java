/*
 * Runs the audit and unaudit side effects for fixed-asset financial cards (fa_card_fin) whose ids
 * are passed to the constructor. doAudit gets its cards from findFinCards4Audit. For organisations
 * with current-period split enabled, that method first clones each original-data card into a new
 * live card, using originalFinCardsHandler and findMasterIdOriRealIdMap. doAudit then marks real
 * cards READY once all their financial cards are audited and writes fa_card_dynamic rows dated
 * through getFinAccountdatePeriod. doUnaudit reverses this: it rolls depreciation values back from
 * each real card's earliest financial card, deletes dynamic rows and backup cards, and resets real
 * cards to ADD. With split enabled it also deletes the auto-created live cards, widened by
 * getSameRealFinIds, and points entries and end periods back at the originals.
 */
package kd.fi.fa.business.operate;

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
import java.util.stream.Stream;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.BillStatus;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.dao.IFaFinCardDao;
import kd.fi.fa.business.dao.factory.FaFinCardDaoFactory;
import kd.fi.fa.business.dao.factory.FaRealCardDaoFactory;
import kd.fi.fa.business.utils.AttachmentUtils;
import kd.fi.fa.business.utils.FaAssetBookDataUpgradeLogUtils;
import kd.fi.fa.business.utils.FaCardBotpUtil;
import kd.fi.fa.business.utils.FaCardInitFieldUtil;
import kd.fi.fa.business.utils.FaCommonUtils;
import kd.fi.fa.business.utils.PeriodUtil;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.common.util.FaChangeItemUtil;

/**
 * 用来处理Fa_fin_card的审反核
 *
 */
public class FaFinCardCmd implements IFaOpCmd {
    private static Log log = LogFactory.getLog(FaFinCardCmd.class);
    /**
     * Columns loaded in doUnaudit both for the cards being unaudited and for each real card's
     * earliest financial card, so every value doUnaudit copies or recalculates must appear in this
     * list.
     */
    private static final String[] DEPRE_VALUE_SELECTOR = {
            "period",
            "bizperiod",
            "endperiod",
            "isneeddepre",
            "realcard",
            Fa.dot("realcard", "masterid"),
            "assetbook",
            "originalval",
            "monthdepre",
            "addupyeardepre",
            Fa.dot("realcard", "initialcard"),
            "accumdepre",
            "depredamount",
            "networth",
            "netamount",
            "decval",
            "addidepreamount",
            "org",
            "depreuse"
    };

    private static final String queryAllFin2Fields = Fa.comma("fid", "realcard", "assetbook", "billstatus");

    /**
     * Ids of the fa_card_fin rows this command acts on; findFinCards4Audit casts each one to Long,
     * and doUnaudit reads org, depreuse and asset book from the first loaded card, so the array
     * must hold Long ids and, for unaudit, at least one existing card.
     */
    private final Object[] pks;

    /**
     * Keeps the given array itself, so later changes the caller makes to it are seen by doAudit
     * and doUnaudit.
     */
    public FaFinCardCmd(Object[] pks) {
        this.pks = pks;
    }

    @Override
    public void doAudit() {
        // 原始卡片关联卡片主键
        Set<Long> oriFinRealMasterIds = new HashSet<>(pks.length);
        // 查询本次需要审核的财务卡片
        Collection<DynamicObject> finCardPlainObjs = findFinCards4Audit(pks, oriFinRealMasterIds);

        // Real card ids of every selected card; master ids of split-enabled cards are added next
        // so the live real cards behind newly created cards also get their status updated.
        Set realCardPks = finCardPlainObjs.stream().map(v -> v.get("realcard.id")).collect(Collectors.toSet());

        // 原始数据不影响实际卡片状态
        realCardPks.addAll(oriFinRealMasterIds);

        // 查询未审核的财务卡片
        QFilter[] unAuditFilter = new QFilter[]{
                new QFilter("realcard.id", "in", realCardPks),
                new QFilter("billstatus", "!=", BillStatus.C.toString())};
        // Any real card that still has a financial card not in status C is dropped from the
        // update, so a real card only becomes READY when all of its financial cards are audited.
        DynamicObjectCollection finCardUnAuditPlainObjs = QueryServiceHelper.query("fa_card_fin",
                "realcard.id", unAuditFilter);
        // 仍有未审核财务卡片的实物卡片不更新状态
        Set realCardNotReadyPks = (Set) finCardUnAuditPlainObjs.stream().map(v -> v.get("realcard.id")).collect(Collectors.toSet());
        realCardPks.removeAll(realCardNotReadyPks);

        // 原始数据不影响实际卡片状态，统一设置为 "算账"
        FaRealCardDaoFactory.getInstance().batchUpdateBizStatus(realCardPks.toArray(), BizStatusEnum.READY);

        // 构建算账卡片之记录算账卡片，如果没有做过业务的就不用记录了
        List<DynamicObject> dynamicCards = new ArrayList<>(16);
        // Dynamic rows are built in memory and saved in one call at the end; the map caches
        // periods per period type across the loop for getFinAccountdatePeriod.
        MainEntityType type = EntityMetadataCache.getDataEntityType("fa_card_dynamic");
        Map<Long, List<DynamicObject>> periodTypeId2List = new HashMap<>(8);
        for (DynamicObject finCard : finCardPlainObjs) {
            // 初始化不做算账处理
            if (finCard.getBoolean("realcard.initialcard")) {
                continue;
            }
            // 如果以前做过业务的，才需要构建算账卡片
            if (BigDecimal.ZERO.compareTo(finCard.getBigDecimal("accumdepre")) == 0
                    && BigDecimal.ZERO.compareTo(finCard.getBigDecimal("decval")) == 0
                    && BigDecimal.ZERO.compareTo(finCard.getBigDecimal("depredamount")) == 0) {
                continue;
            }
            Long bizPeriodid = finCard.getLong("bizperiod.id");
            Date finaccountdate = finCard.getDate("finaccountdate");
            // Returns null when no period of the card's period type covers finaccountdate; the row
            // then falls back to finaccountdate itself.
            DynamicObject finAcdate2Period = getFinAccountdatePeriod(periodTypeId2List, bizPeriodid, finaccountdate);

            DynamicObject dynamicCard = new DynamicObject(type);
            dynamicCard.set("realcard", finCard.getLong("realcardmasterid"));
            dynamicCard.set("assetbook", finCard.getLong("assetbook.id"));
            dynamicCard.set("depreuse", finCard.getLong("depreuse.id"));
            // The row is dated at the start of the period containing finaccountdate, e.g. a date
            // on the 17th in a period running from the 1st to the 31st gives the 1st.
            dynamicCard.set("date", finAcdate2Period != null ? finAcdate2Period.getDate("beginDate") : finCard.getDate("finaccountdate"));
            dynamicCard.set("entityname", "fa_card_fin");
            // doUnaudit later finds these rows again only by asset book and realcard, not by this
            // value.
            dynamicCard.set("changebillid", finCard.getLong("assetbook.id"));
            dynamicCards.add(dynamicCard);
        }
        SaveServiceHelper.save(dynamicCards.toArray(new DynamicObject[0]));
    }

    /**
     * Finds the period that contains finaccountdate, using the period type of the card's business
     * period. Periods already cached for that type are scanned first, and only on a miss is
     * PeriodUtil asked; a non-null answer is added to the shared map for later cards. Returns null
     * when no period matches.
     */
    private DynamicObject getFinAccountdatePeriod(Map<Long, List<DynamicObject>> periodTypeId2List, Long bizPeriodid, Date finaccountdate) {
        QFilter[] periodFilters = new QFilter[]{new QFilter("id", "=", bizPeriodid)};
        // This query runs on every call; only the date-to-period lookup is cached.
        DynamicObject curPeriodDy = QueryServiceHelper.queryOne("bd_period", "periodtype", periodFilters);
        Long curPeriodTypeId = curPeriodDy.getLong("periodtype");
        List<DynamicObject> periodList = periodTypeId2List.get(curPeriodTypeId);
        if (periodList == null) {
            periodList = new ArrayList<>(1);
            periodTypeId2List.put(curPeriodTypeId, periodList);
        }
        DynamicObject finAcdate2Period = null;
        for (DynamicObject period : periodList) {
            Date beginDate = period.getDate("beginDate");
            Date enddate = period.getDate("enddate");
            // Inclusive range check: a date equal to beginDate or enddate matches that period.
            if (finaccountdate.before(beginDate) || finaccountdate.after(enddate)) {
                continue;
            }
            finAcdate2Period = period;
            break;
        }
        if (finAcdate2Period == null) {
            finAcdate2Period = PeriodUtil.getPeriodByDate(finaccountdate, "id,beginDate,enddate", curPeriodTypeId);
            if (finAcdate2Period != null) {
                periodList.add(finAcdate2Period);
            }
        }
        return finAcdate2Period;
    }

    @Override
    public void doUnaudit() {
        IFaFinCardDao dao = FaFinCardDaoFactory.getInstance();
        // 查询本次反审核的财务卡片
        Set<String> selectFields = new HashSet<>(Arrays.asList(DEPRE_VALUE_SELECTOR));
        // 增加初始化字段
        selectFields.addAll(FaChangeItemUtil.getAllInitFields("fa_card_fin"));
        selectFields.add("realcardmasterid");

        // The cards being unaudited, with depreciation values, init fields and realcardmasterid;
        // these objects are edited in place and saved back near the end.
        DynamicObject[] finCards = dao.query(Fa.join(",", selectFields.toArray(new String[0])), new QFilter("id", "in", pks));
        // Per real card, the set of asset books in which it has a card being unaudited; e.g. real
        // card 7 unaudited in books 1 and 2 maps 7 to {1, 2}.
        Map<Object, Set<Object>> realId_bookIds = Stream.of(finCards).collect(Collectors.groupingBy(v -> v.getDynamicObject("realcard").getPkValue(),
                Collectors.mapping(v -> v.getDynamicObject("assetbook").getPkValue(), Collectors.toSet())));
        Set<Object> realCardPKs = new HashSet<>(finCards.length);
        // 原始卡片关联卡片主键
        Set<Object> realCardMasterId = new HashSet<>(finCards.length);
        for (DynamicObject finCard : finCards) {

            Object realCardPK = finCard.getDynamicObject("realcard").getPkValue();
            // 原始卡片关联卡片主键
            Object realMasterId = finCard.get(Fa.dot("realcard", "masterid"));
            realCardMasterId.add(realMasterId);
            realCardPKs.add(realCardPK);
        }

        // Organisation, depreciation use and asset book are all taken from the first card, so the
        // batch is handled as if every card shared them; an empty result here throws on index 0.
        Long orgId = finCards[0].getLong(Fa.id("org"));
        Long depreuseId = finCards[0].getLong(Fa.id("depreuse"));
        // 是否启用当期拆分
        boolean enableCurPeriodSplit = FaAssetBookDataUpgradeLogUtils.enableCurPeriodSplit(orgId);
        // 反审核原始卡片时，需要删除自动拆分的最新的财务卡片
        Map<Long, Long> oriIdFinIdMap = new HashMap<>(finCards.length);
        if (enableCurPeriodSplit) {
            // Maps each original card id to the live card created from it at audit; its keys and
            // values drive the deletions and SQL updates at the end.
            oriIdFinIdMap = dao.findOriIdFinIdMap(realCardMasterId, depreuseId);
        }

        String order = Fa.join(new String[]{"realcard", "endperiod"}, ",");
        long assetBookId = finCards[0].getLong(Fa.id("assetbook"));
        QFilter[] filters = new QFilter[]{new QFilter("realcard", "in", realCardPKs), new QFilter("assetbook", "=", assetBookId)};
        // All cards of the affected real cards in this asset book, sorted by real card then end
        // period, so the first row of each real card's group is its card with the smallest end
        // period.
        DynamicObjectCollection relatedFinCards = QueryServiceHelper.query("fa_card_fin",
                Fa.join(new String[]{"id", "realcard", "endperiod", "assetbook"}, ","),
                filters,
                order);

        Set<Object> firstFinCardIdSet = new HashSet<>();
        // 用来存放所有备份数据的id
        Set<Object> backupFinCardPKs = new HashSet<>();
        Object preRealCardPK = null;
        for (DynamicObject relatedFinCard : relatedFinCards) {
            Object realId = relatedFinCard.get("realcard");
            // A change of real card id starts a new group, which relies on the sort order above.
            if (!realId.equals(preRealCardPK)) {
                firstFinCardIdSet.add(relatedFinCard.get("id"));
            }
            Set<Object> bookIds = realId_bookIds.get(realId);
            // 存放所有备份数据的id
            if (bookIds.contains(relatedFinCard.get("assetbook"))) {
                backupFinCardPKs.add(relatedFinCard.get("id"));
            }
            preRealCardPK = realId;
        }

        // The earliest cards are reread with DEPRE_VALUE_SELECTOR and keyed by real card, giving
        // the values each unaudited card is rolled back to.
        DynamicObject[] firstFinCards = FaFinCardDaoFactory.getInstance()
                .query(Fa.join(DEPRE_VALUE_SELECTOR, ","), new QFilter("id", "in", firstFinCardIdSet));
        Map<Object, DynamicObject> firstFinCardMap = new HashMap<>(firstFinCards.length);
        for (DynamicObject firstFinCard : firstFinCards) {
            firstFinCardMap.put(firstFinCard.get("realcard_id"), firstFinCard);
        }

        // 记录动态卡片要删除的数据，等财务卡片数据回写完了，再删除
        Map<Long, Set<Long>> dynamicMap = new HashMap<>(10);
        for (DynamicObject finCard : finCards) {
            // 卡片主表主键
            Long realCardPK = finCard.getLong("realcard_id");
            // 静态主键
            Long realMasterId = finCard.getLong("realcardmasterid");
            DynamicObject firstFinCard = firstFinCardMap.get(realCardPK);
            // 如果当前期有折旧，需要减去当前期的折旧
            if (firstFinCard.getBigDecimal("monthdepre").compareTo(BigDecimal.ZERO) != 0) {
                BigDecimal monthDepr = firstFinCard.getBigDecimal("monthdepre");
                finCard.set("accumdepre", firstFinCard.getBigDecimal("accumdepre").subtract(monthDepr));
                finCard.set("bizperiod", firstFinCard.get("bizperiod"));

                finCard.set("depredamount", firstFinCard.getBigDecimal("depredamount").subtract(firstFinCard.getBigDecimal("addidepreamount")));
                finCard.set("addupyeardepre", firstFinCard.getBigDecimal("addupyeardepre").subtract(monthDepr));
            } else {
                finCard.set("accumdepre", firstFinCard.getBigDecimal("accumdepre"));
                finCard.set("bizperiod_id", firstFinCard.get("bizperiod_id"));
                finCard.set("depredamount", firstFinCard.getBigDecimal("depredamount"));
                finCard.set("addupyeardepre", firstFinCard.getBigDecimal("addupyeardepre"));
            }
            // The card is flagged to depreciate again with nothing for the month, and net values
            // follow the new accumdepre: originalval 5000 and accumdepre 900 give networth 4100,
            // and with decval 100 netamount 4000.
            finCard.set("isneeddepre", "1");
            finCard.set("monthdepre", BigDecimal.ZERO);
            finCard.set("addidepreamount", BigDecimal.ZERO);
            finCard.set("networth", finCard.getBigDecimal("originalval").subtract(finCard.getBigDecimal("accumdepre")));
            finCard.set("netamount", finCard.getBigDecimal("networth").subtract(finCard.getBigDecimal("decval")));

            // 初始化卡片，不处理动态卡片
            if (finCard.getBoolean(Fa.dot("realcard", "initialcard"))) {
                continue;
            }
            // 累计折旧、减值准备、折旧额都为0时不处理动态卡片
            if (BigDecimal.ZERO.compareTo(finCard.getBigDecimal("accumdepre")) == 0
                    && BigDecimal.ZERO.compareTo(finCard.getBigDecimal("decval")) == 0
                    && BigDecimal.ZERO.compareTo(finCard.getBigDecimal("depredamount")) == 0) {
                continue;
            }
            // Groups real card master ids by asset book so one delete per book removes the dynamic
            // rows.
            Set<Long> ids = dynamicMap.get(finCard.getLong(Fa.dot("assetbook", "id")));
            if (ids == null) {
                ids = new HashSet<>(10);
                dynamicMap.put(finCard.getLong(Fa.dot("assetbook", "id")), ids);
            }
            ids.add(realMasterId);
        }
        if (dynamicMap.size() > 0) {
            for (Map.Entry<Long, Set<Long>> entry : dynamicMap.entrySet()) {
                // Matches realcard against master ids, the same value doAudit wrote into the
                // dynamic row's realcard field.
                DeleteServiceHelper.delete("fa_card_dynamic",
                        new QFilter[]{new QFilter("assetbook", "=", entry.getKey()), new QFilter("realcard", "in", entry.getValue())});
            }
        }

        // 原始数据不影响实际卡片状态，统一设置为 "新增"
        Set<Object> needUpdateBizStatusRealPKs = new HashSet<>(realCardPKs.size());
        // Status goes back to ADD for the real cards; with split enabled, the live real cards
        // keyed by master id are reset too.
        realCardPKs.stream().forEach(t -> needUpdateBizStatusRealPKs.add(t));
        if (enableCurPeriodSplit) {
            realCardMasterId.stream().forEach(t -> needUpdateBizStatusRealPKs.add(t));
        }
        FaRealCardDaoFactory.getInstance().batchUpdateBizStatus(needUpdateBizStatusRealPKs.toArray(), BizStatusEnum.ADD);

        // 删除本次反审核卡片以外的备份卡片，需要在恢复正常卡片前删除
        backupFinCardPKs.removeAll(Arrays.asList(pks));
        if (!backupFinCardPKs.isEmpty()) {
            dao.delete(backupFinCardPKs.toArray());
        }
        // 恢复初始化字段
        FaCardInitFieldUtil.restoreInitFields(finCards);
        dao.save(finCards);

        if (enableCurPeriodSplit) {
            log.info("组织[{}]的业务参数[split.currentperiod.enable]打开，反审核原始财务卡片需要删除对应的最新财务卡片，正在执行。", orgId);
            // When no live cards are mapped, the SQL restores below are skipped as well.
            if (oriIdFinIdMap == null || oriIdFinIdMap.isEmpty()) {
                return;
            }
            OperateOption option = OperateOption.create();
            // The delete runs through the standard operation with variable fromOriFinCard set to
            // true, and its result is checked by FaCommonUtils.handleOperationResult.
            option.setVariableValue("fromOriFinCard", "true");
            Set<Long> needDelFinIds = oriIdFinIdMap.values().stream().collect(Collectors.toSet());
            // Live cards already deleted as backups above are left out so they are not deleted
            // twice.
            if (CollectionUtils.isNotEmpty(backupFinCardPKs)) {
                needDelFinIds.removeAll(backupFinCardPKs);
            }
            if (CollectionUtils.isNotEmpty(needDelFinIds)) {
                // Widens the set to every card of the same real cards with this org and depreuse,
                // so the delete can cover more ids than the map held.
                needDelFinIds = getSameRealFinIds(needDelFinIds, orgId, depreuseId);
                OperationResult result = OperationServiceHelper.executeOperate("delete",
                        "fa_card_fin", needDelFinIds.toArray(new Long[0]),
                        option);
                FaCommonUtils.handleOperationResult(result);
            }

            // 恢复原始卡片对应的资产入账单据分录上的最新卡片id
            SqlBuilder updateFinEntrySql = new SqlBuilder();
            // Entry lines that pointed at the live card are pointed back at their original card
            // id.
            updateFinEntrySql.append("update t_fa_asset_finentry set ffincardid = foriginalfincardid where", new Object[0]);
            updateFinEntrySql.appendIn(" foriginalfincardid ", oriIdFinIdMap.keySet().toArray(new Long[0]));
            DB.execute(DBRoute.of("fa"), updateFinEntrySql);

            // 恢复原始卡片的结束期间
            SqlBuilder updateEndPeriodSql = new SqlBuilder();
            // Reopens the original cards with end period 99999999999, the same value
            // originalFinCardsHandler gives new live cards, replacing the end period audit set to
            // the business period.
            updateEndPeriodSql.append("update t_fa_card_fin set fendperiodid = 99999999999 where ", new Object[0]);
            updateEndPeriodSql.appendIn(" fid ", oriIdFinIdMap.keySet().toArray(new Long[0]));
            DB.execute(DBRoute.of("fa"), updateEndPeriodSql);
        }

    }

    /**
     * 获取与被删除卡片同一实物卡片、同一组织、同一折旧用途的财务卡片id
     */
    private Set<Long> getSameRealFinIds(Set<Long> finIds, Long orgId, Long depreuseId) {
        // Two queries: the real cards of the given card ids, then every card of those real cards
        // in the given org and depreciation use. The result can include ids not in finIds and is
        // empty when finIds match no card.
        DynamicObjectCollection needDelFinCards = QueryServiceHelper.query("fa_card_fin", "realcard",
                new QFilter[]{new QFilter("id", "in", finIds)});
        Set<Long> realIds = new HashSet<>(needDelFinCards.size());
        needDelFinCards.stream().forEach(t -> realIds.add(t.getLong("realcard")));

        DynamicObjectCollection finCards = QueryServiceHelper.query("fa_card_fin", "id",
                new QFilter[]{new QFilter("realcard", "in", realIds), new QFilter("org", "=", orgId), new QFilter("depreuse", "=", depreuseId)});
        Set<Long> sameRealFinIds = new HashSet<>(finCards.size());
        finCards.stream().forEach(t -> sameRealFinIds.add(t.getLong("id")));
        return sameRealFinIds;
    }

    /**
     * 获取审核过程中，需要处理的财务卡片。
     * 启用当期拆分的组织，需要先处理原始卡片。
     */
    private Collection<DynamicObject> findFinCards4Audit(Object[] pks, Set<Long> oriFinRealMasterIds) {
        // Splits pks by whether each card's organisation has current-period split enabled, looking
        // the parameter up once for the whole set of orgs; enabled cards also contribute their
        // realcardmasterid to oriFinRealMasterIds.
        Map<Long, Long> finIdOrgIdMap = new HashMap<>(pks.length);
        Map<Long, Long> finId2RealMasterIdMap = new HashMap<>(pks.length);
        DynamicObjectCollection finCards = QueryServiceHelper.query("fa_card_fin",
                Fa.comma("id", "org", "realcardmasterid"), new QFilter[]{new QFilter("id", "in", pks)});
        for (DynamicObject finCard : finCards) {
            Long finId = finCard.getLong("id");
            Long orgId = finCard.getLong("org");
            Long realMasterId = finCard.getLong("realcardmasterid");
            finIdOrgIdMap.put(finId, orgId);
            finId2RealMasterIdMap.put(finId, realMasterId);
        }

        Set<Long> orgSet = new HashSet<>(8);
        orgSet.addAll(finIdOrgIdMap.values());
        Map<Long, Boolean> orgBillParamMap = FaAssetBookDataUpgradeLogUtils.enableCurPeriodSplit(orgSet);

        List<Long> curSplitEnablePks = new ArrayList<>(16);
        List<Long> curSplitDisablePks = new ArrayList<>(16);
        for (Object id : pks) {
            Long orgId = finIdOrgIdMap.get(id);
            Boolean enable = orgBillParamMap.get(orgId);
            // A null parameter, e.g. for an id with no card found or an org missing from the
            // lookup, counts as disabled.
            if (enable != null && enable) {
                curSplitEnablePks.add((Long) id);

                // 需要处理原始卡片
                oriFinRealMasterIds.add(finId2RealMasterIdMap.get((Long) id));
            } else {
                curSplitDisablePks.add((Long) id);
            }
        }

        Collection<DynamicObject> finCardPlainObjs = new ArrayList<>(curSplitEnablePks.size() + curSplitDisablePks.size());
        if (CollectionUtils.isNotEmpty(curSplitEnablePks)) {
            // Full objects are loaded here because originalFinCardsHandler clones whole cards,
            // while disabled cards are read below with only the fields doAudit uses.
            Collection<DynamicObject> enableCards = BusinessDataServiceHelper.loadFromCache("fa_card_fin",
                    new QFilter[]{new QFilter("id", "in", curSplitEnablePks)}).values();

            // 处理原始卡片
            originalFinCardsHandler(enableCards);
            finCardPlainObjs.addAll(enableCards);
        }
        if (CollectionUtils.isNotEmpty(curSplitDisablePks)) {
            String selectFields = "bizperiod.id,realcard.id,assetbook.id,depreuse.id,finaccountdate,"
                    + "accumdepre,depredamount,decval,realcard.initialcard,realcardmasterid";
            DynamicObjectCollection disableCards = QueryServiceHelper.query("fa_card_fin", selectFields,
                    new QFilter("id", "in", curSplitDisablePks).toArray());
            finCardPlainObjs.addAll(disableCards);
        }
        return finCardPlainObjs;
    }

    /**
     * For each original-data card among the given cards, creates a live copy unless a non-original
     * card already exists for the same master id and depreuse. The copy gets a new id, the open
     * end period and the live real card (realcardmasterid). Attachments are then copied and the
     * original card is moved to the backup original real card, closed at its business period.
     * Entry lines are pointed at the copy and BOTP links are moved by FaCardBotpUtil.
     */
    private void originalFinCardsHandler(Collection<DynamicObject> finCards) {
        if (CollectionUtils.isEmpty(finCards)) {
            return;
        }
        // 筛选原始财务卡片
        List<DynamicObject> originalFinCards = finCards.stream().filter(t -> t.getBoolean("originaldata"))
                .collect(Collectors.toList());

        log.info("finCards size: [{}]; originalFinCards size: [{}]", finCards.size(), originalFinCards.size());

        // 实际卡片关联的原始卡片
        Set<Long> realCardMasterIds = new HashSet<>(finCards.size());
        // Master ids come from all given cards, not only original ones, and feed both lookups
        // below.
        finCards.stream().forEach(t -> realCardMasterIds.add(t.getLong("realcardmasterid")));
        Map<Long, Long> masterId2OriRealIdMap = findMasterIdOriRealIdMap(realCardMasterIds);

        // 涉及到需要修改分录信息的原始财务卡片和对应的新的财务卡片信息
        Map<Long, Long> oriFinId2FinIdMap = new HashMap<>(originalFinCards.size());
        Map<Long, Long> finIdRealIdMap = new HashMap<>(originalFinCards.size());
        Map<Long, Long> oriRealId2OriFinIdMap = new HashMap<>(originalFinCards.size());
        // One id is reserved per original card; i only advances when a copy is made, so skipped
        // cards leave the last reserved ids unused.
        long[] ids = DB.genLongIds("t_fa_card_fin", originalFinCards.size());
        int i = 0;
        List<DynamicObject> newFinCards = new ArrayList<>(originalFinCards.size());

        //0、查询新增单据已经存在的卡片
        Set<String> existCards = new HashSet<>(finCards.size());
        DynamicObjectCollection existFinCards = QueryServiceHelper.query("fa_card_fin", Fa.comma("realcardmasterid", "depreuse"),
                new QFilter[]{new QFilter("realcardmasterid", "in", realCardMasterIds),
                        new QFilter("originaldata", "=", Boolean.FALSE)});
        if (CollectionUtils.isNotEmpty(existFinCards)) {
            //实际master—depresuse
            existFinCards.stream().forEach(t -> existCards.add(t.getLong("realcardmasterid") + "_" + t.getLong("depreuse")));
        }

        //2、附件迁移复制
        Map<Object, List<Object>> sourceId2TargetIdMap = new HashMap<>(originalFinCards.size());

        for (DynamicObject originalFin : originalFinCards) {
            Long realMasterId = originalFin.getLong("realcardmasterid");
            Long depreuseId = originalFin.getLong(Fa.id("depreuse"));

            //已有卡片
            String key = realMasterId + "_" + depreuseId;
            if (existCards.contains(key)) {
                continue;
            }

            // Deep copy of the original card, after which id, originaldata, isneeddepre, end
            // period and real card are overwritten.
            DynamicObject fin = (DynamicObject) new CloneUtils(true, true).clone(originalFin);

            fin.set("id", ids[i]);
            fin.set("originaldata", false);
            fin.set("isneeddepre", true);

            fin.set("endperiod_id", 99999999999L);

            fin.set("realcard_id", fin.getLong("realcardmasterid"));
            newFinCards.add(fin);
            oriFinId2FinIdMap.put(originalFin.getLong("id"), ids[i]);
            // Keyed by the backup original real card found for this master id; the batch SQL below
            // moves the original card onto it.
            oriRealId2OriFinIdMap.put(masterId2OriRealIdMap.get(originalFin.getLong("realcardmasterid")),
                    originalFin.getLong("id"));
            finIdRealIdMap.put(ids[i], fin.getLong("realcardmasterid"));
            //构造参数
            List<Object> targetIds = new ArrayList<>(1);
            targetIds.add(ids[i]);
            sourceId2TargetIdMap.put(originalFin.getLong("id"), targetIds);
            i++;
        }

        // When every original card was skipped, nothing is saved and no links are changed.
        if (CollectionUtils.isEmpty(newFinCards)) {
            log.info("originalFinCardsHandler: 本次没有需要创建的当期最新财务卡片！");
            return;
        }
        SaveServiceHelper.save(newFinCards.toArray(new DynamicObject[0]));

        AttachmentUtils.copyAttachments("fa_card_fin", "fa_card_fin",
                "attachmentpanel", sourceId2TargetIdMap);

        // 批量修改 实际卡片 与之前卡片之间的关联
        List<Object[]> updateOriFinParams = new ArrayList<>(originalFinCards.size());
        for (Map.Entry<Long, Long> entry : oriRealId2OriFinIdMap.entrySet()) {
            updateOriFinParams.add(new Object[]{entry.getKey(), entry.getValue()});
        }
        // Each original card is attached to its backup real card and its end period set to its own
        // business period; doUnaudit later reopens it.
        DB.executeBatch(DBRoute.of("fa"), "update t_fa_card_fin set frealcardid = ?,fendperiodid=fbizperiodid where fid = ?;", updateOriFinParams);

        // 资产入账分录关联到新的财务卡片
        List<Object[]> updateAssetFinEntryParams = new ArrayList<>(originalFinCards.size());
        for (Map.Entry<Long, Long> entry : oriFinId2FinIdMap.entrySet()) {
            updateAssetFinEntryParams.add(new Object[]{entry.getValue(), entry.getKey()});
        }
        // Entry lines recorded with foriginalfincardid now point ffincardid at the new live card;
        // doUnaudit points them back.
        DB.executeBatch(DBRoute.of("fa"), "update t_fa_asset_finentry set ffincardid = ? where foriginalfincardid = ?;", updateAssetFinEntryParams);

        // 修改新的和之前卡片的botp关联
        FaCardBotpUtil.oriFinCardBotpHandler4Audit(oriFinId2FinIdMap, oriRealId2OriFinIdMap, finIdRealIdMap);
    }

    /**
     * 实际卡片masterid 对应 -》 原始卡片id
     */
    private Map<Long, Long> findMasterIdOriRealIdMap(Set<Long> realCardMasterIds) {
        // Maps each master id to the id of its backup original real card (isbak and originaldata
        // both true). If several match one master id, the last row read wins, and master ids
        // without such a card are absent.
        DynamicObjectCollection oriRealCards = QueryServiceHelper.query("fa_card_real",
                Fa.comma("id", "masterid"),
                new QFilter[]{
                        //当前这些实际卡片masterids
                        new QFilter("masterid", "in", realCardMasterIds),
                        //备份的原始卡片
                        new QFilter("isbak", "=", Boolean.TRUE),
                        new QFilter("originaldata", "=", Boolean.TRUE)

                });
        Map<Long, Long> oriRealCardMap = new HashMap<>(oriRealCards.size());
        oriRealCards.stream().forEach(t -> oriRealCardMap.put(t.getLong("masterid"), t.getLong("id")));
        return oriRealCardMap;
    }
}

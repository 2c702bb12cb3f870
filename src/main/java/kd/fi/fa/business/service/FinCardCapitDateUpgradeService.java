/*
 * Fills in the capitalization date and related derived columns on financial card rows in
 * t_fa_card_fin whose fcapitdate is still null. Work is done per asset book (org plus depreciation
 * use). An upgrade log row records each book's status, so a book already marked SUCCESS is
 * skipped. Shared lookup data is loaded once into an UpgradeContext, and distinct real card master
 * ids are cut into batches of up to 2000 that run on a thread pool with at most five in flight.
 * Each batch reads its fin cards, joins real card and use-status data, matches the asset policy
 * entry by category long number, and writes its results with one batch update.
 */
package kd.fi.fa.business.service;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.fa.business.depreciation.SystemDepreMethod;
import kd.fi.fa.business.finbd.policy.AssetPolicyEntryModel;
import kd.fi.fa.business.finbd.policy.AssetPolicyHelper;
import kd.fi.fa.business.po.FaAssetBookDataUpgradeLogPo;
import kd.fi.fa.business.po.FaDataUpgradeStatus;
import kd.fi.fa.business.utils.FaAssetBookDataUpgradeLogUtils;
import kd.fi.fa.common.batch.ThreadBatchResult;

public class FinCardCapitDateUpgradeService {
    private static final Log logger = LogFactory.getLog(FinCardCapitDateUpgradeService.class);
    /**
     * Used as the query name for every DataSet query this class builds with SqlBuilder, and for
     * the lookup queries in prepareData.
     */
    private final String algoKey = "fi.fa.upgrade." + FinCardCapitDateUpgradeService.class.getSimpleName();

    private final DBRoute dbRoute = DBRoute.of("fa");

    /**
     * Caps the number of distinct real card master ids handed to one worker task, and sizes the
     * collections that hold a batch.
     */
    private static final int MAX_BATCH_SIZE = 2000;
    /**
     * 升级数据上限
     */
    private static final int UPGRADE_DATA_LIMIT = 800_0000;

    @SuppressWarnings("unused")
    public void upgradeFromUser() {
        // The same lock name is used by upgradeByBookFromUser, so a full run and a single-book run
        // exclude each other; tryLock returns at once instead of waiting, and the lock is released
        // when the try block closes it.
        try (DLock lock = DLock.create("fi.fa.upgradeCard")) {
            if (!lock.tryLock()) {
                throw new KDBizException(ResManager.loadKDString("存在前序升级任务未完成，请稍后检查升级状态后重试", "FinCardCapitDateUpgradeService_1",
                        "fi-fa-business", new Object[0]));
            }
            // A user-started run passes true, so the row-count limit is not applied.
            upgrade(true);
        }
    }

    public void upgradeByBookFromUser(Long org, Long depreuse) {
        try (DLock lock = DLock.create("fi.fa.upgradeCard")) {
            if (!lock.tryLock()) {
                throw new KDBizException(ResManager.loadKDString("存在前序升级任务未完成，请稍后检查升级状态后重试", "FinCardCapitDateUpgradeService_1",
                        "fi-fa-business", new Object[0]));
            }
            upgradeByBook(org, depreuse);
        }
    }

    /**
     * Books are upgraded one after another in the order the query returns them; an exception from
     * one book propagates out of the loop, so later books are not attempted in that call.
     */
    public void upgrade(boolean skipDataLimitCheck) {
        if (!skipDataLimitCheck) {
            boolean overLimit = checkCardCount();
            if (overLimit) {
                logger.warn("当前数据中心财务卡片数据超过升级限制[{}]，不执行升级程序。", UPGRADE_DATA_LIMIT);
                return;
            }
        }

        try (DataSet bookDataSet = DB.queryDataSet("FinCardCapitDateUpgradeService.queryBook", dbRoute, "select forgid,fdepreuse from t_fa_assetbook")) {
            for (Row row : bookDataSet) {
                Long orgId = row.getLong("forgid");
                Long depreUseId = row.getLong("fdepreuse");
                upgradeByBook(orgId, depreUseId);
            }
        }
    }

    public void upgradeByBook(long orgId, long depreuseId) {
        long logId = 0;
        // Null status means the book was never attempted, so a DOING log row is inserted and its
        // id used; a status other than SUCCESS (for example a previous ERROR) reuses the existing
        // log id, so a failed book is retried on the next call.
        FaDataUpgradeStatus upStatus = FaAssetBookDataUpgradeLogUtils.queryByPurposeByDB(orgId, depreuseId, "upgrad_fa_card_fin_capitdate");
        if (upStatus == null) {
            logId = FaAssetBookDataUpgradeLogUtils.insertLogByDB(orgId, depreuseId, "upgrad_fa_card_fin_capitdate", "DOING");
        } else {
            if ("SUCCESS".equals(upStatus.getStatus())) {
                return;
            }
            logId = upStatus.getId();
        }
        UpgradeContext ctx = new UpgradeContext();
        // The context is filled before any task is submitted; worker tasks then only read from its
        // maps.
        prepareData(ctx);

        try {
            // Counts batches, not cards: each task takes its 1-based index when it starts running,
            // so indexes follow start order rather than submission order.
            AtomicInteger totalProcessCnt = new AtomicInteger(0);
            AtomicBoolean batchFailed = new AtomicBoolean(false);
            List<Future<ThreadBatchResult>> futures = new ArrayList<>(50);
            int MAX_CONCURRENT_TASKS = 5;
            // Used as a counting semaphore: put blocks the reading thread once five tokens are
            // outstanding, and each task polls one token back in its finally block, even when it
            // fails.
            ArrayBlockingQueue<Object> taskQueue = new ArrayBlockingQueue<>(MAX_CONCURRENT_TASKS);
            Object SLOT = new Object();
            // Rows whose date was set by an earlier run are not selected again, so a rerun only
            // picks up remaining masters.
            try (DataSet orgAllCardMasterId = DB.queryDataSet("upgradeByBook", dbRoute, "select distinct frealcardmasterid from t_fa_card_fin where forg = ? and fdepreuseid = ? and fcapitdate is null", new Object[]{orgId, depreuseId})) {
                Set<Long> realCardMasterIds = new HashSet<>(MAX_BATCH_SIZE);
                for (Row row : orgAllCardMasterId) {
                    Long cardid = row.getLong("frealcardmasterid");
                    realCardMasterIds.add(cardid);
                    // When the set reaches 2000 ids it is copied and cleared, so the submitted
                    // task owns its own set while reading continues into the original.
                    if (realCardMasterIds.size() >= MAX_BATCH_SIZE) {
                        final Set<Long> batch = new HashSet<>(realCardMasterIds);
                        realCardMasterIds.clear();
                        taskQueue.put(SLOT);

                        // The caller's RequestContext is passed to the worker; exceptions inside
                        // the task become a failure result instead of being thrown, so future.get
                        // sees a result either way.
                        Future<ThreadBatchResult> future = ThreadService.submit(() -> {
                            int batchIndex = totalProcessCnt.incrementAndGet();
                            try {
                                int processCnt = upgradeWithCard(orgId, depreuseId, batch, ctx);
                                logger.info("org={},depreuse={},第{}批数据处理完成，共{}条", orgId, depreuseId, batchIndex, processCnt);
                                return ThreadBatchResult.success(batchIndex, batch.size(), processCnt);
                            } catch (Exception e) {
                                logger.error("org={},depreuse={},第{}批数据升级任务执行出错", orgId, depreuseId, batchIndex, e);
                                batchFailed.set(true);
                                return ThreadBatchResult.failure(batchIndex, batch.size(), e);
                            } finally {
                                taskQueue.poll();
                            }
                        }, TaskType.FA_QUERY_UPGRADE, RequestContext.get());

                        futures.add(future);
                    }
                }
                // Handles the remainder: for example 4500 ids give batches of 2000, 2000 and then
                // 500 here; no ids at all submits nothing.
                if (!realCardMasterIds.isEmpty()) {
                    final Set<Long> batch = new HashSet<>(realCardMasterIds);
                    realCardMasterIds.clear();
                    taskQueue.put(SLOT);

                    Future<ThreadBatchResult> future = ThreadService.submit(() -> {
                        int batchIndex = totalProcessCnt.incrementAndGet();
                        try {
                            int processCnt = upgradeWithCard(orgId, depreuseId, batch, ctx);
                            logger.info("org={},depreuse={},第{}批数据处理完成，共{}条", orgId, depreuseId, batchIndex, processCnt);
                            return ThreadBatchResult.success(batchIndex, batch.size(), processCnt);
                        } catch (Exception e) {
                            logger.error("org={},depreuse={},第{}批数据升级任务执行出错", orgId, depreuseId, batchIndex, e);
                            batchFailed.set(true);
                            return ThreadBatchResult.failure(batchIndex, batch.size(), e);
                        } finally {
                            taskQueue.poll();
                        }
                    }, TaskType.FA_QUERY_UPGRADE, RequestContext.get());
                    futures.add(future);
                }
            }
            List<ThreadBatchResult> allResults = new ArrayList<>(futures.size());

            // Waits for every task in submission order; an exception from get is logged and that
            // batch gets no entry in allResults.
            for (Future<ThreadBatchResult> future : futures) {
                try {
                    allResults.add(future.get());
                } catch (Exception ex) {
                    logger.error("获取批次执行结果异常", ex);
                    batchFailed.set(true);
                }
            }
            ThreadBatchResult.analyse(allResults, logger);

            if (batchFailed.get()) {
                FaAssetBookDataUpgradeLogUtils.updateLog(logId, FaAssetBookDataUpgradeLogPo.UpgradeStatusEnum.ERROR,
                        ResManager.loadKDString("部分批次升级失败", "FinCardCapitDateUpgradeService_2", "fi-fa-business"));
            } else {
                FaAssetBookDataUpgradeLogUtils.updateLog(logId, FaAssetBookDataUpgradeLogPo.UpgradeStatusEnum.SUCCESS,"");
            }
        } catch (Exception e) {
            logger.error("卡片数据升级异常，org={},depreuse={}", orgId, depreuseId);
            FaAssetBookDataUpgradeLogUtils.updateLog(logId, FaAssetBookDataUpgradeLogPo.UpgradeStatusEnum.ERROR,e.getMessage());
            throw new RuntimeException(e);
        }
    }

    /**
     * 查询财务卡片信息
     */
    private DataSet queryFinCardDataSet(long orgId, long depreuseId, Set<Long> realCardMasterIds) {
        // An empty id set produces "where 1 != 1", so the query returns no rows instead of
        // building an empty IN list; ordering by master id keeps a master's rows together.
        SqlBuilder querySql = new SqlBuilder();
        querySql.append("SELECT fid,fcapitdate,fassetcatid,frealcardid,fassetbookid,foriginalval,fpreresidualval,fdepremethodid,fworkloadunitid FROM t_fa_card_fin ", new Object[0]);
        if (CollectionUtils.isEmpty(realCardMasterIds)) {
            querySql.append(" where 1 != 1 ", new Object[0]);
        } else {
            querySql.append(" where forg = ? and fdepreuseid = ? and ", new Object[]{orgId, depreuseId});
            querySql.appendIn(" frealcardmasterid", realCardMasterIds.toArray());
        }
        querySql.append(" order by frealcardmasterid", new Object[0]);
        DataSet allFinCardDataSet = DB.queryDataSet(algoKey, dbRoute, querySql);
        return allFinCardDataSet;
    }

    private boolean checkCardCount() {
        // Counts rows across all orgs; only a count strictly greater than the limit returns true,
        // so exactly 8,000,000 still allows the upgrade.
        try (DataSet dataSet = DB.queryDataSet("FinCardCapitDateUpgradeService.checkCardCount", dbRoute, "select count(1) as totalcard from t_fa_card_fin")) {
            for (Row row : dataSet) {
                Long totalcard = row.getLong("totalcard");
                if (totalcard > UPGRADE_DATA_LIMIT) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * 执行升级
     */
    public int upgradeWithCard(long orgId, long depreuseId, Set<Long> realCardMasterIds, UpgradeContext ctx) {
        List<UpdateParam> needUpdateRow = new ArrayList<>(MAX_BATCH_SIZE);
        // The query returns every fin row of the given masters, including ones that already have a
        // date, so those are filtered out below.
        try (DataSet allFinCardDataSet = queryFinCardDataSet(orgId, depreuseId, realCardMasterIds)) {
            for (Row row : allFinCardDataSet) {
                // Rows with a zero book id or zero real card id cannot be resolved to a policy or
                // real card and are left untouched.
                if (row.getLong("fassetbookid") == 0l || row.getLong("frealcardid") == 0l || row.getDate("fcapitdate") != null) {
                    continue;
                }
                UpdateParam rowParam = convertRowParam(row, ctx.assetBookPolicyMap);
                needUpdateRow.add(rowParam);
            }
        }
        // Returning early also keeps processBatch from building an IN clause with no values.
        if (needUpdateRow.isEmpty()) {
            return 0;
        }
        return processBatch(needUpdateRow, ctx);
    }


    private int processBatch(List<UpdateParam> updateParams, UpgradeContext ctx) {
        SqlBuilder realQuerySql = new SqlBuilder();
        // The left join keeps real cards with no matching use status, in which case fisdepre comes
        // back null.
        realQuerySql.append("select a.fid,a.frealaccountdate,a.fusestatusid,c.fisdepre from t_fa_card_real a " +
                " left join t_fa_usestatus c on c.fid = a.fusestatusid where ", new Object[0]);
        realQuerySql.appendIn("a.fid", updateParams.stream().map(p -> p.realCardId).distinct().toArray());
        Map<Long, RealCardInfo> realCardMap = new HashMap<>(MAX_BATCH_SIZE, 1);
        try (DataSet realCardDataSet = DB.queryDataSet(algoKey, dbRoute, realQuerySql)) {
            for (final Row row : realCardDataSet) {
                RealCardInfo realCardInfo = new RealCardInfo(row.getLong("fid"), row.getDate("frealaccountdate"));
                realCardInfo.useStatusDepre = row.getBoolean("fisdepre");
                realCardMap.put(row.getLong("fid"), realCardInfo);
            }
        }
        for (UpdateParam updateParam : updateParams) {
            Long realCardId = updateParam.realCardId;
            RealCardInfo realCardInfo = realCardMap.get(realCardId);
            // A fin row whose real card is not found keeps the defaults set in UpdateParam; the
            // update below still writes every entry in updateParams.
            if (realCardInfo == null) {
                continue;
            }
            updateParam.capitalDate = realCardInfo.realAccountDate;
            // Example: a policy whose largest residual rate is 0.05 has scale 4, so preresidual
            // 500 over original 12000 gives 0.0417; a null or zero original keeps the default
            // ZERO, and an unknown policy uses scale 4.
            if (updateParam.preresidualVal != null && updateParam.originalVal != null && BigDecimal.ZERO.compareTo(updateParam.originalVal) != 0) {
                int scale = ctx.policyResidualRateMaxScaleMap.getOrDefault(updateParam.assetPolicyId, 4);
                updateParam.netResidualValRate = updateParam.preresidualVal.divide(updateParam.originalVal, scale, RoundingMode.HALF_UP);
            }

            // DAYDEPRE_SET types get the first fixed workload unit id, any other non-empty type
            // except "5" gets the second, and type "5" or an unknown method keeps the value read
            // from the row.
            String methodType = ctx.depreMethodTypeMap.get(updateParam.depremethodId);
            if (StringUtils.isNotEmpty(methodType)) {
                if (SystemDepreMethod.DAYDEPRE_SET.contains(methodType)) {
                    updateParam.workloadUnitId = 2398056729196729344L;
                } else if (!"5".equals(methodType)) {
                    updateParam.workloadUnitId = 2398056813074420736L;
                }
            }

            // Without a category long number no policy entry can be matched, so isDepre stays
            // false and addDepreRuleId stays 0.
            String finAssetCatLongNumber = ctx.finAssetLongNumberMap.get(updateParam.assetCatId);
            if (StringUtils.isEmpty(finAssetCatLongNumber)) {
                continue;
            }

            if (updateParam.assetPolicyId == null || !ctx.allAssetPolicyMap.containsKey(updateParam.assetPolicyId)) {
                logger.error("当前卡片数据异常，账簿关联的资产政策不存在, cardId={}", updateParam.finCardId);
                continue;
            }

            Map<String, AssetPolicyEntryModel> policyEntryModelMap = ctx.allAssetPolicyMap.get(updateParam.assetPolicyId);
            // Cached through ThreadCache under a key combining policy id and category long number,
            // so cards that repeat the same category and policy reuse one match.
            AssetPolicyEntryModel policyEntryModel = ThreadCache.get("fi.fa.up." + updateParam.assetPolicyId + "." + finAssetCatLongNumber, () -> {
                return AssetPolicyHelper.matchEntryModelByLongNumber(finAssetCatLongNumber, policyEntryModelMap);
            });
            // With no matching policy entry the depreciation flag comes only from the use status.
            if (policyEntryModel == null) {
                updateParam.isDepre = Boolean.TRUE.equals(realCardInfo.useStatusDepre);
                continue;
            }
            // Depreciates only when the use status depreciates and the policy entry is not marked
            // no-depreciation; for example a depreciating status with a no-depreciation entry
            // gives false.
            updateParam.isDepre = Boolean.TRUE.equals(realCardInfo.useStatusDepre) && !policyEntryModel.getNoDepre();
            updateParam.addDepreRuleId = policyEntryModel.getAddDepreRuleId();
        }

        if (!updateParams.isEmpty()) {
            // The parameter order here must match the order of values in each array built below.
            String updateSql = "update t_fa_card_fin set fisdepre=?,fcapitdate=?,fadddepreruleid=?,fnetresidualvalrate=?,fworkloadunitid=? where fid = ?";
            List<Object[]> params = new ArrayList<>(updateParams.size());
            for (UpdateParam updateParam : updateParams) {
                params.add(new Object[]{updateParam.isDepre, updateParam.capitalDate, updateParam.addDepreRuleId, updateParam.netResidualValRate, updateParam.workloadUnitId, updateParam.finCardId});
            }
            // The batch runs in a new transaction, separate from any transaction of the caller, so
            // each batch's update stands on its own.
            try (TXHandle txHandle = TX.requiresNew()) {
                DB.executeBatch(dbRoute, updateSql, params);
            }
            // Counts every entry passed in, including ones that kept default outputs.
            return updateParams.size();
        }
        return 0;
    }

    private UpdateParam convertRowParam(Row row, Map<Long, Long> assetBookPolicyMap) {
        UpdateParam updateParam = new UpdateParam(row.getLong("fid"), row.getLong("frealcardid"));
        updateParam.assetCatId = row.getLong("fassetcatid");
        // The policy id comes from the book-to-policy map; a book missing from the map leaves it
        // null, which processBatch logs as an error.
        updateParam.assetPolicyId = assetBookPolicyMap.get(row.getLong("fassetbookid"));
        updateParam.depremethodId = row.getLong("fdepremethodid");
        updateParam.originalVal = row.getBigDecimal("foriginalval");
        updateParam.preresidualVal = row.getBigDecimal("fpreresidualval");
        // Keeps the current workload unit so it is written back unchanged unless the depreciation
        // method type replaces it.
        updateParam.workloadUnitId = row.getLong("fworkloadunitid");
        return updateParam;
    }

    /**
     * Loads the whole depreciation method, asset category and asset book tables, then derives
     * per-policy entry maps and rounding scales; upgradeByBook calls it once per book before
     * submitting tasks.
     */
    protected void prepareData(UpgradeContext ctx) {
        try (DataSet dataSet = DB.queryDataSet(algoKey, dbRoute, "SELECT fid,ftype FROM T_FA_DEPREMETHOD")) {
            for (Row row : dataSet) {
                ctx.depreMethodTypeMap.put(row.getLong("fid"), row.getString("ftype"));
            }
        }

        try (DataSet assetCateDataSet = DB.queryDataSet(algoKey, dbRoute, "SELECT fid,flongnumber FROM t_fa_assetcategory")) {
            for (Row row : assetCateDataSet) {
                ctx.finAssetLongNumberMap.put(row.getLong("fid"), row.getString("flongnumber"));
            }
        }


        // Several books can share one policy, so the set collapses duplicates before the policy
        // query.
        Set<Long> assetPolicyIdSet = new HashSet<>(10);
        try (DataSet assetBookDataSet = DB.queryDataSet(algoKey, dbRoute, "SELECT fid,fdepresystemid FROM t_fa_assetbook")) {
            for (Row assetBookRow : assetBookDataSet) {
                Long assetPolicyId = assetBookRow.getLong("fdepresystemid");
                ctx.assetBookPolicyMap.put(assetBookRow.getLong("fid"), assetPolicyId);
                assetPolicyIdSet.add(assetPolicyId);
            }
        }
        Map<Long, Map<String, AssetPolicyEntryModel>> policyMap = AssetPolicyHelper.queryAssetPolicyEntryMap(assetPolicyIdSet);
        ctx.allAssetPolicyMap.putAll(policyMap);

        for (Map.Entry<Long, Map<String, AssetPolicyEntryModel>> policyEntry : ctx.allAssetPolicyMap.entrySet()) {
            int maxScale = 0;
            for (AssetPolicyEntryModel entryModel : policyEntry.getValue().values()) {
                BigDecimal rate = entryModel.getResidualValueRate();
                if (rate == null) {
                    continue;
                }
                // stripTrailingZeros makes 0.0500 count as scale 2 rather than 4.
                int scale = rate.stripTrailingZeros().scale();
                if (scale > maxScale) {
                    maxScale = scale;
                }
            }
            // Two extra digits beyond the largest residual rate scale; a policy with no rates at
            // all gets scale 2.
            ctx.policyResidualRateMaxScaleMap.put(policyEntry.getKey(), maxScale + 2);
        }
    }

    /**
     * 上下文数据
     */
    protected static class UpgradeContext {

        final Map<Long/* 折旧方法主键 */, String /*类型*/> depreMethodTypeMap = new HashMap<>(10);
        // 缓存【资产类型会大量数据重复】
        final Map<Long/*资产类别主键*/, String /*长编码*/> finAssetLongNumberMap = new HashMap<>(50);
        /**
         * Maps asset book id to its fdepresystemid, which is used as the asset policy id.
         */
        final Map<Long, Long> assetBookPolicyMap = new HashMap<>(50);

        /**
         * The inner map is searched by AssetPolicyHelper.matchEntryModelByLongNumber with a card's
         * category long number.
         */
        final Map<Long /*资产政策主键*/, Map<String/*资产类别长编码*/, AssetPolicyEntryModel>> allAssetPolicyMap = new HashMap<>(4);

        /**
         * Holds the rounding scale for the net residual value rate; policies missing here fall
         * back to 4 in processBatch.
         */
        final Map<Long /*资产政策主键*/, Integer> policyResidualRateMaxScaleMap = new HashMap<>(4);
    }


    /**
     * Real card data needed per fin card: the real account date copied into fcapitdate and the
     * use-status depreciation flag.
     */
    private static class RealCardInfo {
        private Long id;
        private Date realAccountDate;
        /**
         * Null when the left join found no use status row.
         */
        private Boolean useStatusDepre;

        public RealCardInfo(Long id, Date realAccountDate) {
            this.id = id;
            this.realAccountDate = realAccountDate;
        }
    }

    /**
     * Carries one fin card's inputs from its row and the outputs written by the batch update;
     * outputs not derived keep false, null, 0 or ZERO.
     */
    private static class UpdateParam {
        // 主键
        private final Long finCardId;
        private final Long realCardId;
        private BigDecimal originalVal;
        private BigDecimal preresidualVal;
        private Long assetPolicyId;
        private Long depremethodId;
        private Long assetCatId;
        // 输出参数
        private boolean isDepre;
        private Date capitalDate;
        /**
         * Stays 0 unless a matching policy entry supplies a rule.
         */
        private Long addDepreRuleId = 0l;
        private BigDecimal netResidualValRate = BigDecimal.ZERO;
        private Long workloadUnitId = 0l;

        public UpdateParam(Long finCardId, Long realCardId) {
            this.finCardId = finCardId;
            this.realCardId = realCardId;
        }


        @Override
        public String toString() {
            return "UpdateParam{" + "finCardId=" + finCardId + ", realCardId=" + realCardId + ", assetPolicyId=" + assetPolicyId + '}';
        }
    }
}

/*
 * Re-runs depreciation allocation for an asset book, identified by org and depreciation use, by
 * building a DepreSplitTask for a period and executing it. The entry points differ in how they
 * pick periods and whether they lock. Range re-runs read the periods of existing depreciation
 * summaries. Change-bill calls run directly. Repair calls first check the book's current period
 * and vouchers, then run under the book mutex and mark an async log entry "S". The deduct methods
 * group cards by org and depreciation use, and by start period for the older variant. Each group
 * is passed as an open-ended range with SplitMode.DELEINCOUCHER. Grouping keys join numeric ids
 * with "-" and are split back by position.
 */
package kd.fi.fa.business.depretask;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.enums.SplitMode;
import kd.fi.fa.business.mq.FaMqAsynLogPo;
import kd.fi.fa.business.mq.utils.FaDepreSplitLogUtils;
import kd.fi.fa.business.pclock.enums.PcUsePurpose;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.FaDepreUtil;
import kd.fi.fa.business.utils.FunctionMutexHelper;
import kd.fi.fa.common.util.Fa;

/**
 * @description 折旧重新分摊实现类
 */
public class DepreSplitSum {

    protected static DBRoute FA_DBROUTE = new DBRoute("fa");

    // 100的constant
    protected static final BigDecimal HUNDRED = new BigDecimal(100);

    protected static final String SYSISUSERDEPRESUM = "isuse_depredetail";

    private static final Log logger = LogFactory.getLog(DepreSplitSum.class);

    /**
     * 按期间范围重新分摊
     * 
     * @param orgId 组织ID
     * @param depreuseId 折旧用途ID
     * @param beginPeriodId 计提开始期间ID
     * @param endPeriodId 计提结束期间ID
     * @param genDepreSum 是否生成增量折旧分摊明细
     * @param realCardIds 卡片基础资料ID
     * @param needLock true加锁执行，false不加锁执行
     * @param splitMode 重新分摊模式
     */
    public void updateDepreSplit4SetUp(Long orgId, Long depreuseId, Long beginPeriodId, Long endPeriodId,
            boolean genDepreSum, Set<Long> realCardIds, boolean needLock, SplitMode splitMode) {

        // 过滤条件
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter depreuseFilter = new QFilter("depreuse", "=", depreuseId);
        QFilter begeinPeriodFilter = new QFilter("period", ">=", beginPeriodId);
        QFilter endPeriodFilter = null;
        if (endPeriodId != null && endPeriodId > 0) {
            // With no positive end period this filter stays null, and the filter array holds a
            // null in place of an upper bound.
            endPeriodFilter = new QFilter("period", "<=", endPeriodId);
        }
        // The set drops duplicate periods from several summary rows. A HashSet does not keep the
        // "period desc" order of the query, so periods are processed in hash order.
        Set<Long> periodSet = new HashSet<Long>(5);
        // 查询开始期间至结束期间的所有折旧汇总期间
        try (DataSet ds = QueryServiceHelper.queryDataSet("depre_setup_resplit", "fa_depre_sum",
                "period,createtime", new QFilter[] {orgFilter, depreuseFilter, begeinPeriodFilter, endPeriodFilter},
                "period desc")) {
            Row row = null;
            while (ds.hasNext()) {
                row = ds.next();
                periodSet.add(row.getLong("period"));
            }
        }
        // Each period gets its own task. On the locking path the book lock is taken and released
        // once per period, not once for the whole range.
        for (Long periodId : periodSet) {
            if (needLock) {
                updateDepreSplit(orgId, depreuseId, periodId, genDepreSum, realCardIds, splitMode);
            } else {
                updateDepreSplitnoLock(orgId, depreuseId, periodId, genDepreSum, realCardIds, splitMode);
            }
        }
    }

    @Deprecated
    public void updateDepreSplit4SetUp(Long orgId, Long depreuseId, Long beginPeriodId, Long endPeriodId,
            boolean genDepreSum, Set<Long> realCardIds) {
        // The older signature always locks and always uses DETAILADDREVERSE.
        this.updateDepreSplit4SetUp(orgId, depreuseId, beginPeriodId, endPeriodId, genDepreSum, realCardIds, true,
                SplitMode.DETAILADDREVERSE);
    }

    /**
     * 加锁执行指定期间的折旧分摊
     * 
     * @param orgId 组织ID
     * @param depreuseId 折旧用途ID
     * @param curperiodId 当前期间ID
     * @param genDepreSum 是否生成增量折旧分摊明细
     * @param realCardIds 卡片基础资料ID
     * @param splitMode 重新分摊模式
     */
    public void updateDepreSplit(Long orgId, Long depreuseId, Long curperiodId, boolean genDepreSum,
            Set<Long> realCardIds, SplitMode splitMode) {

        QFilter qfOrg = new QFilter("org", "=", orgId);
        QFilter qfDepreuse = new QFilter("depreuse", "=", depreuseId);
        // The book is loaded from cache with its current period, so the lock below can key on it.
        DynamicObject assetBook = BusinessDataServiceHelper.loadSingleFromCache("fa_assetbook",
                "id,curperiod.id,basecurrency", new QFilter[] {qfOrg, qfDepreuse});

        // Locks under the "fa_depresplitsetup" function key for this book and runs the task inside
        // the lock, so allocations for the same book do not overlap.
        FunctionMutexHelper.lockWithBook("fa_depresplitsetup", assetBook,
                () -> innerExcuteDepreSplit(orgId, depreuseId, curperiodId, genDepreSum, realCardIds, splitMode));
    }

    // 不加锁执行折旧分摊
    private void updateDepreSplitnoLock(Long orgId, Long depreuseId, Long curperiodId, boolean genDepreSum,
            Set<Long> realCardIds, SplitMode splitMode) {
        // No lock is taken here; callers choose this path through needLock = false when they
        // already control concurrency.
        this.innerExcuteDepreSplit(orgId, depreuseId, curperiodId, genDepreSum, realCardIds, splitMode);
    }

    /**
     * 按卡片执行折旧分摊
     * 
     * @param orgId 组织ID
     * @param depreuseId 折旧用途ID
     * @param realCardIds 卡片基础资料ID
     */
    @Deprecated
    public void updateDepreSplit4ChangeBill(Long orgId, Long depreuseId, Set<Long> realCardIds) {
        // Passes a null period, leaving DepreSplitTask to decide which period it allocates.
        innerExcuteDepreSplit(orgId, depreuseId, null, true, realCardIds, SplitMode.DETAILADDREVERSE);
    }

    /**
     * 按卡片执行折旧分摊
     * 
     * @param orgId 组织ID
     * @param depreuseId 折旧用途ID
     * @param curperiodId 期间ID
     * @param realCardIds 卡片基础资料ID
     */
    public void updateDepreSplit4ChangeBill(Long orgId, Long depreuseId, Long curperiodId, Set<Long> realCardIds) {
        innerExcuteDepreSplit(orgId, depreuseId, curperiodId, true, realCardIds, SplitMode.DETAILADDREVERSE);
    }

    /**
     * 根据组织、折旧用途、期间进行重分摊
     */
    @Deprecated
    public void repairDepreSplit(Long orgId, Long depreuseId, Long periodId) {
        repairDepreSplit(orgId, depreuseId, periodId, null);
    }

    /**
     * 根据组织、折旧用途、期间进行重分摊，完成后更新异步日志
     */
    public void repairDepreSplit(Long orgId, Long depreuseId, Long periodId, Long splitLogId) {
        QFilter qfOrg = new QFilter("org", "=", orgId);
        QFilter qfDepreuse = new QFilter("depreuse", "=", depreuseId);
        DynamicObject assetBook = BusinessDataServiceHelper.loadSingleFromCache("fa_assetbook",
                "id,curperiod.id,basecurrency", new QFilter[] {qfOrg, qfDepreuse});
        Long curperiodId = (Long) assetBook.get("curperiod.id");
        // Ids are compared numerically. A period equal to the book's current period is allowed;
        // only smaller ids are rejected.
        if (periodId < curperiodId) {
            throw new KDBizException(ResManager.loadKDString("重新分摊期间小于账簿当前期间，操作失败。", "DepreSplitSum_2",
                    "fi-fa-business", new Object[0]));
        }
        // The true flag includes the given period itself in the voucher check, matching the
        // message about the current or later periods.
        if (FaDepreUtil.hasVoucher(orgId, depreuseId, periodId, true)) {
            throw new KDBizException(
                    ResManager.loadKDString("当期或后续期间折旧汇总已生成凭证，操作失败。", "DepreSplitSum_0", "fi-fa-business", new Object[0]));
        }
        // The log update sits inside the locked block after the task, so "S" is written only when
        // the repair ran without throwing.
        FunctionMutexHelper.lockWithBook("fa_depresplitsetup", assetBook, PcUsePurpose.DEPRESPLIT,
                () -> {
                    innerRepairDepreSplit(orgId, depreuseId, periodId);
                    if (splitLogId != null) {
                        FaMqAsynLogPo updatePo = new FaMqAsynLogPo(splitLogId, "S", null, null);
                        FaDepreSplitLogUtils.updateMqAsynLog(updatePo, false);
                    }
                });
    }

    /**
     * 根据组织、折旧用途、期间进行重分摊，完成后更新异步日志
     * 
     * @param orgId 组织ID
     * @param depreuseId 折旧用途ID
     */
    public void repairDepreSplit4Multi(Long orgId, Long depreuseId, Long curperiodId, Long splitLogId) {
        QFilter qfOrg = new QFilter("org", "=", orgId);
        QFilter qfDepreuse = new QFilter("depreuse", "=", depreuseId);
        DynamicObject assetBook = BusinessDataServiceHelper.loadSingleFromCache("fa_assetbook",
                "id,curperiod.id,basecurrency", new QFilter[] {qfOrg, qfDepreuse});
        // The voucher check uses the book's current period, while the task below runs for the
        // caller's curperiodId.
        Long periodId = (Long) assetBook.get("curperiod.id");
        if (FaDepreUtil.hasVoucher(orgId, depreuseId, periodId, false)) {
            throw new KDBizException(ResManager.loadKDString("后续期间折旧汇总已生成凭证，操作失败。", "DepreSplitSum_1",
                    "fi-fa-business", new Object[0]));
        }
        FunctionMutexHelper.lockWithBook("fa_depresplitsetup", assetBook, PcUsePurpose.DEPRESPLIT,
                () -> {
                    DepreSplitTask task = new DepreSplitTask(orgId, depreuseId, curperiodId, true, false,
                            SplitMode.DETAILADDREVERSE);
                    task.setBeginDate(new Date());
                    // Runs executeRepair4Muti rather than execute4Repair, under the same lock
                    // purpose as single-period repair.
                    task.executeRepair4Muti();
                    if (splitLogId != null) {
                        // 只更新完成状态
                        FaMqAsynLogPo updatePo = new FaMqAsynLogPo(splitLogId, "S", null, null);
                        FaDepreSplitLogUtils.updateMqAsynLog(updatePo, false);
                    }
                });
    }

    private void innerRepairDepreSplit(Long orgId, Long depreuseId, Long curperiodId) {
        // 执行重分摊任务
        DepreSplitTask task = new DepreSplitTask(orgId, depreuseId, curperiodId, true, false,
                SplitMode.DETAILADDREVERSE);
        task.setBeginDate(new Date());
        task.execute4Repair();
    }

    // 执行重分摊任务
    private void innerExcuteDepreSplit(Long orgId, Long depreuseId, Long curperiodId, boolean genDepreSum,
            Set<Long> realCardIds, SplitMode splitMode) {
        // The task is closed right after execute on this path, unlike the repair paths, which
        // never call close.
        DepreSplitTask task = new DepreSplitTask(orgId, depreuseId, curperiodId, genDepreSum, false, splitMode);
        task.setBeginDate(new Date());
        task.execute(realCardIds);
        task.close();
    }

    /**
     * 根据卡片集合进行重分摊扣减
     * 
     * @param finCards 卡片集合
     * @param includeCurPeriod true包含当前期间，false不包含当前期间
     * @param needLock true加锁执行，false不加锁执行
     */
    public void deduct(DynamicObject[] finCards, boolean includeCurPeriod, boolean needLock) {
        // 按组织和折旧用途分组
        Map<String, Set<Long>> dataMap = new HashMap<String, Set<Long>>(finCards.length);
        // Groups master card ids by "org-depreuse", so every pair is re-run once with all its
        // cards.
        for (DynamicObject fincard : finCards) {
            String key = Fa.join("-",
                    new String[] {fincard.getString("org.id"), fincard.getString("depreuse.id")});
            Set<Long> cardIds = dataMap.get(key);
            if (cardIds == null) {
                cardIds = new HashSet<Long>(finCards.length);
                dataMap.put(key, cardIds);
            }
            cardIds.add(fincard.getLong("realcardmasterid"));
        }
        // 查询当前期间和下一个期间
        Map<String, Long[]> nextPeriodMap = new HashMap<String, Long[]>(dataMap.size());
        for (String asset : dataMap.keySet()) {
            String[] assets = asset.split("-");
            // One lookup per org and depreciation-use pair. Index 0 is read as the current period
            // and index 1 as the next.
            Long[] periodIds = FaBizUtils.getNextPeriodByDepre(Long.parseLong(assets[0]), Long.parseLong(assets[1]),
                    1);
            nextPeriodMap.put(asset, periodIds);
        }
        for (Map.Entry<String, Set<Long>> entry : dataMap.entrySet()) {
            String[] key = entry.getKey().split("-");
            // Joining the split parts rebuilds the same key used to fill nextPeriodMap.
            Long[] periodIds = nextPeriodMap.get(Fa.join("-", new String[] {key[0], key[1]}));
            // A period id of 0 means no period was found, and that group is skipped without
            // raising an error.
            Long nextPeriod = includeCurPeriod ? periodIds[0] : periodIds[1];
            if (nextPeriod == 0) {
                continue;
            }
            // Runs an open-ended range from the chosen period onward, with genDepreSum true and
            // DELEINCOUCHER for these cards only.
            updateDepreSplit4SetUp(Long.valueOf(key[0]), Long.valueOf(key[1]), nextPeriod, null, true, entry.getValue(),
                    needLock, SplitMode.DELEINCOUCHER);
        }
    }

    /**
     * 根据卡片集合进行重分摊扣减
     * 
     * @param finCards 卡片集合
     * @param needLock 是否需要锁
     */
    @Deprecated
    public void deductForFinCard(DynamicObject[] finCards, boolean needLock) {
        // Unlike deduct, this variant groups by start period too, so each group re-runs from the
        // card's own first period.
        Map<String, Set<Long>> dataMap = new HashMap<String, Set<Long>>(16);
        for (DynamicObject finCard : finCards) {
            long beginPeriodId = finCard.getLong(Fa.id("period"));
            // 卡片开始期间字段为空时，取台账的起始期间
            if (beginPeriodId == 0) {
                DynamicObject assetBook = finCard.getDynamicObject("assetbook");
                beginPeriodId = assetBook.getLong(Fa.id("startperiod"));
            }
            long orgId = finCard.getLong(Fa.id("org"));
            long depreUseId = finCard.getLong(Fa.id("depreuse"));
            // Key parts are numeric ids, so splitting on "-" below gives back exactly org,
            // depreciation use and start period.
            String key = orgId + "-" + depreUseId + "-" + beginPeriodId;
            Set<Long> cardIds = dataMap.computeIfAbsent(key, k -> new HashSet<>(finCards.length));
            long masterId = finCard.getLong(Fa.dot("realcard", "masterid"));
            cardIds.add(masterId);
        }

        for (Map.Entry<String, Set<Long>> entry : dataMap.entrySet()) {
            String[] key = entry.getKey().split("-");
            long orgId = Long.parseLong(key[0]);
            long depreUseId = Long.parseLong(key[1]);
            long beginPeriodId = Long.parseLong(key[2]);
            // Each group re-runs from its start period with no end, generating summaries with
            // DELEINCOUCHER.
            updateDepreSplit4SetUp(orgId, depreUseId, beginPeriodId, null, true, entry.getValue(), needLock,
                    SplitMode.DELEINCOUCHER);
        }
    }

}

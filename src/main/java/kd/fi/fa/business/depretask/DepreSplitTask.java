/*
 * Depreciation split (allocation) of one org, depreciation use and period. It rebuilds the split
 * detail rows (T_FA_DEPRESPLITDETAIL with its amount rows in T_FA_DEPREDETAILENTRY) from the fin
 * card versions depreciated in the period: each card's month depreciation goes to its real card's
 * using department. It then builds a new summary bill (fa_depre_sum) through DepreSplitSumUtils.
 * Earlier summaries of the period: with SplitMode.DELEINCOUCHER those without a voucher are
 * deleted; the others are kept and, when genDepreSum is set, the new summary carries only the
 * difference to them (their entries reversed).
 */
package kd.fi.fa.business.depretask;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.fa.business.enums.SplitMode;
import kd.fi.fa.business.utils.FaDepreUtil;

public class DepreSplitTask {

    private static final Log logger = LogFactory.getLog(DepreSplitTask.class);

    private final Long orgId;
    private final Long depreuseId;
    /** null: 账簿当前期间 */
    private final Long periodId;
    private final boolean genDepreSum;
    private final SplitMode splitMode;
    private Date beginDate;

    /**
     * @param fromDepre not read
     */
    public DepreSplitTask(Long orgId, Long depreuseId, Long periodId, boolean genDepreSum, boolean fromDepre,
            SplitMode splitMode) {
        this.orgId = orgId;
        this.depreuseId = depreuseId;
        this.periodId = periodId;
        this.genDepreSum = genDepreSum;
        this.splitMode = splitMode;
    }

    public void setBeginDate(Date beginDate) {
        this.beginDate = beginDate;
    }

    /**
     * 重新分摊给定实物卡片(主id)的折旧；null 表示全部卡片
     */
    public void execute(Set<Long> realCardMasterIds) {
        DynamicObject assetBook = loadAssetBook();
        Long splitPeriodId = periodId != null ? periodId : assetBook.getLong("curperiod.id");
        split(assetBook, splitPeriodId, realCardMasterIds);
    }

    /** 整期重新分摊 */
    public void execute4Repair() {
        execute(null);
    }

    /** 从本期间起，已有分摊汇总的各期间整期重新分摊 */
    public void executeRepair4Muti() {
        DynamicObject assetBook = loadAssetBook();
        Set<Long> periodIds = new TreeSet<>();
        periodIds.add(periodId);
        DynamicObjectCollection sums = QueryServiceHelper.query("fa_depre_sum", "period", new QFilter[] {
                new QFilter("org", "=", orgId), new QFilter("depreuse", "=", depreuseId),
                new QFilter("period", ">=", periodId)});
        for (DynamicObject sum : sums) {
            periodIds.add(sum.getLong("period"));
        }
        for (Long splitPeriodId : periodIds) {
            split(assetBook, splitPeriodId, null);
        }
    }

    public void close() {
        if (beginDate != null) {
            logger.info(String.format("depre split org %s depreuse %s done in %s ms", orgId, depreuseId,
                    System.currentTimeMillis() - beginDate.getTime()));
        }
    }

    private DynamicObject loadAssetBook() {
        return BusinessDataServiceHelper.loadSingleFromCache("fa_assetbook", "id,curperiod.id,basecurrency",
                new QFilter[] {new QFilter("org", "=", orgId), new QFilter("depreuse", "=", depreuseId)});
    }

    private void split(DynamicObject assetBook, Long splitPeriodId, Set<Long> realCardMasterIds) {
        genSplitDetail(splitPeriodId, realCardMasterIds);

        // 已有汇总：无凭证且删除模式的删除，其余冲回
        DynamicObjectCollection oldSums = QueryServiceHelper.query("fa_depre_sum", "id", new QFilter[] {
                new QFilter("org", "=", orgId), new QFilter("depreuse", "=", depreuseId),
                new QFilter("period", "=", splitPeriodId)});
        Set<Long> reverseSumIds = new HashSet<>();
        List<Object> deleteSumIds = new ArrayList<>();
        for (DynamicObject oldSum : oldSums) {
            Long sumId = oldSum.getLong("id");
            if (splitMode == SplitMode.DELEINCOUCHER
                    && !FaDepreUtil.hashVouncherV2(Collections.singletonList(sumId), "fa_depre_sum")) {
                deleteSumIds.add(sumId);
            } else {
                reverseSumIds.add(sumId);
            }
        }
        if (!deleteSumIds.isEmpty()) {
            DeleteServiceHelper.delete("fa_depre_sum", new QFilter[] {new QFilter("id", "in", deleteSumIds)});
        }

        Map<String, String> dimFieldMap = DepreSplitSumUtils.getDimFields();
        DynamicObject depreSum = DepreSplitSumUtils.initDepresplitSum(orgId, depreuseId, splitPeriodId, assetBook);
        DepreSplitSumUtils.genDepreSumEntry(depreSum, new DepreSplitResult(), dimFieldMap, orgId, depreuseId,
                splitPeriodId, reverseSumIds, genDepreSum);
        DepreSplitSumUtils.save(depreSum, genDepreSum);
    }

    /**
     * 按本期计提折旧的财务卡片重建分摊明细：月折旧额全部分摊到实物卡片的使用部门
     */
    private void genSplitDetail(Long splitPeriodId, Set<Long> realCardMasterIds) {
        List<QFilter> filters = new ArrayList<>(5);
        filters.add(new QFilter("org", "=", orgId));
        filters.add(new QFilter("depreuse", "=", depreuseId));
        filters.add(new QFilter("bizperiod", "=", splitPeriodId));
        filters.add(new QFilter("endperiod", ">", splitPeriodId));
        if (realCardMasterIds != null) {
            filters.add(new QFilter("realcardmasterid", "in", realCardMasterIds));
        }
        DynamicObjectCollection finCards = QueryServiceHelper.query("fa_card_fin",
                "realcard, assetcat, monthdepre, realcard.headusedept headusedept", filters.toArray(new QFilter[0]));

        StringBuilder where = new StringBuilder(" WHERE FORGID = ? AND FDEPREUSEID = ? AND FPERIODID = ?");
        List<Object> params = new ArrayList<>();
        Collections.addAll(params, orgId, depreuseId, splitPeriodId);
        if (realCardMasterIds != null) {
            if (finCards.isEmpty()) {
                return;
            }
            where.append(" AND FREALCARDID IN (");
            for (DynamicObject finCard : finCards) {
                where.append(params.size() > 3 ? ",?" : "?");
                params.add(finCard.getLong("realcard"));
            }
            where.append(")");
        }
        DB.execute(DBRoute.of("fa"), "DELETE FROM T_FA_DEPREDETAILENTRY WHERE FDETAILSID IN (SELECT FDETAILSID FROM T_FA_DEPRESPLITDETAIL"
                + where + ")", params.toArray());
        DB.execute(DBRoute.of("fa"), "DELETE FROM T_FA_DEPRESPLITDETAIL" + where, params.toArray());

        List<Object[]> details = new ArrayList<>(finCards.size());
        List<Object[]> entries = new ArrayList<>(finCards.size());
        for (DynamicObject finCard : finCards) {
            BigDecimal monthDepre = finCard.getBigDecimal("monthdepre");
            if (monthDepre.compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }
            long detailsId = DB.genLongId("T_FA_DEPRESPLITDETAIL");
            Long realCardId = finCard.getLong("realcard");
            details.add(new Object[] {detailsId, orgId, depreuseId, splitPeriodId, realCardId,
                    finCard.getLong("assetcat"), finCard.getLong("headusedept")});
            entries.add(new Object[] {DB.genLongId("T_FA_DEPREDETAILENTRY"), detailsId, splitPeriodId, realCardId,
                    monthDepre, 0L, 0L, 0L, ""});
        }
        DB.executeBatch(DBRoute.of("fa"), "INSERT INTO T_FA_DEPRESPLITDETAIL (FDETAILSID, FORGID, FDEPREUSEID, FPERIODID, "
                + "FREALCARDID, FASSETCATID, FSPLITDEPTID) VALUES (?,?,?,?,?,?,?)", details);
        DB.executeBatch(DBRoute.of("fa"), "INSERT INTO T_FA_DEPREDETAILENTRY (FENTRYID, FDETAILSID, FPERIODID, "
                + "FREALCARDID, FSPLITAMOUNT, FCOSTCENTRERID, FPRODUCTLINEID, FORGDUTYID, FASSINFO) VALUES (?,?,?,?,?,?,?,?,?)",
                entries);
    }
}

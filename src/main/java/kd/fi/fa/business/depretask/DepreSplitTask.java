/*
 * Depreciation split (allocation) of one org, depreciation use and period. It rebuilds the split
 * detail rows (T_FA_DEPRESPLITDETAIL with its amount rows in T_FA_DEPREDETAILENTRY) from the fin
 * card versions depreciated in the period: a card with an audited split setup (fa_depresplitsetup)
 * valid in the period has its month depreciation split over the setup's rows by their ratio (percent),
 * the last row taking the rounding rest; any other card's goes to its real card's using department.
 * It then builds a new summary bill (fa_depre_sum) with its assistant-type rows through
 * DepreSplitSumUtils.
 * Earlier summaries of the period: with SplitMode.DELEINCOUCHER those without a voucher are
 * deleted; the others are kept and, when genDepreSum is set, the new summary carries only the
 * difference to them (their entries reversed).
 */
package kd.fi.fa.business.depretask;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.validate.BillStatus;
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
    /**
     * Only close reads this; if setBeginDate was never called, close logs nothing.
     */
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
        // With no period given, the book's current period is split.
        Long splitPeriodId = periodId != null ? periodId : assetBook.getLong("curperiod.id");
        split(assetBook, splitPeriodId, realCardMasterIds);
    }

    /** 整期重新分摊 */
    public void execute4Repair() {
        // A null master id set means every card: all split details of the period are deleted and
        // rebuilt.
        execute(null);
    }

    /** 从本期间起，已有分摊汇总的各期间整期重新分摊 */
    public void executeRepair4Muti() {
        DynamicObject assetBook = loadAssetBook();
        // TreeSet sorts the ids and drops duplicates, so each period is split once. The start
        // period is included even when it has no summary.
        Set<Long> periodIds = new TreeSet<>();
        Long startPeriodId = periodId != null ? periodId : assetBook.getLong("curperiod.id");
        periodIds.add(startPeriodId);
        // Compares period ids, so every period whose id is at least the start id and that has a
        // summary is added.
        DynamicObjectCollection sums = QueryServiceHelper.query("fa_depre_sum", "period", new QFilter[] {
                new QFilter("org", "=", orgId), new QFilter("depreuse", "=", depreuseId),
                new QFilter("period", ">=", startPeriodId)});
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
        // curperiod.id is the default period; basecurrency gives the amount precision in
        // genSplitDetail.
        return BusinessDataServiceHelper.loadSingleFromCache("fa_assetbook", "id,curperiod.id,basecurrency",
                new QFilter[] {new QFilter("org", "=", orgId), new QFilter("depreuse", "=", depreuseId)});
    }

    private void split(DynamicObject assetBook, Long splitPeriodId, Set<Long> realCardMasterIds) {
        // DepreSplitSumUtils summarises the detail rows, so the details are rebuilt before the
        // summary is built.
        genSplitDetail(assetBook, splitPeriodId, realCardMasterIds);

        // 已有汇总：无凭证且删除模式的删除，其余冲回
        DynamicObjectCollection oldSums = QueryServiceHelper.query("fa_depre_sum", "id", new QFilter[] {
                new QFilter("org", "=", orgId), new QFilter("depreuse", "=", depreuseId),
                new QFilter("period", "=", splitPeriodId)});
        Set<Long> reverseSumIds = new HashSet<>();
        List<Object> deleteSumIds = new ArrayList<>();
        for (DynamicObject oldSum : oldSums) {
            Long sumId = oldSum.getLong("id");
            // The voucher check runs per summary. Deletion happens only in DELEINCOUCHER mode and
            // only for summaries without a voucher; every other summary is passed on to be
            // reversed.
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
        // A fresh DepreSplitResult for each split keeps totals from carrying over between periods
        // in executeRepair4Muti.
        DepreSplitSumUtils.genDepreSumEntry(depreSum, new DepreSplitResult(), dimFieldMap, orgId, depreuseId,
                splitPeriodId, reverseSumIds, genDepreSum);
        DepreSplitSumUtils.initSumAssEntry(orgId, depreuseId, splitPeriodId, depreSum, null);
        DepreSplitSumUtils.save(depreSum, genDepreSum);
    }

    /**
     * 按本期计提折旧的财务卡片重建分摊明细：有审核的分摊设置按其分摊行比例分摊，否则分摊到实物卡片的使用部门
     */
    private void genSplitDetail(DynamicObject assetBook, Long splitPeriodId, Set<Long> realCardMasterIds) {
        List<QFilter> filters = new ArrayList<>(5);
        filters.add(new QFilter("org", "=", orgId));
        filters.add(new QFilter("depreuse", "=", depreuseId));
        filters.add(new QFilter("bizperiod", "<=", splitPeriodId));
        // A version counts when bizperiod <= p < endperiod. Example: bizperiod 5 and endperiod 8
        // count for periods 5, 6 and 7.
        filters.add(new QFilter("endperiod", ">", splitPeriodId));
        if (realCardMasterIds != null) {
            filters.add(new QFilter("realcardmasterid", "in", realCardMasterIds));
        }
        DynamicObjectCollection finCards = QueryServiceHelper.query("fa_card_fin",
                "realcard, realcardmasterid, assetcat, monthdepre, realcard.headusedept headusedept", filters.toArray(new QFilter[0]));

        StringBuilder where = new StringBuilder(" WHERE FORGID = ? AND FDEPREUSEID = ? AND FPERIODID = ?");
        List<Object> params = new ArrayList<>();
        Collections.addAll(params, orgId, depreuseId, splitPeriodId);
        // Deletion is scoped to every real card version of the given masters, so the details of a
        // card that no longer has a version in this period are removed too.
        if (realCardMasterIds != null) {
            // 按主id删除各版本实物卡片的明细：卡片在本期已无版本时也删除
            DynamicObjectCollection realCards = QueryServiceHelper.query("fa_card_real", "id",
                    new QFilter[] {new QFilter("masterid", "in", realCardMasterIds)});
            // With no matching real card rows, it returns before deleting or inserting anything.
            if (realCards.isEmpty()) {
                return;
            }
            where.append(" AND FREALCARDID IN (");
            for (DynamicObject realCard : realCards) {
                where.append(params.size() > 3 ? ",?" : "?");
                params.add(realCard.getLong("id"));
            }
            where.append(")");
        }
        // Entry rows go first, selected through the detail ids. Once the details are deleted, this
        // subquery would find nothing and leave the entries behind.
        DB.execute(DBRoute.of("fa"), "DELETE FROM T_FA_DEPREDETAILENTRY WHERE FDETAILSID IN (SELECT FDETAILSID FROM T_FA_DEPRESPLITDETAIL"
                + where + ")", params.toArray());
        DB.execute(DBRoute.of("fa"), "DELETE FROM T_FA_DEPRESPLITDETAIL" + where, params.toArray());

        // 本期有效的已审核分摊设置：实物卡片 -> 分摊行(按行号)
        Map<Long, List<DynamicObject>> setupRows = new HashMap<>();
        DynamicObjectCollection setups = QueryServiceHelper.query("fa_depresplitsetup", "realcard, entryentity.splitdept splitdept, "
                + "entryentity.costcentrer costcentrer, entryentity.productline productline, entryentity.orgduty orgduty, "
                + "entryentity.assinfo assinfo, entryentity.ratio ratio", new QFilter[] {new QFilter("org", "=", orgId),
                new QFilter("depreuse", "=", depreuseId), new QFilter("beginperiod", "<=", splitPeriodId),
                new QFilter("endperiod", ">", splitPeriodId), new QFilter("status", "=", BillStatus.C.name())}, "entryentity.seq");
        for (DynamicObject setupRow : setups) {
            setupRows.computeIfAbsent(setupRow.getLong("realcard"), k -> new ArrayList<>()).add(setupRow);
        }
        // Split amounts are rounded to the book base currency's amtprecision.
        int amtPrecision = BusinessDataServiceHelper.loadSingleFromCache(assetBook.getLong("basecurrency.id"), "bd_currency",
                "amtprecision").getInt("amtprecision");

        List<Object[]> details = new ArrayList<>(finCards.size());
        List<Object[]> entries = new ArrayList<>(finCards.size());
        for (DynamicObject finCard : finCards) {
            BigDecimal monthDepre = finCard.getBigDecimal("monthdepre");
            // A card with zero month depreciation gets no detail or entry rows.
            if (monthDepre.compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }
            Long realCardId = finCard.getLong("realcard");
            List<DynamicObject> rows = setupRows.get(finCard.getLong("realcardmasterid"));
            if (rows != null) {
                BigDecimal rest = monthDepre;
                for (int i = 0; i < rows.size(); i++) {
                    DynamicObject row = rows.get(i);
                    // Example at precision 2 with 100.00: ratios 33.33, 33.33, 33.34 give 33.33,
                    // 33.33 and a rest of 33.34. Ratios 30 and 30 give 30.00 and then 70.00, so
                    // the last row absorbs any shortfall and the parts always add up to
                    // monthDepre.
                    BigDecimal amount = i == rows.size() - 1 ? rest : monthDepre.multiply(row.getBigDecimal("ratio"))
                            .divide(BigDecimal.valueOf(100), amtPrecision, RoundingMode.HALF_UP);
                    rest = rest.subtract(amount);
                    // Each setup row gets its own detail row with the setup's department and one
                    // entry row linked to it by detailsId.
                    long detailsId = DB.genLongId("T_FA_DEPRESPLITDETAIL");
                    details.add(new Object[] {detailsId, orgId, depreuseId, splitPeriodId, realCardId,
                            finCard.getLong("assetcat"), row.getLong("splitdept")});
                    entries.add(new Object[] {DB.genLongId("T_FA_DEPREDETAILENTRY"), detailsId, splitPeriodId, realCardId,
                            amount, row.getLong("costcentrer"), row.getLong("productline"), row.getLong("orgduty"),
                            row.getString("assinfo").trim()});
                }
                continue;
            }
            // Without a setup, the whole amount goes to one detail with the real card's using
            // department; the entry's cost centre, product line and duty are 0 and assinfo is
            // empty.
            long detailsId = DB.genLongId("T_FA_DEPRESPLITDETAIL");
            details.add(new Object[] {detailsId, orgId, depreuseId, splitPeriodId, realCardId,
                    finCard.getLong("assetcat"), finCard.getLong("headusedept")});
            entries.add(new Object[] {DB.genLongId("T_FA_DEPREDETAILENTRY"), detailsId, splitPeriodId, realCardId,
                    monthDepre, 0L, 0L, 0L, ""});
        }
        // The array order built above must match this column list, and likewise for the entry
        // insert.
        DB.executeBatch(DBRoute.of("fa"), "INSERT INTO T_FA_DEPRESPLITDETAIL (FDETAILSID, FORGID, FDEPREUSEID, FPERIODID, "
                + "FREALCARDID, FASSETCATID, FSPLITDEPTID) VALUES (?,?,?,?,?,?,?)", details);
        DB.executeBatch(DBRoute.of("fa"), "INSERT INTO T_FA_DEPREDETAILENTRY (FENTRYID, FDETAILSID, FPERIODID, "
                + "FREALCARDID, FSPLITAMOUNT, FCOSTCENTRERID, FPRODUCTLINEID, FORGDUTYID, FASSINFO) VALUES (?,?,?,?,?,?,?,?,?)",
                entries);
    }
}

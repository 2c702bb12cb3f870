/*
 * Builds and stores the depreciation split summary bill (fa_depre_sum) for one organization,
 * depreciation use and period. genDepreSumEntry groups split-detail amounts by their dimension
 * values, including auxiliary attributes. It can also add negated amounts from earlier summary
 * bills so that cancelled amounts net out. initDepresplitSum creates the header and save either
 * persists it with its status or deletes it, based on isSaveSum. The remaining helpers work out
 * which dimension fields apply and how to version them, write the auxiliary-type rows, and sync
 * white and black list records in other services.
 */
package kd.fi.fa.business.depretask;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.BillStatus;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.common.util.ContextUtil;
import kd.fi.fa.common.util.DateUtil;
import kd.fi.fa.common.util.Fa;

/**
 * 折旧费用分摊设置中最后分摊的维度,需要在此类进行汇总
 * 此类是 {@link DepreSplitDetailUtils} 的补充
 */
public class DepreSplitSumUtils {
    /**
     * Shared by every static method here, including the timing lines in genDepreSumEntry and the
     * skip messages of the list helpers.
     */
    private static final Log logger = LogFactory.getLog(DepreSplitSumUtils.class);

    /**
     * Used as the prefix for the DataSet algorithm key, so the query in genDepreSumEntry runs
     * under the key "DepreSplitSumUtils" + "setupDataSet".
     */
    protected static final String ALGOKEY = "DepreSplitSumUtils";

    /**
     * Comma-joined names of fields that genReverseSumEntry already selects by default; dimension
     * keys found in this string are not appended a second time.
     */
    protected static final String defaultSelectFields = "assetcat,totalsplitdept,orgduty,";

    /**
     * 生成分摊汇总单分录
     *
     * @param depreSum       分摊汇总单
     * @param depreSplitResult 分摊结果,累计汇总金额
     * @param dimFieldMap    此次账簿选择的额外核算纬度
     * @param orgId          组织
     * @param depreUseId     折旧用途
     * @param periodId       会计期间
     */
    protected static void genDepreSumEntry(DynamicObject depreSum, DepreSplitResult depreSplitResult,
                                           Map<String, String> dimFieldMap, Long orgId, Long depreUseId, Long periodId,
                                           Set<Long> reverseSumIds, boolean generaSum) {
        // 性能日志
        long sumStartTime = System.currentTimeMillis();
        // 清空原数据
        DynamicObjectCollection depreSumEntries = depreSum.getDynamicObjectCollection("depresplitsum");
        // The entry collection is emptied and the running total reset, so a repeated call rebuilds
        // the summary from the current detail rows instead of adding onto an earlier result.
        depreSumEntries.clear();
        depreSplitResult.resetAmount();

        // The extra dimension columns come back as one column list, or as an empty string when
        // there are none; a leading comma is added only when the list is non-empty, so the SELECT
        // stays valid in both cases.
        String dimSumSql = DepreSplitDetailUtils.getDimSql(dimFieldMap, "T1");
        dimSumSql = "".equals(dimSumSql) ? "" : "," + dimSumSql + " ";

        StringBuilder querySql = new StringBuilder("SELECT");
        querySql.append(" T1.FSPLITDEPTID deptid,T1.fassetcatid assetcatid, T1.fsplitdeptid splitdeptid, T2.fcostcentrerid costcentrerid,T2.fproductlineid productlineid,")
                .append(" T2.forgdutyid orgdutyid,T2.fassinfo assinfo, T2.fsplitamount fsplitamount ")
                .append(dimSumSql)
                .append(" FROM T_FA_DEPRESPLITDETAIL T1 ")
                .append(" INNER JOIN T_FA_DEPREDETAILENTRY T2 ON T1.FDETAILSID=T2.FDETAILSID ")
                .append(" WHERE T1.FORGID = ? AND T1.FDEPREUSEID= ? AND T1.FPERIODID = ?");

        // 一个map代表核算纬度一致的数据
        Map<Map<String, Object>, BigDecimal> sumGroupMap = new HashMap<>(200);
        // Each row is one split-detail line joined to its detail entry, limited to the given org,
        // depreciation use and period; the three placeholders are bound in that order.
        try (DataSet ds = DB.queryDataSet(ALGOKEY + "setupDataSet", new DBRoute("fa"), querySql.toString(), new Object[]{orgId, depreUseId, periodId})) {
            while (ds.hasNext()) {
                Row row = ds.next();
                // Rows are grouped by content: HashMap equality on this map means two rows with
                // the same category, dept, cost centre, product line, extra dimensions, org duty
                // and cleaned assinfo fall into the same bucket.
                Map<String, Object> dimMap = new HashMap<>(10);
                dimMap.put("assetcatid", row.getLong("assetcatid"));
                dimMap.put("splitdeptid", row.getLong("splitdeptid"));
                dimMap.put("costcentrerid", row.getLong("costcentrerid"));
                dimMap.put("productlineid", row.getLong("productlineid"));
                for (Map.Entry<String, String> field : dimFieldMap.entrySet()) {
                    // The value is read by the column alias from dimFieldMap's value side, but
                    // stored under its key, which is the entry field name used later when the
                    // entry is filled in.
                    dimMap.put(field.getKey(), row.get(field.getValue()));
                }
                // A null org duty is stored as 0L, so rows with no duty all share one key instead
                // of splitting on null.
                dimMap.put("orgdutyid", row.getLong("orgdutyid") == null ? 0L : row.getLong("orgdutyid"));
                //由于折旧单生成分摊汇总明细，删除重新生成，因此对分摊汇总明细做一次处理；若最后一个符号为‘；’ 则去掉最后一个字符
                // 设置辅助属性,最后一个可能是;
                String assinfo = row.getString("assinfo");
                // ;移除
                int assinfoLength = assinfo.length();
                // A single trailing semicolon is removed so that the key matches the same
                // attribute list without one, e.g. "A|1;B|2;" becomes "A|1;B|2"; a string of
                // length 1, such as a lone ";", is left as it is.
                if (assinfoLength > 1) {
                    String lastChar = assinfo.substring(assinfoLength - 1, assinfoLength);
                    if (lastChar.equals(";")) {
                        assinfo = assinfo.substring(0, assinfoLength - 1);
                    }
                }
                dimMap.put("assinfo", assinfo);

                // Accumulates per group: rows of 30 and 70 with the same key give one group of
                // 100.
                BigDecimal amount = sumGroupMap.get(dimMap);
                if (amount == null) {
                    amount = row.getBigDecimal("fsplitamount");
                } else {
                    amount = row.getBigDecimal("fsplitamount").add(amount);
                }
                sumGroupMap.put(dimMap, amount);
            }
            // Reversal runs only when a summary is being generated and there are earlier summary
            // ids; reverseSumIds must be non-null whenever generaSum is true, since its size is
            // read here.
            if (generaSum && reverseSumIds.size() > 0) {
                Map<Map<String, Object>, BigDecimal> reverseSumEntryMap = genReverseSumEntry(reverseSumIds, dimFieldMap,
                        dimSumSql);
                for (Map.Entry<Map<String, Object>, BigDecimal> reverseSumEntryMapEntry : reverseSumEntryMap.entrySet()) {
                    // Reversal amounts are negative, so adding them cancels earlier totals: a
                    // current 100 plus a reversed -100 gives 0 for that key, and a key found only
                    // in the reversal set enters with its negative value.
                    if (sumGroupMap.containsKey(reverseSumEntryMapEntry.getKey())) {
                        BigDecimal amount = sumGroupMap.get(reverseSumEntryMapEntry.getKey());
                        amount = reverseSumEntryMapEntry.getValue().add(amount);
                        sumGroupMap.put(reverseSumEntryMapEntry.getKey(), amount);
                    } else {
                        sumGroupMap.put(reverseSumEntryMapEntry.getKey(), reverseSumEntryMapEntry.getValue());
                    }
                }

                // Zero groups are collected first and removed afterwards, because removing entries
                // while iterating the map's entrySet would fail; this pruning happens only in the
                // reversal branch.
                List<Map<String, Object>> deleteSumGroupMap = new ArrayList<Map<String, Object>>(16);
                for (Map.Entry<Map<String, Object>, BigDecimal> sumGroupMapEntry : sumGroupMap.entrySet()) {
                    if (sumGroupMapEntry.getValue().compareTo(BigDecimal.ZERO) == 0) {
                        deleteSumGroupMap.add(sumGroupMapEntry.getKey());
                    }
                }
                for (Map<String, Object> deleteSumGroupMapKey : deleteSumGroupMap) {
                    sumGroupMap.remove(deleteSumGroupMapKey);
                }
            }
            DynamicObject entry = null;
            int seq = 1;
            // Sequence numbers start at 1 and follow HashMap iteration order, so the entry order
            // is not tied to query order.
            for (Map.Entry<Map<String, Object>, BigDecimal> group : sumGroupMap.entrySet()) {
                entry = depreSumEntries.addNew();
                entry.set("seq", seq++);
                entry.set("totalsplitamount", group.getValue());
                // 添加页面本次折旧金额
                depreSplitResult.addAmount(group.getValue());
                entry.set("totalsplitdept", group.getKey().get("splitdeptid"));
                entry.set("orgduty", group.getKey().get("orgdutyid"));
                entry.set("totalcostcentrer", group.getKey().get("costcentrerid"));
                entry.set("totalproductline", group.getKey().get("productlineid"));
                for (Map.Entry<String, String> field : dimFieldMap.entrySet()) {
                    // Extra dimension values are copied onto entry fields of the same key, so
                    // every dimFieldMap key must exist as a field on the depresplitsum entry.
                    entry.set(field.getKey(), group.getKey().get(field.getKey()));
                }
                // 设置辅助属性
                Object assInfo = group.getKey().get("assinfo");
                if (assInfo != null) {
                    // The assinfo string is expanded into sub-entry rows; a group whose key holds
                    // no assinfo gets no sub-entries.
                    setAssSubEntry(assInfo.toString(), entry.getDynamicObjectCollection("depresplitsubentry"));
                }
            }
        }
        // The header total is written after the loop so that it matches the entries just built.
        depreSum.set("totaldepreamount", depreSplitResult.getAmount());
        // 性能日志
        long SumUsedTime = System.currentTimeMillis() - sumStartTime;
        // Logs the elapsed milliseconds for the whole generation, including any reversal query.
        logger.info("------用时：生成汇总数据，一共用时" + SumUsedTime + "ms！");
    }

    /**
     * 如果折旧单剔卡片数据，对分摊到冲减的折旧汇总明细进行更新
     *
     * @param reverseSumIds 检索出期间的折旧汇总单id
     */
    private static Map<Map<String, Object>, BigDecimal> genReverseSumEntry(Set<Long> reverseSumIds,
                                                                           Map<String, String> dimFieldMap, String dimSumSql) {
        // 折旧汇总单id,维度组合，金额
        Map<Long, Object[]> sumEntryId2List = new HashMap<>(200);

        // Returns earlier summary entries as negated amounts keyed by the same dimension map shape
        // that genDepreSumEntry builds, so the two maps can be merged by key. The query joins down
        // to the auxiliary sub-entry, which gives one result row per sub-entry. The first row of
        // an entry id builds the map and amount; later rows only extend assinfo. Entries with
        // equal dimension maps are then summed.
        StringBuilder selectFields = new StringBuilder();
        selectFields.append("depresplitsum.id,depresplitsum.assetcat,depresplitsum.totalsplitdept,"
                + "depresplitsum.totalsplitamount,depresplitsum.orgduty,depresplitsum.totalcostcentrer,depresplitsum.totalproductline,");

        for (Map.Entry<String, String> field : dimFieldMap.entrySet()) {
            // This is a substring test on the comma-joined default list, not an exact name match.
            if (!defaultSelectFields.contains(field.getKey())) {
                selectFields.append("depresplitsum.").append(field.getKey()).append(",");
            }
        }
        selectFields.append("depresplitsum.depresplitsubentry.asstype,depresplitsum.depresplitsubentry.assid");
        //折旧汇总
        QFilter[] filters = new QFilter[]{new QFilter("id", "in", reverseSumIds.toArray())};
        DynamicObjectCollection existedVouncherSumes = QueryServiceHelper.query("fa_depre_sum", selectFields.toString(),
                filters);
        // Rows for one entry id are merged here so that the entry amount is counted once, however
        // many auxiliary sub-entries it has.
        for (DynamicObject existedVouncherSum : existedVouncherSumes) {
            Long sumEntryId = existedVouncherSum.getLong("depresplitsum.id");
            if (sumEntryId2List.get(sumEntryId) == null) {
                // 生成维度组合的Map
                Map<String, Object> sumEntryMap = new HashMap<>(16);
                sumEntryMap.put("assetcatid", existedVouncherSum.getLong("depresplitsum.assetcat"));
                sumEntryMap.put("splitdeptid", existedVouncherSum.getLong("depresplitsum.totalsplitdept"));
                sumEntryMap.put("costcentrerid", existedVouncherSum.getLong("depresplitsum.totalcostcentrer"));
                sumEntryMap.put("productlineid", existedVouncherSum.getLong("depresplitsum.totalproductline"));
                for (Map.Entry<String, String> field : dimFieldMap.entrySet()) {
                    Object value = existedVouncherSum.get("depresplitsum." + field.getKey());
                    sumEntryMap.put(field.getKey(), value);
                }
                sumEntryMap.put("orgdutyid", existedVouncherSum.getLong("depresplitsum.orgduty"));
                // 维度中辅助属性存入
                String asstype = existedVouncherSum.getString("depresplitsum.depresplitsubentry.asstype");
                String assid = existedVouncherSum.getString("depresplitsum.depresplitsubentry.assid");
                String asstypeValue = "";
                // When the first sub-entry has no type, assinfo starts as an empty string;
                // otherwise it is "type|id", the same pair format setAssSubEntry parses.
                if (asstype != null) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(asstype).append("|").append(assid);
                    asstypeValue = sb.toString();
                }
                sumEntryMap.put("assinfo", asstypeValue);
                // 需要冲减，折旧汇总的金额取负
                BigDecimal amount = existedVouncherSum.getBigDecimal("depresplitsum.totalsplitamount").negate();
                // 信息保存，金额，维度组合
                Object[] sumEntryAndAmount = new Object[2];
                sumEntryAndAmount[0] = sumEntryMap;
                sumEntryAndAmount[1] = amount;
                sumEntryId2List.put(sumEntryId, sumEntryAndAmount);
            } else {
                Object[] sumEntryAndAmount = sumEntryId2List.get(sumEntryId);
                Map<String, Object> sumEntryMap = (Map<String, Object>) sumEntryAndAmount[0];
                // assinfo中存入多个组合
                String assinfo = (String) sumEntryMap.get("assinfo");
                String asstype = existedVouncherSum.getString("depresplitsum.depresplitsubentry.asstype");
                String assid = existedVouncherSum.getString("depresplitsum.depresplitsubentry.assid");
                StringBuilder sb = new StringBuilder();
                // Further pairs are joined with ";", e.g. "T1|5" then "T2|9" gives "T1|5;T2|9";
                // rows without a type leave the string unchanged.
                sb.append(assinfo);
                if (asstype != null) {
                    sb.append(";").append(asstype).append("|").append(assid);
                }
                sumEntryMap.put("assinfo", sb.toString());
            }

        }
        Map<Map<String, Object>, BigDecimal> sumEntryMap2Amount = new HashMap<>(200);
        // The dimension maps are no longer changed after this point, so they can be used as hash
        // keys; two earlier entries of -40 and -60 with the same dimensions give one key of -100.
        for (Object[] sumEntryAndAmount : sumEntryId2List.values()) {
            Map<String, Object> sumEntryMap = (Map<String, Object>) sumEntryAndAmount[0];
            BigDecimal totalsplitdept = (BigDecimal) sumEntryAndAmount[1];
            if (sumEntryMap2Amount.get(sumEntryMap) == null) {
                sumEntryMap2Amount.put(sumEntryMap, totalsplitdept);
            } else {
                BigDecimal updatedTotalsplitdept = sumEntryMap2Amount.get(sumEntryMap);
                updatedTotalsplitdept = updatedTotalsplitdept.add(totalsplitdept);
                sumEntryMap2Amount.put(sumEntryMap, updatedTotalsplitdept);
            }
        }
        return sumEntryMap2Amount;
    }

    /**
     * Rebuilds the sub-entries from "type|id" pairs split on ";". A segment that does not split
     * into exactly two parts on "|" is skipped, and seq advances only for rows that are added. For
     * example "A|1;bad;B|2" gives rows 1 (A,1) and 2 (B,2).
     */
    private static void setAssSubEntry(String assInfo, DynamicObjectCollection subentries) {
        subentries.clear();
        String[] assCol = assInfo.split(";");
        int seq = 1;
        for (String ass : assCol) {
            String[] arrass = ass.split("\\|");
            if (arrass.length == 2) {
                DynamicObject depreassDy = subentries.addNew();
                depreassDy.set("seq", seq);
                depreassDy.set("asstype", arrass[0]);
                depreassDy.set("assid", arrass[1]);
                seq++;
            }
        }
    }

    /**
     * Creates an unsaved summary header with a new id from the T_FA_DEPRE sequence. auditdate is
     * always set here, so save takes its audited branch for objects from this method. The business
     * date is the current date clamped into the period and stripped of time. For a period running
     * from the 1st to the 31st, a "now" before the 1st gives the 1st, a "now" after the 31st gives
     * the 31st, and otherwise today is used.
     */
    protected static DynamicObject initDepresplitSum(Long orgId, Long depreuseId, Long periodId, DynamicObject assetBook) {

        DynamicObject depresplit = BusinessDataServiceHelper.newDynamicObject("fa_depre_sum");
        depresplit.set("id", DBServiceHelper.genLongIds("T_FA_DEPRE", 1)[0]);
        // 分摊汇编单编号
        depresplit.set("billno", Fa.getTF2().format(new Date()));
        // 登录组织
        depresplit.set("org", orgId);
        // 折旧类型
        depresplit.set("depreuse", depreuseId);
        // 会计期间
        depresplit.set("period", periodId);
        // 业务日期
        DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache(periodId, "bd_period",
                "begindate,enddate");
        Date begindate = period.getDate("begindate");
        Date enddate = period.getDate("enddate");
        Date now = TimeServiceHelper.now();
        Date bizDate = now;

        // 如果 当前时间 在 选择的会计期间 之前  获取会计期间的 开始时间
        if (now.before(begindate)) {
            bizDate = begindate;
        } else if (now.after(enddate)) {// 如果 当前时间 在 选择的会计期间 之后 ,获取 会计期间的 结束时间
            bizDate = enddate;
        } else {
            bizDate = now;
        }
        bizDate = DateUtil.stripTime(bizDate);
        depresplit.set("bizdate", bizDate);
        // 创建人/修改人
        depresplit.set("creator", ContextUtil.getUserId());
        // 创建时间
        depresplit.set("createtime", new Date());

        depresplit.set("modifier", ContextUtil.getUserId());
        depresplit.set("modifytime", new Date());
        // 单据状态
        depresplit.set("billstatus", BillStatus.B.name());
        // 折旧计提状态
        depresplit.set("deprestatus", "1");

        depresplit.set("auditor", ContextUtil.getUserId());
        depresplit.set("auditdate", new Date());
        // 折旧汇总所属账簿币别/折旧汇总所属账簿
        depresplit.set("currency", assetBook.getLong("basecurrency.id"));
        depresplit.set("assetbook", assetBook.getLong("id"));

        return depresplit;
    }

    /**
     * Returns null when the computed version equals oldVersion, or else the new version string for
     * the caller to store. The hash mixes the sorted "key:value;" text of the dimension map with
     * ";" plus the split schema's text, using 31/17 steps. With an empty map and a null schema the
     * result is 31 × (31 × 17) = 16337. Since dimFieldMap is sorted, the same dimensions always
     * produce the same text in the same order.
     */
    protected static String isSameVersion(SortedMap<String, String> dimFieldMap, DynamicObject splitSchema, String oldVersion) {

        // 核算维度加上值
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : dimFieldMap.entrySet()) {
            sb.append(entry.getKey()).append(":").append(entry.getValue()).append(";");
        }

        int prime = 31;
        long result = 17L;
        result = prime * result + (sb.length() > 0 ? sb.toString().hashCode() : 0);
        // 重新计算hash码
        StringBuilder sb2 = new StringBuilder();
        if (splitSchema != null) {
            sb2.append(";").append(splitSchema.getString("text"));
        }
        result = prime * result + (sb2.length() > 0 ? sb2.toString().hashCode() : 0);

        String newVersion = result + "";
        return newVersion.equals(oldVersion) ? null : newVersion;

    }

    /**
     * Saves the summary if isSaveSum approves it, or else deletes the bill by id.
     */
    protected static void save(DynamicObject depreSum, boolean generaSum) {

        // 有一条生成就保存
        if (isSaveSum(depreSum, generaSum)) {
            // 已有审核日期
            if (depreSum.getDate("auditdate") != null) {
                // An audited bill is marked status C with deprestatus "2" before saving.
                depreSum.set("billstatus", BillStatus.C.name());
                depreSum.set("deprestatus", "2");
            } else {
                // When org.id reads as 0, org and period are read directly as plain id values; if
                // no summary exists yet for that org and period, the status fields keep the values
                // already on the object.
                Long orgId = depreSum.getLong("org.id");
                Long periodid = depreSum.getLong("period.id");
                if (orgId == 0) {
                    orgId = depreSum.getLong("org");
                    periodid = depreSum.getLong("period");
                }
                QFilter[] depreFilters = new QFilter[]{new QFilter("org", "=", orgId), new QFilter("period", "=", periodid)};
                boolean isExistDepre = QueryServiceHelper.exists("fa_depre_sum", depreFilters);
                if (isExistDepre) {
                    depreSum.set("billstatus", BillStatus.C.name());
                    depreSum.set("deprestatus", "2");
                }
            }
            // After saving, the cached entity for this primary key is dropped so later loads read
            // the saved state, and the id is then sent to the white-list sync.
            SaveServiceHelper.save(new DynamicObject[]{depreSum});
            // 删除掉缓存
            DataEntityCacheManager cacheManager = new DataEntityCacheManager("T_FA_DEPRE");
            cacheManager.removeByPrimaryKey(new Object[]{depreSum.getPkValue()});
            List<Object> sumIds = new ArrayList<>();
            sumIds.add(depreSum.getPkValue());
            saveIntelliWhitelist(sumIds.toArray(), "fa_depre_sum");
        } else {
            // Deletion uses the stored id, so a bill that was never saved results in a delete call
            // for an id that may have no rows.
            DeleteServiceHelper.delete(depreSum.getDataEntityType(), new Long[]{depreSum.getLong("id")});
        }

    }

    /**
     * 是否要保存生成的汇总折旧
     */
    protected static boolean isSaveSum(DynamicObject depreSum, boolean generaSum) {
        //折旧金额保存

        BigDecimal totalDepreAmount = depreSum.getBigDecimal("totaldepreamount");
        // Any non-zero total keeps the bill. A zero total keeps it only when, in summary mode,
        // there is at least one split entry, or, in detail mode, the database already holds an
        // asset entry row.
        if (totalDepreAmount.compareTo(BigDecimal.ZERO) != 0) {
            return true;
        }
        //分摊汇总
        if (generaSum) {
            DynamicObjectCollection sumEntry = depreSum.getDynamicObjectCollection("depresplitsum");
            if (sumEntry == null || sumEntry.size() == 0) {
                return false;
            }
        } else {
            //分摊明细
            QFilter[] filters = new QFilter[]{new QFilter("id", "=", depreSum.getLong("id"))};
            // Detail mode reads the database instead of the in-memory object and fetches at most
            // one row; a returned assentry.id of 0 is treated as having no asset entries.
            DynamicObjectCollection detailEntry = QueryServiceHelper.query("fa_depre_sum", "assentry.id", filters, null, 1);
            if (detailEntry == null || detailEntry.size() == 0) {
                return false;
            } else {
                DynamicObject detail0 = detailEntry.get(0);
                Long assentryId = detail0.getLong("assentry.id");
                if (assentryId == 0L) {
                    return false;
                }
            }
        }

        return true;
    }


    /**
     * Creates a buildvoucher business task for each given id that has none yet for this entity
     * key, and saves them all in one call; ids that already have a task are skipped.
     */
    @Deprecated
    public static void saveIntellBusiness(Object[] entityIds, String entityKey) {
        QFilter[] filters = new QFilter[]{new QFilter("business", "=", entityKey), new QFilter("entityid", "in", entityIds)};
        DynamicObjectCollection bizTasks = QueryServiceHelper.query("iep_businesstask", "entityid", filters);
        Set<Object> existEntityId = bizTasks.stream().map(v -> v.get("entityid")).collect(Collectors.toSet());
        List<DynamicObject> intellBusinesses = new ArrayList<>(entityIds.length);
        for (Object id : entityIds) {
            if (!existEntityId.contains(id)) {
                DynamicObject intellBusiness = createIntellBusinessDb(id, entityKey);
                intellBusinesses.add(intellBusiness);
            }
        }
        SaveServiceHelper.save(intellBusinesses.toArray(new DynamicObject[0]));
    }

    /**
     * An empty or null id array only logs and returns; otherwise every id goes in one call to the
     * remote white-list operation, with flag 1 for adding.
     */
    public static void saveIntelliWhitelist(Object[] entityIds, String entityKey) {
        // 通过 ai 的 DapCommonOperationService 同步白名单
        if (entityIds == null || entityIds.length == 0) {
            logger.info("entityKey[{}]: entityIds为空，不执行审核同步新白名单操作！", entityKey);
            return;
        }
        DispatchServiceHelper.invokeBizService("fi", "ai", "DapCommonOperationService",
                "whiteListOperation", new Object[]{entityKey, "audit", Arrays.stream(entityIds).collect(Collectors.toList()), 1});
    }

    /**
     * Builds an unsaved iep_businesstask record; saveIntellBusiness persists it.
     */
    private static DynamicObject createIntellBusinessDb(Object entityId, String entityKey) {
        DynamicObject intellBusiness = new DynamicObject(EntityMetadataCache.getDataEntityType("iep_businesstask"));
        intellBusiness.set("business", entityKey);
        intellBusiness.set("oper", "buildvoucher");
        intellBusiness.set("entityid", entityId);
        return intellBusiness;
    }

    /**
     * Removes every business task that matches both the entity key and any of the ids.
     */
    @Deprecated
    public static void deleteIntellBusiness(Object[] entityIds, String entityKey) {
        QFilter[] filters = new QFilter[]{new QFilter("business", "=", entityKey), new QFilter("entityid", "in", entityIds)};
        DeleteServiceHelper.delete("iep_businesstask", filters);
    }

    /**
     * Same call as saveIntelliWhitelist with flag 0, which is used here for the reverse-audit
     * path; an empty id array only logs.
     */
    public static void deleteIntelliWhitelist(Object[] entityIds, String entityKey) {
        // 通过 ai 的 DapCommonOperationService 同步白名单
        if (entityIds == null || entityIds.length == 0) {
            logger.info("entityKey[{}]: entityIds为空，不执行反审核同步新白名单操作！", entityKey);
            return;
        }
        DispatchServiceHelper.invokeBizService("fi", "ai", "DapCommonOperationService",
                "whiteListOperation", new Object[]{entityKey, "audit", Arrays.stream(entityIds).collect(Collectors.toList()), 0});
    }


    /**
     * Deletes black-list rows whose fsourcebillid matches any of the ids. The table is the
     * entity's main table alias plus "_dapn", on that entity's DB route. If the table does not
     * exist the method logs and returns without error.
     */
    public static void deleteIntelliBlacklist(Object[] entityIds, String entityKey) {
        if (entityIds == null || entityIds.length == 0) {
            logger.info("entityKey[{}]: entityIds为空，不执行删除DAP黑名单操作！", entityKey);
            return;
        }
        MainEntityType met = EntityMetadataCache.getDataEntityType(entityKey);
        String tableName = met.getAlias();
        DBRoute route = DBRoute.of(met.getDBRouteKey());

        String blackTableName = tableName + "_dapn";    //拼接黑名单表名

        // 检查黑名单表是否存在
        if (!DB.exitsTable(route, blackTableName)) {
            logger.info("entityKey[{}]: 黑名单表 {} 不存在，跳过删除操作。", entityKey, blackTableName);
            return;
        }

        // entityIds 转成 sql 参数占位符
        String placeholders = Arrays.stream(entityIds)
                .map(id -> "?")
                .collect(Collectors.joining(","));

        // 使用 .execute() 执行原生 SQL
        String deleteSql = "DELETE FROM " + blackTableName +
                " WHERE fsourcebillid IN (" + placeholders + ")";

        DB.execute(route, deleteSql, entityIds);
    }


    /**
     * Inserts one black-list row per bill found for the ids, with the source id, main org id,
     * time, creator, bill number and entity key. Ids with no matching bill get no row, and a
     * missing "_dapn" table only logs an error and returns.
     */
    public static void saveIntelliBlacklist(Object[] entityIds, String entityKey) {
        if (entityIds == null || entityIds.length == 0) {
            logger.info("entityKey[{}]: entityIds为空，不执行写入DAP黑名单操作！", entityKey);
            return;
        }

        // 1. 获取基础元数据
        MainEntityType met = EntityMetadataCache.getDataEntityType(entityKey);
        String tableName = met.getAlias();
        DBRoute route = DBRoute.of(met.getDBRouteKey()); // 数据路由

        // 检查黑名单表是否存在
        if (!DB.exitsTable(route, tableName + "_dapn")) {
            logger.error("entityKey[{}]: 黑名单表 {} 不存在，不执行写入DAP黑名单操作！", entityKey, tableName + "_dapn");
            return;
        }

        // 2. 准备查询字段
        // 动态获取组织字段
        String mainOrg = met.getMainOrg();
        // The main org column is read as "<mainOrg>_id", e.g. mainOrg "org" gives
        // "id,billno,org_id"; entities without a main org select only id and billno.
        String fields = "id,billno" + (mainOrg != null && !mainOrg.isEmpty() ? "," + mainOrg + "_id" : "");

        // 一次性查出所有需要的业务数据 (单据编号、组织ID)
        DynamicObjectCollection collection = QueryServiceHelper.query(entityKey, fields, new QFilter[]{new QFilter("id", "in", entityIds)});

        Timestamp now = new Timestamp(System.currentTimeMillis());
        long creatorId = 0;

        // creatorId stays 0 when there is no user id or when reading it throws, so the insert
        // still goes ahead.
        try {
            // 获取操作人 ID (如果是程序自动跑可能获取不到，需判空)
            String userId = RequestContext.get().getUserId();
            if (userId != null) {
                creatorId = Long.parseLong(userId);
            }
        } catch (Exception e) {
            logger.warn("entityKey[{}]: 获取当前用户ID失败，黑名单creatorId将使用0", entityKey);
        }


        // 3. 原生 SQL 批量插入
        int count = collection.size();
        // Returning before id generation means no primary keys are used up when no bill matched.
        if (count == 0) {
            return;
        }
        //生成 id 列表
        long[] pkIds = DB.genLongIds(tableName + "_dapn", count);

        // SQL 插入语句构建
        List<Object[]> insertParams = new ArrayList<>(count);

        // pkIds[i] pairs the i-th generated key with the i-th queried bill, so the index advances
        // once per row.
        int i = 0;
        for (DynamicObject row : collection) {
            Long id = row.getLong("id");
            String billno = row.getString("billno");
            if (billno == null) {
                // A null bill number is stored as a single space, not as null.
                billno = " ";
            }

            // 获取组织ID (无主组织时为0)
            long orgId = 0;
            if (mainOrg != null && !mainOrg.isEmpty()) {
                orgId = row.getLong(mainOrg + "_id");
            }

            insertParams.add(new Object[]{pkIds[i], id, orgId, now, creatorId, billno, entityKey});
            i++;

        }

        String insertSql = "insert into " + tableName + "_dapn" + " (fid,fsourcebillid,forgid,fcreatetime,fcreatorid,fsourcebillno,fbilltype) values (?,?,?,?,?,?,?)";
        DB.executeBatch(route, insertSql, insertParams);


    }


    /**
     * Collects the split-summary entry fields that also exist on fa_card_real, leaving out
     * totalsplitdept and totalsplitamount. It maps each property name to its alias, and
     * genDepreSumEntry uses the alias as the result column to read. A TreeMap keeps the keys
     * sorted, which keeps isSameVersion's hash text stable.
     */
    protected static SortedMap<String, String> getDimFields() {
        // 额外核算纬度
        SortedMap<String, String> dimFieldMap = new TreeMap<>();

        MainEntityType met = EntityMetadataCache.getDataEntityType("fa_card_real");
        EntityType depreSplitSum = EntityMetadataCache.getDataEntityType("fa_depre_sum").getAllEntities().get("depresplitsum");

        if (depreSplitSum != null) {
            Map<String, IDataEntityProperty> fields = depreSplitSum.getFields();
            for (String key : fields.keySet()) {
                if (!"totalsplitdept".equals(key) && !"totalsplitamount".equals(key)) {
                    if (met.getProperty(key) != null) {
                        IDataEntityProperty prop = met.getProperty(key);
                        dimFieldMap.put(prop.getName(), prop.getAlias());
                    }
                }
            }
        }
        return dimFieldMap;
    }


    /**
     * Writes the status straight to t_fa_depre by id; the in-memory depreObj is not changed.
     */
    protected static void updateDepreStatus(DynamicObject depreObj, String depreStatus) {
        DB.execute(DBRoute.of("fa"), "update t_fa_depre set fdeprestatus = ? where fid = ?",new Object[]{depreStatus,depreObj.getLong("id")});
    }



    /**
     * Rewrites the auxiliary-type rows of the summary straight in the database. The types are the
     * unique set of the prefix before ":" in each schema field, plus the types from every audited
     * split setup for this org and use whose period range contains periodId.
     */
    protected static void initSumAssEntry(Long orgId, Long depreUseId, Long periodId, DynamicObject depreSum,
                                          List<String> schemaFields) {
        //生成折旧汇总单辅助属性分录
        Long depreSumId = depreSum.getLong("id");
        //已存在的先删除
        if (depreSum.getDataEntityState().getFromDatabase()) {
            String sql = "delete from t_fa_depresum_assentry where fid = " + depreSumId;
            DB.execute(DBRoute.of("fa"), sql);
        }

        // 核算纬度中的的辅助属性
        Set<String> assTypeSet = new HashSet<>(8);
        if (schemaFields != null) {
            for (String schemaField : schemaFields) {
                String[] split = schemaField.split(":");
                assTypeSet.add(split[0]);
            }
        }

        // The period test is begin <= periodId < end, so a setup whose end period equals periodId
        // is excluded.
        QFilter[] filters = new QFilter[]{new QFilter("org", "=", orgId),
                new QFilter("depreuse", "=", depreUseId),
                new QFilter("beginperiod", "<=", periodId),
                new QFilter("endperiod", ">", periodId),
                new QFilter("status", "=", BillStatus.C.name())};
        // 批量加载分摊设置的 'asstypes' 字段
        DynamicObject[] splitSetUpList = BusinessDataServiceHelper.load(
                "fa_depresplitsetup",
                "asstypes",
                filters
        );


        //分摊单
        for (DynamicObject splitSetUp : splitSetUpList) {
            // 子表 asstypes
            DynamicObjectCollection mulAssTypesCollection = splitSetUp.getDynamicObjectCollection("asstypes");
            //子表值
            for (DynamicObject item : mulAssTypesCollection) {
                //辅助属性基础资料

                DynamicObject asstActType = item.getDynamicObject("fbasedataid");
                String valueSourceId = asstActType.getString("valuesource_id");
                // Assistant-data values add their assistant type id; any other base data adds its
                // value source id. Both go into the same set, so a repeat adds no second row.
                if ("bos_assistantdata_detail".equals(valueSourceId)) {
                    String assistantTypeId = asstActType.getString("assistanttype_id");
                    assTypeSet.add(assistantTypeId);
                } else {
                    //是普通基础资料
                    assTypeSet.add(valueSourceId);
                }
            }
        }


        // Nothing is inserted when no types were found.
        if (!assTypeSet.isEmpty()) {
            //拼接辅助类型
            //entryid 批量
            long[] entryIds = DBServiceHelper.genLongIds("t_fa_depresum_assentry", assTypeSet.size());

            List<Object[]> params = new ArrayList<>(assTypeSet.size());

            int i=0 ;
            // seq runs 1..n in HashSet iteration order; for two types the rows get entryIds[0]
            // with seq 1 and entryIds[1] with seq 2.
            for (String assType : assTypeSet) {
                Object[] objs = new Object[]{
                        depreSumId,
                        entryIds[i],
                        i+1,
                        assType
                };
                params.add(objs);
                i += 1;
            }
            String sql = "INSERT INTO T_FA_DEPRESUM_ASSENTRY (FID, FENTRYID, FSEQ, FASSTYPE) VALUES (?, ?, ?, ?)";
            DB.executeBatch(DBRoute.of("fa"), sql, params);
        }
    }

}

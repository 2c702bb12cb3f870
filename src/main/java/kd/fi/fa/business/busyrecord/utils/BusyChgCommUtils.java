/*
 * Works out, for a bill of the busy-record plug-in, which real cards it touches in which
 * depreciation uses and in which period of each book: the period that holds the bill's business
 * date in the book's period type (the depreciation adjustment bill names its period itself).
 */
package kd.fi.fa.business.busyrecord.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.busyrecord.AbstractBusyRecordServicePlugin;
import kd.fi.fa.business.utils.FaUtils;
import kd.fi.fa.business.utils.PeriodUtil;

/**
 * 繁忙期变动记录：卡片、折旧用途与期间
 */
public class BusyChgCommUtils {

    /** 单据实体 -> 业务日期字段 */
    private static final Map<String, String> entity2DateField = new HashMap<>(8, 1);
    static {
        // An entity missing from this map has no business date here. fa_depreadjustbill is
        // resolved by its period instead, in getSpecialBillMasterId2depreUseId2PeriodId.
        entity2DateField.put("fa_change_dept", "changedate");
        entity2DateField.put("fa_clearbill", "cleardate");
        entity2DateField.put("fa_asset_devalue", "businessdate");
        entity2DateField.put("fa_assetsplitbill", "splitdate");
        entity2DateField.put("fa_mergebill", "mergedate");
        entity2DateField.put("fa_restartrealbill", "restartdate");
        entity2DateField.put("fa_dispatch", "dispatchdate");
    }

    /**
     * 分录上的折旧用途字段；其余单据取单据头的折旧用途（entityHeadDepreUse），都没有时取组织的全部账簿
     */
    private static final Map<String, String> entity2EntryDepreUse = new HashMap<>(2, 1);
    static {
        // The change dept bill keeps its depreciation use in depreuse1 on the entry; the clear
        // bill keeps it in depreuse.
        entity2EntryDepreUse.put("fa_change_dept", "depreuse1");
        entity2EntryDepreUse.put("fa_clearbill", "depreuse");
    }
    /**
     * collect also treats fa_depreadjustbill as taking the head depreciation use, besides the
     * entities in this set.
     */
    private static final Set<String> entityHeadDepreUse = new HashSet<>(Collections.singletonList("fa_asset_devalue"));

    /**
     * 根据账簿获取账簿分类：{org, depreuse} -> 期间类型，含单据组织的全部未禁用账簿
     */
    public static Map<Map<String, Long>, Long> getOrgDepreUseId2TypeIdMap(String entityName, DynamicObject[] bills) {
        // Distinct org ids of the bills, so every org's books come from a single query.
        Set<Long> orgIds = new HashSet<>(bills.length);
        for (DynamicObject bill : bills) {
            orgIds.add(bill.getLong("org.id"));
        }
        DynamicObjectCollection books = QueryServiceHelper.query("fa_assetbook", "org,depreuse,periodtype",
                new QFilter[]{new QFilter("org", "in", orgIds), new QFilter("status", "!=", "D")});
        // Keys are two-entry maps built by key(), so a later lookup with a fresh key() for the
        // same org and use finds the entry. If two books share an org and use, the last one read
        // wins.
        Map<Map<String, Long>, Long> result = new HashMap<>(FaUtils.getInitialCapacity43(books.size()));
        for (DynamicObject book : books) {
            result.put(key(book.getLong("org"), book.getLong("depreuse")), book.getLong("periodtype"));
        }
        return result;
    }

    /**
     * 异动单据：原卡主键 -> 折旧用途 -> 业务日期所在期间
     */
    public static Map<Long, Map<Long, Long>> getCommMasterId2depreUseId2PeriodId(DynamicObject bill, String entityName,
            Map<Map<String, Long>, Long> orgDepreUseId2TypeIdMap, Map<String, DynamicObject> typeIDDate2PeriodMap) {
        String entryName = AbstractBusyRecordServicePlugin.entity2Entry4PeriodchgMap.get(entityName);
        Date date = bill.getDate(entity2DateField.get(entityName));
        // Each bill has one business date; its period is resolved separately for each book's
        // period type.
        return collect(bill, entityName, entryName, orgDepreUseId2TypeIdMap, typeId -> periodOf(date, typeId, typeIDDate2PeriodMap));
    }

    /**
     * 特殊单据：折旧调整单取单据的期间，调拨单取调拨日期所在期间
     */
    public static Map<Long, Map<Long, Long>> getSpecialBillMasterId2depreUseId2PeriodId(DynamicObject bill, String entityName,
            Map<Map<String, Long>, Long> orgDepreUseId2TypeIdMap, Map<String, DynamicObject> typeIDDate2PeriodMap) {
        String entryName = AbstractBusyRecordServicePlugin.entity2Entry4BusyChgRecordSpecilBillMap.get(entityName);
        if ("fa_depreadjustbill".equals(entityName)) {
            // The bill's own period serves every depreciation use, whatever the book's period
            // type.
            Long periodId = bill.getLong("period.id");
            return collect(bill, entityName, entryName, orgDepreUseId2TypeIdMap, typeId -> periodId);
        }
        Date date = bill.getDate(entity2DateField.get(entityName));
        return collect(bill, entityName, entryName, orgDepreUseId2TypeIdMap, typeId -> periodOf(date, typeId, typeIDDate2PeriodMap));
    }

    private static Map<Long, Map<Long, Long>> collect(DynamicObject bill, String entityName, String entryName,
            Map<Map<String, Long>, Long> orgDepreUseId2TypeIdMap, Function<Long, Long> typeId2PeriodId) {
        long orgId = bill.getLong("org.id");
        String entryDepreUse = entity2EntryDepreUse.get(entityName);
        boolean headDepreUse = entityHeadDepreUse.contains(entityName) || "fa_depreadjustbill".equals(entityName);
        List<Long> orgDepreUseIds = new ArrayList<>(4);
        for (Map<String, Long> key : orgDepreUseId2TypeIdMap.keySet()) {
            // key.get returns a Long that is unboxed for this comparison, so org ids are compared
            // by value.
            if (key.get("org") == orgId) {
                orgDepreUseIds.add(key.get("depreuse"));
            }
        }
        // The change dept bill names its real card in realcard1; every other bill uses realcard.
        String realCardField = "fa_change_dept".equals(entityName) ? "realcard1" : "realcard";
        Map<Long, Map<Long, Long>> result = new HashMap<>(16);
        for (DynamicObject row : bill.getDynamicObjectCollection(entryName)) {
            long masterId = row.getLong(realCardField + ".masterid");
            List<Long> depreUseIds = orgDepreUseIds;
            // The entry's use comes first, then the head's use, then all of the org's uses. An
            // empty entry use reads as 0 and falls through: a clear bill row without depreuse gets
            // one record per book of the org.
            long entryDepreUseId = entryDepreUse == null ? 0L : row.getLong(entryDepreUse + ".id");
            if (entryDepreUseId != 0L) {
                depreUseIds = Collections.singletonList(entryDepreUseId);
            } else if (headDepreUse) {
                depreUseIds = Collections.singletonList(bill.getLong("depreuse.id"));
            }
            for (Long depreUseId : depreUseIds) {
                // A use that has no book in the bill's org yields no period type and is skipped.
                Long typeId = orgDepreUseId2TypeIdMap.get(key(orgId, depreUseId));
                Long periodId = typeId == null ? null : typeId2PeriodId.apply(typeId);
                // Without a period (no date, or no period of that type holding it) that use gets
                // no record. A real card left with no use is absent from the result.
                if (periodId != null) {
                    // Rows for the same real card merge under one master id; a later row with the
                    // same use replaces the earlier period.
                    result.computeIfAbsent(masterId, k -> new HashMap<>(4)).put(depreUseId, periodId);
                }
            }
        }
        return result;
    }

    /**
     * 期间按期间类型和日期缓存在 typeIDDate2PeriodMap 中
     */
    private static Long periodOf(Date date, Long typeId, Map<String, DynamicObject> typeIDDate2PeriodMap) {
        if (date == null) {
            return null;
        }
        // The cache key is the type id, an underscore and the date in milliseconds.
        // HashMap.computeIfAbsent stores nothing when the lookup returns null, so a date with no
        // period is looked up again on every call.
        DynamicObject period = typeIDDate2PeriodMap.computeIfAbsent(typeId + "_" + date.getTime(),
                k -> PeriodUtil.getPeriodByDate(date, "id", typeId));
        return period == null ? null : period.getLong("id");
    }

    /**
     * HashMap equality compares entries, so two keys built from the same org and use are equal
     * keys.
     */
    private static Map<String, Long> key(long orgId, long depreUseId) {
        Map<String, Long> key = new HashMap<>(2, 1);
        key.put("org", orgId);
        key.put("depreuse", depreUseId);
        return key;
    }
}

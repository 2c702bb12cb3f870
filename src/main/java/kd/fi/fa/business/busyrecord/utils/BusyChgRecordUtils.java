/*
 * Keeps the fa_busy_chg_record log in step with asset change bills through four entry points:
 * save, audit or unaudit, delete, and a periodic purge per book. On save, bills2List turns each
 * bill into one record per bill and depreciation use, with the card master ids gathered into entry
 * rows. The old live records for those bills are deleted and replaced by the new ones. The audit
 * and delete paths then find records by bill id and entity name, only where isnew is true, and
 * change their status flags in place. deleteBusyChgRecord physically removes records already
 * flagged as deleted once they are six or more periods behind the book's current period.
 */
package kd.fi.fa.business.busyrecord.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.busyrecord.AbstractBusyRecordServicePlugin;
import kd.fi.fa.business.busyrecord.FaBusyChgRecordPo;
import kd.fi.fa.business.enums.AsynStatus;
import kd.fi.fa.business.utils.FaBillParamUtils;
import kd.fi.fa.business.utils.FaPeriodUtils;
import kd.fi.fa.business.utils.PeriodUtil;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.common.util.ThrowableHelper;

/**
 * 异动处理日志表更新工具类
 */
public class BusyChgRecordUtils {
    /**
     * Used only by deleteBusyChgRecord, which logs the errors it catches instead of throwing them.
     */
    private static final Log log = LogFactory.getLog(BusyChgRecordUtils.class);

    /**
     * 保存更新时，插入异动处理日志
     */
    public static void busyChgRecord4SaveUpdate(String entityName, DynamicObject[] bills) {
        // 防止空指针
        if (bills == null || bills.length == 0) {
            return;
        }
        // 组装待写入数据
        Collection<FaBusyChgRecordPo> busyChgRecordPoList = bills2List(entityName, bills);
        // Bills whose entity is in neither plugin map, or that have no usable master ids, yield no
        // records, so nothing is deleted or written.
        if (busyChgRecordPoList.size() == 0) {
            return;
        }
        // 第一步，有新数据，删除旧数据
        Set<Long> billIdSet = new HashSet<>(busyChgRecordPoList.size());
        for (FaBusyChgRecordPo busyChgRecordPo : busyChgRecordPoList) {
            billIdSet.add(busyChgRecordPo.getBillId());
        }
        if (billIdSet.size() > 0) {
            // Only records that are neither flagged deleted nor unaudited are replaced. Deleted
            // and unaudited records for the same bills stay as history.
            QFilter[] delFilters = new QFilter[]{
                    new QFilter("billid", "in", billIdSet),
                    new QFilter("billentityname", "=", entityName),
                    new QFilter("isdelete", "=", false),
                    new QFilter("isunaudit", "=", false)};
            // The delete runs before the insert, so a bill saved again ends up with a single live
            // record for each depreciation use.
            DeleteServiceHelper.delete("fa_busy_chg_record", delFilters);
        }
        // 第二步，插入新数据
        List<DynamicObject> busyChgRecordList = new ArrayList<>(busyChgRecordPoList.size());
        MainEntityType busyChgRecordType = EntityMetadataCache.getDataEntityType("fa_busy_chg_record");
        for (FaBusyChgRecordPo busyChgRecordPo : busyChgRecordPoList) {
            Set<Long> masterIds = busyChgRecordPo.getMasterIds();
            // A record with no master ids gets no row. Its bill's old live rows are still removed
            // by the delete above.
            if (masterIds == null || masterIds.size() == 0) {
                continue;
            }
            DynamicObject changeDy = new DynamicObject(busyChgRecordType);
            changeDy.set("billid", busyChgRecordPo.getBillId());
            changeDy.set("billno", busyChgRecordPo.getBillNo());
            changeDy.set("billentityname", busyChgRecordPo.getBillEntityName());
            // The entity name is written to both billentityname and billentity.
            changeDy.set("billentity", busyChgRecordPo.getBillEntityName());

            changeDy.set("billstatus", busyChgRecordPo.getBillStatus());
            changeDy.set("org", busyChgRecordPo.getOrgId());
            changeDy.set("depreuse", busyChgRecordPo.getDepreUseId());
            changeDy.set("period", busyChgRecordPo.getPeriodId());
            changeDy.set("busydate", busyChgRecordPo.getBusyDate());
            changeDy.set("billcreatetime", busyChgRecordPo.getBillCreateTime());
            changeDy.set("billmodifytime", busyChgRecordPo.getBillModifyTime());
            changeDy.set("billauditdate", busyChgRecordPo.getBillAuditDate());
            //仅部门调动取单据的变动类型
            changeDy.set("chtypedetail", busyChgRecordPo.getChtypedetail());


            // A fresh record starts as NOTDO for both the audit and the unaudit async status.
            // busyChgRecord4AuditOp later moves one of them to UNDO.
            changeDy.set("auditasynstatus", AsynStatus.NOTDO.getValue());
            changeDy.set("unauditasynstatus", AsynStatus.NOTDO.getValue());
            for (Long masterId : masterIds) {
                // Null or zero ids are skipped, so a record can be saved with an empty entry
                // collection if all its ids are zero.
                if (masterId == null || masterId == 0) {
                    continue;
                }
                DynamicObjectCollection busyChgRecordEntry = changeDy.getDynamicObjectCollection("entryentity");
                DynamicObject busyChgRecordEntryDy = busyChgRecordEntry.addNew();
                busyChgRecordEntryDy.set("realcardmasterid", masterId);
            }
            busyChgRecordList.add(changeDy);
        }
        if (busyChgRecordList.size() > 0) {
            // All new records are written in one batch save.
            SaveServiceHelper.save(busyChgRecordList.toArray(new DynamicObject[1]));
        }
        // 重置isNew标识
        QFilter[] filters2 = new QFilter[]{
                new QFilter("billid", "in", billIdSet),
                new QFilter("billentityname", "=", entityName),
                new QFilter("isunaudit", "=", true),
                new QFilter("isnew", "=", true)};
        // Older unaudited records of these bills have isnew cleared. The audit and delete lookups
        // filter on isnew = true, so after this only the records just inserted can match them.
        DynamicObject[] busyRecordData2 = BusinessDataServiceHelper.load("fa_busy_chg_record", selectBusyChgRecordFields, filters2);
        for (DynamicObject busyRecord : busyRecordData2) {
            busyRecord.set("isnew", false);
        }
        if (busyRecordData2.length > 0) {
            SaveServiceHelper.save(busyRecordData2);
        }
    }

    /**
     * Merges every bill's master, depreciation use and period mapping into POs keyed by
     * billId_depreUseId. For example, bill 100 with masters 1 and 2 under depreuse 7, and master 1
     * also under depreuse 8, gives key "100_7" with {1, 2} and key "100_8" with {1}.
     * typeIDDate2PeriodMap is shared across the loop and filled by the BusyChgCommUtils calls.
     */
    private static Collection<FaBusyChgRecordPo> bills2List(String entityName, DynamicObject[] bills) {
        //根据账簿分类获取期间
        Map<String, DynamicObject> typeIDDate2PeriodMap = new HashMap<>(bills.length);
        //根据账簿获取账簿分类
        Map<Map<String, Long>, Long> orgDepreUseId2TypeIdMap = BusyChgCommUtils.getOrgDepreUseId2TypeIdMap(entityName, bills);
        // 组装待写入数据
        Map<String, FaBusyChgRecordPo> faBusyChgRecordPoMap = new HashMap<>(bills.length * 3);
        // Caches the periods looked up for fa_depreadjustbill, so bills that share a period load
        // it only once per call.
        Map<Long, DynamicObject> periodCache = new HashMap<>(10);
        for (DynamicObject bill : bills) {
            Map<Long, Map<Long, Long>> masterId2depreUseId2PeriodIdMap = null;
            if (AbstractBusyRecordServicePlugin.entity2Entry4PeriodchgMap.containsKey(entityName)) {
                masterId2depreUseId2PeriodIdMap = BusyChgCommUtils.getCommMasterId2depreUseId2PeriodId(bill, entityName, orgDepreUseId2TypeIdMap, typeIDDate2PeriodMap);
            }
            // If an entity is in both maps, the special-bill mapping replaces the period-change
            // mapping, because it is assigned second.
            if (AbstractBusyRecordServicePlugin.entity2Entry4BusyChgRecordSpecilBillMap.containsKey(entityName)) {
                masterId2depreUseId2PeriodIdMap = BusyChgCommUtils.getSpecialBillMasterId2depreUseId2PeriodId(bill, entityName, orgDepreUseId2TypeIdMap, typeIDDate2PeriodMap);
            }
            if (masterId2depreUseId2PeriodIdMap == null || masterId2depreUseId2PeriodIdMap.size() == 0) {
                continue;
            }
            for (Map.Entry<Long, Map<Long, Long>> entry : masterId2depreUseId2PeriodIdMap.entrySet()) {
                Long masterId = entry.getKey();
                if (masterId == 0) {
                    continue;
                }
                Map<Long, Long> entryValue = entry.getValue();
                for (Map.Entry<Long, Long> depreuseId2periodId : entryValue.entrySet()) {
                    // The header fields, period included, come from the first master met for a
                    // key. Later masters under the same depreciation use only add their ids.
                    String key = bill.getLong("id") + "_" + depreuseId2periodId.getKey();
                    FaBusyChgRecordPo busyChgRecordPo = faBusyChgRecordPoMap.get(key);
                    if (busyChgRecordPo == null) {
                        busyChgRecordPo = new FaBusyChgRecordPo();
                        busyChgRecordPo.setBillId(bill.getLong("id"));
                        busyChgRecordPo.setBillNo(bill.getString("billno"));
                        busyChgRecordPo.setBillEntityName(entityName);
                        busyChgRecordPo.setBillStatus(bill.getString("billstatus"));
                        busyChgRecordPo.setOrgId(bill.getLong("org.id"));
                        busyChgRecordPo.setDepreUseId(depreuseId2periodId.getKey());
                        busyChgRecordPo.setPeriodId(depreuseId2periodId.getValue());
                        // 兼容没有异动日期的交易
                        Date date = null;
                        // 异动发生日期取值规则
                        switch (entityName) {
                            case "fa_change_dept":    // 变动日期
                                date = bill.getDate("changedate");
                                break;
                            case "fa_clearbill":      // 处置业务时间
                                date = bill.getDate("cleardate");
                                break;
                            case "fa_asset_devalue":       // 减值日期
                                date = bill.getDate("businessdate");
                                break;
                            case "fa_assetsplitbill":     // 拆分日期
                                date = bill.getDate("splitdate");
                                break;
                            case "fa_mergebill":      // 合并日期
                                date = bill.getDate("mergedate");
                                break;
                            case "fa_depreadjustbill":   // 折旧调整取期间结束日期
                                // This bill type has no business date of its own, so the end date
                                // of the bill's period is used instead.
                                long periodId = bill.getLong(Fa.id("period"));
                                DynamicObject periodObj = periodCache.get(periodId);
                                if (periodObj == null) {
                                    periodObj = PeriodUtil.getBdPeriod(periodId);
                                    periodCache.put(periodId, periodObj);
                                }
                                date = periodObj.getDate("enddate");
                                break;
                            case "fa_dispatch":    // 调度日期
                                date = bill.getDate("dispatchdate");
                                break;
                            case "fa_restartrealbill":  // 开始使用日期
                                date = bill.getDate("restartdate");
                                break;
                            default:
                                break;
                        }
                        busyChgRecordPo.setBusyDate(date);
                        busyChgRecordPo.setBillCreateTime(bill.getDate("createtime"));
                        busyChgRecordPo.setBillModifyTime(bill.getDate("modifytime"));
                        busyChgRecordPo.setBillAuditDate(bill.getDate("auditdate"));
                        // Only fa_change_dept records carry the bill's real change type. Every
                        // other entity stores "0".
                        if (entityName.equals("fa_change_dept")) {
                            busyChgRecordPo.setChtypedetail(bill.getString("chtypedetail"));
                        } else {
                            busyChgRecordPo.setChtypedetail("0");
                        }

                        faBusyChgRecordPoMap.put(key, busyChgRecordPo);
                    }
                    Set<Long> masterIdsSet = busyChgRecordPo.getMasterIds();
                    if (masterIdsSet == null) {
                        // The capacity is sized by the number of masters on the current bill,
                        // which is the most a single key can collect from that bill.
                        masterIdsSet = new HashSet<>(masterId2depreUseId2PeriodIdMap.size());
                        busyChgRecordPo.setMasterIds(masterIdsSet);
                    }
                    masterIdsSet.add(masterId);
                }
            }
        }
        return faBusyChgRecordPoMap.values();
    }

    /**
     * Field list shared by every load in this class. It must include each field the methods set,
     * such as isnew, isdelete and the async statuses, so that the saves write them back.
     */
    private static String selectBusyChgRecordFields = Fa.comma(new String[]{
            "billid", "billstatus", "billmodifytime", "billauditdate", "billunauditdate",
            "auditasynstatus", "unauditasynstatus", "isunaudit", "isdelete", "isnew", "billentityname"});

    /**
     * 单据审核反审核更新处理
     */
    @Deprecated
    public static void busyChgRecord4AuditOp(String entityName, DynamicObject[] bills) {
        // Returns at once and changes nothing. The overload that takes an operation key does the
        // update.
        return;
    }

    /**
     * 单据审核反审核更新处理
     */
    public static void busyChgRecord4AuditOp(String operationKey, String entityName, DynamicObject[] bills) {
        // Lets each loaded record find its source bill by billid. Every record returned was
        // filtered on these keys, so the lookup always finds a bill.
        Map<Long, DynamicObject> billIdMap = new HashMap<>(bills.length);
        for (DynamicObject bill : bills) {
            billIdMap.put(bill.getLong("id"), bill);
        }
        QFilter[] filters = new QFilter[]{
                new QFilter("billid", "in", billIdMap.keySet()),
                new QFilter("billentityname", "=", entityName),
                new QFilter("isdelete", "=", false),
                new QFilter("isunaudit", "=", false),
                new QFilter("isnew", "=", true)};
        // Only live, not yet unaudited, current (isnew) records are updated. A record that has
        // already been unaudited is not matched again.
        DynamicObject[] busyRecordData = BusinessDataServiceHelper.load("fa_busy_chg_record", selectBusyChgRecordFields, filters);
        if (busyRecordData.length == 0)
            return;
        for (DynamicObject busyRecord : busyRecordData) {
            DynamicObject bill = billIdMap.get(busyRecord.getLong("billid"));
            busyRecord.set("billstatus", bill.getString("billstatus"));
            busyRecord.set("billmodifytime", bill.getDate("modifytime"));
            // Operation keys other than audit or unaudit only refresh the status and the modify
            // time.
            if (operationKey.equalsIgnoreCase("audit")) {
                busyRecord.set("billauditdate", bill.getDate("auditdate"));
                busyRecord.set("auditasynstatus", AsynStatus.UNDO.getValue());
            } else if (operationKey.equalsIgnoreCase("unaudit")) {
                busyRecord.set("billunauditdate", bill.getDate("modifytime")); // 反审核没有审核日期，临时以修改日期为准
                // Setting isunaudit takes the record out of the delete filter used by the next
                // save of the same bill, so it stays as history.
                busyRecord.set("isunaudit", true);
                busyRecord.set("unauditasynstatus", AsynStatus.UNDO.getValue());
            }
            // 无需刷新折旧拆分的单据，或组织关闭了同步参数时，不进行异步处理
            Long orgId = bill.getLong("org.id");
            // Read per record with the bill's org, so each org's own parameter decides.
            Boolean isCloseMQdepre2syn = FaBillParamUtils.getBooleanValueV2(orgId, null, null, "closeMQdepre2syn");
            // This check comes after the UNDO assignment above and overrides it with NOTDO, so no
            // async work is queued for entities in notRefreshDepreSplit or for orgs with
            // closeMQdepre2syn turned on.
            if (AbstractBusyRecordServicePlugin.notRefreshDepreSplit.contains(busyRecord.getString("billentityname"))
                    || isCloseMQdepre2syn) {
                if (operationKey.equalsIgnoreCase("audit")) {
                    busyRecord.set("auditasynstatus", AsynStatus.NOTDO.getValue());
                } else if (operationKey.equalsIgnoreCase("unaudit")) {
                    busyRecord.set("unauditasynstatus", AsynStatus.NOTDO.getValue());
                }
            }
        }
        SaveServiceHelper.save(busyRecordData);
    }

    /**
     * 单据删除更新处理
     */
    public static void busyChgRecord4DeleteOp(String entityName, DynamicObject[] bills) {
        // Same bill-id lookup as in the audit path.
        Map<Long, DynamicObject> billIdMap = new HashMap<>(bills.length);
        for (DynamicObject bill : bills) {
            billIdMap.put(bill.getLong("id"), bill);
        }
        // Unlike the audit path, there is no isunaudit condition, so unaudited current records are
        // flagged as deleted too.
        QFilter[] filters = new QFilter[]{
                new QFilter("billid", "in", billIdMap.keySet()),
                new QFilter("billentityname", "=", entityName),
                new QFilter("isdelete", "=", false),
                new QFilter("isnew", "=", true)};
        DynamicObject[] busyRecordData = BusinessDataServiceHelper.load("fa_busy_chg_record", selectBusyChgRecordFields, filters);
        if (busyRecordData.length == 0)
            return;
        for (DynamicObject busyRecord : busyRecordData) {
            DynamicObject bill = billIdMap.get(busyRecord.getLong("billid"));
            busyRecord.set("billstatus", bill.getString("billstatus"));
            // The modify time is set to the time of this delete call, not taken from the bill.
            busyRecord.set("billmodifytime", new Date());
            // This is a soft delete. The rows are physically removed later by deleteBusyChgRecord
            // once they are old enough.
            busyRecord.set("isdelete", true);
        }
        SaveServiceHelper.save(busyRecordData);
    }

    /**
     * 删除当前期间往前第六个期间及之前已标记删除的异动日志数据
     */
    public static void deleteBusyChgRecord(DynamicObject bookObj) {
        // Any failure, such as a book missing its org, current period or depreuse, is logged and
        // swallowed so the caller can go on.
        try {
            DynamicObject org = bookObj.getDynamicObject("org"); //组织
            DynamicObject currentPeriod = bookObj.getDynamicObject("curperiod");//当前期间
            DynamicObject depreuse = bookObj.getDynamicObject("depreuse");
            Long orgID = (Long) org.getPkValue();
            Long depreuseID = (Long) depreuse.getPkValue();
            Long currentPeriodID = (Long) currentPeriod.getPkValue();
            Long periodtypeId = currentPeriod.getLong("periodtype.id");
            // Looks up the period six places before the current one within the same period type. A
            // return of -1 means there is no such period.
            Long deleteStartPeriodId = FaPeriodUtils.getBeforePeriodId(currentPeriodID, periodtypeId, 6);
            //若查询不到就退出
            if (deleteStartPeriodId == -1L) {
                return;
            }
            // Limited to this book's org and depreciation use, and to rows already flagged as
            // deleted. Live records are never purged here.
            QFilter[] filters = new QFilter[]{
                    new QFilter("org", "=", orgID),
                    new QFilter("depreuse", "=", depreuseID),
                    new QFilter("period", "<=", deleteStartPeriodId),
                    new QFilter("isdelete", "=", true)//已标记删除
            };
            // Records whose period id is at or below the cutoff are physically deleted.
            DeleteServiceHelper.delete("fa_busy_chg_record", filters);
        } catch (Exception e) {
            log.error(ThrowableHelper.toString(e));
        }
    }
}

/*
 * Writes change-history rows to fa_depresystem_record for the asset-policy entries of depreciation
 * systems. recordBills collects the saved system ids and loads their stored entry values once
 * through FaDepreSystemOldValues. It then saves one record per entry row for each system, either
 * for every row or only for rows whose values differ from the stored ones. Large entry lists are
 * split across pool tasks that share the same old-value snapshot.
 */
package kd.fi.fa.business.utils;

import static kd.fi.fa.common.util.Fa.id;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.BasedataProp;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.threads.ThreadPools;

/**
 * 折旧政策修改记录类
 */
public class FaDepreSystemRecordUtil {

    /**
     * 记录单个折旧政策的分录
     */
    public static void recordBill(DynamicObject depereSystem, Date modifyTime, boolean existRecord) {
        recordBills(new DynamicObject[]{depereSystem}, modifyTime, existRecord);
    }

    /**
     * 只记录分录上有变更的
     */
    public static void recordBills(DynamicObject[] dataEntities) {
        recordBills(dataEntities, new Date(), true);
    }

    /**
     * 记录单据
     * existRecord为true时与已保存的数据比较，只记录有变更的分录；新增时传false
     */
    public static void recordBills(DynamicObject[] dataEntities, Date modifyTime, boolean existRecord) {
        List<Long> depreSystemIds = new ArrayList<>(dataEntities.length);
        // With existRecord false the id list stays empty, so no old values are queried and every
        // entry row is recorded; ids of 0 are skipped because they have no stored values.
        if (existRecord) {
            for (DynamicObject dataEntity : dataEntities) {
                long id = dataEntity.getLong("id");
                if (id != 0L) {
                    depreSystemIds.add(id);
                }
            }
        }
        // Built once for all systems, so one query serves every entity in the array.
        FaDepreSystemOldValues oldValues = new FaDepreSystemOldValues(depreSystemIds);
        for (DynamicObject dataEntity : dataEntities) {
            long id = dataEntity.getLong("id");
            DynamicObjectCollection entry = dataEntity.getDynamicObjectCollection("assetpolicy_entry");
            int entrySize = entry.size();
            // Example: 2500 entries go through batchSaveRecords in three parts, while 999 entries
            // are saved in one call on this thread.
            if (entrySize >= 1000) {
                // 分录较多时分批多线程保存
                batchSaveRecords(3, id, entry, oldValues, modifyTime);
            } else {
                saveRecords(id, entry, oldValues, modifyTime);
            }
        }
    }

    private static void saveRecords(Long id, List<DynamicObject> entry, FaDepreSystemOldValues oldValues, Date modifyTime) {
        // Returning early also guards entry.get(0) below, which reads the property types from the
        // first row.
        if(entry.isEmpty()){
            return;
        }
        // Read once per call, so every record in this call gets the same modifier; modifyTime is
        // shared the same way.
        final long userId = UserServiceHelper.getCurrentUserId();
        final int entrySize = entry.size();
        // 修改之后的值全部赋给record
        List<DynamicObject> records = new ArrayList<>(entrySize);
        DataEntityPropertyCollection depreSystemEntryProperties = entry.get(0).getDataEntityType().getProperties();
        for (DynamicObject entryRow : entry) {
            long assetcatId = entryRow.getLong(id("assetcat"));
            DynamicObject record = new DynamicObject(oldValues.getRecordObjType());
            record.set(id("depresystem"), id);
            record.set(id("assetcat"), assetcatId);
            record.set(id("modifier"), userId);
            record.set("modifytime", modifyTime);
            // Without a snapshot every row is recorded with all its compared fields; base data
            // fields are copied as ids and others as strings.
            if (!oldValues.isQuerySuccess()) {
                for(String field:  oldValues.getCompareFields()) {
                    if (depreSystemEntryProperties.get(field) instanceof BasedataProp) {
                        record.set(id(field), entryRow.getLong(id(field)));
                    } else {
                        record.set(field, entryRow.getString(field));
                    }
                }
                records.add(record);
            } else {
                // 需要判断有没有变过
                boolean modified = false;
                for (String field : oldValues.getCompareFields()) {
                    String oldValue = oldValues.getValue(id, assetcatId, field);
                    String newValue;
                    if (depreSystemEntryProperties.get(field) instanceof BasedataProp) {
                        Long basedataId = entryRow.getLong(id(field));
                        record.set(id(field), basedataId);
                        newValue = basedataId.toString();
                    } else {
                        newValue = entryRow.getString(field);
                        record.set(field, newValue);
                    }
                    // Once a difference is found, comparison stops, but later fields are still
                    // copied into the record.
                    if (!modified) {
                        // A null old value means no stored entry had this system id and asset
                        // category, so the row counts as changed.
                        if (oldValue == null) {// 以防出现没有查询到
                            modified = true;
                        } else if(oldValue.isEmpty() && newValue == null){                   // 旧值为空串且新值为null视为未变动
                            continue;
                        } else if(entryRow.get(field) instanceof BigDecimal){
                            // Numbers are compared by value, so stored text "1.50" and a new 1.5
                            // are equal, and a scale difference alone does not create a record.
                            modified = entryRow.getBigDecimal(field).compareTo(BigDecimal.valueOf(Double.parseDouble(oldValue))) != 0;
                        } else {
                            modified = !oldValue.equals(newValue);
                        }
                    }
                }
                if (modified) {// 有修改才加入到修改列表中
                    records.add(record);
                }
            }
        }
        // One save call covers all changed rows, and nothing is saved when no row changed.
        if(!records.isEmpty()){
            SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
        }
    }

    private static void batchSaveRecords(int batchNum, Long id, DynamicObjectCollection entry, FaDepreSystemOldValues oldValues,
                                  Date modifyTime){
        int size = entry.size();
        // The last part takes the remainder. Example: 2500 entries with batchNum 3 give batch 833
        // and ranges 0 to 833, 833 to 1666 and 1666 to 2500.
        int batch = size / batchNum;

        for(int i=0; i<batchNum; ++i){
            List<DynamicObject> subList;
            if(i == batchNum-1){
                subList = entry.subList(i*batch, size);
            }else {
                subList = entry.subList(i*batch, (i+1)*batch);
            }
            // Each part is handed to ThreadPools as its own task over a subList view of the same
            // entry collection.
            ThreadPools.executeOnce("FaBatchSaveDepresystemRecords" + i, ()-> saveRecords(id, subList, oldValues, modifyTime));
        }


    }

}

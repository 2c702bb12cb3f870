/*
 * Snapshots the saved asset-policy entry values of the given depreciation systems before they are
 * overwritten, so the recorder can compare new entry values with old ones. The constructor first
 * derives the compared field list from the fa_depresystem_record entity. It then queries
 * fa_depresystem for those fields and stores each entry as a string array keyed by system id and
 * asset category id.
 */
package kd.fi.fa.business.utils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 存放本次变更之前，折旧政策中数据
 */
class FaDepreSystemOldValues {
    private Map<String, String[]> map;// 折旧政策变更之前数据，key为id_assetcat，value为属性值的数组
    /**
     * Maps each compared field name to its slot in the value arrays; it is built before initMap
     * because the query and setValue both depend on it.
     */
    private final Map<String, Integer> indexMapping;
    private boolean querySuccess = false; // 查询结果是否非空
    private final MainEntityType recordObjType = MetadataServiceHelper.getDataEntityType("fa_depresystem_record");

    public FaDepreSystemOldValues(List<Long> depreSystemIds) {
        Map<String, IDataEntityProperty> fields = this.recordObjType.getFields();
        int index = 0;
        indexMapping = new HashMap<>(7);
        Set<String> excludeFields = new HashSet<>(4);
        excludeFields.add("depresystem");
        excludeFields.add("assetcat");
        excludeFields.add("modifytime");
        excludeFields.add("modifier");
        // Every record field except the four excluded key and bookkeeping fields gets the next
        // index, so the array length equals the number of compared fields.
        for (String field : fields.keySet()) {
            if (excludeFields.contains(field)) {
                continue;
            }
            indexMapping.put(field, index++);
        }
        initMap(depreSystemIds);
    }

    public void setValue(Long depreSystemId, Long assetcatId, String field, String value) {
        String key = depreSystemId + "_" + assetcatId;
        // field must be one of the compared fields; an unknown name gives null here, and unboxing
        // it throws NullPointerException.
        int index = indexMapping.get(field);
        String[] values = this.map.get(key);
        // The first field set for a key creates the array; the remaining slots stay null until
        // set.
        if (values == null) {
            values = new String[this.indexMapping.size()];
            values[index] = value;
            this.map.put(key, values);
        } else {
            values[index] = value;
        }
    }

    public String getValue(Long depreSystemId, Long assetcatId, String field) {
        String key = depreSystemId + "_" + assetcatId;
        int index = indexMapping.get(field);
        String[] values = this.map.get(key);
        if (values == null) {
            return null;
        } else {
            return values[index];
        }
    }

    public Set<String> getCompareFields() {
        return this.indexMapping.keySet();
    }

    public MainEntityType getRecordObjType() {
        return this.recordObjType;
    }

    public boolean isQuerySuccess() {return this.querySuccess;}

    private void initMap(List<Long> depreSystemIds) {
        if (depreSystemIds.isEmpty()) {// 新增时没有旧值
            map = new HashMap<>(0);
        } else {
            StringBuilder sb = new StringBuilder();
            // Each compared field is selected from the entry and aliased to its own name, so
            // row.getString(field) reads it directly. For example, a field f adds
            // ",assetpolicy_entry.f f".
            sb.append("id,assetpolicy_entry.id entryid,assetpolicy_entry.assetcat assetcat");
            for (String field : this.getCompareFields()) {
                sb.append(",").append("assetpolicy_entry").append(".").append(field).append(" ").append(field);
            }
            QFilter qFilter = new QFilter("id", QCP.in, depreSystemIds);
            DynamicObjectCollection queryCollection = QueryServiceHelper.query("fa_depresystem", sb.toString(), qFilter.toArray());
            // querySuccess becomes true only when rows came back; otherwise callers must not rely
            // on getValue.
            if (!queryCollection.isEmpty()) {
                this.querySuccess = true;
                this.map = new HashMap<>(queryCollection.size());
                for (DynamicObject row : queryCollection) {
                    for (String field : getCompareFields()) {
                        setValue(row.getLong("id"), row.getLong("assetcat"), field, row.getString(field));
                    }
                }
            }
        }
    }
}

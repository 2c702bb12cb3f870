// Stand-in for the host platform type kd.bos.dataentity.serialization.DataEntitySerializer (the host cannot be had here).
package kd.bos.dataentity.serialization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntitySerializer {
    /** A data entity as JSON: one member per property, references and entries nested. */
    public static String serializerToString(Object obj) {
        return JSON.toJSONString(toMap((DynamicObject) obj));
    }

    private static Map<String, Object> toMap(DynamicObject obj) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            Object v = obj.get(p.getName());
            if (v instanceof DynamicObjectCollection) {
                List<Object> rows = new ArrayList<>();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(toMap(row));
                }
                v = rows;
            } else if (v instanceof DynamicObject) {
                v = toMap((DynamicObject) v);
            }
            map.put(p.getName(), v);
        }
        return map;
    }
}

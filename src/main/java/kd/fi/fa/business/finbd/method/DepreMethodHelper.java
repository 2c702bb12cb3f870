/*
 * Reads the id and type of every enabled depreciation method from fa_depremethod in one query and
 * returns them as an id-to-type map. Disabled methods are absent from the map, so a lookup by one
 * of their ids returns null.
 */
package kd.fi.fa.business.finbd.method;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.common.util.Fa;

public class DepreMethodHelper {

    /**
     * 查询所有的折旧方法ID和Type
     */
    public static Map<Long,String> queryAllDepreMethodTypeMap(){
        DynamicObjectCollection methods = QueryServiceHelper.query("fa_depremethod",
                Fa.comma(new String[]{"id", "type"}), new QFilter[]{new QFilter("enable", "=", true)});

        Map<Long,String> depreMethodTypeMap = new HashMap<>(methods.size());
        for (DynamicObject method : methods) {
            depreMethodTypeMap.put(method.getLong("id"),method.getString("type"));
        }
        return depreMethodTypeMap;
    }
}

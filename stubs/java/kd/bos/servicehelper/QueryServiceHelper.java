// Stand-in for the host platform type kd.bos.servicehelper.QueryServiceHelper (the host cannot be had here).
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowsDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Metadata;
import kd.bos.standin.Orm;

/** Flat query rows (see Orm.query). */
public class QueryServiceHelper {
    public static boolean exists(String entityName, Object pk) {
        return !Orm.load(Metadata.get(entityName), new Object[]{pk}).isEmpty();
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !Orm.load(Metadata.get(entityName), filters, null, 1).isEmpty();
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return Orm.query(entityName, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return Orm.query(entityName, selectFields, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy, int top) {
        return Orm.query(entityName, selectFields, filters, orderBy, top);
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = Orm.query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy) {
        DynamicObjectCollection rows = Orm.query(entityName, selectFields, filters, orderBy, -1);
        List<String> names = new ArrayList<>();
        for (IDataEntityProperty p : rows.getDynamicObjectType().getProperties()) {
            names.add(p.getName());
        }
        List<Object[]> values = new ArrayList<>();
        for (DynamicObject row : rows) {
            Object[] v = new Object[names.size()];
            for (int i = 0; i < v.length; i++) {
                v[i] = row.get(i);
            }
            values.add(v);
        }
        return new RowsDataSet(names, values);
    }

    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBy, int top) {
        Set<Object> ids = new LinkedHashSet<>();
        for (DynamicObject row : Orm.query(entityName, "id", filters, orderBy, -1)) {
            if (top <= 0 || ids.size() < top) {
                ids.add(row.get("id"));
            }
        }
        return new ArrayList<>(ids);
    }
}

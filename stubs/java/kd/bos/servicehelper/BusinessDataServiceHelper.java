// Stand-in for the host platform type kd.bos.servicehelper.BusinessDataServiceHelper (the host cannot be had here).
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Metadata;
import kd.bos.standin.Orm;

/**
 * Whole objects: references as objects, entries as collections. The select list is ignored (every
 * field is loaded); the *FromCache forms read the database like the others.
 */
public class BusinessDataServiceHelper {
    public static Map<Object, DynamicObject> loadFromCache(DynamicObjectType type, QFilter[] filters) {
        return byPk(Orm.load(type, filters, null, -1));
    }

    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        return single(Orm.load(Metadata.get(entityName), filters, null, 1));
    }

    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters) {
        return load(entityName, selectFields, filters, null, -1);
    }

    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return load(entityName, selectFields, filters, orderBy, -1);
    }

    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters, String orderBy, int top) {
        return Orm.load(Metadata.get(entityName), filters, orderBy, top).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return Orm.load(type, pks).toArray(new DynamicObject[0]);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
        return byPk(Orm.load(Metadata.get(entityName), pks));
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, DynamicObjectType type) {
        return byPk(Orm.load(type, pks));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        return loadFromCache(Metadata.get(entityName), filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectFields, QFilter[] filters) {
        return loadFromCache(Metadata.get(entityName), filters);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return loadSingle(pk, Metadata.get(entityName));
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectFields) {
        return loadSingle(pk, Metadata.get(entityName));
    }

    /** The object with that id, or null. */
    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return single(Orm.load(type, new Object[]{pk}));
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, Metadata.get(entityName));
    }

    public static DynamicObject loadSingleFromCache(Object pk, DynamicObjectType type) {
        return loadSingle(pk, type);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectFields) {
        return loadSingle(pk, Metadata.get(entityName));
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return loadSingle(entityName, filters);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectFields, QFilter[] filters) {
        return loadSingle(entityName, filters);
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(Metadata.get(entityName));
    }

    private static DynamicObject single(List<DynamicObject> found) {
        return found.isEmpty() ? null : found.get(0);
    }

    private static Map<Object, DynamicObject> byPk(List<DynamicObject> objs) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        objs.forEach(o -> map.put(o.getPkValue(), o));
        return map;
    }
}

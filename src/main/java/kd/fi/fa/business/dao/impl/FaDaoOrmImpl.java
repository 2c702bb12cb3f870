/*
 * Plain DAO over the ORM helpers for one entity, and the key helpers of Fa under the names the
 * DAO callers use.
 */
package kd.fi.fa.business.dao.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.common.util.Fa;

/**
 * Base of the DAOs in this package. A subclass passes its entity name and inherits load, save and
 * delete, all bound to that entity.
 */
public class FaDaoOrmImpl {

    /**
     * Entity number used by every load, query and delete of this DAO; subclasses also read it to
     * build their own queries.
     */
    protected final String entityName;

    public FaDaoOrmImpl(String entityName) {
        this.entityName = entityName;
    }

    /**
     * Forwards to Fa, so DAO code can build selector strings without importing Fa.
     */
    public static String comma(String... fields) {
        return Fa.comma(fields);
    }

    public static String dot(String... parts) {
        return Fa.dot(parts);
    }

    public static String id(String field) {
        return Fa.id(field);
    }

    /**
     * Builds a new, unsaved object from the entity's metadata; nothing is stored until save or
     * update is called.
     */
    public DynamicObject getEmptyDynamicObject() {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    public DynamicObject queryOne(Object pk) {
        return BusinessDataServiceHelper.loadSingle(pk, entityName);
    }

    public DynamicObject[] query(String selectFields, QFilter... filters) {
        return BusinessDataServiceHelper.load(entityName, selectFields, filters);
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters, String orderBy) {
        return BusinessDataServiceHelper.load(entityName, selectFields, filters, orderBy);
    }

    /**
     * Inserts the objects not yet stored and updates the others.
     */
    public void update(DynamicObject[] objs) {
        // update and save make the same SaveServiceHelper.save call, so the two are
        // interchangeable.
        SaveServiceHelper.save(objs);
    }

    public void save(DynamicObject[] objs) {
        SaveServiceHelper.save(objs);
    }

    public void delete(Object[] pks) {
        // Deletes by primary key, using the metadata type looked up from the entity name.
        DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(entityName), pks);
    }
}

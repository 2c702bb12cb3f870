/*
 * Saves and deletes the backup contracts of lease change and partial-termination bills through
 * SaveServiceHelper and DeleteServiceHelper, not through the contract's save or delete operation.
 */
package kd.fi.fa.business.lease.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 变更备份合同保存服务
 */
public class Change2ContrServiceHelper {

    public static Object[] save(DynamicObject[] contracts) {
        return SaveServiceHelper.save(contracts);
    }

    public static int delete(String entityName, QFilter[] filters) {
        return DeleteServiceHelper.delete(entityName, filters);
    }
}

/*
 * Keeps the report intermediate data (fa_rpt_mediate) of audited asset bills: one row per bill
 * with its org and audit date, written on audit and removed on unaudit.
 */
package kd.fi.fa.business.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 报表中间数据
 */
public class FaRptMediateUtil {

    /**
     * 审核时记录
     */
    public static void record(String entityName, DynamicObject[] bills) {
        // Existing rows of these bills are removed first, so auditing a bill again replaces its
        // row instead of adding a second one.
        deleteByUnaudit(entityName, bills);
        MainEntityType type = EntityMetadataCache.getDataEntityType("fa_rpt_mediate");
        List<DynamicObject> rows = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            DynamicObject row = new DynamicObject(type);
            row.set("billid", bill.getLong("id"));
            row.set("billentityname", entityName);
            // The org is read as the id of the bill's org reference, and the audit date as the
            // date already set on the bill.
            row.set("org", bill.getLong("org.id"));
            row.set("auditdate", bill.getDate("auditdate"));
            rows.add(row);
        }
        // All rows are written in one save call, after the old rows are gone.
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }

    /**
     * 反审核时删除
     */
    public static void deleteByUnaudit(String entityName, DynamicObject[] bills) {
        List<Long> billIds = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            billIds.add(bill.getLong("id"));
        }
        // Rows must match both a bill id and this entity name, so rows that another bill entity
        // wrote under the same id stay.
        DeleteServiceHelper.delete("fa_rpt_mediate",
                new QFilter[]{new QFilter("billid", "in", billIds), new QFilter("billentityname", "=", entityName)});
    }
}

// Stand-in for the host platform type kd.bos.servicehelper.operation.DeleteServiceHelper (the host cannot be had here).
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Metadata;
import kd.bos.standin.Orm;

public class DeleteServiceHelper {
    /** Deletes the matching objects with their entries; returns how many. */
    public static int delete(String entityName, QFilter[] filters) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject o : Orm.load(Metadata.get(entityName), filters, null, -1)) {
            ids.add(o.getPkValue());
        }
        return Orm.delete(Metadata.get(entityName), ids);
    }

    public static void delete(DynamicObjectType type, Object[] pks) {
        Orm.delete(type, Arrays.asList(pks));
    }
}

// Stand-in for the host platform type kd.bos.data.BusinessDataReader (the host cannot be had here).
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Whole objects by id; references are always available (read on first use). */
public class BusinessDataReader {
    public static DynamicObject[] load(Object[] pks, DynamicObjectType type, Boolean loadRef) {
        return BusinessDataServiceHelper.load(pks, type);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return BusinessDataServiceHelper.loadSingle(pk, type);
    }
}

// Stand-in for the host platform type kd.bos.servicehelper.operation.SaveServiceHelper (the host cannot be had here).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Orm;

public class SaveServiceHelper {
    /** Saves the non-null objects (see Orm.save) and returns them as a DynamicObject[]. */
    public static Object[] save(DynamicObject[] objs) {
        return Orm.save(objs);
    }

    public static void update(DynamicObject obj) {
        Orm.save(new DynamicObject[]{obj});
    }
}

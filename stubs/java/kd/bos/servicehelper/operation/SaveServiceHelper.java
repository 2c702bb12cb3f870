// Stand-in for the host platform type kd.bos.servicehelper.operation.SaveServiceHelper (the host cannot be had here).
package kd.bos.servicehelper.operation;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Orm;

public class SaveServiceHelper {
    /** Saves the non-null objects (see Orm.save) and returns them as a DynamicObject[]. */
    public static Object[] save(DynamicObject[] objs) {
        return Orm.save(objs);
    }

    public static Object[] save(List<DynamicObject> objs) {
        return Orm.save(objs.toArray(new DynamicObject[0]));
    }

    public static void update(DynamicObject obj) {
        Orm.save(new DynamicObject[]{obj});
    }

    public static void update(DynamicObject[] objs) {
        Orm.save(objs);
    }
}

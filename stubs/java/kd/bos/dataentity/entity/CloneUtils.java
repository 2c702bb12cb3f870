// Stand-in for the host platform type kd.bos.dataentity.entity.CloneUtils (the host cannot be had here).
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;

public class CloneUtils {
    private final boolean clearPrimaryKeyValue;

    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        this.clearPrimaryKeyValue = clearPrimaryKeyValue;
    }

    /**
     * A deep copy of a DynamicObject: entries are copied row by row, references are shared. With
     * clearPrimaryKeyValue the copy and its rows get id 0 (saved as new rows); otherwise it keeps the
     * source's ids and loaded state.
     */
    public Object clone(Object obj) {
        DynamicObject src = (DynamicObject) obj;
        DynamicObject copy = new DynamicObject(src.getDataEntityType());
        for (IDataEntityProperty p : src.getDataEntityType().getProperties()) {
            String name = p.getName();
            if (p instanceof EntryProp) {
                DynamicObjectCollection rows = copy.getDynamicObjectCollection(name);
                for (DynamicObject row : src.getDynamicObjectCollection(name)) {
                    rows.add((DynamicObject) clone(row));
                }
            } else if (p instanceof BasedataProp) {
                copy.set(name + "_id", src.get(name + "_id"));
            } else if (p.getName().equals("id") && clearPrimaryKeyValue) {
                copy.set(name, 0L);
            } else {
                copy.set(name, src.get(name));
            }
        }
        copy.getDataEntityState().setFromDatabase(!clearPrimaryKeyValue && src.getDataEntityState().getFromDatabase());
        return copy;
    }
}

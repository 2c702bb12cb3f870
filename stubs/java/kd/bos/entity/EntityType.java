// Stand-in for the host platform type kd.bos.entity.EntityType (the host cannot be had here).
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

public class EntityType extends DynamicObjectType {
    public EntityType(String name, String alias) {
        super(name, alias);
    }

    /** The fields of this level (no entries), by name. */
    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (IDataEntityProperty p : getProperties()) {
            // the key and the entry order are properties but not fields
            if (!(p instanceof EntryProp) && p != getPrimaryKey() && !"seq".equals(p.getName())) {
                fields.put(p.getName(), p);
            }
        }
        return fields;
    }
}

// Stand-in for the host platform type kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType (the host cannot be had here).
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType {
    private final String name;
    private final String alias;
    protected DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType(String name, String alias) {
        this.name = name;
        this.alias = alias;
    }

    /** The property named id, or null. */
    public IDataEntityProperty getPrimaryKey() {
        return properties.get("id");
    }

    public DynamicProperty registerProperty(String name, Class<?> type, Object defaultValue, boolean readOnly) {
        DynamicProperty p = new DynamicProperty().init(name, "", type, defaultValue, name, false);
        properties.add(p);
        return p;
    }

    /** Saves always write every field, so there is nothing to mark. */
    public void setDirty(DynamicObject obj, boolean dirty) {
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String name) {
        return (DynamicProperty) properties.get(name);
    }
}

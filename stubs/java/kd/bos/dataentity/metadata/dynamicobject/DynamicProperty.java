// Stand-in for the host platform type kd.bos.dataentity.metadata.dynamicobject.DynamicProperty (the host cannot be had here).
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {
    private String name;
    private String alias;
    private Class<?> propertyType;
    private Object defaultValue;
    private LocaleString displayName;
    protected boolean mustInput;

    /** Fills the property; used by the stand-in's metadata registry. */
    public DynamicProperty init(String name, String alias, Class<?> propertyType, Object defaultValue, String displayName, boolean mustInput) {
        this.name = name;
        this.alias = alias == null ? "" : alias;
        this.propertyType = propertyType;
        this.defaultValue = defaultValue;
        this.displayName = new LocaleString(displayName == null ? name : displayName);
        this.mustInput = mustInput;
        return this;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public Class<?> getPropertyType() {
        return propertyType;
    }

    /** The value an object holds before anything is set (0, ZERO, false or null). */
    public Object getDefaultValue() {
        return defaultValue;
    }
}

// Stand-in for the host platform type kd.bos.entity.MainEntityType (the host cannot be had here).
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class MainEntityType extends EntityType implements Cloneable {
    private final String mainOrg;
    private final LocaleString displayName;
    private Map<String, EntityType> allEntities = new LinkedHashMap<>();

    public MainEntityType(String name, String alias, String mainOrg, String displayName) {
        super(name, alias);
        this.mainOrg = mainOrg;
        this.displayName = new LocaleString(displayName == null ? name : displayName);
        allEntities.put(name, this);
    }

    /** A copy whose property list can be extended without touching this type. */
    public Object clone() throws CloneNotSupportedException {
        MainEntityType copy = (MainEntityType) super.clone();
        copy.properties = new DataEntityPropertyCollection();
        copy.properties.addAll(properties);
        copy.allEntities = new LinkedHashMap<>(allEntities);
        copy.allEntities.put(getName(), copy);
        return copy;
    }

    public Object createInstance() {
        return new DynamicObject(this);
    }

    /** This entity and every entry and sub-entry, by name. */
    public Map<String, EntityType> getAllEntities() {
        return allEntities;
    }

    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (EntityType t : allEntities.values()) {
            t.getFields().forEach(fields::putIfAbsent);
        }
        return fields;
    }

    public String getDBRouteKey() {
        // The same route key for every entity, whatever its name or app; in the host platform the
        // key comes from the entity's own metadata, so this stub never makes entities use
        // different databases.
        return "fa";
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public String getMainOrg() {
        return mainOrg;
    }
}

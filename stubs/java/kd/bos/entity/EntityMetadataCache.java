// Stand-in for the host platform type kd.bos.entity.EntityMetadataCache (the host cannot be had here).
package kd.bos.entity;

import java.util.Collection;

import kd.bos.standin.Metadata;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entityName) {
        return Metadata.get(entityName);
    }

    /** The whole entity: the stand-in always loads every field. */
    public static MainEntityType getSubDataEntityType(String entityName, Collection<String> props) {
        return Metadata.get(entityName);
    }

    /** A stable id for the entity's table, made from its number. */
    public static TableDefine loadTableDefine(String entityNumber, String tableEntityNumber) {
        return new TableDefine(Integer.toUnsignedLong(tableEntityNumber.toLowerCase().hashCode()));
    }
}

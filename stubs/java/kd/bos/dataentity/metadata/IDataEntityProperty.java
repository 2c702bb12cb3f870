// Stand-in for the host platform type kd.bos.dataentity.metadata.IDataEntityProperty (the host cannot be had here).
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();

    /** The column name; empty when the property is not stored. */
    String getAlias();
}

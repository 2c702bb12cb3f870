// Stand-in for the host platform type kd.bos.dataentity.metadata.IDataEntityType (the host cannot be had here).
package kd.bos.dataentity.metadata;

public interface IDataEntityType {
    /** The table name. */
    String getAlias();

    IDataEntityProperty getPrimaryKey();
}

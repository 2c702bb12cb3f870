// Stand-in for the host platform type kd.bos.entity.datamodel.IDataModel (the host cannot be had here).
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/** The data behind an open form. */
public interface IDataModel {
    DynamicObject getDataEntity();
    DynamicObject getDataEntity(boolean includeEntry);
    Object getValue(String key);
    DynamicObjectCollection getEntryEntity(String entryKey);
}

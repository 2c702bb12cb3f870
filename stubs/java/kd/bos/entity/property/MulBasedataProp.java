// Stand-in for the host platform type kd.bos.entity.property.MulBasedataProp (the host cannot be had here).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** A multi-select reference: a collection of rows whose fbasedataid refers to the base entity. */
public class MulBasedataProp extends DynamicProperty {
    private final DynamicObjectType itemType;

    public MulBasedataProp(DynamicObjectType itemType) {
        this.itemType = itemType;
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }

    public boolean isMustInput() {
        return mustInput;
    }
}

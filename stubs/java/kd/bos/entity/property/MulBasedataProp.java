// Stand-in for the host platform type kd.bos.entity.property.MulBasedataProp (the host cannot be had here).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MulBasedataProp extends DynamicProperty {
    public boolean isMustInput() {
        return mustInput;
    }
}

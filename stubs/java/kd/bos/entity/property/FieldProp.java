// Stand-in for the host platform type kd.bos.entity.property.FieldProp (the host cannot be had here).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class FieldProp extends DynamicProperty {
    public boolean isMustInput() {
        return mustInput;
    }
}

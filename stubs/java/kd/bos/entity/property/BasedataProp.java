// Stand-in for the host platform type kd.bos.entity.property.BasedataProp (the host cannot be had here).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BasedataProp extends DynamicProperty {
    private String baseEntityId;
    private Object emptyId = 0L;

    /** Sets the referenced entity and the id an empty reference stores (0, or " " for text keys). */
    public BasedataProp refer(String baseEntityId, Object emptyId) {
        this.baseEntityId = baseEntityId;
        this.emptyId = emptyId;
        return this;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public Object getEmptyId() {
        return emptyId;
    }

    public boolean isMustInput() {
        return mustInput;
    }
}

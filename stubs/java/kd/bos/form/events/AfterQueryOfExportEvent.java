// Stand-in for the host platform type kd.bos.form.events.AfterQueryOfExportEvent (the host cannot be had here).
package kd.bos.form.events;

import kd.bos.dataentity.entity.DynamicObject;

/** Raised after the rows of an export were queried. */
public class AfterQueryOfExportEvent {
    private final DynamicObject[] queryValues;

    public AfterQueryOfExportEvent(DynamicObject[] queryValues) {
        this.queryValues = queryValues;
    }

    public DynamicObject[] getQueryValues() {
        return queryValues;
    }
}

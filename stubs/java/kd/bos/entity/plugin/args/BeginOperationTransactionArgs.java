// Stand-in for the host platform type kd.bos.entity.plugin.args.BeginOperationTransactionArgs (the host cannot be had here).
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

/** The bills of the operation. */
public class BeginOperationTransactionArgs {
    private final DynamicObject[] dataEntities;

    public BeginOperationTransactionArgs(DynamicObject[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public DynamicObject[] getDataEntities() {
        return dataEntities;
    }
}

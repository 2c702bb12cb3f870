// Stand-in for the host platform type kd.bos.entity.plugin.AbstractOperationServicePlugIn (the host cannot be had here).
package kd.bos.entity.plugin;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;

/**
 * An operation plug-in. The host sets the bill's entity type, then calls the events in this
 * order: onPreparePropertys, onAddValidators, beforeExecuteOperationTransaction,
 * beginOperationTransaction, endOperationTransaction. The base events do nothing.
 */
public class AbstractOperationServicePlugIn {
    protected MainEntityType billEntityType;
    private final OperationResult operationResult = new OperationResult();

    public void setBillEntityType(MainEntityType billEntityType) {
        this.billEntityType = billEntityType;
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }

    public void onPreparePropertys(PreparePropertysEventArgs e) {
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
    }

    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }

    public void endOperationTransaction(EndOperationTransactionArgs e) {
    }
}

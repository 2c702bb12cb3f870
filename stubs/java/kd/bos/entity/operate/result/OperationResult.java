// Stand-in for the host platform type kd.bos.entity.operate.result.OperationResult (the host cannot be had here).
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

/** The outcome of an operation: a success until an error is added. */
public class OperationResult {
    private String message;
    private final List<IOperateInfo> errors = new ArrayList<>();

    public boolean isSuccess() {
        return errors.isEmpty();
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String m) {
        this.message = m;
    }

    public List<IOperateInfo> getAllErrorInfo() {
        return errors;
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return errors;
    }

    public void addErrorInfo(OperateErrorInfo info) {
        errors.add(info);
    }
}

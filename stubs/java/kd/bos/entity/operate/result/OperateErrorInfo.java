// Stand-in for the host platform type kd.bos.entity.operate.result.OperateErrorInfo (the host cannot be had here).
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public class OperateErrorInfo implements IOperateInfo {
    private String message;
    private Object pkValue;
    private ErrorLevel level;

    public OperateErrorInfo() {
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String m) {
        this.message = m;
    }

    public void setPkValue(Object pk) {
        this.pkValue = pk;
    }

    public void setLevel(ErrorLevel l) {
        this.level = l;
    }
}

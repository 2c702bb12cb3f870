// Stand-in for the host platform type kd.bos.dataentity.OperateOption (the host cannot be had here).
package kd.bos.dataentity;

import java.util.HashMap;
import java.util.Map;

/** Named text options passed to an operation. */
public class OperateOption {
    private final Map<String, String> variables = new HashMap<>();

    public static OperateOption create() {
        return new OperateOption();
    }

    public void setVariableValue(String k, String v) {
        variables.put(k, v);
    }

    public String getVariableValue(String k) {
        return variables.get(k);
    }

    public boolean containsVariable(String k) {
        return variables.containsKey(k);
    }
}

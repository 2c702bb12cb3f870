// Stand-in for the host platform type kd.bos.entity.plugin.AddValidatorsEventArgs (the host cannot be had here).
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/** The bills of the operation; collects the validators a plug-in adds. */
public class AddValidatorsEventArgs {
    private final DynamicObject[] dataEntities;
    private final List<Object> validators = new ArrayList<>();

    public AddValidatorsEventArgs(DynamicObject[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public DynamicObject[] getDataEntities() {
        return dataEntities;
    }

    public void addValidator(Object validator) {
        validators.add(validator);
    }
}

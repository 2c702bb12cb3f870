// Stand-in for the host platform type kd.bos.entity.plugin.PreparePropertysEventArgs (the host cannot be had here).
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

/** The fields to load onto the bills; a plug-in adds to the list. */
public class PreparePropertysEventArgs {
    private final List<String> fieldKeys = new ArrayList<>();

    public List<String> getFieldKeys() {
        return fieldKeys;
    }
}

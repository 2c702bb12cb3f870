// Stand-in for the host platform type kd.bos.entity.filter.ControlFilter (the host cannot be had here).
package kd.bos.entity.filter;

import java.util.List;

/** A filter a user set on a list control: its values (each may be a collection or a JSON array). */
public class ControlFilter {
    private final List<Object> value;

    public ControlFilter(List<Object> value) {
        this.value = value;
    }

    public List<Object> getValue() {
        return value;
    }
}

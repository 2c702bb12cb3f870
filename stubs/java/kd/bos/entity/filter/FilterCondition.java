// Stand-in for the host platform type kd.bos.entity.filter.FilterCondition (the host cannot be had here).
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Filter rows, all of which must hold: each has "fieldName", "compareType" (=, !=, in, ...) and "value". */
public class FilterCondition {
    private List<Map<String, Object>> filterRow = new ArrayList<>();

    public List<Map<String, Object>> getFilterRow() {
        return filterRow;
    }

    public void setFilterRow(List<Map<String, Object>> filterRow) {
        this.filterRow = filterRow;
    }
}

// Stand-in for the host platform type kd.bos.entity.botp.CRCondition (the host cannot be had here).
package kd.bos.entity.botp;

import kd.bos.entity.filter.FilterCondition;

/** A stored condition (read from JSON); holds its filter condition. */
public class CRCondition {
    private FilterCondition filterCondition;

    public FilterCondition getFilterCondition() {
        return filterCondition;
    }

    public void setFilterCondition(FilterCondition filterCondition) {
        this.filterCondition = filterCondition;
    }
}

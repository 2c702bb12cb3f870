// Stand-in for the host platform type kd.bos.entity.filter.FilterBuilder (the host cannot be had here).
package kd.bos.entity.filter;

import java.util.Map;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

/** Turns a filter condition on an entity into a QFilter (the AND of its rows; null when it has none). */
public class FilterBuilder {
    private final FilterCondition cond;
    private QFilter filter;

    public FilterBuilder(MainEntityType type, FilterCondition cond) {
        this.cond = cond;
    }

    public void buildFilter(boolean b) {
        filter = null;
        for (Map<String, Object> row : cond.getFilterRow()) {
            QFilter one = new QFilter((String) row.get("fieldName"), (String) row.get("compareType"), row.get("value"));
            filter = filter == null ? one : filter.and(one);
        }
    }

    public QFilter getQFilter() {
        return filter;
    }
}

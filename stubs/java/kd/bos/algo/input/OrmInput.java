// Stand-in for the host platform type kd.bos.algo.input.OrmInput (the host cannot be had here).
package kd.bos.algo.input;

import kd.bos.algo.Input;
import kd.bos.orm.query.QFilter;

/** One ORM query (entity, select list, filters) for {@code Algo.createDataSet}. */
public class OrmInput implements Input {
    private final String algoKey;
    private final String entityName;
    private final String selectFields;
    private final QFilter[] filters;

    public OrmInput(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        this.algoKey = algoKey;
        this.entityName = entityName;
        this.selectFields = selectFields;
        this.filters = filters;
    }

    public String getAlgoKey() {
        return algoKey;
    }

    public String getEntityName() {
        return entityName;
    }

    public String getSelectFields() {
        return selectFields;
    }

    public QFilter[] getFilters() {
        return filters;
    }
}

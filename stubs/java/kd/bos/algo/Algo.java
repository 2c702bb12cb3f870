// Stand-in for the host platform type kd.bos.algo.Algo (the host cannot be had here).
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.input.OrmInput;
import kd.bos.servicehelper.QueryServiceHelper;

public class Algo {
    private final String algoKey;

    private Algo(String algoKey) {
        this.algoKey = algoKey;
    }

    public static Algo create(String algoKey) {
        return new Algo(algoKey);
    }

    /** Runs one ORM query per input and gives their rows one after another, as one DataSet. */
    public DataSet createDataSet(Input... inputs) {
        List<DataSet> parts = new ArrayList<>(inputs.length);
        for (Input input : inputs) {
            OrmInput in = (OrmInput) input;
            String key = in.getAlgoKey() == null ? algoKey : in.getAlgoKey();
            parts.add(QueryServiceHelper.queryDataSet(key, in.getEntityName(), in.getSelectFields(), in.getFilters(), null));
        }
        return RowsDataSet.concat(parts);
    }
}

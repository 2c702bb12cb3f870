package kd.fi.fa.business.utils;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.algo.DataSet;

/**
 * DataSet helpers.
 */
public class FaDataSetUtils {

    /**
     * The column names of the data set, in column order, as a new set that callers may change.
     */
    public static Set<String> getFieldsByDataSet(DataSet dataSet) {
        return new LinkedHashSet<>(Arrays.asList(dataSet.getRowMeta().getFieldNames()));
    }
}

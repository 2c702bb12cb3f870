// Stand-in for the host platform type kd.bos.algo.DataSet (the host cannot be had here).
package kd.bos.algo;

import java.util.Iterator;

/**
 * A result set read once: iterating consumes it, {@link #copy()} gives a fresh one over the rows
 * not yet read.
 */
public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {
    void close();
    DataSet copy();
    RowMeta getRowMeta();
    GroupbyDataSet groupBy(String[] fields);
    boolean isEmpty();
    JoinDataSet leftJoin(DataSet other);
    DataSet orderBy(String[] fields);
}

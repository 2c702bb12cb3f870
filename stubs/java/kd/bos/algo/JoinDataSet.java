// Stand-in for the host platform type kd.bos.algo.JoinDataSet (the host cannot be had here).
package kd.bos.algo;

/**
 * Join in progress. Select items are a field name or a sum "a + b", optionally followed by an
 * alias ("a + b total", "a as b"); in a sum a null counts as 0.
 */
public interface JoinDataSet {
    JoinDataSet on(String leftField, String rightField);
    /** Items of the first array are read from the left side, of the second from the right side. */
    JoinDataSet select(String[] leftFields, String[] rightFields);
    /** Each name is read from the left side when it has it, else from the right side. */
    JoinDataSet select(String[] fields);
    DataSet finish();
}

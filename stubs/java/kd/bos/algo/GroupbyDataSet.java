// Stand-in for the host platform type kd.bos.algo.GroupbyDataSet (the host cannot be had here).
package kd.bos.algo;

/** Group-by in progress; each aggregate keeps the name of its field, none at all gives distinct keys. */
public interface GroupbyDataSet {
    GroupbyDataSet max(String field);
    GroupbyDataSet min(String field);
    DataSet finish();
}

// Stand-in for the host platform type kd.bos.algo.RowMeta (the host cannot be had here).
package kd.bos.algo;

public interface RowMeta {
    /** The field of that name (case-insensitive); an unknown name throws. */
    Field getField(String name);
    /** The field names in column order, as the source named them. */
    String[] getFieldNames();
}

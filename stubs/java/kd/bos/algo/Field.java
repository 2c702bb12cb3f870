// Stand-in for the host platform type kd.bos.algo.Field (the host cannot be had here).
package kd.bos.algo;

public interface Field {
    /** Converts the column's values to the type (LongType: numbers and numeric text to Long). */
    void setDataType(DataType t);
}

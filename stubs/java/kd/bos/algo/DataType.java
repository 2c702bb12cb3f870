// Stand-in for the host platform type kd.bos.algo.DataType (the host cannot be had here).
package kd.bos.algo;

public final class DataType {
    public static final DataType LongType = new DataType();

    private DataType() {
    }
}

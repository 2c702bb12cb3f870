// Stand-in for the host platform type kd.bos.orm.query.QCP (the host cannot be had here).
package kd.bos.orm.query;

public class QCP {
    public static final String equals = "=";
    public static final String in = "in";
}

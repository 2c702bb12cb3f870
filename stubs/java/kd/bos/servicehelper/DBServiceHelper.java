// Stand-in for the host platform type kd.bos.servicehelper.DBServiceHelper (the host cannot be had here).
package kd.bos.servicehelper;

import kd.bos.db.DB;

public class DBServiceHelper {
    public static long[] genLongIds(String table, int n) {
        return DB.genLongIds(table, n);
    }
}

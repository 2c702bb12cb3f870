// Stand-in for the host platform type kd.bos.db.DB (the host cannot be had here).
package kd.bos.db;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowsDataSet;
import kd.bos.standin.Database;

/** Plain JDBC on the stand-in's one H2 database; every route maps to it. */
public class DB {
    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        Database.update(sql, params);
        return true;
    }

    public static boolean execute(DBRoute route, SqlBuilder sql) {
        return execute(route, sql.getSql(), sql.getParams());
    }

    public static int update(DBRoute route, SqlBuilder sql) {
        return Database.update(sql.getSql(), sql.getParams());
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        int[] counts = new int[params.size()];
        for (int i = 0; i < counts.length; i++) {
            counts[i] = Database.update(sql, params.get(i));
        }
        return counts;
    }

    public static boolean exitsTable(DBRoute route, String table) {
        return !Database.query("SELECT 1 FROM INFORMATION_SCHEMA.TABLES WHERE LOWER(TABLE_NAME) = LOWER(?)", table).isEmpty();
    }

    public static long genLongId(String table) {
        return Database.newId();
    }

    public static long[] genLongIds(String table, int n) {
        long[] ids = new long[n];
        for (int i = 0; i < n; i++) {
            ids[i] = Database.newId();
        }
        return ids;
    }

    public static <T> T query(DBRoute route, SqlBuilder sql, ResultSetHandler<T> h) {
        return Database.query(sql.getSql(), sql.getParams(), h);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> h) {
        return Database.query(sql, params, h);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        return queryDataSet(algoKey, route, sql.getSql(), sql.getParams());
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return Database.query(sql, params, rs -> {
            List<String> names = new ArrayList<>();
            for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                names.add(rs.getMetaData().getColumnLabel(i).toLowerCase());
            }
            List<Object[]> rows = new ArrayList<>();
            while (rs.next()) {
                Object[] row = new Object[names.size()];
                for (int i = 0; i < row.length; i++) {
                    row[i] = Database.value(rs.getObject(i + 1));
                }
                rows.add(row);
            }
            return new RowsDataSet(names, rows);
        });
    }
}

/*
 * Runs a DataSet query on a route and hands the result to the caller's handler, closing it
 * afterwards.
 */
package kd.fi.fa.business.utils;

import java.util.function.Consumer;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class FaDB {

    public static void queryDataSet(Consumer<DataSet> handler, String algoKey, DBRoute route, String sql, Object[] params) {
        try (DataSet dataSet = DB.queryDataSet(algoKey, route, sql, params)) {
            handler.accept(dataSet);
        }
    }
}

// Stand-in for the host platform type kd.bos.db.ResultSetHandler (the host cannot be had here).
package kd.bos.db;

import java.sql.ResultSet;

public interface ResultSetHandler<T> {
    T handle(ResultSet rs) throws Exception;
}

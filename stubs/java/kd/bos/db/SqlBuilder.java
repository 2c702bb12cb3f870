// Stand-in for the host platform type kd.bos.db.SqlBuilder (the host cannot be had here).
package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/** SQL text built fragment by fragment (a space between fragments) with its parameters. */
public class SqlBuilder {
    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    public SqlBuilder() {
    }

    public SqlBuilder append(String sql, Object... params) {
        if (this.sql.length() > 0) {
            this.sql.append(' ');
        }
        this.sql.append(sql);
        if (params != null) {
            this.params.addAll(Arrays.asList(params));
        }
        return this;
    }

    /** Appends "sql IN (?,?,...)" with one parameter per value. */
    public SqlBuilder appendIn(String sql, Object[] values) {
        return append(sql + " IN (" + (values.length == 0 ? "NULL" : String.join(",", Collections.nCopies(values.length, "?"))) + ")", values);
    }

    public SqlBuilder appendIn(String sql, Collection<?> values) {
        return appendIn(sql, values.toArray());
    }

    public String getSql() {
        return sql.toString();
    }

    public Object[] getParams() {
        return params.toArray();
    }
}

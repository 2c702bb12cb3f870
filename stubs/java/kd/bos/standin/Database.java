// Part of the host stand-in (not a host type): the one embedded H2 database behind DB and the ORM helpers.
package kd.bos.standin;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.db.ResultSetHandler;

public class Database {
    private static final String URL = "jdbc:h2:mem:fa;MODE=MySQL;DATABASE_TO_LOWER=TRUE;DB_CLOSE_DELAY=-1";
    private static final AtomicLong IDS = new AtomicLong(1_000_000L);
    private static Connection connection;

    private static synchronized Connection connection() {
        if (connection == null) {
            try {
                Connection c = DriverManager.getConnection(URL);
                try (Statement st = c.createStatement()) {
                    List<String> ddl = new ArrayList<>();
                    for (String text : Metadata.resources(".sql")) {
                        for (String s : text.replaceAll("(?m)--.*$", "").split(";")) {
                            ddl.add(s);
                        }
                    }
                    ddl.addAll(Metadata.ddl());
                    for (String s : ddl) {
                        if (!s.isBlank()) {
                            st.execute(s);
                        }
                    }
                }
                connection = c;
            } catch (SQLException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
        return connection;
    }

    public static long newId() {
        return IDS.incrementAndGet();
    }

    public static synchronized <T> T query(String sql, Object[] params, ResultSetHandler<T> handler) {
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            return handler.handle(rs);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    /** Rows as maps keyed by the lower-case column label (looked up case-insensitively), in column order. */
    public static List<Map<String, Object>> query(String sql, Object... params) {
        return query(sql, params, rs -> {
            ResultSetMetaData md = rs.getMetaData();
            List<Map<String, Object>> rows = new ArrayList<>();
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>() {
                    @Override
                    public Object get(Object key) {
                        return super.get(key.toString().toLowerCase());
                    }

                    @Override
                    public boolean containsKey(Object key) {
                        return super.containsKey(key.toString().toLowerCase());
                    }
                };
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    row.put(md.getColumnLabel(i).toLowerCase(), value(rs.getObject(i)));
                }
                rows.add(row);
            }
            return rows;
        });
    }

    public static synchronized int update(String sql, Object... params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    /** Timestamps and SQL dates come back as java.util.Date. */
    public static Object value(Object v) {
        return v instanceof java.util.Date ? new java.util.Date(((java.util.Date) v).getTime()) : v;
    }

    private static PreparedStatement prepare(String sql, Object[] params) throws SQLException {
        PreparedStatement ps = connection().prepareStatement(sql);
        for (int i = 0; params != null && i < params.length; i++) {
            Object p = params[i];
            if (p instanceof Boolean) {
                p = (Boolean) p ? "1" : "0";
            } else if (p instanceof Character) {
                p = p.toString();
            } else if (p instanceof java.util.Date && !(p instanceof Timestamp)) {
                p = new Timestamp(((java.util.Date) p).getTime());
            }
            ps.setObject(i + 1, p);
        }
        return ps;
    }
}

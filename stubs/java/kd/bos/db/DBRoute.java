// Stand-in for the host platform type kd.bos.db.DBRoute (the host cannot be had here).
package kd.bos.db;

/** A route key; the stand-in has one database, so every route leads to it. */
public class DBRoute {
    public DBRoute(String routeKey) {
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }
}

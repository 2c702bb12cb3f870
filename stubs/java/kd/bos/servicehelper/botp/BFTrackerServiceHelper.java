// Stand-in for the host platform type kd.bos.servicehelper.botp.BFTrackerServiceHelper (the host cannot be had here).
package kd.bos.servicehelper.botp;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;

/**
 * Bill links kept in table t_botp_billtracker: one row per source bill (fstableid, fsbillid)
 * pushed to a target bill (fttableid, ftbillid).
 */
public class BFTrackerServiceHelper {
    /** Whether the bill has been pushed to some downstream bill. */
    public static boolean isPush(String entityName, Long pk) {
        Long tableId = EntityMetadataCache.loadTableDefine(entityName, entityName).getTableId();
        return DB.query(DBRoute.of("sys"), "select 1 from t_botp_billtracker where fstableid = ? and fsbillid = ?",
                new Object[]{tableId, pk}, rs -> rs.next());
    }
}

// Stand-in for the host platform type kd.bos.servicehelper.DispatchServiceHelper (the host cannot be had here).
package kd.bos.servicehelper;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

/**
 * Calls into other modules. The services the code calls are answered from data here:
 * profit centres are the enabled rows of entity bd_profitcenter (id, org, enable); the DAP white
 * list of an entity is table {@code <entity table>_dapw}
 * (fid, fsourcebillid, forgid, fcreatetime, fcreatorid, fsourcebillno, fbilltype).
 */
public class DispatchServiceHelper {
    @SuppressWarnings("unchecked")
    public static <T> T invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        String service = serviceName + "." + methodName;
        switch (service) {
            case "DapCommonOperationService.whiteListOperation":
                whiteListOperation((String) params[0], (Collection<?>) params[2], ((Number) params[3]).intValue() == 1);
                return null;
            case "ProfitCenterService.enableProfitCenter":
                return (T) Boolean.valueOf(!profitCenters(List.of(params[0])).isEmpty());
            case "ProfitCenterService.batchEnableProfitCenter": {
                Map<Long, List<Long>> byOrg = profitCenters((Collection<?>) params[0]);
                Map<Long, Boolean> enabled = new HashMap<>();
                for (Object org : (Collection<?>) params[0]) {
                    Long orgId = ((Number) org).longValue();
                    enabled.put(orgId, byOrg.containsKey(orgId));
                }
                return (T) enabled;
            }
            case "ProfitCenterService.getProfitCenterIdsByUnitMapping":
            case "ProfitCenterService.getProfitCenterIdsByOrg":
                return (T) profitCenters((Collection<?>) params[0]);
            default:
                throw new UnsupportedOperationException(cloudId + "/" + appId + " " + service);
        }
    }

    /** Org id to the ids of its enabled profit centres, for the orgs that have some. */
    private static Map<Long, List<Long>> profitCenters(Collection<?> orgIds) {
        QFilter[] filters = {new QFilter("org", "in", orgIds), new QFilter("enable", "=", true)};
        Map<Long, List<Long>> byOrg = new HashMap<>();
        for (DynamicObject pc : QueryServiceHelper.query("bd_profitcenter", "id, org", filters, "id")) {
            byOrg.computeIfAbsent(pc.getLong("org"), k -> new ArrayList<>()).add(pc.getLong("id"));
        }
        return byOrg;
    }

    /** Adds the bills to the entity's white list (after dropping their old rows), or only drops them. */
    private static void whiteListOperation(String entityKey, Collection<?> ids, boolean add) {
        MainEntityType met = EntityMetadataCache.getDataEntityType(entityKey);
        String table = met.getAlias() + "_dapw";
        DBRoute route = DBRoute.of(met.getDBRouteKey());
        if (ids.isEmpty() || !DB.exitsTable(route, table)) {
            return;
        }
        SqlBuilder delete = new SqlBuilder();
        delete.append("DELETE FROM " + table + " WHERE");
        delete.appendIn("fsourcebillid", ids);
        DB.execute(route, delete);
        if (!add) {
            return;
        }
        String mainOrg = met.getMainOrg();
        boolean hasOrg = mainOrg != null && !mainOrg.isEmpty();
        Timestamp now = new Timestamp(System.currentTimeMillis());
        long creatorId = RequestContext.get().getCurrUserId();
        List<Object[]> rows = new ArrayList<>();
        for (DynamicObject bill : QueryServiceHelper.query(entityKey, "id,billno" + (hasOrg ? "," + mainOrg + "_id" : ""),
                new QFilter[]{new QFilter("id", "in", ids)})) {
            String billno = bill.getString("billno");
            rows.add(new Object[]{DB.genLongId(table), bill.getLong("id"), hasOrg ? bill.getLong(mainOrg + "_id") : 0L,
                    now, creatorId, billno == null ? " " : billno, entityKey});
        }
        DB.executeBatch(route, "INSERT INTO " + table
                + " (fid,fsourcebillid,forgid,fcreatetime,fcreatorid,fsourcebillno,fbilltype) VALUES (?,?,?,?,?,?,?)", rows);
    }
}

/*
 * Decides whether a using department or cost centre may be used with an asset unit or
 * organisation. Each check first reads the department-sharing parameter; when it is enabled
 * everything passes, otherwise the department or cost centre must be in a list loaded for that
 * organisation. Parameter values and lists are kept in the thread cache, keyed by organisation id,
 * so repeated checks within one thread do not query again.
 */
package kd.fi.fa.business.utils;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 资产单元与使用部门控制
 * <p>
 * 1、【固定资产参数】/【共享部门】未启用时，使用部门必须在资产单元可用的部门范围内
 * 2、【固定资产参数】/【共享部门】启用时，资产单元和使用部门可以不一致
 */
public class FaAssetUnitAndUseDeptUnits {

    /**
     * 验证是否启用了【固定资产参数】-【共享部门】
     */
    public static boolean checkDepartSharing(DynamicObject org) {
        // A null organisation counts as sharing disabled.
        if (org == null) {
            return false;
        }
        long orgId = org.getLong("id");
        return checkDepartSharingByOrgId(orgId);
    }

    /**
     * 通过组织ID判断是否启用了【固定资产参数】-【共享部门】参数
     */
    public static boolean checkDepartSharingByOrgId(long orgId) {
        // An organisation id of zero counts as sharing disabled without reading the parameter.
        if (orgId == 0L) {
            return false;
        }
        return (boolean) ThreadCache.get("dep_shareParam_" + orgId,
                () -> SystemParamHelper.getBooleanParam("depart_sharing", orgId, false),
                true);
    }

    /**
     * 通过组织ID和成本中心判断成本中心是否可用于该组织
     *
     * @param orgId        组织ID
     * @param costCenterId 成本中心ID
     * @return true:启用了共享部门，或成本中心属于该组织的已启用成本中心
     */
    public static boolean checkCostCenterHasValidator4Org(long orgId, long costCenterId) {
        // Only enabled cost centres whose accounting organisation is orgId are accepted; the id
        // set is cached per organisation for the thread.
        boolean departSharing = checkDepartSharingByOrgId(orgId);
        if (departSharing) {
            return true;
        }
        Set<Long> costCenterIds = (Set<Long>) ThreadCache.get("org_costCenter" + orgId,
                () -> {
                    DynamicObjectCollection costCenters = QueryServiceHelper.query("bos_costcenter", "id",
                            new QFilter[]{new QFilter("accountorg", QCP.equals, orgId),
                                    new QFilter("enable", QCP.equals, true)});
                    return costCenters.stream().map(v -> v.getLong("id")).collect(Collectors.toSet());
                }, true);
        return costCenterIds.contains(costCenterId);
    }

    /**
     * Uses the first organisation list when it has entries and otherwise falls back to all
     * subordinate organisations of the asset unit; either list is cached per asset unit for the
     * thread.
     */
    public static List<Long> queryEnableDeptByOrg(final Long assetUnitId) {
        return (List<Long>) ThreadCache.get("dep_orgList_" + assetUnitId, () -> {
            // 如果资产单元有资产单元使用部门时，查询资产单元使用部门
            List<Long> allToOrg = OrgUnitServiceHelper.getAllToOrg("15", "01", assetUnitId);
            if (allToOrg.isEmpty()) {
                // 否则查询资产单元的所有下级组织
                List<Long> assetUnitIdList = Collections.singletonList(assetUnitId);
                return OrgUnitServiceHelper.getAllSubordinateOrgs(1L, assetUnitIdList, true);
            }
            return allToOrg;
        }, true);
    }


    /**
     * 校验使用部门是否和资产单元相匹配
     * 1、如果使用部门为空，则不需要校验
     * 2、如果启用了【固定资产参数】/【共享部门】，则不需要校验
     * 3、如果存在资产单元使用部门，且使用部门在资产单元使用部门内，则通过
     * 4、否则查询资产单元的所有下级组织，如果使用部门在其中则通过，否则不通过
     */
    public static boolean checkUseDeptByAssetUnit(DynamicObject org, DynamicObject assetUnit, Long useDept) {
        // A null or zero department always passes. Otherwise assetUnit must be non-null, since its
        // id is read directly, and the department must be in the list returned by
        // queryEnableDeptByOrg.
        if (useDept == null || useDept == 0L) {
            return true;
        }
        // 启用了【固定资产参数】/【共享部门】时，则通过
        boolean departSharing = checkDepartSharing(org);
        if (departSharing) {
            return true;
        }
        Long assetOrgId = assetUnit.getLong("id");
        List<Long> resultList = queryEnableDeptByOrg(assetOrgId);
        if (resultList.contains(useDept)) {
            return true;
        }
        return false;
    }
}

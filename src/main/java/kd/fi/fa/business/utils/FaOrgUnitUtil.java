/*
 * Returns the organisation ids that OrgUnitServiceHelper relates to an accounting organisation,
 * following the relation from view type "10" to view type "09" in the "toorg" direction.
 */
package kd.fi.fa.business.utils;

import java.util.List;

import kd.bos.org.model.OrgRelationParam;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class FaOrgUnitUtil  {

    /**
     * includeSelf decides whether accountingId itself may appear in the returned list.
     */
    public static List<Long> getAssetUnitIdsByAccouting(Long accountingId,boolean includeSelf) {

        // 根据核算组织查询关联的资产组织
        OrgRelationParam orgRelationParam = new OrgRelationParam();
        orgRelationParam.setOrgId(accountingId);
        orgRelationParam.setFromViewType("10");
        orgRelationParam.setToViewType("09");
        orgRelationParam.setIncludeSelf(includeSelf);
        orgRelationParam.setDirectViewType("toorg");
        return OrgUnitServiceHelper.getBizRelationOrgIds(orgRelationParam);
    }
}

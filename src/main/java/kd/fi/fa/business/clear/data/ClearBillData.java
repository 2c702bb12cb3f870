/*
 * Everything a clear bill is generated from: the asset org, the head values, the detail rows per
 * asset book id, and the source bill's entity name.
 */
package kd.fi.fa.business.clear.data;

import java.util.List;
import java.util.Map;

public class ClearBillData {
    private Object assetOrgID;
    private ClearBillHeadData headData;
    /**
     * Keyed by asset book id.
     */
    private Map<Object, List<ClearBillDetailData>> detailDataMap;
    private String srcEntityName;

    public Object getAssetOrgID() {
        return assetOrgID;
    }

    public void setAssetOrgID(Object assetOrgID) {
        this.assetOrgID = assetOrgID;
    }

    public ClearBillHeadData getHeadData() {
        return headData;
    }

    public void setHeadData(ClearBillHeadData headData) {
        this.headData = headData;
    }

    public Map<Object, List<ClearBillDetailData>> getDetailDataMap() {
        return detailDataMap;
    }

    public void setDetailDataMap(Map<Object, List<ClearBillDetailData>> detailDataMap) {
        this.detailDataMap = detailDataMap;
    }

    public String getSrcEntityName() {
        return srcEntityName;
    }

    public void setSrcEntityName(String srcEntityName) {
        this.srcEntityName = srcEntityName;
    }
}

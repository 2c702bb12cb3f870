/*
 * One row of the asset book data upgrade log (fa_upgraded_assetbook): org, depreciation use,
 * upgrade purpose, date and status (an UpgradeStatusEnum name).
 */
package kd.fi.fa.business.po;

import java.util.Date;

public class FaAssetBookDataUpgradeLogPo {
    private final Long orgId;
    private final Long depreuseId;
    private final String purpose;
    private final Date opDate;
    private final String status;

    public FaAssetBookDataUpgradeLogPo(Long orgId, Long depreuseId, String purpose, Date opDate, String status) {
        this.orgId = orgId;
        this.depreuseId = depreuseId;
        this.purpose = purpose;
        this.opDate = opDate;
        this.status = status;
    }

    public Long getOrgId() {
        return orgId;
    }

    public Long getDepreuseId() {
        return depreuseId;
    }

    public String getPurpose() {
        return purpose;
    }

    public Date getOpDate() {
        return opDate;
    }

    public String getStatus() {
        return status;
    }

    public enum UpgradeStatusEnum {
        DOING,
        SUCCESS,
        ERROR
    }
}

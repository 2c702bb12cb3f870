/*
 * One row of the asynchronous job log (fa_mq_asyn_rds). A new row is described by org,
 * depreciation use, period and busy type; an update by the row id with the final status
 * ("S"/"F"), remark and result text.
 */
package kd.fi.fa.business.mq;

import java.util.Date;

public class FaMqAsynLogPo {

    private Long id;
    private Long orgId;
    private Long depreuseId;
    private Long periodId;
    private String busytype;
    private String fromType;
    private Date endtime;
    private String status;
    private String remark;
    private String result;

    public FaMqAsynLogPo(Long orgId, Long depreuseId, Long periodId, String busytype) {
        this.orgId = orgId;
        this.depreuseId = depreuseId;
        this.periodId = periodId;
        this.busytype = busytype;
    }

    public FaMqAsynLogPo(Long id, String status, String remark, String result) {
        this.id = id;
        this.status = status;
        this.remark = remark;
        this.result = result;
    }

    public Long getId() {
        return id;
    }

    public Long getOrgId() {
        return orgId;
    }

    public Long getDepreuseId() {
        return depreuseId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public String getBusytype() {
        return busytype;
    }

    public String getFromType() {
        return fromType;
    }

    public void setFromType(String fromType) {
        this.fromType = fromType;
    }

    public Date getEndtime() {
        return endtime;
    }

    public void setEndtime(Date endtime) {
        this.endtime = endtime;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getResult() {
        return result;
    }
}

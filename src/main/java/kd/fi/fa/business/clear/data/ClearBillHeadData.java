/*
 * Head values of a clear bill to generate. The bill status is kept as its code ("A"), the form in
 * which the bill stores it.
 */
package kd.fi.fa.business.clear.data;

import java.util.Date;

import kd.bos.entity.validate.BillStatus;
import kd.fi.fa.business.constants.FaClearSourceEnum;

public class ClearBillHeadData {
    private String reason;
    /**
     * Ids are held as Object, in whatever type the caller passes.
     */
    private Object orgID;
    /**
     * A primitive long, so it reads 0 until set.
     */
    private long changeModeID;
    private Object sourceBillID;
    /**
     * Set only through setBillStatus, which stores a BillStatus's name.
     */
    private String billStatus;
    private FaClearSourceEnum clearSource;
    private Date clearDate;
    /**
     * Also a primitive long, so 0 until set.
     */
    private long clearPeriod;
    private Object creatorId;
    private Date createTime;

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public Object getOrgID() {
        return orgID;
    }

    public void setOrgID(Object orgID) {
        this.orgID = orgID;
    }

    public long getChangeModeID() {
        return changeModeID;
    }

    public void setChangeModeID(long changeModeID) {
        this.changeModeID = changeModeID;
    }

    public Object getSourceBillID() {
        return sourceBillID;
    }

    public void setSourceBillID(Object sourceBillID) {
        this.sourceBillID = sourceBillID;
    }

    public String getBillStatus() {
        return billStatus;
    }

    /**
     * Getter and setter differ in type: a BillStatus goes in and its name comes out of
     * getBillStatus. A null status throws NullPointerException.
     */
    public void setBillStatus(BillStatus billStatus) {
        this.billStatus = billStatus.name();
    }

    public FaClearSourceEnum getClearSource() {
        return clearSource;
    }

    public void setClearSource(FaClearSourceEnum clearSource) {
        this.clearSource = clearSource;
    }

    public Date getClearDate() {
        return clearDate;
    }

    public void setClearDate(Date clearDate) {
        this.clearDate = clearDate;
    }

    public long getClearPeriod() {
        return clearPeriod;
    }

    public void setClearPeriod(long clearPeriod) {
        this.clearPeriod = clearPeriod;
    }

    public Object getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(Object creatorId) {
        this.creatorId = creatorId;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }
}

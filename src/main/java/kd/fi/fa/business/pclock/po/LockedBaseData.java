/*
 * One record a parent lock is taken on.
 */
package kd.fi.fa.business.pclock.po;

/**
 * The parent lock collects records by lockedDataMasterId, so records that share one master id are
 * locked once.
 */
public class LockedBaseData {
    private Long lockedDataId;
    private Long lockedDataMasterId;
    private String lockedDataNum;
    private String lockedEntityName;

    /**
     * The id is a Long wrapper, so it stays null until setLockedDataId is called.
     */
    public Long getLockedDataId() {
        return lockedDataId;
    }

    public void setLockedDataId(Long lockedDataId) {
        this.lockedDataId = lockedDataId;
    }

    /**
     * Null until set; the parent lock adds this value to its id set as it is.
     */
    public Long getLockedDataMasterId() {
        return lockedDataMasterId;
    }

    public void setLockedDataMasterId(Long lockedDataMasterId) {
        this.lockedDataMasterId = lockedDataMasterId;
    }

    public String getLockedDataNum() {
        return lockedDataNum;
    }

    public void setLockedDataNum(String lockedDataNum) {
        this.lockedDataNum = lockedDataNum;
    }

    public void setLockedEntityName(String lockedEntityName) {
        this.lockedEntityName = lockedEntityName;
    }
}

/*
 * The bill that holds a parent lock, and the status it gives the locked records (it has no
 * setter and stays null).
 */
package kd.fi.fa.business.pclock.po;

public class HoldLockBill {
    private String holdLockEntityName;
    private Long holdLockDataId;
    private String holdLockDataNum;
    private String lockedDataBizStatus;

    public String getHoldLockEntityName() {
        return holdLockEntityName;
    }

    public void setHoldLockEntityName(String holdLockEntityName) {
        this.holdLockEntityName = holdLockEntityName;
    }

    public Long getHoldLockDataId() {
        return holdLockDataId;
    }

    public void setHoldLockDataId(Long holdLockDataId) {
        this.holdLockDataId = holdLockDataId;
    }

    public String getHoldLockDataNum() {
        return holdLockDataNum;
    }

    public void setHoldLockDataNum(String holdLockDataNum) {
        this.holdLockDataNum = holdLockDataNum;
    }

    public String getLockedDataBizStatus() {
        return lockedDataBizStatus;
    }
}

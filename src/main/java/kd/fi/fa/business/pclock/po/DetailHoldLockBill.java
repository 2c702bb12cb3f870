/*
 * One bill holding a child lock.
 */
package kd.fi.fa.business.pclock.po;

/**
 * The id is a primitive long, so an unset id reads as 0; child unlock matches entries by entity
 * name and this id.
 */
public class DetailHoldLockBill {
    private long holdLockDataId;
    /**
     * The number is copied onto the detail entry on lock but is not used when unlock matches
     * entries.
     */
    private String holdLockDataNum;
    private String holdLockEntityName;

    public long getHoldLockDataId() {
        return holdLockDataId;
    }

    public void setHoldLockDataId(long holdLockDataId) {
        this.holdLockDataId = holdLockDataId;
    }

    public String getHoldLockDataNum() {
        return holdLockDataNum;
    }

    public void setHoldLockDataNum(String holdLockDataNum) {
        this.holdLockDataNum = holdLockDataNum;
    }

    public String getHoldLockEntityName() {
        return holdLockEntityName;
    }

    public void setHoldLockEntityName(String holdLockEntityName) {
        this.holdLockEntityName = holdLockEntityName;
    }
}

/*
 * Parameters of a child lock: the locked record, the holder name that marks its row as free of
 * parent locks, and the bills that take the child lock.
 */
package kd.fi.fa.business.pclock.po;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Holds the inputs of one child lock. The bills that take the lock are added through the set
 * returned by getDetailHoldLockBillSet, since there is no setter for it.
 */
public class PcChildLockParameter {
    private String lockedEntityName;
    private String usePurpose;
    /**
     * Primitive, so it reads 0 until set.
     */
    private long lockedDataMasterId;
    private String lockedDataNum;
    private String initEntityName;
    /**
     * Boxed, unlike the primitive requiresNew of the parent-lock parameters, so it stays null
     * until set and callers must allow for null.
     */
    private Boolean requiresNew;
    /**
     * A LinkedHashSet keeps bills in the order they were added and drops a bill equal to one
     * already held, by DetailHoldLockBill's equals and hashCode.
     */
    private final Set<DetailHoldLockBill> detailHoldLockBillSet = new LinkedHashSet<>();

    public String getLockedEntityName() {
        return lockedEntityName;
    }

    public void setLockedEntityName(String lockedEntityName) {
        this.lockedEntityName = lockedEntityName;
    }

    public String getUsePurpose() {
        return usePurpose;
    }

    public void setUsePurpose(String usePurpose) {
        this.usePurpose = usePurpose;
    }

    public long getLockedDataMasterId() {
        return lockedDataMasterId;
    }

    public void setLockedDataMasterId(long lockedDataMasterId) {
        this.lockedDataMasterId = lockedDataMasterId;
    }

    public String getLockedDataNum() {
        return lockedDataNum;
    }

    public void setLockedDataNum(String lockedDataNum) {
        this.lockedDataNum = lockedDataNum;
    }

    public String getInitEntityName() {
        return initEntityName;
    }

    public void setInitEntityName(String initEntityName) {
        this.initEntityName = initEntityName;
    }

    public Boolean getRequiresNew() {
        return requiresNew;
    }

    public void setRequiresNew(Boolean requiresNew) {
        this.requiresNew = requiresNew;
    }

    /**
     * Returns the live set, not a copy, so adding to it changes this parameter.
     */
    public Set<DetailHoldLockBill> getDetailHoldLockBillSet() {
        return detailHoldLockBillSet;
    }
}

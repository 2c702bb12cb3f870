/*
 * Parameters of a parent lock: the locked records of one entity and purpose, the bill (and
 * statuses) the lock rows must be held by now, and the bill that holds them afterwards.
 */
package kd.fi.fa.business.pclock.po;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the inputs of one parent lock. The lists are final and filled through their getters. The
 * other values start as null or false until their setters are called.
 */
public class PcParentLockParameter {
    private String lockedEntityName;
    private String usePurpose;
    /**
     * Filled only through getLockedData; every entry shares the entity name and purpose set on
     * this object.
     */
    private final List<LockedBaseData> lockedData = new ArrayList<>();
    private String fromHoldLockEntityName;
    /**
     * Boxed, so it is null until set, unlike the primitive flags below.
     */
    private Long fromHoldLockDataId;
    /**
     * Starts empty and is filled through getFromBizStatusList.
     */
    private final List<String> fromBizStatusList = new ArrayList<>();
    /**
     * Null until setToHoldLockBill is called.
     */
    private HoldLockBill toHoldLockBill;
    /**
     * Both flags are primitives and read false until set.
     */
    private boolean updateBaseData;
    private boolean requiresNew;
    private String statusCode;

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

    /**
     * Returns the live list, not a copy, so callers add locked records here.
     */
    public List<LockedBaseData> getLockedData() {
        return lockedData;
    }

    public String getFromHoldLockEntityName() {
        return fromHoldLockEntityName;
    }

    public void setFromHoldLockEntityName(String fromHoldLockEntityName) {
        this.fromHoldLockEntityName = fromHoldLockEntityName;
    }

    public Long getFromHoldLockDataId() {
        return fromHoldLockDataId;
    }

    public void setFromHoldLockDataId(Long fromHoldLockDataId) {
        this.fromHoldLockDataId = fromHoldLockDataId;
    }

    /**
     * Returns the live list, so statuses added by the caller become part of this parameter.
     */
    public List<String> getFromBizStatusList() {
        return fromBizStatusList;
    }

    public HoldLockBill getToHoldLockBill() {
        return toHoldLockBill;
    }

    public void setToHoldLockBill(HoldLockBill toHoldLockBill) {
        this.toHoldLockBill = toHoldLockBill;
    }

    public boolean isUpdateBaseData() {
        return updateBaseData;
    }

    public void setUpdateBaseData(boolean updateBaseData) {
        this.updateBaseData = updateBaseData;
    }

    public boolean isRequiresNew() {
        return requiresNew;
    }

    public void setRequiresNew(boolean requiresNew) {
        this.requiresNew = requiresNew;
    }

    public String getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(String statusCode) {
        this.statusCode = statusCode;
    }
}

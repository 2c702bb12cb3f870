/*
 * Driver of a lease contract backup. copy loads the current contracts, keeps their ids in
 * curContrIdList, clones each one (without its primary key), keeps the original id as the clone's
 * masterid, lets addBackupInfo mark the clone as a backup and saves the clones into
 * newBackupContractList. It then calls the two handlers, which copy whatever hangs off the
 * contracts (rent settlements, interest details) onto the backups.
 */
package kd.fi.fa.business.lease.backup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * @description 租赁合同备份
 */
public abstract class LeaseContractBaseDataCopy {

    /**
     * 当前合同ID
     */
    protected List<Object> curContrIdList = new ArrayList<>();

    /**
     * 新备份合同
     */
    protected List<DynamicObject> newBackupContractList = new ArrayList<>();

    /**
     * 备份合同
     *
     * @param contractIds 当前合同ID
     * @return 保存后的备份合同
     */
    public List<DynamicObject> copy(Collection<?> contractIds) {
        DynamicObject[] curContracts = BusinessDataServiceHelper.load(contractIds.toArray(),
                EntityMetadataCache.getDataEntityType("fa_lease_contract"));
        List<DynamicObject> backupContracts = new ArrayList<>(curContracts.length);
        for (DynamicObject curContract : curContracts) {
            curContrIdList.add(curContract.getPkValue());
            DynamicObject backupContract = (DynamicObject) new CloneUtils(true, true).clone(curContract);
            backupContract.set("masterid", curContract.getPkValue());
            addBackupInfo(backupContract);
            backupContracts.add(backupContract);
        }
        for (Object saved : SaveServiceHelper.save(backupContracts.toArray(new DynamicObject[0]))) {
            newBackupContractList.add((DynamicObject) saved);
        }
        handleRentSettleForCopy();
        handleInterestDetailForCopy();
        return newBackupContractList;
    }

    /**
     * 设置备份标识
     */
    public void addBackupInfo(DynamicObject curContract) {
        curContract.set("isbak", true);
        curContract.set("backtime", new Date());
    }

    abstract void handleRentSettleForCopy();

    abstract void handleInterestDetailForCopy();
}

/*
 * Parent lock over the lease contracts of a termination. The lock moves each contract (by master id)
 * from the free holder (fa_noentityname) to a holder of entity fa_lease_contract with id 0; a
 * contract held by another bill makes the lock throw. The contracts' bizstatus is not changed
 * (updateBaseData is off).
 */
package kd.fi.fa.business.lease;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.fa.business.pclock.PcLockUtils;
import kd.fi.fa.business.pclock.inter.PcParentLock;
import kd.fi.fa.business.pclock.po.HoldLockBill;
import kd.fi.fa.business.pclock.po.LockedBaseData;
import kd.fi.fa.business.pclock.po.PcParentLockParameter;
import kd.fi.fa.business.utils.FunctionMutexHelper;

/**
 * 租赁合同终止PC锁
 */
public class LeaseTerminationPcLockServiceUtils {

    private static final String LEASE_CONTRACT = "fa_lease_contract";

    /**
     * 构建锁参数并加锁，被其他单据锁定时抛出异常
     *
     * @param contracts 待终止的合同
     * @return 加锁参数
     */
    public static PcParentLockParameter getPcLockTryLock(Collection<DynamicObject> contracts) {
        PcParentLockParameter parameter = new PcParentLockParameter();
        parameter.setLockedEntityName(LEASE_CONTRACT);
        parameter.setUsePurpose("default");
        for (DynamicObject contract : contracts) {
            LockedBaseData lockedBaseData = new LockedBaseData();
            lockedBaseData.setLockedDataId(contract.getLong("id"));
            lockedBaseData.setLockedDataMasterId(contract.getLong("masterid"));
            lockedBaseData.setLockedDataNum(contract.getString("number"));
            lockedBaseData.setLockedEntityName(LEASE_CONTRACT);
            parameter.getLockedData().add(lockedBaseData);
        }
        parameter.setFromHoldLockEntityName("fa_noentityname");
        HoldLockBill toHoldLockBill = new HoldLockBill();
        toHoldLockBill.setHoldLockEntityName(LEASE_CONTRACT);
        toHoldLockBill.setHoldLockDataId(0L);
        toHoldLockBill.setHoldLockDataNum(" ");
        parameter.setToHoldLockBill(toHoldLockBill);
        parameter.setUpdateBaseData(false);
        parameter.setRequiresNew(true);

        PcParentLock pcParentLock = PcLockUtils.createParentLock(parameter);
        pcParentLock.init(parameter);
        pcParentLock.lock();
        return parameter;
    }

    /**
     * 由加锁参数得到解锁参数
     */
    public static PcParentLockParameter getPcParentUnLockParameter(PcParentLockParameter lockParameter) {
        return FunctionMutexHelper.getPcParentUnLockParameter(lockParameter);
    }
}

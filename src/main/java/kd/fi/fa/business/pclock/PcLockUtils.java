/*
 * Creates parent and child locks over t_fa_pc_lock_n. The parent lock runs the SQL steps of
 * PcParentLockUtils: lock moves the existing rows of the locked records from the source holder to
 * the target holder and inserts rows for records that have none; unlock moves existing rows only.
 * The locked records get the target status only when one is given. A child lock adds its bills as
 * detail entries (type C) to the row of one record, which must not be held by a parent lock; a
 * parent lock in turn only takes rows without child locks. With requiresNew the work commits in a
 * transaction of its own.
 */
package kd.fi.fa.business.pclock;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.pclock.enums.PcLockType;
import kd.fi.fa.business.pclock.inter.PcChildLock;
import kd.fi.fa.business.pclock.inter.PcParentLock;
import kd.fi.fa.business.pclock.po.DetailHoldLockBill;
import kd.fi.fa.business.pclock.po.HoldLockBill;
import kd.fi.fa.business.pclock.po.LockedBaseData;
import kd.fi.fa.business.pclock.po.PcChildLockParameter;
import kd.fi.fa.business.pclock.po.PcParentLockParameter;

/**
 * Exposes static factories only; both lock classes are private, so callers reach them through the
 * PcParentLock and PcChildLock interfaces.
 */
public class PcLockUtils {

    /**
     * Every row the child lock loads, creates or saves belongs to this entity.
     */
    private static final String LOCK_ENTITY = "fa_pc_lock_n";

    /**
     * init runs here before the lock is returned, so lock and unlock always see a parameter.
     */
    public static PcParentLock createParentLock(PcParentLockParameter parameter) {
        PcParentLock lock = new ParentLock();
        lock.init(parameter);
        return lock;
    }

    /**
     * Nothing touches the lock table until lock or unlock is called.
     */
    public static PcChildLock createChildLock(PcChildLockParameter parameter) {
        return new ChildLock(parameter);
    }

    /**
     * Without requiresNew the task runs in the caller's transaction, and any exception goes
     * straight up to the caller.
     */
    private static void runInTx(boolean requiresNew, Runnable task) {
        if (!requiresNew) {
            task.run();
            return;
        }
        try (TXHandle h = TX.requiresNew()) {
            try {
                task.run();
            } catch (RuntimeException e) {
                // The new transaction is marked for rollback before the try-with-resources closes
                // the handle, and the same exception is then rethrown.
                h.markRollback();
                throw e;
            }
        }
    }

    private static class ParentLock implements PcParentLock {
        private PcParentLockParameter parameter;

        @Override
        public void init(PcParentLockParameter parameter) {
            this.parameter = parameter;
        }

        @Override
        public void lock() {
            runInTx(parameter.isRequiresNew(), () -> move(true));
        }

        @Override
        public void unlock() {
            // Passing false means records that have no row stay without one on unlock.
            runInTx(parameter.isRequiresNew(), () -> move(false));
        }

        private void move(boolean insertMissing) {
            // The set collapses records sharing a master id, so several versions of one record
            // count once.
            Set<Long> masterIds = new HashSet<>();
            for (LockedBaseData lockedData : parameter.getLockedData()) {
                masterIds.add(lockedData.getLockedDataMasterId());
            }
            // With no locked data, the method returns before the status step too, so no base-data
            // status is written.
            if (masterIds.isEmpty()) {
                return;
            }
            Set<Long> exist = new HashSet<>();
            Set<Long> notExist = new HashSet<>();
            // The helper fills exist and notExist from masterIds; both sets start empty here.
            PcParentLockUtils.handleExistedPcDataToSet(parameter, masterIds, exist, notExist);
            if (!exist.isEmpty()) {
                PcParentLockUtils.updatePLock(parameter, exist);
            }
            if (insertMissing && !notExist.isEmpty()) {
                PcParentLockUtils.insertPLock(parameter, notExist);
            }
            // The status step needs both the updateBaseData flag and a non-empty target status;
            // either one missing skips it.
            if (parameter.isUpdateBaseData() && !StringUtils.isEmpty(parameter.getToHoldLockBill().getLockedDataBizStatus())) {
                PcParentLockUtils.updateBaseDataBizstatus(parameter);
            }
        }
    }

    private static class ChildLock implements PcChildLock {
        private final PcChildLockParameter parameter;

        ChildLock(PcChildLockParameter parameter) {
            this.parameter = parameter;
        }

        @Override
        public void lock() {
            // getRequiresNew returns a Boolean, so null is treated as false.
            runInTx(Boolean.TRUE.equals(parameter.getRequiresNew()), () -> {
                DynamicObject row = loadRow();
                // A missing row is created as held by the init entity with holder id 0, so it
                // carries child entries without a bill holding it.
                if (row == null) {
                    row = new DynamicObject(EntityMetadataCache.getDataEntityType(LOCK_ENTITY));
                    row.set("lockedentityname", parameter.getLockedEntityName());
                    row.set("lockeddatamasterid", parameter.getLockedDataMasterId());
                    row.set("lockeddatanum", parameter.getLockedDataNum());
                    row.set("usepurpose", parameter.getUsePurpose());
                    row.set("holdlockentityname", parameter.getInitEntityName());
                    row.set("holdlockdataid", 0L);
                    row.set("holdlockdatanum", " ");
                } else if (!parameter.getInitEntityName().equals(row.getString("holdlockentityname"))) {
                    throw new KDBizException(String.format(ResManager.loadKDString("总分锁操作异常，正在做如下业务：%s。",
                            "PcParentLockUtils_0", "fi-fa-business"), holders()));
                }
                DynamicObjectCollection details = row.getDynamicObjectCollection("detailentryentity");
                // Entries are appended without a duplicate check, so locking the same bill twice
                // gives two entries and sublocknum counts both.
                for (DetailHoldLockBill bill : parameter.getDetailHoldLockBillSet()) {
                    DynamicObject detail = details.addNew();
                    detail.set("dtholdlockentityname", bill.getHoldLockEntityName());
                    detail.set("dtholdlockdataid", bill.getHoldLockDataId());
                    detail.set("dtholdlockdatanum", bill.getHoldLockDataNum());
                }
                save(row, details);
            });
        }

        @Override
        public void unlock() {
            runInTx(Boolean.TRUE.equals(parameter.getRequiresNew()), () -> {
                DynamicObject row = loadRow();
                // With no row there is nothing to release, so unlock returns quietly.
                if (row == null) {
                    return;
                }
                DynamicObjectCollection details = row.getDynamicObjectCollection("detailentryentity");
                // Entries match on entity name and id only, not on number; every matching entry
                // goes, duplicates included.
                details.removeIf(detail -> parameter.getDetailHoldLockBillSet().stream().anyMatch(
                        bill -> bill.getHoldLockEntityName().equals(detail.getString("dtholdlockentityname"))
                                && bill.getHoldLockDataId() == detail.getLong("dtholdlockdataid")));
                // The row stays even when its last entry is removed; save then marks it type P
                // with sublocknum 0.
                save(row, details);
            });
        }

        /**
         * A row is identified by master id, locked entity name and use purpose together.
         */
        private DynamicObject loadRow() {
            return BusinessDataServiceHelper.loadSingle(LOCK_ENTITY, new QFilter[]{
                    new QFilter("lockeddatamasterid", "=", parameter.getLockedDataMasterId()),
                    new QFilter("lockedentityname", "=", parameter.getLockedEntityName()),
                    new QFilter("usepurpose", "=", parameter.getUsePurpose())});
        }

        private void save(DynamicObject row, DynamicObjectCollection details) {
            // Count and type follow the entries: two entries give sublocknum 2 and type C, none
            // gives 0 and type P.
            row.set("sublocknum", details.size());
            row.set("type", details.isEmpty() ? PcLockType.P.name() : PcLockType.C.name());
            row.set("modifytime", new Date());
            SaveServiceHelper.save(new DynamicObject[]{row});
        }

        /**
         * Names the parent holder of the record, through the same text the parent lock uses.
         */
        private String holders() {
            // Describes the record as held by the init entity with id 0, for this one master id,
            // so the helper builds the text the parent lock uses for the other holders.
            PcParentLockParameter probe = new PcParentLockParameter();
            probe.setLockedEntityName(parameter.getLockedEntityName());
            probe.setUsePurpose(parameter.getUsePurpose());
            HoldLockBill initHolder = new HoldLockBill();
            initHolder.setHoldLockEntityName(parameter.getInitEntityName());
            initHolder.setHoldLockDataId(0L);
            probe.setToHoldLockBill(initHolder);
            Set<Long> ids = new HashSet<>();
            ids.add(parameter.getLockedDataMasterId());
            return PcParentLockUtils.getOtherHoldRealAlterString(probe, ids);
        }
    }
}

/*
 * Makes a full backup copy of a lease contract's rent settlement records and interest details, and
 * links every copy to the backup contract that the base class created. Both handlers first map
 * each original contract id, read from the backup contract's masterid, to the new backup id from
 * newBackupContractList. They then load every record that belongs to the contracts in
 * curContrIdList, deep-clone each record, repoint the clone's leasecontract_id through that map
 * and save the clones. The base class must fill newBackupContractList and curContrIdList before
 * either handler runs, because both handlers read those lists.
 */
package kd.fi.fa.business.lease.backup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.fa.business.depretask.DepreSplitSumUtils;
import kd.fi.fa.business.lease.utils.LeaseUtil;
import kd.fi.fa.business.utils.FaCommonUtils;

/**
 * @description 租赁合同全量备份
 */
public class LeaseContractAllDataCopy extends LeaseContractBaseDataCopy {
    @Override
    public void addBackupInfo(DynamicObject curContract) {
        // The base class sets its backup fields first, and then this override clears
        // settlesharesrcid to 0 on the contract copy.
        super.addBackupInfo(curContract);
        //结算分摊源单id置零
        curContract.set("settlesharesrcid", 0L);
    }

    @Override
    void handleRentSettleForCopy() {
        // The keys are strings because the lookup below uses getString("leasecontract.id"). If a
        // contract id is missing from the map, the clone's leasecontract_id becomes null. Sizing
        // the map to the list length with load factor 1 keeps it from resizing.
        Map<String, Long> curContrId2NewBackIdMap = new HashMap<>(newBackupContractList.size(), 1);
        for (DynamicObject backupContract : newBackupContractList) {
            String curContrId = backupContract.getString("masterid");
            Long newBackContrId = backupContract.getLong("id");
            curContrId2NewBackIdMap.put(curContrId, newBackContrId);
        }

        // 根据合同ID过滤数据
        QFilter[] filters = new QFilter[]{new QFilter("leasecontract", "in", curContrIdList.toArray())};
        //查询对应合同下的结算记录
        List<Object> curSettleIdList = QueryServiceHelper.queryPrimaryKeys("fa_lease_rent_settle", filters, null, 100000);
        // At most 100000 settlement ids are fetched before the load. If nothing loads, the method
        // returns without saving anything or calling saveIntelliBlacklist.
        DynamicObject[] curSettleList = BusinessDataReader.load(curSettleIdList.toArray(),
                EntityMetadataCache.getDataEntityType("fa_lease_rent_settle"), true);
        if (curSettleList == null || curSettleList.length == 0) {
            return;
        }

        List<DynamicObject> newBackSettleList = new ArrayList<>(curSettleList.length);
        for (DynamicObject curSettleDo : curSettleList) {
            // srcid is set on the loaded original before cloning, so the clone carries the
            // original settlement id. The original object is not saved here.
            curSettleDo.set("srcid", curSettleDo.getLong("id"));
            //深克隆一份
            DynamicObject newBackSettle = (DynamicObject) new CloneUtils(true, true).clone(curSettleDo);
            // The contract id is read from the clone, which still points at the original contract
            // until the next line repoints it.
            String leaseContractid = newBackSettle.getString("leasecontract.id");
            newBackSettle.set("leasecontract_id", curContrId2NewBackIdMap.get(leaseContractid));
            newBackSettleList.add(newBackSettle);
        }
        //新备份结算数据保存
        LeaseUtil.saveRentSettle(newBackSettleList.toArray(new DynamicObject[0]), false);

        // After saving, the ids of the new settlements are collected, ids equal to zero are
        // dropped, and the rest go to saveIntelliBlacklist under the fa_lease_rent_settle entity
        // name.
        Object[] backSettleIds = newBackSettleList.stream().map(v -> v.getLong("id"))
                .filter(id -> id != 0).toArray();
        DepreSplitSumUtils.saveIntelliBlacklist(backSettleIds, "fa_lease_rent_settle");

    }

    @Override
    void handleInterestDetailForCopy() {
        // This builds the same masterid-to-backup-id map as the settlement handler.
        Map<String, Long> curContrId2NewBackIdMap = new HashMap<>(newBackupContractList.size(), 1);
        for (DynamicObject backupContract : newBackupContractList) {
            String curContrId = backupContract.getString("masterid");
            Long newBackContrId = backupContract.getLong("id");
            curContrId2NewBackIdMap.put(curContrId, newBackContrId);
        }

        // 根据合同ID过滤数据
        QFilter[] filters = new QFilter[]{new QFilter("leasecontract", "in", curContrIdList.toArray())};
        // The same 100000-id cap applies here. Unlike settlements, interest rows get no srcid, and
        // their clones are saved through the standard save operation.
        List<Object> interestIdList = QueryServiceHelper.queryPrimaryKeys("fa_interest_detail", filters, null, 100000);
        DynamicObject[] interestList = BusinessDataReader.load(interestIdList.toArray(),
                EntityMetadataCache.getDataEntityType("fa_interest_detail"), true);

        if (interestList == null || interestList.length == 0) {
            return;
        }

        List<DynamicObject> backInterestList = new ArrayList<>(interestList.length);
        for (DynamicObject interestDo : interestList) {
            DynamicObject backInterest = (DynamicObject) new CloneUtils(true, true).clone(interestDo);
            String leaseContractId = interestDo.getString("leasecontract.id");
            backInterest.set("leasecontract_id", curContrId2NewBackIdMap.get(leaseContractId));
            backInterestList.add(backInterest);
        }

        if (backInterestList == null || backInterestList.size() == 0) {
            return;
        }
        OperationResult result = OperationServiceHelper.executeOperate("save", "fa_interest_detail", backInterestList.toArray(new DynamicObject[]{}), OperateOption.create());
        // The save result is passed to handleOperationResult, so this method does not inspect
        // success or failure itself.
        FaCommonUtils.handleOperationResult(result);
    }
}

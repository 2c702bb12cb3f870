/*
 * Turns source data into new, unsaved lease contracts for LeaseContractGenerator. A subclass says
 * which source contracts it reads and fills one new contract from each; the base class loads the
 * sources and hands each new contract its own id, so callers can point at it before it is saved.
 */
package kd.fi.fa.business.lease.convert;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 租赁合同转换器
 */
public abstract class AbstractLeaseContractConverter {

    protected static final String LEASE_CONTRACT = "fa_lease_contract";

    /**
     * 源合同ID
     */
    protected abstract Object[] getSrcContractIds();

    /**
     * 由源合同生成新合同（未保存、无主键）
     */
    protected abstract DynamicObject convert(DynamicObject srcContract);

    /**
     * 转换全部源合同，新合同已分配主键
     */
    public List<DynamicObject> convert() {
        DynamicObject[] srcContracts = BusinessDataServiceHelper.load(getSrcContractIds(),
                EntityMetadataCache.getDataEntityType(LEASE_CONTRACT));
        List<DynamicObject> newContracts = new ArrayList<>(srcContracts.length);
        long[] ids = DB.genLongIds("t_fa_lease_contract_new", srcContracts.length);
        for (int i = 0; i < srcContracts.length; i++) {
            DynamicObject newContract = convert(srcContracts[i]);
            newContract.set("id", ids[i]);
            // 新合同自成一个主合同
            newContract.set("masterid", ids[i]);
            newContracts.add(newContract);
        }
        return newContracts;
    }
}

/*
 * Maintains parent-type ("P") lock rows in t_fa_pc_lock_n, each keyed by locked entity, locked
 * master id and use purpose and naming the bill that holds it. handleExistedPcDataToSet splits the
 * requested master ids into those that already have a row and those that do not. updatePLock moves
 * the existing rows from one holder to the target holder, and insertPLock creates rows for the
 * rest. updateBaseDataBizstatus writes the target status onto the locked records. When fewer rows
 * update than expected, getOtherHoldRealAlterString lists the conflicting holders for the thrown
 * KDBizException.
 */
package kd.fi.fa.business.pclock;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.pclock.enums.PcLockType;
import kd.fi.fa.business.pclock.enums.PcUsePurpose;
import kd.fi.fa.business.pclock.po.LockedBaseData;
import kd.fi.fa.business.pclock.po.PcParentLockParameter;
import kd.fi.fa.business.utils.FaConstants;
import kd.fi.fa.common.util.Fa;

public class PcParentLockUtils {
	
	/**
	 * Field list for the conflict query; including a detail-entry field makes the query return one
	 * row per detail entry, which is how sub-lock holders are reached.
	 */
	private static String alterSelectFields = Fa.comma("lockeddatanum", "holdlockentityname", "type",
            "sublocknum", Fa.dot("detailentryentity", "dtholdlockentityname"));
  
	
	/**
	 * 按锁表中是否已存在锁数据，将主数据id分到两个集合中
	 * @param parameter 总分锁通用参数
	 * @param masterIds 所有要处理的记录
	 * @param existMasterIdSet 锁表中已存在同一被锁实体、同一用途锁数据的记录
	 * @param notExistMasterIdSet 锁表中没有锁数据的记录
	 */
	protected static void handleExistedPcDataToSet(PcParentLockParameter parameter, Set<Long> masterIds
			, Set<Long> existMasterIdSet, Set<Long> notExistMasterIdSet) {
		//先从数据库查询数据
		SqlBuilder sbBusCtrt = new SqlBuilder();
		// Only the master id is filtered in SQL; the entity and purpose match is done in Java
		// below.
		sbBusCtrt.append("select fid,flockedentityname,flockeddatamasterid,fusepurpose from t_fa_pc_lock_n where ");
		sbBusCtrt.appendIn("flockeddatamasterid", masterIds.toArray());
		DataSet pcLockDS = DB.queryDataSet("PcParentLockUtils_select_t_fa_pc_lock_n", FaConstants.faDBRoute, sbBusCtrt);
		
		Set<Long> masterIdsInDB = new HashSet<>(masterIds.size());
		
		try {
			for (Row row : pcLockDS) {
				String lockedEntityName = row.getString("flockedentityname");
				String usePurpose = row.getString("fusepurpose");
				// A row for the same master id but another entity or purpose is ignored, so an id
				// locked only for another purpose still counts as not existing.
				if(lockedEntityName.equals(parameter.getLockedEntityName()) && usePurpose.equals(parameter.getUsePurpose())) {
					masterIdsInDB.add(row.getLong("flockeddatamasterid"));
				}
			}
		} finally {
			pcLockDS.close();
		}
		// Every input id ends up in exactly one of the two caller-supplied sets, which are filled
		// in place.
		for(Long masterId : masterIds) {
			if(masterIdsInDB.contains(masterId)) {
				existMasterIdSet.add(masterId);
			} else {
				notExistMasterIdSet.add(masterId);
			}
		}
		
	}
	
	/**
	 * Reassigns existing lock rows from the source holder to the target holder, and succeeds only
	 * when every id in existMasterIdSet is updated.
	 */
	protected static void updatePLock(PcParentLockParameter parameter, Set<Long> existMasterIdSet) {
		SqlBuilder sb = new SqlBuilder();
		//因为holdlockdataid不能为空，没有持锁单据时将其置0
		sb.append("update t_fa_pc_lock_n set ");
		// "fa_noentityname" marks "no holding bill"; the row then gets holder id 0 and a blank
		// bill number instead of the bill's values.
		if(parameter.getToHoldLockBill().getHoldLockEntityName().equals("fa_noentityname")) {
    		sb.append("fholdlockdataid = ?,", 0);
    		if(!StringUtils.isEmpty(parameter.getToHoldLockBill().getLockedDataBizStatus())) {
    			sb.append("flockeddatastatus = ?,", parameter.getToHoldLockBill().getLockedDataBizStatus());
    		}
    		// A single space char is bound here because the column may be neither empty nor null.
    		sb.append("fholdlockdatano = ?,", ' ');//不能为空且不能为null，用空格占位
    	} else {
    		sb.append("fholdlockdataid = ?,", parameter.getToHoldLockBill().getHoldLockDataId());
    		if(!StringUtils.isEmpty(parameter.getToHoldLockBill().getLockedDataBizStatus())) {
    			sb.append("flockeddatastatus = ?,", parameter.getToHoldLockBill().getLockedDataBizStatus());
    		}
    		sb.append("fholdlockdatano = ?,", parameter.getToHoldLockBill().getHoldLockDataNum());
    	}
		sb.append("fmodifytime = ?,", new Date())
		.append("fholdlockentityname = ?,", parameter.getToHoldLockBill().getHoldLockEntityName())
		.append("ftype = ?", PcLockType.P.name())
		.append(" where ")
		.appendIn("flockeddatamasterid", existMasterIdSet.toArray())
		.append(" and flockedentityname = ?", parameter.getLockedEntityName())
		.append(" and fusepurpose = ?", parameter.getUsePurpose())
		.append(" and fholdlockentityname = ?", parameter.getFromHoldLockEntityName());
		// With the no-bill marker as source, any row whose holder name is the marker matches,
		// whatever its holder id, and the status-list filter below is skipped as well.
		if(!parameter.getFromHoldLockEntityName().equals("fa_noentityname")) {
			sb.append(" and fholdlockdataid = ?", parameter.getFromHoldLockDataId());
		}
		if(!parameter.getFromHoldLockEntityName().equals("fa_noentityname")
				&& parameter.getFromBizStatusList() != null && parameter.getFromBizStatusList().size() != 0) {
			sb.appendIn(" and flockeddatastatus", parameter.getFromBizStatusList().toArray());
		}
		//只更新没有分锁的数据
		sb.append(" and fsublocknum  = 0");
		// Rows with sub-locks (fsublocknum not 0), or held by another bill or status, are left out
		// of the count.
		int updateRows = DB.update(FaConstants.faDBRoute, sb);
		// E.g. five ids passed and three rows updated: 3 != 5, so the conflicting holders are
		// looked up and the operation fails with an exception.
		if(updateRows != existMasterIdSet.size()) {
			String alterNumber = getOtherHoldRealAlterString(parameter, existMasterIdSet);
			String alterStr = "";
			// The DEPRESPLIT purpose only changes the wording of the message; both messages take
			// the holder list through %s.
			if(parameter.getUsePurpose().equals(PcUsePurpose.DEPRESPLIT.getValue())) {
				alterStr = ResManager.loadKDString("分摊用途获取总分锁操作异常，正在做如下业务：%s。", "PcParentLockUtils_1", "fi-fa-business", new Object[0]);
			} else {
				alterStr = ResManager.loadKDString("总分锁操作异常，正在做如下业务：%s。", "PcParentLockUtils_0", "fi-fa-business", new Object[0]);
			}
			throw new KDBizException(String.format(alterStr, alterNumber));
		}
		
	}
	
	/**
	 * Builds a new P-type row with no sub-locks for each locked data item whose master id is in
	 * notExistMasterIdSet, taking the data number from the item and the holder and status from the
	 * target bill.
	 */
	protected static void insertPLock(PcParentLockParameter parameter, Set<Long> notExistMasterIdSet) {
		MainEntityType LockType = EntityMetadataCache.getDataEntityType("fa_pc_lock_n");
		List<DynamicObject> notExistLockList = new ArrayList<>(notExistMasterIdSet.size());
		for(LockedBaseData lockedData : parameter.getLockedData()) {
			if(!notExistMasterIdSet.contains(lockedData.getLockedDataMasterId()))
				continue;
			DynamicObject lockDy = new DynamicObject(LockType);
			lockDy.set("lockedentityname", parameter.getLockedEntityName());
			lockDy.set("lockeddatamasterid", lockedData.getLockedDataMasterId());
			lockDy.set("lockeddatanum", lockedData.getLockedDataNum());
			lockDy.set("usepurpose", parameter.getUsePurpose());
			lockDy.set("holdlockentityname", parameter.getToHoldLockBill().getHoldLockEntityName());
			lockDy.set("holdlockdataid", parameter.getToHoldLockBill().getHoldLockDataId());
			lockDy.set("holdlockdatanum", parameter.getToHoldLockBill().getHoldLockDataNum());
			lockDy.set("sublocknum", 0);
			lockDy.set("type", PcLockType.P.name());
			lockDy.set("lockeddatastatus", parameter.getToHoldLockBill().getLockedDataBizStatus());
			lockDy.set("modifytime", new Date());
			notExistLockList.add(lockDy);
		}
		// All new rows are saved in a single call.
		SaveServiceHelper.save(notExistLockList.toArray(new DynamicObject[notExistLockList.size()]));
	}
	
	/**
	 * Sets the target bill's locked-data status on each locked record, in the field named by the
	 * parameter's status code.
	 */
	protected static void updateBaseDataBizstatus(PcParentLockParameter parameter) {
		Set<Long> idSet = new HashSet<>(parameter.getLockedData().size(),1);
		for(LockedBaseData lockedData : parameter.getLockedData()) {
			// The record id is used when present; a null or 0 id falls back to the master id.
			if(lockedData.getLockedDataId() == null || lockedData.getLockedDataId() == 0L) {
				idSet.add(lockedData.getLockedDataMasterId());
			} else {
				idSet.add(lockedData.getLockedDataId());
			}
		}
		QFilter[] filters = {new QFilter("id", "in", idSet)};
		// Defaults the field to "bizstatus" and stores it back on the parameter, so later reads of
		// the status code see the default.
		if(StringUtils.isEmpty(parameter.getStatusCode())) {
			parameter.setStatusCode("bizstatus");
		}
		// Only id and the status field are loaded, so the save writes just that field.
		DynamicObject[] baseDataList = BusinessDataServiceHelper.load(parameter.getLockedEntityName(), "id,"+parameter.getStatusCode(), filters);
		for(DynamicObject baseData : baseDataList) {
			baseData.set(parameter.getStatusCode(), parameter.getToHoldLockBill().getLockedDataBizStatus());
		}
		SaveServiceHelper.save(baseDataList);
	}
	
	/**
	 * Builds the text of holders that block the lock, and removes from the caller's
	 * existMasterIdSet the ids already held by the target bill.
	 */
	protected static String getOtherHoldRealAlterString(PcParentLockParameter parameter, Set<Long> existMasterIdSet) {
		SqlBuilder sb = new SqlBuilder();
		// Finds ids that already carry a P row held by the target bill (and its status, if one is
		// given); these are not conflicts.
		sb.append("select flockedentityname,flockeddatamasterid,flockeddatanum,fholdlockentityname,ftype from t_fa_pc_lock_n where ")
		.appendIn("flockeddatamasterid", existMasterIdSet.toArray())
		.append(" and flockedentityname = ?", parameter.getLockedEntityName())
		.append(" and fusepurpose = ?", parameter.getUsePurpose())
		.append(" and fholdlockentityname = ?", parameter.getToHoldLockBill().getHoldLockEntityName())
		.append(" and fholdlockdataid = ?", parameter.getToHoldLockBill().getHoldLockDataId());
		if(!StringUtils.isEmpty(parameter.getToHoldLockBill().getLockedDataBizStatus())) {
			sb.append(" and flockeddatastatus = ?", parameter.getToHoldLockBill().getLockedDataBizStatus());
		}
		sb.append(" and ftype = ?", PcLockType.P.name());
		DataSet dataSet = DB.queryDataSet("PcParentLockUtils_fa_pc_lock", FaConstants.faDBRoute, sb);
		Iterator<Row> it = dataSet.iterator();
		Set<Long> updateedExistSet = new HashSet<>(existMasterIdSet.size());
		try {
			while(it.hasNext()) {
				Row row = it.next();
				Long id = (Long) row.get("flockeddatamasterid");
				updateedExistSet.add(id);
				Map<String, String> valueMap = new HashMap<>(2, 1);
				valueMap.put("lockeddatanum", (String) row.get("flockeddatanum"));
				valueMap.put("holdlockentityname", (String) row.get("fholdlockentityname"));
			}
		} finally {
			dataSet.close();
		}
		//去掉已被目标持锁单据锁定的记录，剩下的是被其他业务占用的记录
		if(existMasterIdSet.size() != updateedExistSet.size()) {
			// Left out when the sizes match, so in that case every id stays in the set and is
			// reported.
			existMasterIdSet.removeAll(updateedExistSet);
		}
		
		//最多取100条用于提示
		Set<Long> exceptionMasterIdSet = new HashSet<>(100);
		// At most 100 ids are described; because HashSet order is used, which 100 are picked is
		// not fixed.
		int i=0;
		for(Long masterId : existMasterIdSet) {
			exceptionMasterIdSet.add(masterId);
			i++;
			if(i >= 100) {
				break;
			}
		}
		// Filters on entity and purpose only, not on holder, so whoever holds each lock right now
		// is reported.
		QFilter[] alterFilters = {new QFilter("lockeddatamasterid", "in", exceptionMasterIdSet.toArray()),
				new QFilter("lockedentityname", "=", parameter.getLockedEntityName()),
				new QFilter("usepurpose", "=", parameter.getUsePurpose())};
		DynamicObjectCollection pcLockList = QueryServiceHelper.query("fa_pc_lock_n", alterSelectFields, alterFilters);
		Set<String> alterSet = new HashSet<>(100);
		for (DynamicObject pcLock : pcLockList) {
			String lockeddatanum = pcLock.getString("lockeddatanum");
			String type = pcLock.getString("type");
			MainEntityType lockedEntityType = EntityMetadataCache.getDataEntityType(parameter.getLockedEntityName());
			String lockedEntityDispName = lockedEntityType.getDisplayName().getLocaleValue();
			// A P row names its holder directly; any other type takes it from the detail entry,
			// giving one line per sub-lock holder.
			if(type.equals(PcLockType.P.name())) {
				String holdlockentityname = pcLock.getString("holdlockentityname");
				MainEntityType srcbillEntityType = EntityMetadataCache.getDataEntityType(holdlockentityname);
				String billEntityDispName = srcbillEntityType.getDisplayName().getLocaleValue();
				StringBuilder sb2 = new StringBuilder();
				// Gives entries shaped like "[locked display name:lockeddatanum]holder display
				// name"; the set drops duplicates.
				sb2.append("[").append(lockedEntityDispName).append(":").append(lockeddatanum).append("]").append(billEntityDispName);
				alterSet.add(sb2.toString());
			} else {
				String dHoldLockEntityName = pcLock.getString(Fa.dot("detailentryentity", "dtholdlockentityname"));
				MainEntityType srcbillEntityType = EntityMetadataCache.getDataEntityType(dHoldLockEntityName);
				String billEntityDispName = srcbillEntityType.getDisplayName().getLocaleValue();
				StringBuilder sb2 = new StringBuilder();
				sb2.append("[").append(lockedEntityDispName).append(":").append(lockeddatanum).append("]").append(billEntityDispName);
				alterSet.add(sb2.toString());
			}
		}
		
		
		// Set.toString gives the form "[entry1, entry2]", which is placed into the message's %s.
		return alterSet.toString();
	}
}

/*
 * Reports whether lease contracts have lease change bills or partial terminations, either on or
 * after a given date or at all. The single-contract change-bill checks delegate to the set-based
 * variant. That variant builds its filters step by step, can narrow the search to given change
 * items of fa_lease_contract, and groups bill numbers per contract. When a bill id is passed, that
 * bill is excluded so it never matches itself.
 */
package kd.fi.fa.business.lease;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.common.util.Fa;

/**
 * 租赁未来业务校验
 */
public class LeaseFutureBizChecker {

	/**
	 * 是否存在未来租赁变更单
	 * @param billPk 变更单ID
	 * @param leaseContractId 租赁合同ID
	 * @param date 校验日期
	 * @return boolean
	 */
	public static boolean existFutureLeaseChangeBill(Object billPk, Object leaseContractId, Date date) {
		// A null item set means the search is not restricted to particular change items.
		return existFutureLeaseChangeBill(billPk,leaseContractId,date,null);
	}

	/**
	 * 是否存在未来租赁变更单
	 * @param billPk 变更单ID
	 * @param leaseContractId 租赁合同ID
	 * @param date 校验日期
	 * @param includeItemNumbers 包含变更项目编码集合
	 * @return boolean
	 */
	public static boolean existFutureLeaseChangeBill(Object billPk, Object leaseContractId, Date date,Set<String> includeItemNumbers) {
		// True when the set-based query finds at least one bill for this contract.
		return !existFutureLeaseChangeBill(billPk,Collections.singleton(leaseContractId),date,includeItemNumbers).isEmpty();
	}

	/**
	 * 是否存在未来租赁部分终止
	 * @param billPk 排除的单据ID
	 * @param leaseContractId 租赁合同ID
	 * @param date 校验日期
	 * @return boolean
	 */
	public static boolean existFutureLeasePartTer(Object billPk, Object leaseContractId, Date date) {
		List<QFilter> filters = new ArrayList<>(4);
		filters.add(new QFilter("leasecontract", "=", leaseContractId));
		if (billPk != null) {
			// Excludes the bill currently being handled from its own check.
			filters.add(new QFilter("id", "!=", billPk));
		}
		if (date != null) {
			// The comparison is >=, so a record effective on the date itself counts as future. A
			// null date matches any effective date.
			filters.add(new QFilter("effectivedate", ">=", date));
		}
		return QueryServiceHelper.exists("fa_lease_part_ter", filters.toArray(new QFilter[0]));
	}

	public static Set<Long> getLeasePartTerContractIds(QFilter[] filters) {
		DynamicObjectCollection result = QueryServiceHelper.query("fa_lease_part_ter", "leasecontract", filters);
		if(result == null || result.size() == 0){
			// An empty set is returned instead of null, so callers can call contains directly.
			return new HashSet<>(0);
		}
		return  result.stream().map(leasePartTer -> leasePartTer.getLong("leasecontract")).collect(Collectors.toSet());
	}

	/**
	 * 是否存在未来变更单
	 * @param billPk 变更单ID
	 * @param leaseContractIds 租赁合同ID集合
	 * @param date 校验日期
	 * @param includeItemNumbers 包含变更项目编码集合
	 * @return 租赁合同ID与变更单号的映射
	 */
	public static Map<Long,String> existFutureLeaseChangeBill(Object billPk, Set<Object> leaseContractIds, Date date, Set<String> includeItemNumbers) {
		List<QFilter> filters = new ArrayList<>(4);
		// Only the first filter is always present. The others are added when their arguments are
		// given.
		filters.add(new QFilter("leasecontract", "in", leaseContractIds));
		if (billPk != null) {
			filters.add(new QFilter("id", "!=", billPk));
		}
		if (date != null) {
			filters.add(new QFilter("effectivedate", ">=", date));
		}
		if(includeItemNumbers != null && !includeItemNumbers.isEmpty()){
			QFilter [] changeItemFilters = new QFilter[2];
			changeItemFilters[0] = new QFilter("topic","=","fa_lease_contract");
			changeItemFilters[1] = new QFilter("number","in",includeItemNumbers);
			// Change item numbers are turned into ids through a cached load, then matched against
			// the bill's changeitems multi-select field.
			Map<Object, DynamicObject> leaseChangeItemMap = BusinessDataServiceHelper.loadFromCache("fa_change_item","id", changeItemFilters);
			// When the cached load returns null, no item filter is added and bills with any change
			// items match.
			if(leaseChangeItemMap != null){
				filters.add(new QFilter("changeitems.fbasedataid","in",leaseChangeItemMap.keySet()));
			}
		}
		DynamicObjectCollection query = QueryServiceHelper.query("fa_lease_change_bill",
				Fa.comma("billno","leasecontract"),filters.toArray(new QFilter[0]));
		Map<Long,String> result = new HashMap<>(query.size());
		for (DynamicObject leaseChangeDy: query) {
			Long leaseContractId = leaseChangeDy.getLong("leasecontract");
			// Several bills for one contract are joined into one string, so bills X then Y give "X
			// 、Y".
			if(result.containsKey(leaseContractId)){
				String number = result.get(leaseContractId);
				number+= " 、" + leaseChangeDy.getString("billno");
				result.put(leaseContractId,number);
				continue;
			}
			result.put(leaseContractId,leaseChangeDy.getString("billno"));
		}
		return result;
	}

	/**
	 * 判断租赁合同是否部分终止
	 */
	public static boolean isPartTer(Long leaseContractId) {
		// A null or zero id is treated as no contract and returns false without a query.
		if((leaseContractId == null || 0 == leaseContractId.longValue())){
			return false;
		}
		return QueryServiceHelper.exists("fa_lease_part_ter",new QFilter[]{new QFilter("leasecontract","=",leaseContractId)});
	}

	/**
	 * 获取租赁部分终止的租赁合同ID
	 */
	public static Set<Long> getPartTerLeaseContractId(List<Long> leaseContractIds){
		if (CollectionUtils.isEmpty(leaseContractIds)){
			return new HashSet<>(0);
		}
		DynamicObjectCollection partTers = QueryServiceHelper.query("fa_lease_part_ter","leasecontract",new QFilter[]{new QFilter("leasecontract","in",leaseContractIds)});
		if (CollectionUtils.isEmpty(partTers)){
			return new HashSet<>(0);
		}
		// Collecting into a set collapses contracts that have several partial terminations.
		return partTers.stream().map(v -> v.getLong("leasecontract")).collect(Collectors.toSet());
	}
}

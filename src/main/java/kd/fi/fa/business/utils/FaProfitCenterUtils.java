/*
 * Answers profit-center questions for financial organisations and cost centers, and sets whether a
 * form's profit center field can be edited. Most lookups call the "bd" ProfitCenterService through
 * DispatchServiceHelper and store the answer in ThreadCache under a key built from the sorted ids.
 * When the service returns fewer entries than ids requested, each missing id gets a default and
 * the padded map replaces the cached one. Errors are logged and turned into defaults (false, null
 * or an empty list) instead of being thrown. setProfitCenterEnable adds a second cache layer in
 * the page cache, through getOrgOpenProfitCenter4PageCache, so one form asks the service once per
 * org.
 */
package kd.fi.fa.business.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.fa.common.util.Fa;

/**
 * 利润中心工具类
 */
public class FaProfitCenterUtils {
	private static final Log logger = LogFactory.getLog(FaProfitCenterUtils.class);
	/**
	 * 利润中心基础资料FormId
	 */
	public static final String BD_PROFIT_CENTER = "bd_profitcenter";

	/**
	 * 成本中心FormId
	 */
	public static final String BOS_COST_CENTER = "bos_costcenter";

	/**
	 * 判断财务组织是否启用利润中心
	 *
	 * @param orgId 财务组织
	 * @return 是否启用利润中心
	 */
	public static boolean checkOrgOpenProfitCenter4OrgId(Long orgId) {
		// The flag is cached per org id in ThreadCache; any exception, including a null answer
		// that fails to unbox, is logged and reported as not enabled.
		try {
			return (Boolean) ThreadCache.get("checkOrgOpenProfitCenter4OrgId_" + orgId, () ->
					(Boolean) DispatchServiceHelper.invokeBizService("bd", "bd", "ProfitCenterService", "enableProfitCenter", new Object[]{orgId}));
		} catch (Exception e) {
			logger.error("checkOrgOpenProfitCenter4OrgId error", e);
			return false;
		}
	}

	/**
	 * 判断财务组织是否启用利润中心
	 *
	 * @param orgIds 财务组织Set
	 * @return 是否启用利润中心
	 */
	@SuppressWarnings("unchecked")
	public static Map<Long, Boolean> batchCheckOrgOpenProfitCenter(Set<Long> orgIds) {
		try {
			// Sorting before joining makes the cache key independent of set order, e.g. {20, 3}
			// gives "3,20".
			String orgIdsStr = orgIds.stream().sorted().map(Object::toString).collect(Collectors.joining(","));
			List<Long> orgIdSet = new ArrayList<>(orgIds);
			Map<Long, Boolean> result = (Map<Long, Boolean>) ThreadCache.get("batchCheckOrgOpenProfitCenter_" + orgIdsStr, () ->
					(Map<Long, Boolean>) DispatchServiceHelper.invokeBizService("bd", "bd", "ProfitCenterService", "batchEnableProfitCenter", new Object[]{orgIdSet}));
			// Equal sizes are treated as full coverage and the service map is returned as is.
			if (orgIds.size() == result.size()) {
				return result;
			}
			logger.error("batchCheckOrgOpenProfitCenter batchEnableProfitCenter param:{}, result:{}", orgIds, result);
			// Missing orgs default to FALSE, e.g. asking for {1, 2} and receiving {1=true} yields
			// {1=true, 2=false}; the padded map overwrites the cache entry so later calls in this
			// thread return it directly.
			Map<Long, Boolean> orgId2IsOpen = new HashMap<>(orgIds.size(), 1.0f);
			for (Long orgId : orgIds) {
				orgId2IsOpen.put(orgId, result.getOrDefault(orgId, Boolean.FALSE));
			}
			ThreadCache.put("batchCheckOrgOpenProfitCenter_" + orgIdsStr, orgId2IsOpen);
			return orgId2IsOpen;
		} catch (Exception e) {
			logger.error("batchCheckOrgOpenProfitCenter error", e);
			// On any error every org reads as not enabled; this fallback is not cached, so the
			// next call asks the service again.
			Map<Long, Boolean> orgId2IsOpen = new HashMap<>(orgIds.size(), 1.0f);
			for (Long orgId : orgIds) {
				orgId2IsOpen.put(orgId, Boolean.FALSE);
			}
			return orgId2IsOpen;
		}
	}

	/**
	 * 根据财务组织ID获取利润中心单据主键
	 *
	 * @param orgIds 财务组织ID
	 * @return 财务组织与利润中心的映射关系
	 */
	@SuppressWarnings("unchecked")
	public static Map<Long, Long> batchGetProfitCenterIdMapping4OrgIds(Set<Long> orgIds) {
		String orgIdsStr = orgIds.stream().sorted().map(Object::toString).collect(Collectors.joining(","));
		try {
			Map<Long, Long> resultCache = (Map<Long, Long>) ThreadCache.get("FaProfitCenterUtils.batchGetProfitCenterIdMapping4OrgIds_" + orgIdsStr,
					() -> {
						// The service gives a list of profit center ids per org and only the first
						// is kept, e.g. {5=[7, 8]} becomes {5=7}; a null list maps to null.
						Map<Long, List<Long>> orgId2ProfitCenterIds =
								(Map<Long, List<Long>>) DispatchServiceHelper.invokeBizService("bd", "bd",
										"ProfitCenterService", "getProfitCenterIdsByUnitMapping", new Object[]{orgIds});
						Map<Long, Long> result1 = new HashMap<>();
						for (Map.Entry<Long, List<Long>> entry : orgId2ProfitCenterIds.entrySet()) {
							result1.put(entry.getKey(), entry.getValue() == null ? null : entry.getValue().get(0));
						}
						return result1;
					});
			if (orgIds.size() == resultCache.size()) {
				return resultCache;
			}
			logger.error("batchGetProfitCenterIdMapping4OrgIds getProfitCenterIdsByUnitMapping param:{}, result:{}", orgIds, resultCache);
			// Orgs absent from the service answer are filled with null, and the padded map
			// replaces the cache entry.
			Map<Long, Long> result = new HashMap<>(orgIds.size(), 1.0f);
			for (Long orgId : orgIds) {
				result.put(orgId, resultCache.getOrDefault(orgId, null));
			}
			ThreadCache.put("FaProfitCenterUtils.batchGetProfitCenterIdMapping4OrgIds_" + orgIdsStr, result);
			return result;
		} catch (Exception e) {
			logger.error("batchGetProfitCenterIdMapping4OrgIds error", e);
			// On error every org maps to null; this fallback is not cached.
			Map<Long, Long> result = new HashMap<>(orgIds.size(), 1.0f);
			for (Long orgId : orgIds) {
				result.put(orgId, null);
			}
			return result;
		}
	}

	/**
	 * 根据财务组织ID获取利润中心单据
	 *
	 * @param orgIds 财务组织ID
	 * @return 财务组织与利润中心的映射关系
	 */
	public static Map<Long, DynamicObject> batchGetProfitCenterMapping4OrgIds(Set<Long> orgIds) {
		// Orgs with no profit center id, or whose record was not loaded, are left out, so the
		// result can have fewer keys than orgIds.
		Map<Long, DynamicObject> result = new HashMap<>();
		Map<Long, Long> orgId2ProfitCenterId = batchGetProfitCenterIdMapping4OrgIds(orgIds);
		Set<Long> profitCenterIds = orgId2ProfitCenterId.values().stream().filter(Objects::nonNull).collect(Collectors.toSet());
		// All non-null ids are loaded in one loadFromCache query rather than one query per org.
		Map<Object, DynamicObject> profitCenterLoadMap = BusinessDataServiceHelper.loadFromCache(BD_PROFIT_CENTER, new QFilter("id",
				"in", profitCenterIds).toArray());
		for (Map.Entry<Long, Long> entry : orgId2ProfitCenterId.entrySet()) {
			Long profitCenterId = entry.getValue();
			if (profitCenterId == null) {
				continue;
			}
			DynamicObject profitCenter = profitCenterLoadMap.get(profitCenterId);
			if (profitCenter != null) {
				result.put(entry.getKey(), profitCenter);
			}
		}
		return result;
	}

	/**
	 * 获取启用的利润中心
	 */
	@SuppressWarnings("unchecked")
	public static Map<Long, List<Long>> batchGetEnableProfitCenter4OrgIds(Set<Long> orgIds) {
		if (orgIds == null || orgIds.isEmpty()) {
			// Empty input returns an immutable map, unlike the mutable maps built on the other
			// paths.
			return Collections.emptyMap();
		}
		String orgIdStr = orgIds.stream().sorted().map(Object::toString).collect(Collectors.joining(","));
		try {
			Map<Long, List<Long>> result = (Map<Long, List<Long>>) ThreadCache.get("FaProfitCenterUtils.batchGetEnableProfitCenter4OrgIds_" + orgIdStr,
					() -> (Map<Long, List<Long>>) DispatchServiceHelper.invokeBizService("bd", "bd",
							"ProfitCenterService", "getProfitCenterIdsByOrg", new Object[]{orgIds}));
			if (orgIds.size() == result.size()) {
				return result;
			}
			logger.error("batchGetEnableProfitCenter4OrgIds getProfitCenterIdsByOrg param:{}, result:{}", orgIds, result);
			Map<Long, List<Long>> orgId2ProfitCenterIds = new HashMap<>(orgIds.size(), 1.0f);
			for (Long orgId : orgIds) {
				// Absent orgs get an immutable empty list, so callers can iterate without a null
				// check.
				orgId2ProfitCenterIds.put(orgId, result.getOrDefault(orgId, Collections.emptyList()));
			}
			ThreadCache.put("FaProfitCenterUtils.batchGetEnableProfitCenter4OrgIds_" + orgIdStr, orgId2ProfitCenterIds);
			return orgId2ProfitCenterIds;
		} catch (Exception e) {
			logger.error("batchGetEnableProfitCenter4OrgIds error", e);
			// On error every org maps to an empty list; this fallback is not cached.
			Map<Long, List<Long>> result = new HashMap<>(orgIds.size(), 1.0f);
			for (Long orgId : orgIds) {
				result.put(orgId, Collections.emptyList());
			}
			return result;
		}
	}

	/**
	 * 按财务组织是否启用利润中心，设置【利润中心】字段是否可编辑
	 *
	 * @param formView          formView
	 * @param orgIdField        财务组织字段
	 * @param isEntity          是否分录
	 * @param profitCenterField 利润中心字段
	 */
	public static void setProfitCenterEnable(IFormView formView, String orgIdField, boolean isEntity, String profitCenterField) {
		try {
			IDataModel model = formView.getModel();
			// The org id is read from the header entity with getLong, using the field name
			// produced by Fa.id(orgIdField).
			long orgId = model.getDataEntity()
					.getLong(Fa.id(orgIdField));
			if (isEntity) {
				// For entry fields, profitCenterField must be "entry.field", e.g.
				// "entryentity.profitcenter" splits into entry "entryentity" and field
				// "profitcenter".
				String[] split = profitCenterField.split("\\.");
				String entityField = split[0];
				profitCenterField = split[1];
				DynamicObject dataEntity = model.getDataEntity(true);
				DynamicObjectCollection collection = dataEntity.getDynamicObjectCollection(entityField);
				// With no rows, the enable state is left unchanged.
				if (collection == null || collection.isEmpty()) {
					return;
				}
				boolean isOpen = getOrgOpenProfitCenter4PageCache(formView.getPageCache(), orgId);
				// isOpen is computed once for the header org and applied to the entry field with
				// row index -1.
				formView.setEnable(isOpen, -1, profitCenterField);
			} else {
				// The header field is toggled only while it is empty; a field that already holds a
				// value keeps its current enable state.
				Object value = model.getValue(profitCenterField);
				if (value == null) {
					boolean isOpen = getOrgOpenProfitCenter4PageCache(formView.getPageCache(), orgId);
					formView.setEnable(isOpen, profitCenterField);
				}
			}
		} catch (Exception e) {
			// Any exception is logged and leaves the form unchanged.
			logger.error(e);
		}
	}

	/**
	 * 根据成本中心获取利润中心
	 *
	 * @param costCenterIds 成本中心id
	 * @return 成本中心id与利润中心关系
	 */
	@SuppressWarnings("unchecked")
	public static Map<Long, DynamicObject> getProfitCenter4CostCenterIds(Set<Long> costCenterIds) {
		if (costCenterIds == null || costCenterIds.isEmpty()) {
			return Collections.emptyMap();
		}
		// This uses the same sorted-key cache as the org lookups, but without a catch, so load
		// errors reach the caller, and an empty answer is cached too.
		String orgIdsStr = costCenterIds.stream().sorted().map(Object::toString).collect(Collectors.joining(","));
		return (Map<Long, DynamicObject>) ThreadCache.get("FaProfitCenterUtils.getProfitCenter4CostCenterIds_" + orgIdsStr,
				() -> {
					Map<Long, DynamicObject> costCenter2ProfitCenterIdMap = new HashMap<>(
							FaUtils.getInitialCapacity43(costCenterIds.size()));
					Map<Object, DynamicObject> costCenterDynamicObjects = BusinessDataServiceHelper.loadFromCache(BOS_COST_CENTER,
							Fa.comma("id", "profitcenter"), new QFilter[]{new QFilter("id", "in", costCenterIds)});
					if (costCenterDynamicObjects == null || costCenterDynamicObjects.isEmpty()) {
						return costCenter2ProfitCenterIdMap;
					}
					for (Map.Entry<Object, DynamicObject> entry : costCenterDynamicObjects.entrySet()) {
						DynamicObject costCenter = entry.getValue();
						long costCenterId = costCenter.getLong("id");
						DynamicObject profitCenterId = costCenter.getDynamicObject("profitcenter");
						// Cost centers without a profit center are omitted, and the containsKey
						// guard keeps the first profit center seen for each id.
						if (!costCenter2ProfitCenterIdMap.containsKey(costCenterId)
								&& profitCenterId != null) {
							costCenter2ProfitCenterIdMap.put(costCenterId, profitCenterId);
						}
					}
					return costCenter2ProfitCenterIdMap;
				});
	}

	/**
	 * 根据页面缓存，获取财务组织是否开启利润中心
	 *
	 * @param pageCache pageCache
	 * @param orgId     财务组织id
	 * @return 是否开启
	 */
	public static boolean getOrgOpenProfitCenter4PageCache(IPageCache pageCache, Long orgId) {
		// The page cache holds strings, so the flag is stored as "1" or "0" per org; only the
		// first call on a page reaches checkOrgOpenProfitCenter4OrgId, and a failed check stays
		// cached as "0" for that page.
		String cache = pageCache.get("orgProfitCenterOpenCache" + orgId);
		if (cache == null) {
			boolean isOpen = FaProfitCenterUtils.checkOrgOpenProfitCenter4OrgId(orgId);
			pageCache.put("orgProfitCenterOpenCache" + orgId, isOpen ? "1" : "0");
			return isOpen;
		}
		return "1".equals(cache);
	}

	/**
	 * 加载利润中心对象
	 *
	 * @param profitCenterIds 利润中心IDs
	 * @return 利润中心单据map
	 */
	public static Map<Object, DynamicObject> loadProfitCenter4Ids(List<Long> profitCenterIds) {
		// This is a plain cache load with no ThreadCache layer; the map keys are whatever
		// loadFromCache uses for the loaded records.
		return BusinessDataServiceHelper.loadFromCache(BD_PROFIT_CENTER, new QFilter("id", "in", profitCenterIds).toArray());
	}
}

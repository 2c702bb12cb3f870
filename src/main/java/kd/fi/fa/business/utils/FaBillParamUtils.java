/*
 * Reads fixed-asset bill parameters from fa_billparam, scoped to the cloud and app id pair held in
 * the constants. Every typed getter goes through getStringValue. That method replaces missing
 * dimensions (org and depreciation use become 0, entity becomes a single space) and then calls
 * FiBillParamUtil.queryOne, so a call with all nulls reads the system-level row. The map-returning
 * methods read several rows at once. getBooleanValueV2 adds a per-key ThreadCache lookup and falls
 * back from the scoped row to the system-level row. exists and isRptEnableBatch build their own
 * filters instead.
 */
package kd.fi.fa.business.utils;

import static kd.fi.fa.common.util.Fa.id;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.ext.fi.fa.business.util.FiBillParamUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

public class FaBillParamUtils {
    private static Log log = LogFactory.getLog(FaBillParamUtils.class);
    /**
     * Passed as the cloud id on every lookup through FiBillParamUtil and in exists; together with
     * APP_ID_FA it limits results to this application's parameters.
     */
    public static final String CLOUD_ID_FIN = "83bfebc8000002ac";// 财务云cloudid
    public static final String APP_ID_FA = "83bfebc800001aac";// 固定资产应用appid

    /**
     * Scopes the lookup to CLOUD_ID_FIN and APP_ID_FA and passes paramKey and the caller's filters
     * through unchanged.
     */
    public static DynamicObject queryOne(String paramKey, List<QFilter> customFilters) {
        return FiBillParamUtil.queryOne(CLOUD_ID_FIN, APP_ID_FA, paramKey, customFilters);
    }

    /**
     * 可以指定参数模板维度，如果模板维度未显式传值，则直接用0或者空格进行匹配
     */
    public static DynamicObject queryOne(Long orgId, Long depreUseId, String entity, String paramKey) {
        // Null or empty dimensions are replaced rather than left out of the filter, so an absent
        // org matches only rows stored with org 0, not rows of every org.
        List<QFilter> customFilters = new ArrayList<>(3);
        if (orgId == null) {
            orgId = 0L;
        }
        if (depreUseId == null) {
            depreUseId = 0L;
        }
        if (StringUtils.isEmpty(entity)) {
            entity = " ";
        }
        customFilters.add(new QFilter("org", QCP.equals, orgId));
        customFilters.add(new QFilter("depreuse", QCP.equals, depreUseId));
        customFilters.add(new QFilter("entity", QCP.equals, entity));
        return queryOne(paramKey, customFilters);
    }

    /**
     * 可以指定参数模板维度，如果模板维度未显式传值，则直接用0或者空格进行匹配；
     * 未找到参数值时返回defaultValue
     */
    public static String queryOne(Long orgId, Long depreUseId, String entity, String paramKey, String defaultValue) {
        // Only a null result falls back to defaultValue; a stored empty string is returned as is.
        // Example: no row for paramKey gives defaultValue, while a row with value "" gives "".
        String value = FaBillParamUtils.getStringValue(orgId, depreUseId, entity, paramKey, false);
        if (value != null) {
            return value;
        }
        return defaultValue;
    }

    /**
     * Returns every matching row, unlike queryOne, so callers that need one row per key must pick
     * among duplicates themselves.
     */
    public static DynamicObjectCollection query(String paramKey, List<QFilter> customFilters) {
        return FiBillParamUtil.query(CLOUD_ID_FIN, APP_ID_FA, paramKey, customFilters);
    }

    /**
     * 批量查询orgIds中各组织对应的参数模版DO，entity为空时按空格匹配
     *
     * @return key:orgId value:对应参数模版DO
     */
    public static Map<Long, DynamicObject> batchQueryParamMap(String paramKey, String entity, Collection<Long> orgIds) {
        // Unlike queryOne this filters on org and entity only, with no depreuse filter, so rows of
        // different depreciation uses for one org all come back.
        List<QFilter> customFilters = new ArrayList<>(3);
        if (StringUtils.isEmpty(entity)) {
            entity = " ";
        }
        customFilters.add(new QFilter("org", QCP.in, orgIds));
        customFilters.add(new QFilter("entity", QCP.equals, entity));
        DynamicObjectCollection collection = query(paramKey, customFilters);
        // Each row is keyed by its org id. When an org has several matching rows, the last one
        // iterated overwrites the earlier ones, and orgs with no row are absent from the map.
        Map<Long, DynamicObject> result = new HashMap<>(FaUtils.getInitialCapacity43(orgIds.size()));
        if (collection != null) {
            for (DynamicObject param : collection) {
                result.put(param.getLong(id("org")), param);
            }
        }
        return result;
    }


    /**
     * 可以指定参数模板维度，如果模板维度未显式传值，则直接用0或者空格进行匹配
     * 返回Map的key由非空的orgId、depreUseId、entity与paramKey以"_"拼接而成
     *
     * @param orgId    组织
     * @param depreUseId 折旧用途
     * @param entity   单据
     * @param paramKey 参数
     * @param returnTag 为true时取value_tag，否则取value
     * @return 未查询到参数时返回null
     */
    public static Map<String, String> queryParamMap(Long orgId, Long depreUseId, String entity, String paramKey, boolean returnTag) {
        List<QFilter> customFilters = new ArrayList<>(3);
        if (orgId == null) {
            orgId = 0L;
        }
        if (depreUseId == null) {
            depreUseId = 0L;
        }
        if (StringUtils.isEmpty(entity)) {
            entity = " ";
        }
        customFilters.add(new QFilter("org", QCP.equals, orgId));
        customFilters.add(new QFilter("depreuse", QCP.equals, depreUseId));
        customFilters.add(new QFilter("entity", QCP.equals, entity));
        DynamicObjectCollection paramObjs = FaBillParamUtils.query(paramKey, customFilters);
        // An empty result gives null, not an empty map, so callers must null-check.
        if (CollectionUtils.isEmpty(paramObjs)) {
            return null;
        }
        Map<String, String> resultMap = new HashMap<>(paramObjs.size());
        for (DynamicObject param : paramObjs) {
            Long orgId4Record = param.getLong(id("org"));
            Long depreUseId4Record = param.getLong(id("depreuse"));
            DynamicObject entityObj = param.getDynamicObject("entity");
            String entity4Record = entityObj == null ? null : entityObj.getString("id");
            String value = param.getString(returnTag ? "value_tag" : "value");
            // Zero or empty dimensions are left out of the key. Example: org 100, depreuse 0,
            // entity id fa_card and paramKey p give "100_fa_card_p"; a system-level row gives just
            // "p".
            StringBuilder keyBuilder = new StringBuilder();
            if (orgId4Record != null && orgId4Record != 0L) {
                keyBuilder.append(orgId4Record).append("_");
            }
            if (depreUseId4Record != null && depreUseId4Record != 0L) {
                keyBuilder.append(depreUseId4Record).append("_");
            }
            if (StringUtils.isNotEmpty(entity4Record)) {
                keyBuilder.append(entity4Record).append("_");
            }
            keyBuilder.append(paramKey);
            // 同一key只保留首条记录
            resultMap.putIfAbsent(keyBuilder.toString(), value);
        }
        return resultMap;
    }

    /**
     * 按组织、折旧用途、单据维度查询启用的参数，返回其value（或value_tag）
     *
     * @param orgId  组织
     * @param depreUseId  折旧用途
     * @param entity 单据
     * @param paramKey 参数
     * @param returnTag 为true时取value_tag，否则取value
     * @return 未找到参数时返回null
     */
    public static String getStringValue(Long orgId, Long depreUseId, String entity, String paramKey, boolean returnTag) {

        List<QFilter> customFilters = new ArrayList<>(3);
        if (orgId == null) {
            orgId = 0L;
        }
        if (depreUseId == null) {
            depreUseId = 0L;
        }
        if (StringUtils.isEmpty(entity)) {
            entity = " ";
        }
        customFilters.add(new QFilter("org", QCP.equals, orgId));
        customFilters.add(new QFilter("depreuse", QCP.equals, depreUseId));
        customFilters.add(new QFilter("entity", QCP.equals, entity));
        // A null result is logged with the replaced dimensions, so the log shows 0 and a space
        // where the caller passed null.
        DynamicObject paramObj = queryOne(paramKey, customFilters);
        if (paramObj == null) {
            log.info("根据orgId[{}]、depreUseId[{}]、entity[{}]、paramKey[{}]未找到fa_billparam数据或配置已被禁用！", orgId, depreUseId, entity, paramKey);
            return null;
        }
        return paramObj.getString(returnTag ? "value_tag" : "value");
    }

    public static Integer getIntegerValue(Long orgId, Long depreUseId, String entity, String paramKey) {
        String valueStr = FaBillParamUtils.getStringValue(orgId, depreUseId, entity, paramKey, false);
        // An empty or missing value maps to null; any other text goes to Integer.parseInt, which
        // throws NumberFormatException if the stored value is not an integer.
        return StringUtils.isEmpty(valueStr) ? null : Integer.parseInt(valueStr);
    }

    public static Long getLongValue(Long orgId, Long depreUseId, String entity, String paramKey) {
        String valueStr = FaBillParamUtils.getStringValue(orgId, depreUseId, entity, paramKey, false);
        // Same empty-to-null rule as getIntegerValue; non-numeric text makes Long.parseLong throw
        // NumberFormatException.
        return StringUtils.isEmpty(valueStr) ? null : Long.parseLong(valueStr);
    }

    public static boolean getBooleanValue(Long orgId, Long depreUseId, String entity, String paramKey) {
        String valueStr = FaBillParamUtils.getStringValue(orgId, depreUseId, entity, paramKey, false);
        // A missing or empty value yields false. Boolean.parseBoolean returns true only for "true"
        // ignoring case, so values such as "1" or "yes" also read as false.
        return StringUtils.isEmpty(valueStr) ? false : Boolean.parseBoolean(valueStr);
    }

    /**
     * Null becomes "0" and every part is followed by "_". Example: (100, null, null, "k") builds
     * "100_0_0_k_", and a null argument gives the same key as an explicit 0.
     */
    private static void setObj2Sb(StringBuilder keySb, Object obj) {
        if (obj == null) {
            keySb.append("0");
        }else {
            keySb.append(obj);
        }
        keySb.append("_");
    }


    public static boolean getBooleanValueV2(Long orgId, Long depreUseId, String entity, String paramKey) {
        StringBuilder keySb = new StringBuilder();
        setObj2Sb(keySb, orgId);
        setObj2Sb(keySb, depreUseId);
        setObj2Sb(keySb, entity);
        setObj2Sb(keySb, paramKey);
        // The key includes every argument, so a ThreadCache entry is reused only for the same
        // dimensions and paramKey.
        String key = keySb.toString();
        // On a cache miss the loader reads the scoped value. If that value is missing or empty, it
        // retries with all dimensions null (org 0, depreuse 0, entity " ") and treats a missing
        // system value as false. A non-empty scoped value wins even when it parses to false.
        return (Boolean)ThreadCache.get(key, () -> {
            String valueStr = FaBillParamUtils.getStringValue(orgId, depreUseId, entity, paramKey, false);
            if (StringUtils.isEmpty(valueStr)) {
                // 查询系统级别参数
                String valueStr2 = FaBillParamUtils.getStringValue(null, null, null, paramKey, false);
                return StringUtils.isEmpty(valueStr2) ? false : Boolean.parseBoolean(valueStr2);
            }else {
                // 以业务范围参数为准
                return Boolean.parseBoolean(valueStr);
            }
        });
    }


    public static BigDecimal getBigDecimalValue(Long orgId, Long depreUseId, String entity, String paramKey) {
        String valueStr = FaBillParamUtils.getStringValue(orgId, depreUseId, entity, paramKey, false);
        // An empty value maps to null; other text goes to the BigDecimal constructor, which throws
        // NumberFormatException on malformed numbers.
        return StringUtils.isEmpty(valueStr) ? null : new BigDecimal(valueStr);
    }

    public static Set<Long> isRptEnableBatch(String rptEntity, Collection<?> orgIds, Long depreUseId) {
        // Queries fa_billparam directly rather than through FiBillParamUtil, so no cloud or app
        // filter is applied. Only enabled rows whose param is report.batch, for this report entity
        // and depreciation use, count.
        DynamicObjectCollection rptParams = QueryServiceHelper.query("fa_billparam", "org,depreuse,param", new QFilter[]{new QFilter("entity", QCP.equals, rptEntity), new QFilter("org", QCP.in, orgIds.toArray()), new QFilter("depreuse", QCP.equals, depreUseId), new QFilter("enable", QCP.equals, true), new QFilter("param", QCP.equals, "report.batch")});
        // The result holds the orgs that have such a row, and duplicate rows for one org collapse
        // in the set; orgs absent from it have no enabled row.
        return rptParams.stream().map(obj -> obj.getLong("org")).collect(Collectors.toSet());
    }

    public static boolean exists(String paramKey,
                                 List<QFilter> customFilters){
        // Copies the caller's filters into a new list after the scope filters, so customFilters
        // itself is not modified; a null customFilters makes addAll throw.
        List<QFilter> filters = new ArrayList<>(16);
        filters.add(new QFilter("bizcloud", "=", CLOUD_ID_FIN));
        filters.add(new QFilter("bizapp", "=", APP_ID_FA));
        filters.add(new QFilter("param", "=", paramKey));
        filters.addAll(customFilters);

        return QueryServiceHelper.exists("fa_billparam", filters.toArray(new QFilter[0]));
    }
}

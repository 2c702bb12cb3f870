package kd.fi.fa.business.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.util.StringUtils;
import kd.fi.fa.common.exception.FaException;

/**
 * Fixed-asset system parameters of an organisation. A parameter is an fa_billparam row of the
 * fixed-asset app keyed by the parameter name: the organisation's row (depreciation use 0, no
 * entity) wins, then the system-level row (organisation 0), then the caller's default.
 */
public class SystemParamHelper {

    /**
     * Key of the parameter "是否允许月累计折旧变动额和月折旧变动额变动为空" (a change may set a value to empty).
     */
    private static final String CHANGE_EMPTY = "changeempty";

    public static String getStringParam(String key, Long orgId, String defaultValue) {
        String value = FaBillParamUtils.getStringValue(orgId, 0L, null, key, false);
        if (StringUtils.isEmpty(value)) {
            value = FaBillParamUtils.getStringValue(null, null, null, key, false);
        }
        return StringUtils.isEmpty(value) ? defaultValue : value;
    }

    /**
     * "true" (any case) and "1" read as true, any other stored value as false.
     */
    public static boolean getBooleanParam(String key, Long orgId, boolean defaultValue) {
        String value = getStringParam(key, orgId, null);
        if (value == null) {
            return defaultValue;
        }
        return "1".equals(value) || Boolean.parseBoolean(value);
    }

    /**
     * A date stored as yyyy-MM-dd; the default when the parameter is not set.
     */
    public static Date getDateParam(String key, Long orgId, Date defaultValue) {
        String value = getStringParam(key, orgId, null);
        if (value == null) {
            return defaultValue;
        }
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(value);
        } catch (ParseException e) {
            throw new FaException(e);
        }
    }

    /**
     * A date stored as yyyy-MM-dd, or null when the parameter is not set.
     */
    public static Date getDateParam(String key, Long orgId) {
        return getDateParam(key, orgId, null);
    }

    /**
     * For every given organisation whether a change may set a value to empty (false when not set).
     */
    public static Map<Long, Boolean> getChangeEmptyParam(List<Long> orgIds) {
        Map<Long, Boolean> result = new HashMap<>(FaUtils.getInitialCapacity43(orgIds.size()));
        for (Long orgId : orgIds) {
            result.put(orgId, getBooleanParam(CHANGE_EMPTY, orgId, false));
        }
        return result;
    }
}

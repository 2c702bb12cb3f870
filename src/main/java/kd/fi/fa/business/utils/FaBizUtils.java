package kd.fi.fa.business.utils;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.common.util.Fa;

/**
 * Business look-ups: an organisation's asset books, neighbouring periods, the default
 * depreciation use, cached parameters and the change test of the change bill.
 */
public class FaBizUtils {

    /** Asset books with this status are disabled and take part in no business. */
    private static final String BOOK_STATUS_DISABLED = "D";

    private static final String BOOK_ROW_FIELDS = "id,org,depreuse,periodtype,curperiod,startperiod,begindate,ismainbook,status";

    /**
     * The organisation's main asset book as a flat row with the given fields, or null.
     */
    public static DynamicObject getAsstBookByOrg(long orgId, String selectFields) {
        return QueryServiceHelper.queryOne("fa_assetbook", selectFields, mainBookFilters(orgId));
    }

    /**
     * The organisation's main asset book as a flat row (curperiod, depreuse as ids, begindate), or
     * null.
     */
    public static DynamicObject getAsstBookByOrg(Long orgId) {
        return getAsstBookByOrg(orgId.longValue(), BOOK_ROW_FIELDS);
    }

    /**
     * The organisation's main asset book as a whole object, or null.
     */
    public static DynamicObject loadMainBookByOrgId(long orgId) {
        return BusinessDataServiceHelper.loadSingle("fa_assetbook", mainBookFilters(orgId));
    }

    private static QFilter[] mainBookFilters(long orgId) {
        return new QFilter[]{new QFilter("org", "=", orgId), new QFilter("ismainbook", "=", true)};
    }

    /**
     * Every asset book of the organisation as a whole object, the main book first.
     */
    public static List<DynamicObject> loadAssetBookByOrgOrder(Long orgId) {
        return Arrays.asList(BusinessDataServiceHelper.load("fa_assetbook", BOOK_ROW_FIELDS + ",basecurrency",
            new QFilter[]{new QFilter("org", "=", orgId)}, "ismainbook desc"));
    }

    /**
     * The organisation's asset books that are not disabled, as whole objects keyed by depreciation
     * use id.
     */
    public static Map<Long, DynamicObject> loadAllNormalAssetBooksByOrgId(Long orgId) {
        DynamicObject[] books = BusinessDataServiceHelper.load("fa_assetbook", BOOK_ROW_FIELDS + ",basecurrency", normalBookFilters(orgId));
        Map<Long, DynamicObject> result = new HashMap<>(FaUtils.getInitialCapacity43(books.length));
        for (DynamicObject book : books) {
            result.put(book.getLong(Fa.id("depreuse")), book);
        }
        return result;
    }

    /**
     * The organisation's asset books that are not disabled, as flat rows (curperiod, depreuse,
     * startperiod as ids) with the current period's number as periodNumber.
     */
    public static DynamicObjectCollection getAllBookByOrg(Long orgId) {
        return QueryServiceHelper.query("fa_assetbook", BOOK_ROW_FIELDS + ",curperiod.periodnumber periodNumber",
            normalBookFilters(orgId), "ismainbook desc");
    }

    private static QFilter[] normalBookFilters(Long orgId) {
        return new QFilter[]{new QFilter("org", "=", orgId), new QFilter("status", "!=", BOOK_STATUS_DISABLED)};
    }

    /**
     * True when any of the books has closed its current period (its latest closed period is the
     * current one or later).
     */
    public static boolean checkOrgBookCloseStatus(DynamicObject[] books) {
        for (DynamicObject book : books) {
            if (book == null) {
                continue;
            }
            long curPeriodId = book.getLong(Fa.id("curperiod"));
            if (curPeriodId != 0 && book.getLong(Fa.id("mxcloseperiod")) >= curPeriodId) {
                return true;
            }
        }
        return false;
    }

    /**
     * The normal period offset places after (offset > 0) or before (offset < 0) the given period
     * in the same period type, or null when there is no such period.
     */
    public static DynamicObject queryNeighborPeriod(long periodId, int offset) {
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "periodtype", new QFilter[]{new QFilter("id", "=", periodId)});
        if (period == null) {
            return null;
        }
        int n = Math.abs(offset);
        QFilter[] filters = new QFilter[]{new QFilter("periodtype", "=", period.getLong("periodtype")),
            new QFilter("id", offset > 0 ? ">" : "<", periodId), new QFilter("isadjustperiod", "=", false)};
        DynamicObjectCollection periods = QueryServiceHelper.query("bd_period",
            "id,number,name,periodyear,periodnumber,begindate,enddate", filters, offset > 0 ? "id asc" : "id desc", n);
        return periods.size() < n ? null : periods.get(n - 1);
    }

    /**
     * The current period of the book of this organisation and depreciation use, and the period
     * offset places after it: {current, next}; 0 stands for a period that does not exist.
     */
    public static Long[] getNextPeriodByDepre(long orgId, long depreUseId, int offset) {
        DynamicObject book = QueryServiceHelper.queryOne("fa_assetbook", "curperiod",
            new QFilter[]{new QFilter("org", "=", orgId), new QFilter("depreuse", "=", depreUseId)});
        long curPeriodId = book == null ? 0L : book.getLong("curperiod");
        DynamicObject next = curPeriodId == 0L ? null : queryNeighborPeriod(curPeriodId, offset);
        return new Long[]{curPeriodId, next == null ? 0L : next.getLong("id")};
    }

    /**
     * The default depreciation use (its id).
     */
    public static DynamicObject getDefaultDepreUse() {
        return QueryServiceHelper.queryOne("fa_depreuse", "id", new QFilter[]{new QFilter("default", "=", true)});
    }

    /**
     * A system-wide boolean parameter, read once per thread.
     */
    public static boolean getCacheParam(String key) {
        return FaBillParamUtils.getBooleanValueV2(null, null, null, key);
    }

    /**
     * Whether a change row changes its value. An empty after value (null, blank, or 0L for an empty
     * reference) counts as no change unless changeNo allows changing a value to empty. Decimals
     * compare by value, so 100 and 100.00 are equal, and null equals blank.
     */
    public static Boolean checkChangeStatus(Object before, Object after, boolean changeNo) {
        if (isEmptyValue(after) && !changeNo) {
            return false;
        }
        if (before instanceof BigDecimal && after instanceof BigDecimal) {
            return ((BigDecimal) before).compareTo((BigDecimal) after) != 0;
        }
        return !Objects.equals(isEmptyValue(before) ? null : before, isEmptyValue(after) ? null : after);
    }

    private static boolean isEmptyValue(Object value) {
        return value == null || Long.valueOf(0L).equals(value) || value instanceof String && ((String) value).trim().isEmpty();
    }
}

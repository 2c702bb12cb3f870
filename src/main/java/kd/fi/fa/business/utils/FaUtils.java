package kd.fi.fa.business.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.common.util.Fa;

/**
 * Look-ups of asset books, lease initialisation, depreciation methods and fin cards, plus small
 * collection helpers.
 */
public class FaUtils {

    /**
     * Fields every fin-card query loads; realcardmasterid and depreuse build the card keys.
     */
    private static final List<String> FIN_COMMON_QUERY_FIELDS = Arrays.asList("id", "number", "org", "depreuse", "assetbook",
        "realcard", "realcardmasterid", "bizperiod", "endperiod");

    /**
     * Initial HashMap capacity that holds n entries at load factor 0.75 without a resize (n * 4/3 + 1).
     */
    public static int getInitialCapacity43(int n) {
        return (int) (n / 0.75F) + 1;
    }

    public static Object getValueFromDy(DynamicObject dy, String propertyName) {
        return FaChangeBillUtil.getValueFromDy(dy, propertyName);
    }

    /**
     * The ids of the depreciation methods of the given type ("5" is the workload method).
     */
    public static Set<Object> getDepreMethodByType(String type) {
        return BusinessDataServiceHelper.loadFromCache("fa_depremethod", "id", new QFilter[]{new QFilter("type", "=", type)}).keySet();
    }

    public static Collection<String> getFinCommonQueryField() {
        return FIN_COMMON_QUERY_FIELDS;
    }

    /**
     * The fin cards of the given real cards that are valid in each book's current period
     * (bizperiod <= current period < endperiod) for that book's organisation and depreciation use,
     * with the common fields plus the given ones.
     */
    public static List<DynamicObject> queryFinCardList4BookCurPeriod(Collection<Long> realCardIds, Set<String> fields,
                                                                     Collection<DynamicObject> books) {
        Set<String> selectFields = new HashSet<>(FIN_COMMON_QUERY_FIELDS);
        if (fields != null) {
            selectFields.addAll(fields);
        }
        String selector = String.join(",", selectFields);
        List<DynamicObject> result = new ArrayList<>(realCardIds.size() * books.size());
        for (DynamicObject book : books) {
            long curPeriodId = book.getLong(Fa.id("curperiod"));
            QFilter[] filters = new QFilter[]{new QFilter("realcard", "in", realCardIds),
                new QFilter("org", "=", book.getLong(Fa.id("org"))), new QFilter("depreuse", "=", book.getLong(Fa.id("depreuse"))),
                new QFilter("bizperiod", "<=", curPeriodId), new QFilter("endperiod", ">", curPeriodId)};
            result.addAll(Arrays.asList(BusinessDataServiceHelper.load("fa_card_fin", selector, filters)));
        }
        return result;
    }

    /**
     * The organisation's main asset book as a flat row (curperiod, depreuse and periodtype as ids),
     * or null when it has none.
     */
    public static DynamicObject getMainBookByOrg(Long orgId) {
        return QueryServiceHelper.queryOne("fa_assetbook", "id,org,status,depreuse,periodtype,curperiod,startperiod,begindate",
            new QFilter[]{new QFilter("org", "=", orgId), new QFilter("ismainbook", "=", true)});
    }

    /**
     * The organisation's whole fa_lease_init object, or null when leases are not initialised.
     */
    public static DynamicObject loadLeaseInitByOrgId(long orgId) {
        return BusinessDataServiceHelper.loadSingle("fa_lease_init", new QFilter[]{new QFilter("org", "=", orgId)});
    }
}

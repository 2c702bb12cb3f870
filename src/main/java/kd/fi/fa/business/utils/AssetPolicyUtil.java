/*
 * Resolves which depreciation policy entry applies to an asset category under a depreciation
 * system, or under an asset book by first reading the book's depresystem field. A system's
 * assetpolicy_entry rows are paired with their category long numbers and sorted longest first. The
 * first row whose long number is a string prefix of the category's long number wins, so the most
 * specific category takes precedence. Single lookups are memoized in ThreadCache under keys built
 * from the method name and ids, while batch variants read through the business data cache into
 * nested maps. When nothing matches, some methods throw KDBizException and others return null.
 */
package kd.fi.fa.business.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.common.util.Tuple;
import kd.sdk.annotation.SdkDeprecated;

public class AssetPolicyUtil {
    /**
     * Passed as the algo name when opening the book query DataSet.
     */
    private static final String ALGO = AssetPolicyUtil.class.getName();

    /**
     * 提供给外部调用的接口
     * 获取一个折旧账簿在指定资产类别下对应的折旧政策
     */
    @SdkDeprecated
    public static DynamicObject getByBookAndCat(Object bookPk, Object catPk) {
        // Goes from book to depreciation system, then from system and category to the policy
        // entry, and caches the whole result per book and category pair for the current thread.
        return (DynamicObject) ThreadCache.get("getByBookAndCat_" + bookPk + "_" + catPk, () -> {
            Object depreSystemId = getDepreSystemPK_ByBook(bookPk);
            return getByDepreSystemAndCat(depreSystemId, catPk);
        });
    }


    /**
     * 根据折旧账簿获取折旧体系ID
     *
     * @param bookPk 折旧账簿的ID
     * @return 对应账簿的折旧体系的ID
     */
    protected static Object getDepreSystemPK_ByBook(Object bookPk) {
        return ThreadCache.get("getDepreSystemPK_ByBook_" + bookPk, () -> {
            String selectFields = "depresystem";
            // The id is routed through its string form, so a Long or a numeric String both work;
            // anything non-numeric, including null (which becomes "null"), throws
            // NumberFormatException.
            QFilter[] filters = new QFilter("id", "=", Long.parseLong(String.valueOf(bookPk))).toArray();
            String orderBys = null;
            // Stays 0L when no book row matches; the filter is on id, so the loop sees at most one
            // row.
            Object depreSystemId = 0L;
            try(DataSet ds = QueryServiceHelper.queryDataSet(ALGO, "fa_assetbook", selectFields, filters, orderBys)) {
                for (Row row : ds) {
                    depreSystemId = row.get("depresystem");
                }
            }
            return depreSystemId;
        });
    }
    /**
     * Results follow the iteration order of the loaded map, not the input order, and duplicates
     * are kept when several books share one system.
     */
    protected static List<Object> getDepreSystemPK_ByBooks(List<Object> bookPk) {
        String selectFields = "depresystem";
        QFilter[] filters = new QFilter("id", "in", bookPk.toArray()).toArray();
        List<Object> depreSystemList = new ArrayList<>(2);
        Map<Object, DynamicObject> assetBookMap = BusinessDataServiceHelper.loadFromCache("fa_assetbook", selectFields, filters);
        for (DynamicObject assetBook : assetBookMap.values()) {
            long depreSystemId = assetBook.getLong(Fa.id("depresystem"));
            depreSystemList.add(depreSystemId);
        }
        return depreSystemList;
    }
    private static String getCateLongNumber(Object catPK) {
        DynamicObject cate = QueryServiceHelper.queryOne("fa_assetcategory", "longnumber", new QFilter("id", "=", catPK).toArray());
        return cate.getString("longnumber");
    }

    /**
     * Batch form keyed by category id; ids that are not loaded are simply absent from the map.
     */
    private static Map<Long, String> getCateLongNumber(Set<Long> catPks) {
        QFilter filter = new QFilter("id", "in", catPks);
        String selectFields = Fa.comma("id", "longnumber");
        Map<Object, DynamicObject> assetCats = BusinessDataServiceHelper.loadFromCache("fa_assetcategory", selectFields, filter.toArray());
        // Capacity equal to the entry count with load factor 1 lets all entries fit without a
        // rehash.
        Map<Long, String> longNumberMap = new HashMap<>(assetCats.size(), 1f);
        for (DynamicObject assetCat : assetCats.values()) {
            long assetCatId = assetCat.getLong("id");
            String longNumber = assetCat.getString("longnumber");
            longNumberMap.put(assetCatId, longNumber);
        }
        return longNumberMap;
    }
    /**
     * 根据资产类别的长编码查询对应的折旧政策
     *
     * @param catLongNumber    资产类别的长编码
     * @param assetPolicyInfo 传入的数据不用关注当前节点，只需要是针对同一科目下的类别即可
     * @return 查询对应的折旧政策表体信息
     */
    public static DynamicObject getByAssetPolicyInfoAndCateLongNumber(String catLongNumber, List<Tuple<String, DynamicObject>> assetPolicyInfo) {

        // Relies on the list already being sorted longest long number first, as
        // getAssetPolicyInfoByDepreSystems returns it; for category "01.02.03" with entries
        // "01.02" and "01", "01.02" is reached first. The check is a plain string prefix with no
        // separator awareness.
        for (Tuple<String, DynamicObject> tuple : assetPolicyInfo) {
            if (catLongNumber.indexOf(tuple.item1) == 0) {
                return tuple.item2;
            }
        }
        throw new KDBizException(String.format(ResManager.loadKDString("根据资产类别（财务）“%s”找不到折旧政策。", "AssetPolicyUtil_0", "fi-fa-business", new Object[0]), catLongNumber));
    }

    /**
     * 根据折旧体系和资产类别主键获取折旧政策表体
     *
     * @param depreSystemId 折旧体系主键
     * @param catPk 资产类别主键
     * @return 对应的折旧政策表体
     */
    public static DynamicObject getByDepreSystemAndCat(Object depreSystemId, Object catPk) {
        // Same longest-prefix search as above, but cached per system and category; the failure
        // path also loads the system name for the message.
        return (DynamicObject) ThreadCache.get("getByDepreSystemAndCat_" + depreSystemId + "_" + catPk, () -> {
            List<Tuple<String, DynamicObject>> assetPolicyMap = getAssetPolicyInfoByDepreSystemId(depreSystemId);
            String cateLongNumber = getCateLongNumber(catPk);
            //按照传入的折旧体系主键查询所有折旧政策表体，循环表体：
            for (Tuple<String, DynamicObject> tuple : assetPolicyMap) {
                if (cateLongNumber.indexOf(tuple.item1) == 0) {
                    return tuple.item2;
                }
            }
            //循环结束还没有结果，说明有问题
            DynamicObject depreSystem = QueryServiceHelper.queryOne("fa_depresystem", "name", new QFilter("id", "=", depreSystemId).toArray());
            throw new KDBizException(String.format(ResManager.loadKDString("根据资产类别（财务）“%1$s”在“%2$s”下找不到折旧政策。", "AssetPolicyUtil_1", "fi-fa-business", new Object[0]), cateLongNumber, depreSystem.getString("name")));
        });
    }

    public static DynamicObject getAssetPolicyByDepreSystemAndCat(Object depreSystemId, Object catPk) {
        // Identical search to getByDepreSystemAndCat, except an unmatched category yields null
        // instead of throwing.
        return (DynamicObject) ThreadCache.get("getAssetPolicyByDepreSystemAndCat_" + depreSystemId + "_" + catPk, () -> {
            List<Tuple<String, DynamicObject>> assetPolicyMap = getAssetPolicyInfoByDepreSystemId(depreSystemId);
            String cateLongNumber = getCateLongNumber(catPk);
            //按照传入的折旧体系主键查询所有折旧政策表体，循环表体：
            for (Tuple<String, DynamicObject> tuple : assetPolicyMap) {
                if (cateLongNumber.indexOf(tuple.item1) == 0) {
                    return tuple.item2;
                }
            }
            return null;
        });
    }

    /**
     * Always passes checkEmpty true, so any category without a policy in any loaded system throws.
     */
    public static Map<Long, Map<Long, DynamicObject>> getByDepreSystemAndCatBatch(Set<Long> depreSystemIdSet, Set<Long> assetCatIdSet) {
        return getPolicyByDepreSystemAndCatBatch(depreSystemIdSet, assetCatIdSet, true);
    }

    /**
     * 根据折旧体系和资产类别集合获取每个折旧体系下对应的资产类别的折旧政策表体
     * depreSystemIdSet：折旧体系ID集合
     * assetCatIdSet：资产类别ID集合
     * return Map<折旧体系ID ,Map<资产类别ID,折旧政策表体> >
     */
    public static Map<Long, Map<Long, DynamicObject>> getPolicyByDepreSystemAndCatBatch(Set<Long> depreSystemIdSet, Set<Long> assetCatIdSet, Boolean checkEmpty) {
        //depreSystemEntryMap：折旧体系ID和contentMap的Map：<Long:depresystemId,Map<Long, DynamicObject>:assetCatAndEntryMap>
        Map<Long, Map<Long, DynamicObject>> depreSystemEntryMap = new HashMap<>(depreSystemIdSet.size(), 1f);
        // Systems missing from the cache produce no outer key, and categories not loaded produce
        // no inner entry, so both are skipped silently rather than reported.
        Map<Object, DynamicObject> depreSystemMap = BusinessDataServiceHelper.loadFromCache(depreSystemIdSet.toArray(), "fa_depresystem");
        Map<Long, String> catLongNumber = getCateLongNumber(assetCatIdSet);
        for (DynamicObject depreSystem : depreSystemMap.values()) {
            long depreSystemId = depreSystem.getLong("id");
            //折旧体系ID对应的资产类别与折旧政策表体的map
            Map<Long, DynamicObject> assetCatAndEntryMap = depreSystemEntryMap.computeIfAbsent(depreSystemId, v -> new HashMap<>(assetCatIdSet.size(), 1f));
            //按照传入的折旧体系查询所有表体信息
            List<Tuple<String, DynamicObject>> assetPolicyList = getAssetPolicyInfoByDepreSystems(depreSystem);
            for (Map.Entry<Long, String> entry : catLongNumber.entrySet()) {
                String longNumber = entry.getValue();
                boolean findPolicy = false;
                for (Tuple<String, DynamicObject> tuple : assetPolicyList) {
                    if (longNumber.indexOf(tuple.item1) == 0) {
                        // 找到后放入资产类别对应的折旧政策表体
                        Long assetCatId = entry.getKey();
                        assetCatAndEntryMap.put(assetCatId, tuple.item2);
                        findPolicy = true;
                        break;
                    }
                }
                // With checkEmpty false, an unmatched category is just left out of that system's
                // inner map.
                if (checkEmpty && !findPolicy) {
                    //没有找到报错，该资产类别在这个折旧体系中没有对应的折旧政策
                    String depreSystemName = depreSystem.getString("name");
                    throw new KDBizException(String.format(ResManager.loadKDString("根据资产类别（财务）“%1$s”在“%2$s”下找不到折旧政策。", "AssetPolicyUtil_1", "fi-fa-business", new Object[0]), longNumber,
                            depreSystemName));
                }
            }
        }
        return depreSystemEntryMap;
    }


    /**
     * 根据折旧账簿主键查询折旧政策表体
     *
     * @param bookPk 折旧账簿主键
     * @return 折旧政策表体
     */
    public static List<Tuple<String, DynamicObject>> getAssetPolicyInfoByBookId(Object bookPk) {
        Object depreSystemId = getDepreSystemPK_ByBook(bookPk);
        return getAssetPolicyInfoByDepreSystemId(depreSystemId);
    }

    public static Map<Object, List<Tuple<String, DynamicObject>>> getAssetPolicyInfoByBookIds(List<Object> bookPks) {
        List<Object> depreSystemIds = getDepreSystemPK_ByBooks(bookPks);
        // The returned map is keyed by depreciation system id, not by book id, so books sharing a
        // system collapse into one key.
        return getAssetPolicyInfoByDepreSystemIds(depreSystemIds.toArray());
    }

    public static List<Tuple<String, DynamicObject>> getAssetPolicyInfoByDepreSystemId(Object depreSystemId) {
        DynamicObject depreSystem = BusinessDataServiceHelper.loadSingleFromCache(depreSystemId, "fa_depresystem");
        return getAssetPolicyInfoByDepreSystems(depreSystem);
    }

    public static Map<Object, List<Tuple<String, DynamicObject>>> getAssetPolicyInfoByDepreSystemIds(Object[] depreSystemsIds) {
        Map<Object, DynamicObject> depreSystemMap = BusinessDataServiceHelper.loadFromCache(depreSystemsIds, EntityMetadataCache.getDataEntityType("fa_depresystem"));
        DynamicObject[] depreSystems = depreSystemMap.values().toArray(new DynamicObject[0]);
        return getAssetPolicyInfoByDepreSystems(depreSystems);
    }

    public static Map<Object, List<Tuple<String, DynamicObject>>> getAssetPolicyInfoByDepreSystems(DynamicObject[] depreSystems) {
        // Keys are the system's id field, and each value is that system's sorted entry list.
        Map<Object, List<Tuple<String, DynamicObject>>> ret = new HashMap<>(depreSystems.length);
        for (DynamicObject depreSystem : depreSystems) {
            ret.put(depreSystem.get("id"), getAssetPolicyInfoByDepreSystems(depreSystem));
        }
        return ret;
    }

    /**
     * 获取折旧体系下的折旧政策分录及其类别(财务)的长编码
     *
     * @param depreSystem 折旧体系对象
     * @return [类别(财务)长编码，折旧政策分录]的集合，按长编码长度降序排列
     */
    public static List<Tuple<String, DynamicObject>> getAssetPolicyInfoByDepreSystems(DynamicObject depreSystem) {
        //获取折旧体系里全部[类别(财务)，折旧政策]分录的集合
        DynamicObjectCollection assetPolicies = depreSystem.getDynamicObjectCollection("assetpolicy_entry");
        //这里看似不需要排序，其实是需要的。否则只能依赖于表体的顺序，配置的顺序，这是不可靠的。
        //而且如果出现“类别(财务)下全资产”和“全资产”同时选择了的情况，能取到正确的折旧政策，因为这里是根据长编码做的忽略顺序的搜索。
        //即根据“正在处理单据的资产类别()的长编码”去“顺次”到“折旧政策表体.类别(财务).长编码”做对比
        List<Tuple<String, DynamicObject>> ret = new ArrayList<>();
        for (DynamicObject assetPolicie : assetPolicies) {
            ret.add(new Tuple<>(assetPolicie.getString("assetcat.longnumber"), assetPolicie));
        }
        // Sorts by descending long number length; List.sort is stable, so rows of equal length
        // keep their entry order. For example, a length-8 "01.02.03" precedes a length-2 "01",
        // which makes the prefix searches pick the most specific category.
        ret.sort((Tuple<String, DynamicObject> v1, Tuple<String, DynamicObject> v2) -> v2.item1.length() - v1.item1.length());
        return ret;
    }


    /**
     * 将折旧体系ID作为缓存key，避免重复查询，
     * 并按资产类别长编码取最匹配的折旧政策分录。
     *
     * @param depresystemId 折旧体系ID
     * @param assetcatLongnumber 资产类别的长编码
     * @return 最匹配的折旧政策分录，找不到时为null
     */
    public static DynamicObject getAssetPolicyEntryByBook(long depresystemId, String assetcatLongnumber) {
        DynamicObject dyn = null;
        // The cache key is the bare boxed depresystemId, with no method-name prefix, unlike the
        // other ThreadCache keys in this class.
        dyn = (DynamicObject) ThreadCache.get(depresystemId, () -> {
            return BusinessDataServiceHelper.loadSingleFromCache(depresystemId, EntityMetadataCache.getDataEntityType("fa_depresystem"));
        });
        DynamicObjectCollection entrysDOC = dyn.getDynamicObjectCollection("assetpolicy_entry");
        DynamicObject selectedRow = null;
        // 在最匹配的项之间差距的长度
        int index = 999;
        for (int i = 0; i < entrysDOC.size(); i++) {
            String rowAssetCatNumber;
            DynamicObject wholeRow = (DynamicObject) entrysDOC.get(i);
            DynamicObject rowAssetCat = (DynamicObject) wholeRow.get("assetcat");
            String cardAssetNumber = assetcatLongnumber;
            rowAssetCatNumber = rowAssetCat.getString("longnumber");
            // A row applies when its category long number is a prefix of the card's long number.
            if (cardAssetNumber.indexOf(rowAssetCatNumber) == 0) {
                // （可能）部分匹配，求出两者之间的长度差
                int differenceLength = cardAssetNumber.length() - rowAssetCatNumber.length();
                // An exact match ends the scan at once, since no row can be closer.
                if (differenceLength == 0) {
                    // 完全匹配，那就没问题了
                    selectedRow = wholeRow;
                    return selectedRow;
                }
                // The strict comparison means the earlier row wins a tie. For card "01.02.03" (8
                // chars), row "01" gives a gap of 6 and row "01.02" a gap of 3, so "01.02" is
                // chosen.
                if (differenceLength < index) {
                    // 部分匹配，但是是差距最小的
                    index = differenceLength;
                    selectedRow = wholeRow;
                }
            }
        }
        // Null when no row's long number is a prefix of the given one.
        return selectedRow;
    }
}

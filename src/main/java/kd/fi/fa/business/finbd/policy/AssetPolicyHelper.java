/*
 * Finds the depreciation policy row that applies to an asset category, either for a book through
 * its depresystem or directly for a policy id. Policy rows are loaded into a LinkedHashMap keyed
 * by category long number, in descending order. matchEntryModelByLongNumber first tries an exact
 * key, then the first key that is a dot-separated ancestor. ThreadCache memoizes both the whole
 * map per book or policy and each single match, so repeated calls on one thread reuse the results.
 * queryAssetPolicyEntryMap loads many policies with one SQL join and fills only the ids.
 */
package kd.fi.fa.business.finbd.policy;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.fa.common.util.DateUtil;
import kd.fi.fa.common.util.Fa;

/** 资产原值折旧政策辅助类 */
public class AssetPolicyHelper {
  // 系统数据中的预设单位
  public static final long SYS_UNIT_DAY = 2398056729196729344L;
  /**
   * Fixed ids of preset measure units, loaded by loadUnit_day and loadUnit_period.
   */
  public static final long SYS_UNIT_PERIOD = 2398056813074420736L;

  /** 加载资产原值折旧政策分录模型 */
  public static Map<String, AssetPolicyEntryModel> loadAssetPolicyEntryMap(Long id) {
    DynamicObject policyInfo = BusinessDataServiceHelper.loadSingleFromCache(id, "fa_depresystem");
    DynamicObjectCollection entry =
        policyInfo.getDynamicObjectCollection("assetpolicy_entry");

    List<AssetPolicyEntryModel> entryRows = new ArrayList<>(entry.size());
    for (DynamicObject entryRow : entry) {
      DynamicObject assetCate = entryRow.getDynamicObject("assetcat");
      if (assetCate == null) {
        continue;
      }
      AssetPolicyEntryModel model = new AssetPolicyEntryModel();
      String longNumber = assetCate.getString("longnumber");
      model.setAssetCatId(assetCate.getLong("id"));
      model.setAssetCatLongNumber(longNumber);
      model.setNoDepre(entryRow.getBoolean("nodepre"));
      model.setDepreMethodId(entryRow.getLong(Fa.id("depremethod")));
      model.setDepreMethod(entryRow.getDynamicObject("depremethod"));
      model.setDepreMethodType(entryRow.getString("depremethod.type"));
      model.setAddDepreRuleId(entryRow.getLong(Fa.id("adddeprerule")));
      model.setAddDepreRule(entryRow.getDynamicObject("adddeprerule"));
      model.setClearDepreRuleId(entryRow.getLong(Fa.id("cleardeprerule")));
      model.setClearDepreRule(entryRow.getDynamicObject("cleardeprerule"));
      model.setResidualValueRate(entryRow.getBigDecimal("netresidualvalrate"));
      model.setPreUsingAmount(entryRow.getBigDecimal("expectuse"));
      model.setWorkloadUnitId(entryRow.getLong(Fa.id("workloadunit")));
      model.setWorkloadUnit(entryRow.getDynamicObject("workloadunit"));
      model.setDevaluePolicy(entryRow.getString("decpolicy"));
      entryRows.add(model);
    }

    // 按资产类别长编码降序排序，下级类别排在上级类别之前
    entryRows.sort(Comparator.comparing(AssetPolicyEntryModel::getAssetCatLongNumber).reversed());

    // The LinkedHashMap keeps the descending order that the prefix scan in
    // matchEntryModelByLongNumber depends on. If two rows share a long number, the later one in
    // sorted order overwrites the earlier.
    Map<String, AssetPolicyEntryModel> entryModelMap = new LinkedHashMap<>();
    entryRows.forEach(entryModel ->
        entryModelMap.put(entryModel.getAssetCatLongNumber(), entryModel));
    return entryModelMap;
  }

  /** 按政策id批量加载资产原值折旧政策分录 */
  public static Map<Long, Map<String, AssetPolicyEntryModel>> queryAssetPolicyEntryMap(Set<Long> ids) {
    SqlBuilder sqlBuilder = new SqlBuilder();
    sqlBuilder.append("select ")
        .append("a.fid,b.flongnumber,a.fassetcatid,a.fnodepre,a.fdepremethodid,a.fadddepreruleid,a.fcleardepreruleid, a.fdepreeffect, a.fdecpolicyid,a.fnetresidualvalrate,a.fexpectuse,a.fworkloadunitid ")
        .append(" from t_fa_depresystemapentry a")
        .append(" inner join t_fa_assetcategory b on b.fid = a.fassetcatid ")
        .appendIn("where a.fid", ids.toArray());

    // A capacity of ids.size() with load factor 1 holds one list per requested policy without
    // resizing.
    Map<Long, List<AssetPolicyEntryModel>> entryRowMap = new HashMap<>(ids.size(), 1);


    DataSet dataSet = DB.queryDataSet("fi.fa.AssetPolicyHelper", DBRoute.of("fa"), sqlBuilder);
    // try-with-resources closes the DataSet even when reading a row throws.
    try(DataSet dataSetHolder = dataSet) {
      for (Row entryRow : dataSetHolder) {
        Long assetCatId = entryRow.getLong("fassetcatid");
        // Rows with no category are skipped, as are rows with an empty long number below, which
        // also keeps null out of the sort.
        if(assetCatId == null || assetCatId == 0){
          continue;
        }
        String longNumber = entryRow.getString("flongnumber");
        if (StringUtils.isEmpty(longNumber)){
          continue;
        }
        Long policyId = entryRow.getLong("fid");
        // Rows are grouped by policy id. 40 is only the initial list capacity.
        List<AssetPolicyEntryModel> entryRows = entryRowMap.computeIfAbsent(policyId,
            k -> new ArrayList<>(40));
        AssetPolicyEntryModel model = new AssetPolicyEntryModel();
        model.setAssetCatId(assetCatId);
        model.setAssetCatLongNumber(longNumber);
        model.setNoDepre(entryRow.getBoolean("fnodepre"));
        // Only ids are set on this path; the DynamicObject fields and depreMethodType stay null.
        model.setDepreMethodId(entryRow.getLong("fdepremethodid"));
        model.setAddDepreRuleId(entryRow.getLong("fadddepreruleid"));
        model.setClearDepreRuleId(entryRow.getLong("fcleardepreruleid"));
        model.setResidualValueRate(entryRow.getBigDecimal("fnetresidualvalrate"));
        model.setPreUsingAmount(entryRow.getBigDecimal("fexpectuse"));
        model.setWorkloadUnitId(entryRow.getLong("fworkloadunitid"));
        model.setDevaluePolicy(entryRow.getString("fdecpolicyid"));
        entryRows.add(model);
      }
    }

    // A policy with no rows left after filtering gets no key, so callers get null for it, not an
    // empty map.
    Map<Long, Map<String, AssetPolicyEntryModel>> resultMap = new HashMap<>(ids.size(), 1);
    for (Map.Entry<Long, List<AssetPolicyEntryModel>> rowMap : entryRowMap.entrySet()) {
      List<AssetPolicyEntryModel> entryRows = rowMap.getValue();

      // 按资产类别长编码降序排序，下级类别排在上级类别之前
      entryRows.sort(Comparator.comparing(AssetPolicyEntryModel::getAssetCatLongNumber).reversed());

      Map<String, AssetPolicyEntryModel> entryModelMap = new LinkedHashMap<>();
      entryRows.forEach(entryModel ->
          entryModelMap.put(entryModel.getAssetCatLongNumber(), entryModel));
      resultMap.put(rowMap.getKey(), entryModelMap);
    }

    return resultMap;
  }

  /**
   * Caches the map per book for the current thread under a key that differs from the one
   * getAssetPolicyEntryModelByBook uses, so the two paths load the same policy separately.
   */
  public static Map<String, AssetPolicyEntryModel> loadPolicyAllEntryModelByBook(long assetBookId) {
    Map<String, AssetPolicyEntryModel> entryModelMap = ThreadCache.get(
        "AssetPolicyHelper." + assetBookId,
        () -> {
          DynamicObject bookInfo = BusinessDataServiceHelper.loadSingle(
              assetBookId, "fa_assetbook", "depresystem");
          long deprePolicyId = bookInfo.getLong(Fa.id("depresystem"));
          return loadAssetPolicyEntryMap(deprePolicyId);
        });

    return entryModelMap;
  }

  /**
   * 查找资产原值折旧政策分录
   * @param assetBookId 账簿id
   * @param assetCateId 资产类别id
   * @return 第一个匹配上的政策分录
   */
  public static AssetPolicyEntryModel getAssetPolicyEntryModelByBook(
      Long assetBookId,
      Long assetCateId) {
    // A null or zero book or category id returns null without touching the cache.
    if(assetBookId == null || assetBookId == 0 || assetCateId == null || assetCateId == 0){
      return null;
    }
    // Caches the final match per book and category id. The category's long number is loaded once,
    // then the lookup goes to the longNumber overload, which adds its own cache layers.
    return ThreadCache.get("AssetPolicyHelper.byBook." + assetBookId + "." + assetCateId,
        () -> {
      DynamicObject assetCate = BusinessDataServiceHelper.loadSingleFromCache(
          assetCateId, "fa_assetcategory", "longnumber");
      String longNumber = assetCate.getString("longnumber");
      return getAssetPolicyEntryModelByBook(assetBookId, longNumber);
    });
  }

  /**
   * 查找资产原值折旧政策分录
   * @param assetBookId 账簿id
   * @param longNumber 资产类别编码
   * @return 第一个匹配上的政策分录
   */
  public static AssetPolicyEntryModel getAssetPolicyEntryModelByBook(
          Long assetBookId,
          String longNumber) {
    if(assetBookId == null || assetBookId == 0 || StringUtils.isEmpty(longNumber)){
      return null;
    }
    // Two cache layers: the outer one keeps the matched row per book and long number, and the
    // inner one keeps the whole policy map per book so that other categories in the same book
    // reuse it.
    return ThreadCache.get("AssetPolicyHelper.byBook." + assetBookId + "." + longNumber,
            () -> {
      Map<String, AssetPolicyEntryModel> policyEntryModelMap = ThreadCache.get(
          "AssetPolicyHelper.book." + assetBookId,
          () -> {
            DynamicObject bookInfo = BusinessDataServiceHelper.loadSingle(
                assetBookId, "fa_assetbook", "depresystem");
            long deprePolicyId = bookInfo.getLong(Fa.id("depresystem"));
            return loadAssetPolicyEntryMap(deprePolicyId);
          });
      return matchEntryModelByLongNumber(longNumber, policyEntryModelMap);
    });
  }

  /**
   * 查找资产原值折旧政策分录
   * @param deprePolicyId 资产原值折旧政策id
   * @param assetCateId 资产类别id
   * @return 第一个匹配上的政策分录
   */
  public static AssetPolicyEntryModel getAssetPolicyEntryModelById(
      Long deprePolicyId,
      Long assetCateId) {
    // Returns null for a null or zero policy id or a null or zero category id. Otherwise it
    // resolves the long number and caches the match per policy and category.
    if(deprePolicyId == null || deprePolicyId == 0 || assetCateId == null || assetCateId == 0){
      return null;
    }
    return ThreadCache.get("AssetPolicyHelper.byPolicy." + deprePolicyId + "." + assetCateId,
        () -> {
      DynamicObject assetCate = BusinessDataServiceHelper.loadSingleFromCache(
          assetCateId, "fa_assetcategory", "longnumber");
      String longNumber = assetCate.getString("longnumber");
      return getAssetPolicyEntryModelById(deprePolicyId, longNumber);
    });
  }

  /**
   * 查找资产原值折旧政策分录
   * @param deprePolicyId 资产原值折旧政策id
   * @param longNumber 资产类别编码
   * @return 第一个匹配上的政策分录
   */
  public static AssetPolicyEntryModel getAssetPolicyEntryModelById(
          Long deprePolicyId,
          String longNumber) {
    if(deprePolicyId == null || deprePolicyId == 0 || StringUtils.isEmpty(longNumber)){
      return null;
    }
    // Uses the same two-layer caching as the book overload, keyed by policy id instead of by book.
    return ThreadCache.get("AssetPolicyHelper.byPolicy" + deprePolicyId + "." + longNumber,
            () -> {
      Map<String, AssetPolicyEntryModel> policyEntryModelMap = ThreadCache.get(
          "AssetPolicyHelper.policy" + deprePolicyId,
          () -> loadAssetPolicyEntryMap(deprePolicyId));
      return matchEntryModelByLongNumber(longNumber, policyEntryModelMap);
    });
  }

  /**
   * Scans in the map's iteration order and returns the first ancestor hit, which with the loaders'
   * descending order is the closest ancestor. For 01.02.05 with keys 01.02.03, 01.02 and 01, the
   * exact test fails, 01.02.03 fails the prefix test, and 01.02 is returned. The appended dot
   * stops 01.10 from matching key 01.1. If there is no ancestor, the result is null.
   */
  public static AssetPolicyEntryModel matchEntryModelByLongNumber(
      String longNumber, Map<String, AssetPolicyEntryModel> entryModelMap) {
    // 首先按编码精确匹配分录
    if (entryModelMap.containsKey(longNumber)) {
      return entryModelMap.get(longNumber);
    } else {
      // 向最长匹配的上层分录追溯
      for (Map.Entry<String, AssetPolicyEntryModel> modelEntry : entryModelMap.entrySet()) {
        if (longNumber.startsWith(modelEntry.getKey()+".")) {
          return modelEntry.getValue();
        }
      }
    }
    return null;
  }

  /**
   * 计算按天折旧时的使用天数。
   */
  public static BigDecimal calcDayDepreUseDay(Date capitDate, int useMonth) {
    if(capitDate == null){
      return BigDecimal.ZERO;
    }
    if(useMonth > 0){
      // 使用天数 = 期末日期 - 期初日期  （天数差）
      Date endDate = DateUtil.addMonth(capitDate, useMonth);
      int diffDays = DateUtil.getDiffDays(capitDate, endDate);
      return new BigDecimal(diffDays);
    }
    return BigDecimal.ZERO;
  }

  /**
   * 加载计量单位：期间
   */
  public static DynamicObject loadUnit_period(){
    return ThreadCache.get("AssetPolicyHelper.unit_period",
        () -> BusinessDataServiceHelper.loadSingle(SYS_UNIT_PERIOD, "bd_measureunits"));
  }

  /**
   * 加载计量单位： 天
   */
  public static DynamicObject loadUnit_day(){
    return ThreadCache.get("AssetPolicyHelper.unit_day",
        () -> BusinessDataServiceHelper.loadSingle(SYS_UNIT_DAY, "bd_measureunits"));
  }
}

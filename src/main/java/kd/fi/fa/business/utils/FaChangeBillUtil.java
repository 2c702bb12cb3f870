/*
 * Converts fixed-asset card field values between their stored string form and typed values, and
 * tells whether a change touches real cards, financial cards or both. It also finds later
 * real-asset change bills and bills that already have vouchers, and expands a change bill's flat
 * field entry (one row per changed card field) into main-book and other-book entries. Those
 * entries use columns named prefix_bef/aft_field. addField2ChangeEntry drives the expansion: it
 * reloads the change items from the change type, groups field rows by real card and depreciation
 * use, then fills common fields, type defaults, current card values and finally the recorded
 * before/after values, in that order. Grid styling, inventory-record updates and field-set queries
 * read the same entry layouts. The only shared state is the static futureChangType set, filled
 * once at class load, and a per-thread cache of card entity types.
 */
package kd.fi.fa.business.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.ControlFilter;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.UserProp;
import kd.bos.entity.report.CellStyle;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.fa.business.change.ChangeTypeItem;
import kd.fi.fa.business.constants.FaChangeBill;
import kd.fi.fa.business.constants.FaChangeItem;
import kd.fi.fa.business.depreciation.DepreMethod;
import kd.fi.fa.business.enums.BusyTypeDetailEnum;
import kd.fi.fa.business.enums.FutureChangeTypeEnum;
import kd.fi.fa.common.exception.FaException;
import kd.fi.fa.common.util.Fa;

import org.apache.poi.ss.formula.eval.EvaluationException;
import org.apache.poi.ss.util.DateParser;

/**
 * Stateless helper; every member is static, so callers never create an instance and all state
 * lives in the arguments, the database or the thread cache.
 */
public class FaChangeBillUtil {

    private static final Log logger = LogFactory.getLog(FaChangeBillUtil.class);

    /**
     * Entry column keys are built as book prefix + "_" + bef/aft + "_" + field, for example
     * "m_bef_originalval" on the main-book entry and "o_aft_originalval" on the other-book entry.
     * Every builder below must use these four constants so the generated names match the entry
     * metadata.
     */
    private static final String PREFIX_KEY_MAIN = "m";
    private static final String PREFIX_KEY_OTHER = "o";
    private static final String PREFIX_KEY_BEFORE = "bef";
    private static final String PREFIX_KEY_AFTER = "aft";

    /**
     * Read only by canAdjustDepre, which matches these names as substrings of a change item key.
     */
    @Deprecated
    private static final String[] CAN_IS_ADJUSTDEPRE = {"preusingamount", "depremethod", "originalval", "preresidualval", "depredamount", "accumdepre"};

    /**
     * 分录标准字段
     */
    private static final String[] OTHER_ENTRY_STANDARD_FIELDS_NOALIAS = {"o_aft_assetcat", "o_bef_assetcat", "o_aft_usestatus", "o_bef_usestatus",
        "o_aft_headusedept", "o_bef_headusedept", "o_bef_headuseperson", "o_aft_headuseperson", "o_bef_storeplace", "o_aft_storeplace",
        "o_bef_isstoraged", "o_aft_isstoraged", "o_bef_realaccountdate", "o_aft_realaccountdate"};

    /**
     * Holds the three accepted values of FutureChangeTypeEnum. With capacity 3 and load factor 1
     * the set never resizes. Both future-change checks use it to reject any other value of the
     * bill parameter.
     */
    private static final Set<String> futureChangType = new HashSet<>(3,1);

    static {
        // Filled once when the class loads and only read afterwards, so concurrent readers see a
        // fixed set.
        futureChangType.add(FutureChangeTypeEnum.ONE.getValue());
        futureChangType.add(FutureChangeTypeEnum.TWO.getValue());
        futureChangType.add(FutureChangeTypeEnum.THREE.getValue());
    }

    /**
     * 转换字段值
     */
    public static Object parseValue(String field, String raw) {
        // The field is expected as "entity.property", for example "fa_card_fin.originalval". A
        // value without a dot makes split[1] throw ArrayIndexOutOfBoundsException.
        String[] split = field.split("\\.");
        String cardType = split[0];
        String propName = split[1];
        // getDynamicType treats only "fa_card_real" as the real card; any other entity prefix
        // resolves to the financial card type.
        DynamicObjectType type = getDynamicType(cardType);
        return parseValue(type, propName, raw);
    }

    /**
     * 优化获取dyntype
     */
    public static DynamicObjectType getDynamicType(String entityName) {
        // Cached per thread under "DynamicObjectType_" + entity name, so the metadata lookup runs
        // once per thread and name. Because the supplier falls back to the fin card type, any
        // unknown name is cached under its own key but holds the fa_card_fin type.
        return (DynamicObjectType) ThreadCache.get("DynamicObjectType_" + entityName, // key
                () -> {
                    if ("fa_card_real".equalsIgnoreCase(entityName)) {
                        return (DynamicObjectType) EntityMetadataCache.getDataEntityType("fa_card_real");
                    }
                    return (DynamicObjectType) EntityMetadataCache.getDataEntityType("fa_card_fin");
                }, true);
    }

    /**
     * 转化成DynamicObject对应的属性值
     */
    public static Object parseValue(DynamicObjectType type, String propName, String raw) {
        // Dispatches on the property's Java type. An empty raw string becomes that type's default:
        // 0 for Integer, 0L for Long, and null for basedata (DynamicObject), BigDecimal and Date.
        // For example, an Integer with "" gives 0, and a basedata field with "123" gives the Long
        // 123, the id and not the loaded object.
        DynamicProperty property = type.getProperty(propName);
        Class<?> propertyType = property.getPropertyType();
        if (propertyType == Integer.class) {
            if (StringUtils.isEmpty(raw)) {
                return 0;
            }
            return Integer.valueOf(raw);
        } else if (propertyType == Long.class || propertyType == DynamicObject.class) {
            if (StringUtils.isEmpty(raw)) {
                return propertyType == Long.class ? Long.valueOf("0") : null;
            }
            return Long.valueOf(raw);
        } else if (propertyType == java.math.BigDecimal.class) {
            if (StringUtils.isEmpty(raw)) {
                return null;
            }
            return new BigDecimal(raw);
        } else if (propertyType == Date.class) {
            // A new formatter is built on every call because SimpleDateFormat is not thread-safe.
            // The pattern matches the "yyyy-MM-dd" text that getValueFromDy writes, so the two
            // round-trip.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            if (StringUtils.isEmpty(raw)) {
                return null;
            }
            try {
                return sdf.parse(raw);
            } catch (ParseException e) {
                // A date that does not parse is logged and rethrown as FaException, which stops
                // the caller instead of storing a wrong value.
                logger.error(e);
                throw new FaException(e);
            }
        }
        // Every other type, such as text and booleans, comes back as the raw string unchanged.
        return raw;
    }

    /**
     * Reads a property into the comparable form that change rows store, roughly the inverse of
     * parseValue. Booleans give "1"/"0", long and int give numbers, amounts and decimals give
     * BigDecimal, and dates give "yyyy-MM-dd" or "". References give the referenced id as a Long,
     * or 0L when unset. A null object or a missing property name gives "".
     */
    public static Object getValueFromDy(DynamicObject dy, String propertyName) {
        Object valueStr = "";
        if (dy != null) {
            DataEntityPropertyCollection propertys = dy.getDataEntityType().getProperties();
            IDataEntityProperty property;
            String name;
            Iterator iterator = propertys.iterator();
            // Linear scan over the entity's properties; if the iterator runs out without a name
            // match, the default "" is returned.
            do {
                if (!iterator.hasNext()) {
                    return valueStr;
                }
                property = (IDataEntityProperty) iterator.next();
                name = property.getName();
            } while (!name.equals(propertyName));
            // Reference kinds (basedata, org, user, assistant) are tested first, so they always
            // produce ids rather than strings.
            if (!(property instanceof BasedataProp) && !(property instanceof OrgProp) && !(property instanceof UserProp) && !(property instanceof AssistantProp)) {
                if (property instanceof BooleanProp) {
                    Boolean curValue = (Boolean) dy.getBoolean(name);
                    valueStr = curValue ? "1" : "0";
                } else if (property instanceof LongProp) {
                    valueStr = dy.getLong(propertyName);
                } else if (property instanceof IntegerProp) {
                    valueStr = dy.getInt(propertyName);
                } else if (!(property instanceof AmountProp) && !(property instanceof DecimalProp)) {
                    if (property instanceof DateProp) {
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                        Date date = dy.getDate(propertyName);
                        if (date == null) {
                            valueStr = "";
                        } else {
                            valueStr = sdf.format(date);
                        }
                    } else {
                        valueStr = dy.getString(propertyName);
                    }
                } else {
                    valueStr = dy.getBigDecimal(propertyName);
                }
            } else if (dy.getDynamicObject(name) != null) {
                if (property instanceof BasedataProp) {
                    BasedataProp prop = (BasedataProp) property;
                    // A depreciation-method reference yields its "type" value parsed as a long
                    // instead of its id, so comparisons follow the method type. A non-numeric type
                    // would make Long.parseLong throw NumberFormatException.
                    if ("fa_depremethod".equalsIgnoreCase(prop.getBaseEntityId())) {
                        valueStr = Long.parseLong(dy.getDynamicObject(name).getString("type"));
                    } else {
                        valueStr = Long.parseLong(dy.getDynamicObject(name).getPkValue().toString());
                    }
                } else {
                    valueStr = Long.parseLong(dy.getDynamicObject(name).getPkValue().toString());
                }
            } else {
                // An empty reference gives 0L, which matches the 0 that parseValue returns for an
                // empty Long and keeps before/after comparisons consistent.
                valueStr = 0L;
            }
            return valueStr;
        }
        return valueStr;
    }

    /**
     * 获取所有为工作量的折旧方法的折旧方法id
     */
    public static Set<Object> getAllTypeIsWorkLoad(){
        // Returns the keys of the cached map, which are the ids of the depreciation methods that
        // pass the type filter; only the id column is loaded.
        QFilter[] qFilters = new QFilter[]{
                new QFilter("type", "=", "5")
        };
        Map<Object, DynamicObject> workLoadData = BusinessDataServiceHelper.loadFromCache("fa_depremethod"
                , "id", qFilters);
        return workLoadData.keySet();
    }

    /**
     * 获取所有为按天计提的折旧方法的折旧方法id
     */
    public static Set<Object> getAllTypeIsDayDepre(){
        // Same lookup as above, but the type must be one of DepreMethod.DAYDEPRE_SET.
        QFilter[] qFilters = new QFilter[1];
        qFilters[0] = new QFilter("type", "in", DepreMethod.DAYDEPRE_SET);
        Map<Object, DynamicObject> dayDepreMethods = BusinessDataServiceHelper.loadFromCache("fa_depremethod"
                , "id", qFilters);
        return dayDepreMethods.keySet();
    }

    /**
     * 变更项是否为折旧调整项
     */
    @Deprecated
    public static boolean canAdjustDepre(String changeItem) {
        // Substring match, so any key that contains a listed name counts; for example
        // "m_aft_originalval" contains "originalval" and gives true.
        boolean result = false;
        for (String canadjust : CAN_IS_ADJUSTDEPRE) {
            if (changeItem.contains(canadjust)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * 判断该资产是否已经实物账账期确认过
     * */
    public static boolean getIsAccdate(long masterid){
        // True when at least one change bill with status 'C' has a field row that changes the real
        // card's realaccountdate for a card with this master id. Only whether a first row exists
        // is checked.
        String sql = "select A.fid from t_fa_changefieldentry A left join T_FA_CHANGEBILL B on A.fid = B.fid left join T_FA_CARD_REAL C on A.frealcardid = C.fid " +
                " where B.fbillstatus = 'C' and A.ffield = 'fa_card_real.realaccountdate' and C.fmasterid = ?";
        try (DataSet dataSet = DB.queryDataSet("kd.fi.fa.formplugin.FaChangeBillChangeTypeEditPlugin", DBRoute.of("fa"),
                sql, new Object[]{masterid})) {
            return dataSet.hasNext();
        }
    }

    /**
     * 批量获取已经确认过实物账期间的资产masterid
     * */
    public static List<Long> getAccdatedList(List<Long> sourceCardIdList){
        // Empty or null input returns an empty list without querying. A card that appears on
        // several such bills is listed once per matching row, so the result can hold duplicates.
        List<Long> resultList = new ArrayList<>();
        if(CollectionUtils.isEmpty(sourceCardIdList)){
            return resultList;
        }
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select C.fmasterid from t_fa_changefieldentry A ");
        sqlBuilder.append("left join T_FA_CHANGEBILL B on A.fid = B.fid ");
        sqlBuilder.append("left join T_FA_CARD_REAL C on A.frealcardid = C.fid ");
        sqlBuilder.append(" where B.fbillstatus = 'C' and A.ffield = 'fa_card_real.realaccountdate' and ");
        // The ids are added to the IN clause through SqlBuilder.appendIn rather than concatenated
        // into the SQL text.
        sqlBuilder.appendIn("C.fmasterid", sourceCardIdList.toArray());
        try (DataSet dataSet = DB.queryDataSet("kd.fi.fa.formplugin.FaChangeBillChangeTypeEditPlugin", DBRoute.of("fa"),
                    sqlBuilder)) {
            while (dataSet.hasNext()){
                resultList.add(dataSet.next().getLong("fmasterid"));
            }
        } catch (Exception e) {
            // Any query failure is only logged, and the ids collected so far (possibly none) are
            // returned, so callers cannot tell a failure from no match.
            logger.error("sql error is : ", e);
        }
        return resultList;
    }

    /**
     * 按实物卡片分组获取动态卡片中的折旧用途id
     * */
    public static Map<Long, List<Long>> getDynamicMapList(List<Long> sourceCardIdList){
        // Groups fa_card_dynamic rows by real card: each card id maps to the depreciation use ids
        // found for it. Cards without dynamic rows are absent from the map rather than mapped to
        // an empty list.
        Map<Long, List<Long>> resultMap = new HashMap<>();
        QFilter qMasterId = new QFilter("realcard", "in", sourceCardIdList);
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("fa_card_dynamic", "realcard"
                .concat(",").concat("depreuse"), new QFilter[]{qMasterId});
        if(CollectionUtils.isEmpty(dynamicObjects)){
            return resultMap;
        }
        for (DynamicObject dynamicObject : dynamicObjects){
            Long cardId = dynamicObject.getLong("realcard");
            Long depreuseId = dynamicObject.getLong("depreuse");
            List<Long> valueList;
            // The put after add changes nothing for an existing list, but it is what stores a
            // newly created list.
            if (resultMap.containsKey(cardId)){
                valueList = resultMap.get(cardId);
            } else {
                valueList = new LinkedList<>();
            }
            valueList.add(depreuseId);
            resultMap.put(cardId, valueList);
        }
        return resultMap;
    }

    /**
     * 根据变更类型中变更项的主题判断变更类型明细
     * @param changetype 变更类型
     */
    public static BusyTypeDetailEnum getChangeTypeDetail4F7(DynamicObject changetype, Map<Long, String> changeItemID2TopMap) {
        // A null change type counts as touching both card kinds. Otherwise each change item's
        // topic is looked up in the id-to-topic map from getChangeItemMap.
        if (changetype == null) {
            return BusyTypeDetailEnum.REAL_FIN_CHG;
        }
        DynamicObjectCollection changeTypeEntry = changetype.getDynamicObjectCollection("changetypeentry");
        Set<String> topicSet = new HashSet<>(8);
        for (DynamicObject changeItemEntry : changeTypeEntry) {
            DynamicObject changeItem = changeItemEntry.getDynamicObject("changeitem");
            String topic = changeItemID2TopMap.get(changeItem.getLong("id"));
            topicSet.add(topic);
        }
        // Only a single-topic set is real-only or fin-only. For example, {fa_card_real} gives
        // REAL_CHG and {fa_card_real, fa_card_fin} gives REAL_FIN_CHG. An item id missing from the
        // map adds null, so {fa_card_real, null} also falls through to REAL_FIN_CHG.
        if (topicSet.contains("fa_card_real") && topicSet.size() == 1) {
            return BusyTypeDetailEnum.REAL_CHG;
        }
        if (topicSet.contains("fa_card_fin") && topicSet.size() == 1) {
            return BusyTypeDetailEnum.FIN_CHG;
        }
        return BusyTypeDetailEnum.REAL_FIN_CHG;
    }

    /**
     * 判断变更字段集合是否只包含了实物变更项、财务变更项还是都包含了
     *
     */
    public static BusyTypeDetailEnum getChangeTypeDetail(DynamicObjectCollection fieldList) {
        // Scans the field names by entity prefix and stops as soon as both kinds are seen. A null
        // list, an empty list or a list with no recognised prefix all give REAL_FIN_CHG, the same
        // as a mixed change.
        if (fieldList == null) {
            return BusyTypeDetailEnum.REAL_FIN_CHG;
        }
        boolean isReal = false;
        boolean isFin = false;
        for (DynamicObject fieldDy : fieldList) {
            String field = fieldDy.getString("field");
            if (!isReal && field.startsWith("fa_card_real.")) {
                isReal = true;
            }
            if (!isFin && field.startsWith("fa_card_fin.")) {
                isFin = true;
            }
            if (isReal && isFin) {
                return BusyTypeDetailEnum.REAL_FIN_CHG;
            }
        }
        if (isReal) {
            return BusyTypeDetailEnum.REAL_CHG;
        } else if (isFin) {
            return BusyTypeDetailEnum.FIN_CHG;
        } else {
            return BusyTypeDetailEnum.REAL_FIN_CHG;
        }
    }

    /**
     * 判断变更字段集合是否包含指定的实物卡片字段
     *
     */
    public static boolean checkChangeItemIn(DynamicObjectCollection fieldList, Set<String> changeItemSet) {
        // Only real-card fields count. The field is trimmed and split into entity and property,
        // and the property name must be in the given set. A field without a dot would throw at
        // fieldArr[1].
        if (fieldList == null || changeItemSet == null) {
            return false;
        }
        for (DynamicObject fieldDy : fieldList) {
            String field = fieldDy.getString("field");
            String[] fieldArr = field.trim().split("\\.");
            if (fieldArr[0].equals("fa_card_real") && changeItemSet.contains(fieldArr[1])) {
                return true;
            }
        }
        return false;
    }

    public static Map<Long, String> getChangeItemMap() {
        // Maps every change item id to its topic entity name; getChangeTypeDetail4F7 consumes this
        // map. Collectors.toMap throws on a duplicate id or on a null topic value.
        Map<Long, String> changeItemID2TopMap = new HashMap<>(50);
        // 查询变更字段
        DynamicObjectCollection changeItemLit = QueryServiceHelper.query("fa_change_item" // 实体标识
                , "id,topic" // select 字段列表
                , null // qfilter
        );
        changeItemID2TopMap = changeItemLit.stream().collect(Collectors.toMap(
                v -> v.getLong("id")//id
                , v -> v.getString("topic")));//主题
        return changeItemID2TopMap;
    }

    /**
     * 判断当前期间之后的变更单是否影响凭证生成
     *
     * @return Set<String> 变更单单号
     */
    public static Set<String> getGenVoucherChangeBillNo(Long orgId, Date curPeriodEndDate, Set<Long> realIds) {
        // Combines getChangeBill4Real and getGenVoucherChangeBillNoV2. It returns null, not an
        // empty set, both when there are no later bills and when none has a voucher, so callers
        // must check for null.
        DynamicObjectCollection changeBills = getChangeBill4Real(orgId, curPeriodEndDate, realIds);
        if (changeBills == null || changeBills.size() == 0) {
            return null;
        }
        return getGenVoucherChangeBillNoV2(changeBills);
    }

    /**
     * 返回已生成凭证的变更单单号
     */
    public static Set<String> getGenVoucherChangeBillNoV2(DynamicObjectCollection changeBills) {
        // The query rows are per field entry, so one bill can appear many times; the map removes
        // duplicates by id and the list keeps each id once.
        Map<String, String> id2BillNoMap = new HashMap<>(changeBills.size(), 1f);
        List<String> ids = new ArrayList<>(changeBills.size());
        for (DynamicObject changeBill : changeBills) {
            if (id2BillNoMap.get(changeBill.getString("id")) == null) {
                id2BillNoMap.put(changeBill.getString("id"), changeBill.getString("billno"));
                ids.add(changeBill.getString("id"));
            }
        }
        // FaDepreUtil.getIds4HaveVouncher returns the ids of the given fa_change_dept bills that
        // already have a voucher.
        Set<Long> existedSet = FaDepreUtil.getIds4HaveVouncher(ids, "fa_change_dept");
        if (existedSet == null || existedSet.size() == 0) {
            return null;
        }
        Set<String> existedBillNoSet = new HashSet<>(existedSet.size());
        for (Long id : existedSet) {
            // The ids come back as Long, so id.toString() is needed to match the string keys
            // stored above.
            existedBillNoSet.add(id2BillNoMap.get(id.toString()));
        }
        return existedBillNoSet;
    }

    /**
     * 获取当前期间之后、包含指定实物卡片的实物变更单
     *
     * @param curPeriodEndDate 当前资产列表编报会计期间的结束日期,范围筛选时查大于这天的数据
     */
    public static DynamicObjectCollection getChangeBill4Real(Long orgId, Date curPeriodEndDate, Set<Long> realIds) {
        // Filters on the organisation, a change date strictly after the period end, real-only
        // bills and a field entry whose real card is in realIds. The result has one row per
        // matching field entry, with the bill id, bill number and that entry's real card.
        QFilter[] filters = new QFilter[]{
                new QFilter("org", "=", orgId),
                new QFilter("changedate", ">", curPeriodEndDate),
                new QFilter("chtypedetail", "=", BusyTypeDetailEnum.REAL_CHG.getValue()),
                new QFilter(Fa.dot("fieldentry", "realcard1"), "in", realIds),
        };
        return QueryServiceHelper.query("fa_change_dept", Fa.comma("id",
                "billno", Fa.dot("fieldentry", "realcard1")), filters);
    }

    /**
     * 从变更单中取出对应实物卡片的编号
     */
    private static Set<String> getNumber4haveFutureRealChangeBill(DynamicObjectCollection changeBills, Map<Long, String> realId2numberMap) {
        // Turns each row's real card id into its card number. Repeats collapse in the set, and an
        // id missing from the map adds null.
        Set<String> realNumbers = new HashSet<>(changeBills.size());
        for (DynamicObject changeBill : changeBills) {
            Long realId = changeBill.getLong(Fa.dot("fieldentry", "realcard1"));
            realNumbers.add(realId2numberMap.get(realId));
        }
        return realNumbers;
    }

    /**
     * 根据未来变更参数判断是否存在当前期间之后的实物变更单，存在时返回对应实物卡片编号
     */
    public static Set<String> checkhaveFutureRealChangeBill(Long orgId, Date curPeriodEndDate, Map<Long, String> realId2numberMap) {
        // The organisation's system parameter defaults to "1". If it is ONE, the bill parameter
        // must be one of the three known values, or a KDBizException is thrown. The check is then
        // skipped only when the bill parameter is THREE and FUTURE_CHANG_ORGIDS has an entry for
        // this organisation. If the system parameter is THREE, no check runs; any other value,
        // such as "2", runs it.
        String futureChangeSystemParameter = SystemParamHelper.getStringParam("futurechangesystemparameter", orgId,
                "1");
        boolean isNeedFuture = false;
        if (futureChangeSystemParameter.equals(FutureChangeTypeEnum.ONE.getValue())) {
            // 实物业务参数FUTURE_CHANG_TYPE为1,2,3以外的值
            String billParamV = FaBillParamUtils.queryOne(null, null, null, "FUTURE_CHANG_TYPE", FutureChangeTypeEnum.ONE.getValue());
            // - 实物业务参数FUTURE_CHANG_TYPE为1,2,3
            if (!futureChangType.contains(billParamV)) {
                throw new KDBizException(ResManager.loadKDString("未来实物业务参数为1、2、3以外的值。", "FaChangeBillUtil_0", "fi-fa-business", new Object[0]));
            }
            // - 实物业务参数FUTURE_CHANG_TYPE不为3，或者FUTURE_CHANG_ORGIDS中没有配置当前组织
            if (!billParamV.equals(FutureChangeTypeEnum.THREE.getValue()) || FaBillParamUtils.queryOne(orgId, 0L, "", "FUTURE_CHANG_ORGIDS") == null) {
                isNeedFuture = true;
            }
        } else if (!futureChangeSystemParameter.equals(FutureChangeTypeEnum.THREE.getValue())) {
            isNeedFuture = true;
        }

        if (isNeedFuture) {
            // The real card ids to search for are the keys of the id-to-number map.
            DynamicObjectCollection changeBills = getChangeBill4Real(orgId, curPeriodEndDate, realId2numberMap.keySet());
            if (changeBills == null || changeBills.size() == 0) {
                // 没有变更单
                return null;
            }
            Set<String> billNumbers = getNumber4haveFutureRealChangeBill(changeBills, realId2numberMap);
            // Returns the card numbers that have a later real-only change bill; when there are
            // none the method falls through and returns null, never an empty set.
            if (billNumbers != null && billNumbers.size() > 0) {
                return billNumbers;
            }
        }
        return null;
    }

    /**
     * Makes the same decision as checkhaveFutureRealChangeBill, but takes the parameter values and
     * bill rows already loaded instead of querying them. A null futureChangeOrgIdParam means the
     * organisation is not configured in FUTURE_CHANG_ORGIDS.
     */
    public static Set<String> checkHaveFutureRealChangeBillV2(DynamicObjectCollection changeBill4Real,
                                                              Map<Long, String> realId2numberMap,
                                                              String fuChSysPara,
                                                              String billParamV,
                                                              DynamicObject futureChangeOrgIdParam) {
        boolean isNeedFuture = false;
        if (fuChSysPara.equals(FutureChangeTypeEnum.ONE.getValue())) {
            // 实物业务参数FUTURE_CHANG_TYPE为1,2,3以外的值
            // - 实物业务参数FUTURE_CHANG_TYPE为1,2,3
            if (!futureChangType.contains(billParamV)) {
                throw new KDBizException(ResManager.loadKDString("未来实物业务参数为1、2、3以外的值。", "FaChangeBillUtil_0", "fi-fa-business", new Object[0]));
            }
            // - 实物业务参数FUTURE_CHANG_TYPE不为3，或者FUTURE_CHANG_ORGIDS中没有配置当前组织
            if (!billParamV.equals(FutureChangeTypeEnum.THREE.getValue()) || futureChangeOrgIdParam == null) {
                isNeedFuture = true;
            }
        } else if (!fuChSysPara.equals(FutureChangeTypeEnum.THREE.getValue())) {
            isNeedFuture = true;
        }
        if (isNeedFuture) {
            if (changeBill4Real == null || changeBill4Real.isEmpty()) {
                return null;
            }
            Set<String> billNumbers = getNumber4haveFutureRealChangeBill(changeBill4Real, realId2numberMap);
            // getNumber4haveFutureRealChangeBill never returns null, so only the size is checked;
            // an empty result still gives null to the caller.
            if (billNumbers.size() > 0) {
                return billNumbers;
            }
        }
        return null;
    }

    /**
     * 批量构建指定实物业务卡片、所有资产账簿的虚拟卡片的map。
     * 转成map便于查询。
     *
     * @param realCardIds    实物卡片id
     * @param realCardsMap   实物卡片集合
     * @param allAssetBooks  所有资产账簿对象
     * @return 返回虚拟卡片数据map， key：实物卡片masterid_折旧用途id，value：财务卡片
     */
    public static Map<String, DynamicObject> getFinCardByRealAndBook(Collection<Long> realCardIds,
                                                                     Map<Object, DynamicObject> realCardsMap,
                                                                     Collection<DynamicObject> allAssetBooks,
                                                                     Set<String> fieldSet) {
        //获取所有虚拟卡片业务数据
        List<DynamicObject> finCardLst = FaUtils.queryFinCardList4BookCurPeriod(realCardIds, fieldSet, allAssetBooks);
        // The fin cards for the books' current period are keyed as "realcardmasterid_depreuseid".
        // Then, book by book, cards still missing a key are looked up by number among fin cards of
        // that book's depreciation use and organisation whose end period is the future-period
        // marker. Those are loaded and added to the same map.
        Map<String, DynamicObject> finCardMap = new HashMap<>(finCardLst.size());
        genRealDep2FinMap(finCardLst.toArray(new DynamicObject[0]), finCardMap);
        Set<String> finCardMapKeys = finCardMap.keySet();
        Set<String> fieldSet2;
        for (DynamicObject book : allAssetBooks) {
            Map<String, Long> number2RealIdMap = getNumber2RealMap(realCardIds, realCardsMap, finCardMapKeys, book);
            // A book where every card already has a key issues no further query.
            if (number2RealIdMap.size() == 0) {
                continue;
            }
            // The selector is the common fin-card fields plus the caller's extra fields. It is
            // rebuilt for each book but is the same every time.
            fieldSet2 = new HashSet<>(FaUtils.getFinCommonQueryField());
            if (fieldSet != null) {
                fieldSet2.addAll(fieldSet);
            }
            String selector = String.join(",", fieldSet2);
            SqlBuilder queryNewFinIdSql = new SqlBuilder();
            queryNewFinIdSql.append("SELECT fid ");
            queryNewFinIdSql.append("FROM t_fa_card_fin WHERE ");
            queryNewFinIdSql.appendIn("fnumber", number2RealIdMap.keySet().toArray());
            queryNewFinIdSql.append("and fdepreuseid = ?", new Object[]{book.getLong(Fa.id("depreuse"))});
            queryNewFinIdSql.append("and forg = ?", new Object[]{book.getLong(Fa.id("org"))});
            // 账簿虚拟卡片中的期间字段是未来期间
            queryNewFinIdSql.append("and fendperiodid = ?", new Object[]{99999999999L});
            List<Long> newFinIds = new ArrayList<>(number2RealIdMap.size());
            // try-with-resources closes the DataSet even if reading a row fails.
            try (DataSet dsFins = DB.queryDataSet("getFinCardByRealAndBook", new DBRoute("fa"), queryNewFinIdSql)) {
                for (Row fin : dsFins) {
                    Long finId = fin.getLong("fid");
                    newFinIds.add(finId);
                }
            }
            QFilter[] filters = {new QFilter("id", "in", newFinIds)};
            final DynamicObject[] finCards = BusinessDataServiceHelper.load("fa_card_fin", selector, filters, null);
            // Future-period cards are keyed the same way as current ones, so an entry already
            // present under the same key is overwritten.
            genRealDep2FinMap(finCards, finCardMap);
        }
        return finCardMap;
    }

    /**
     * Builds the key from the fin card's real card master id and depreciation use id; for example
     * master id 1001 and depreuse 2 give "1001_2". A second card with the same pair replaces the
     * first.
     */
    private static void genRealDep2FinMap(DynamicObject[] finCardLst, Map<String, DynamicObject> finCardMap) {
        for (DynamicObject finCard : finCardLst) {
            Long realCardMasterId = (Long) finCard.getLong("realcardmasterid");
            Long depreUseId = (Long) finCard.getLong(Fa.id("depreuse"));
            String keyStr = String.format("%s_%s", realCardMasterId, depreUseId);
            finCardMap.put(keyStr, finCard);
        }
    }

    /**
     * Every id in realCardIds must have an entry in realCardsMap, or realDy.getString throws
     * NullPointerException. The result maps the card number to the real card id, and a repeated
     * number keeps the last id.
     */
    private static Map<String, Long> getNumber2RealMap(Collection<Long> realCardIds, Map<Object, DynamicObject> realCardsMap, Set<String> finCardMapKeys, DynamicObject book) {
        Map<String, Long> number2RealIdMap = new HashMap<>(realCardIds.size());
        for (Long realCardId : realCardIds) {
            DynamicObject realDy = realCardsMap.get(realCardId);
            if (!finCardMapKeys.contains(realDy.getLong("masterid") + "_" + book.getLong(Fa.id("depreuse")))) {
                //只处理没有对应账簿数据的
                number2RealIdMap.put(realDy.getString("number"), realCardId);
            }
        }
        return number2RealIdMap;
    }

    /**
     * 获取所有的变更字段的before和after字段的名称组合集合
     *
     * @return map [包装主账簿和辅助修改之后的集合]
     */
    public static Map<String, List<ChangeTypeItem>> getAllChangeTypeItems(Collection<DynamicObject> changeItems) {
        // For each change item, builds two ChangeTypeItem objects that share the key, name and
        // topic but point at different entry columns. The result is keyed by entry name:
        // "main_changebillentry" holds the m_ items and "other_changebillentry" the o_ items, in
        // the input order.
        List<ChangeTypeItem> mainChangeItems = new ArrayList<>(changeItems.size());
        List<ChangeTypeItem> otherChangeItems = new ArrayList<>(changeItems.size());
        String mainPrefix = PREFIX_KEY_MAIN;//主账簿
        String otherPrefix = PREFIX_KEY_OTHER;//辅助账簿
        String prefixKeyBefore = PREFIX_KEY_BEFORE;
        String prefixKeyAfter = PREFIX_KEY_AFTER;

        for (DynamicObject changeItem : changeItems) {
            String number = changeItem.getString("number");
            String changeApplyKey = changeItem.getString("changeapplykey");
            // changeapplykey overrides the item number as the column suffix unless it is null,
            // empty or a single space. For example, number "originalval" with key " " gives
            // "m_bef_originalval". The same blank rule is repeated elsewhere in this class and
            // must stay consistent.
            String billField = (changeApplyKey == null || changeApplyKey.isEmpty() || " ".equals(changeApplyKey))
                    ? number : changeApplyKey;
            List<String> mainFields = new ArrayList<>(2);
            String before = String.format("%s_%s_%s", mainPrefix, prefixKeyBefore, billField);
            String after = String.format("%s_%s_%s", mainPrefix, prefixKeyAfter, billField);
            mainFields.add(before);
            mainFields.add(after);

            List<String> otherFields = new ArrayList<>(2);
            before = String.format("%s_%s_%s", otherPrefix, prefixKeyBefore, billField);
            after = String.format("%s_%s_%s", otherPrefix, prefixKeyAfter, billField);
            otherFields.add(before);
            otherFields.add(after);

            ChangeTypeItem mainItem = convert2ChangeTypeItem(changeItem, mainFields);
            ChangeTypeItem otherItem = convert2ChangeTypeItem(changeItem, otherFields);

            mainChangeItems.add(mainItem);
            otherChangeItems.add(otherItem);
        }
        Map<String, List<ChangeTypeItem>> changeEntry2ChangeItems = new HashMap<>(2);
        changeEntry2ChangeItems.put("main_changebillentry", mainChangeItems);
        changeEntry2ChangeItems.put("other_changebillentry", otherChangeItems);
        return changeEntry2ChangeItems;
    }

    /**
     * The item key is always the change item number, even when the mapped field names use
     * changeapplykey.
     */
    private static ChangeTypeItem convert2ChangeTypeItem(DynamicObject baseItemDy, List<String> mainFields) {
        ChangeTypeItem changeItem = new ChangeTypeItem();
        changeItem.setItemKey(baseItemDy.getString("number"));
        changeItem.setItemName(baseItemDy.getString("name"));
        changeItem.setMapFields(mainFields);
        changeItem.setFormMeta(baseItemDy.getString("topic"));
        return changeItem;
    }

    /**
     * 获取都是必填项的字段
     *
     * @return List<String>
     */
    public static List<String> hasMustField() {
        // Combines the real and fin card fields that are marked must-input, and always adds
        // originalval and preresidualval. A name can appear twice, because both entities are
        // scanned and a forced field may also be must-input.
        MainEntityType realCardType = (MainEntityType) MetadataServiceHelper.getDataEntityType("fa_card_real");
        MainEntityType finCardType = (MainEntityType) MetadataServiceHelper.getDataEntityType("fa_card_fin");
        List<IDataEntityProperty> realCardProps = new ArrayList<>(realCardType.getAllFields().values());
        List<IDataEntityProperty> finCardProps = new ArrayList<>(finCardType.getAllFields().values());
        realCardProps.addAll(finCardProps);
        List<String> mustInputCardFields = new ArrayList<>(realCardProps.size());
        for (IDataEntityProperty cardProp : realCardProps) {
            String field = cardProp.getName();
            if (isMustInputField(cardProp)) {
                mustInputCardFields.add(field);
            }
            if ("originalval".equals(field) || "preresidualval".equals(field)) {
                mustInputCardFields.add(field);
            }
        }
        return mustInputCardFields;
    }

    // 特殊处理原值、净残值
    public static List<String> hasMustFields4FinCard() {
        // Fin card only. The continue stops originalval and preresidualval from being added a
        // second time when they are also marked must-input.
        MainEntityType finCardType = (MainEntityType) MetadataServiceHelper.getDataEntityType("fa_card_fin");
        List<IDataEntityProperty> finCardProps = new ArrayList<>(finCardType.getAllFields().values());
        List<String> finCardFields = new ArrayList<>(finCardProps.size());
        for (IDataEntityProperty finCardProp : finCardProps) {
            String field = finCardProp.getName();
            if ("originalval".equals(field) || "preresidualval".equals(field)) {
                finCardFields.add(field);
                continue;
            }
            if (isMustInputField(finCardProp)) {
                finCardFields.add(field);
            }
        }
        return finCardFields;
    }

    /**
     * Only field, basedata and multi-basedata properties can be must-input here; any other
     * property kind returns false.
     */
    private static boolean isMustInputField(IDataEntityProperty cardProp) {
        if (cardProp instanceof FieldProp) {//普通字段
            if (((FieldProp) cardProp).isMustInput()) {
                return true;
            }
        } else if (cardProp instanceof BasedataProp) {
            if (((BasedataProp) cardProp).isMustInput()) {
                return true;
            }
        } else if (cardProp instanceof MulBasedataProp) {
            if (((MulBasedataProp) cardProp).isMustInput()) {
                return true;
            }
        }
        return false;
    }

    /**
     * 判断字段值是否为空，多语言值按当前语言判断
     */
    public static Boolean checkEmptyField(Object fieldValue) {
        // A multilingual value counts as empty only if it has an entry for the current request
        // language and that entry is empty. A value without that language key counts as not empty.
        // All other values are judged by ObjectUtils.isEmpty.
        boolean isEmpty = false;
        if (fieldValue instanceof OrmLocaleValue) {
            String langName = RequestContext.get().getLang().name();
            if (((OrmLocaleValue) fieldValue).containsKey(langName)
                    && StringUtils.isEmpty(((OrmLocaleValue) fieldValue).get(langName))) {
                isEmpty = true;
            }
        } else {
            isEmpty = ObjectUtils.isEmpty(fieldValue);
        }
        return isEmpty;
    }

    /**
     * 设置分录变动数据颜色变更.
     */
    public static void setEntryCellStyleChange(boolean changeNo, boolean open, IDataModel model, EntryGrid entryGrid, String changeItemStr
            , String entryName, String prefix, List<DynamicObject> entryEntity, String property) {
        // 变更项集合
        DynamicObjectCollection changeItemTypes = (DynamicObjectCollection) model.getValue(changeItemStr);
        // With no rows passed in, every row of the named entry is styled; a copy is taken so the
        // model collection itself is not iterated.
        if (entryEntity == null) {
            entryEntity = new ArrayList<>(model.getEntryEntity(entryName));
        }
        ArrayList<CellStyle> cellStyles = new ArrayList<>(entryEntity.size());
        for (DynamicObject dy : entryEntity) {
            // seq starts at 1 and grid rows at 0, so the row with seq 3 is styled at row index 2.
            int index = dy.getInt("seq") - 1;
            for (DynamicObject changeItemType : changeItemTypes) {
                DynamicObject changeItem = changeItemType.getDynamicObject("fbasedataid");
                if (changeItem == null) {
                    continue;
                }
                String number = changeItem.getString("number");
                String fieldKey = "";
                if (changeItem.containsProperty("changeapplykey")) {
                    fieldKey = changeItem.getString("changeapplykey");
                }
                // The prefix is expected to end with "_"; for example "m_" with number
                // "originalval" gives "m_bef_originalval" and "m_aft_originalval". A non-blank
                // changeapplykey replaces the number, using the same blank rule as
                // getAllChangeTypeItems.
                String befProperty = prefix + PREFIX_KEY_BEFORE + "_" + number;
                String aftProperty = prefix + PREFIX_KEY_AFTER + "_" + number;
                if (fieldKey != null && !fieldKey.isEmpty() && !fieldKey.equals(" ")) {
                    befProperty = prefix + PREFIX_KEY_BEFORE + "_" + fieldKey;
                    aftProperty = prefix + PREFIX_KEY_AFTER + "_" + fieldKey;
                }
                // When a property is given, only that after-column is styled and every other
                // change item is skipped, so a single edited cell can be refreshed.
                if (property != null && !aftProperty.equals(property)) {
                    continue;
                }
                Object beforeValue = FaUtils.getValueFromDy(dy, befProperty);
                Object afterValue = FaUtils.getValueFromDy(dy, aftProperty);
                // FaBizUtils.checkChangeStatus compares the two values; the changeNo flag is
                // passed through unchanged.
                Boolean changeStatus = FaBizUtils.checkChangeStatus(beforeValue, afterValue, changeNo);
                if (changeStatus) {
                    // 将变更后背景色标识为蓝色
                    CellStyle aftCellStyle = new CellStyle();
                    aftCellStyle.setFieldKey(aftProperty);
                    aftCellStyle.setRow(index);
                    aftCellStyle.setBackColor("#DEE5F7");
                    cellStyles.add(aftCellStyle);
                } else {
                    // Only changed cells get the highlight. With open true, unchanged cells are
                    // left as they are instead of being reset to the white background.
                    if (!open) {
                        // 将变更后背景色恢复为白色
                        CellStyle aftCellStyle = new CellStyle();
                        aftCellStyle.setFieldKey(aftProperty);
                        aftCellStyle.setRow(index);
                        aftCellStyle.setBackColor("#ffffff");
                        cellStyles.add(aftCellStyle);
                    }
                }
            }
        }
        // All styles are sent to the grid in one setCellStyle call, and no call is made when there
        // is nothing to style.
        if (!cellStyles.isEmpty()) {
            entryGrid.setCellStyle(cellStyles);
        }
    }

    /**
     * Styles every row of the entry with no single-column filter. Row indexes come from iteration
     * order, counted by index, rather than from seq.
     */
    public static void setEntryCellStyleChange(boolean changeNo, boolean open, IDataModel model, EntryGrid entryGrid, String changeItemStr, String entryName, String prefix) {
        // 变更项集合
        DynamicObjectCollection changeItemTypes = (DynamicObjectCollection) model.getValue(changeItemStr);
        DynamicObjectCollection entryEntity = model.getEntryEntity(entryName);
        int index = 0;
        ArrayList<CellStyle> cellStyles = new ArrayList<>(entryEntity.size());
        for (DynamicObject dy : entryEntity) {
            for (DynamicObject changeItemType : changeItemTypes) {
                DynamicObject changeItem = changeItemType.getDynamicObject("fbasedataid");
                if (changeItem == null) {
                    continue;
                }
                String number = changeItem.getString("number");
                String fieldKey = "";
                if (changeItem.containsProperty("changeapplykey")) {
                    fieldKey = changeItem.getString("changeapplykey");
                }
                String befProperty = prefix + PREFIX_KEY_BEFORE + "_" + number;
                String aftProperty = prefix + PREFIX_KEY_AFTER + "_" + number;
                if (fieldKey != null && !fieldKey.isEmpty() && !fieldKey.equals(" ")) {
                    befProperty = prefix + PREFIX_KEY_BEFORE + "_" + fieldKey;
                    aftProperty = prefix + PREFIX_KEY_AFTER + "_" + fieldKey;
                }
                Object beforeValue = FaUtils.getValueFromDy(dy, befProperty);
                Object afterValue = FaUtils.getValueFromDy(dy, aftProperty);
                Boolean changeStatus = FaBizUtils.checkChangeStatus(beforeValue, afterValue, changeNo);
                if (changeStatus) {
                    // 将变更后背景色标识为蓝色
                    CellStyle aftCellStyle = new CellStyle();
                    aftCellStyle.setFieldKey(aftProperty);
                    aftCellStyle.setRow(index);
                    aftCellStyle.setBackColor("#DEE5F7");
                    cellStyles.add(aftCellStyle);
                } else {
                    if (!open) {
                        // 将变更后背景色恢复为白色
                        CellStyle aftCellStyle = new CellStyle();
                        aftCellStyle.setFieldKey(aftProperty);
                        aftCellStyle.setRow(index);
                        aftCellStyle.setBackColor("#ffffff");
                        cellStyles.add(aftCellStyle);
                    }
                }
            }
            // The index moves once per entry row, after all of that row's change items, so every
            // style of one row shares the same index.
            index++;
        }
        if (!cellStyles.isEmpty()) {
            entryGrid.setCellStyle(cellStyles);
        }
    }


    /**
     * 判断分录数据是否有变更。
     */
    public static boolean checkChangeStatus(DynamicObject dy, boolean changeNo) {
        // The values start as strings and are then re-read according to the changed property's
        // type, so that "100" and "100.00" or id text and a numeric id compare by value. The field
        // "fa_card_fin.originalval" resolves to entity fa_card_fin and property originalval.
        Object befValue = dy.getString("beforevalue");
        Object aftValue = dy.getString("aftervalue");
        // 按变更字段的属性类型取变更前后值
        String mateFiledStr = dy.getString("field");
        String[] mateArr = mateFiledStr.split("\\.");
        String propertyName = mateArr[1];
        MainEntityType dyType = EntityMetadataCache.getDataEntityType(mateArr[0]);
        DynamicProperty property = dyType.getProperty(propertyName);

        // Reference, long and integer properties are compared as longs; booleans stay strings;
        // dates and text keep the string read above.
        if (property instanceof BasedataProp || property instanceof OrgProp || property instanceof UserProp || property instanceof LongProp || property instanceof IntegerProp) {
            befValue = dy.getLong("beforevalue");
            aftValue = dy.getLong("aftervalue");
        } else if (property instanceof BooleanProp) {
            befValue = dy.getString("beforevalue");
            aftValue = dy.getString("aftervalue");
        } else if (property instanceof AmountProp || property instanceof DecimalProp) {
            befValue = dy.getBigDecimal("beforevalue");
            // A blank after value becomes null for amounts instead of being read as a decimal.
            aftValue = StringUtils.isEmpty(dy.getString("aftervalue")) ? null : dy.getBigDecimal("aftervalue");
        }

        return FaBizUtils.checkChangeStatus(befValue, aftValue, changeNo);
    }

    /**
     * Groups field rows under "realcardid_depreuseid", for example "10_3". Rows keep their order
     * within a group, but group order follows the HashMap and is not the entry order.
     */
    public static Map<String, List<DynamicObject>> groupFieldEntry(DynamicObjectCollection fieldEntries) {
        Map<String, List<DynamicObject>> results = new HashMap<>(16);
        for (DynamicObject fieldEntry : fieldEntries) {
            Long realCardId = fieldEntry.getLong(Fa.id("realcard1"));
            Long depreuseId = fieldEntry.getLong(Fa.id("depreuse1"));
            String key = realCardId + "_" + depreuseId;
            List<DynamicObject> oneGroupEntries = results.get(key);
            if (oneGroupEntries == null) {
                oneGroupEntries = new ArrayList<>(16);
                results.put(key, oneGroupEntries);
            }
            oneGroupEntries.add(fieldEntry);
        }
        return results;
    }

    /**
     * 获取需要转换的字段集合
     */
    public static Set<String> getNeedConvertFields(String entityName) {
        Set<String> needConvertFields = new HashSet<>();
        // Collects the entry's properties that have no alias. For the main entry all of them
        // count. For the other entry, the standard fields in OTHER_ENTRY_STANDARD_FIELDS_NOALIAS
        // are excluded. Any entity name other than main_changebillentry is treated as the other
        // entry.
        boolean isMainEntry = "main_changebillentry".equalsIgnoreCase(entityName);
        MainEntityType entityType = (MainEntityType) EntityMetadataCache.getDataEntityType("fa_change_dept");
        Map<String, EntityType> allEntities = entityType.getAllEntities();
        EntityType fieldEntityType = allEntities.get(entityName);
        DataEntityPropertyCollection properties = fieldEntityType.getProperties();
        Set<String> otherEntryStandardFieldsNoAlias = Arrays.stream(OTHER_ENTRY_STANDARD_FIELDS_NOALIAS).collect(Collectors.toSet());
        properties.stream().forEach(t -> {
            String propName = t.getName();
            String alias = t.getAlias();
            if (kd.bos.dataentity.utils.StringUtils.isEmpty(alias) && (isMainEntry || !otherEntryStandardFieldsNoAlias.contains(propName))) {
                needConvertFields.add(propName);
            }
        });
        return needConvertFields;
    }

    /**
     * 填充变更字段分录数据到变更分录
     *
     * @param changeBill 变更单，变更项会按变更类型重新查询
     * @param mainBook 主账簿
     */
    public static void addField2ChangeEntry(DynamicObject changeBill, DynamicObject mainBook) {
        // 先处理主账簿，再处理辅助账簿
        DynamicObjectCollection mainBookEntry = changeBill.getDynamicObjectCollection("main_changebillentry");
        // getChangeItems runs before the emptiness check, so even when the method returns early
        // the bill's changeitem collection has already been rebuilt from its change type.
        List<DynamicObject> changeItems = getChangeItems(changeBill);
        // If the main-book entry has any row, neither entry is filled again, not even the
        // other-book entry, which makes repeat calls do nothing.
        if (!mainBookEntry.isEmpty()) {
            // 已经补充了字段之后，再次调用就避免重新添加。
            // 只要有一行数据有了，就不会再补充了。
            return;
        }
        DynamicObjectCollection fieldEntry = changeBill.getDynamicObjectCollection("fieldentry");
        Map<Long, List<DynamicObject>> mainBookFieldEntry = new HashMap<>(16);
        Map<String, List<DynamicObject>> otherBookFieldEntry = new HashMap<>(16);
        // Splits the field rows into main-book groups, keyed by real card id, and other-book
        // groups, keyed by "realcardid_depreuseid".
        groupFieldEntry(mainBook, fieldEntry, mainBookFieldEntry, otherBookFieldEntry);

        // The ids are gathered first so that all referenced real and fin cards load in two cached
        // queries instead of one per row.
        Set<Long> realCardIds = new HashSet<>(fieldEntry.size());
        Set<Long> finCardIds = new HashSet<>(fieldEntry.size());
        for (DynamicObject entry : fieldEntry) {
            realCardIds.add(entry.getLong(Fa.id("realcard1")));
            finCardIds.add(entry.getLong(Fa.id("fincard1")));
        }
        Map<Object, DynamicObject> realCardMap = BusinessDataServiceHelper.loadFromCache("fa_card_real", new QFilter[]{new QFilter("id", "in", realCardIds)});
        Map<Object, DynamicObject> finCardMap = BusinessDataServiceHelper.loadFromCache("fa_card_fin", new QFilter[]{new QFilter("id", "in", finCardIds)});
        // Maps "entity.property" to its metadata, so later steps can tell basedata and date fields
        // apart by the field string on the change row.
        Map<String, IDataEntityProperty> field2Prop = getRealFinBaseDataFields();
        // 判断组织是否要将未发生变更的项进行反提交
        Long orgId = changeBill.getLong(Fa.id("org"));
        List<Long> orgIdList = new ArrayList<>(2);
        orgIdList.add(orgId);
        // Reads the organisation's change-empty setting; it decides whether after-columns start as
        // a copy of the current card value.
        Map<Long, Boolean> changeEmptyParam = SystemParamHelper.getChangeEmptyParam(orgIdList);
        Boolean changeNo = changeEmptyParam.get(orgId);

        // Shared cache of property types used by parseDefaultValue. Its keys carry the m_/o_
        // prefix, so one map can serve both entries without collisions.
        Map<String, Class<?>> field2PropMap = new HashMap<>(FaUtils.getInitialCapacity43(changeItems.size() * 2));

        // One new row per real card. The order matters: common fields first, then defaults and
        // current card values, then the recorded before/after values, so the recorded changes
        // overwrite the initial values. Each group's first row supplies the shared card, book and
        // mode fields.
        if (!mainBookFieldEntry.isEmpty() && mainBookEntry.isEmpty()) {
            for (Map.Entry<Long, List<DynamicObject>> entry : mainBookFieldEntry.entrySet()) {
                DynamicObject newRow = mainBookEntry.addNew();
                List<DynamicObject> oneCardEntries = entry.getValue();
                setVal4OneCardEntryCommonField(newRow, oneCardEntries.get(0), true);
                initSetValByChangeItems(newRow, oneCardEntries.get(0), changeItems, true, realCardMap, finCardMap, field2Prop, changeNo, field2PropMap);
                setBefAftAndChgVal(newRow, oneCardEntries, true, field2Prop, changeItems);
            }
        }
        DynamicObjectCollection otherBookEntry = changeBill.getDynamicObjectCollection("other_changebillentry");
        // The other-book entry gets one new row per real card and depreciation use pair, filled in
        // the same three steps.
        if (!otherBookFieldEntry.isEmpty() && otherBookEntry.isEmpty()) {
            for (Map.Entry<String, List<DynamicObject>> entry : otherBookFieldEntry.entrySet()) {
                DynamicObject newRow = otherBookEntry.addNew();
                List<DynamicObject> oneCardEntries = entry.getValue();
                setVal4OneCardEntryCommonField(newRow, oneCardEntries.get(0), false);
                initSetValByChangeItems(newRow, oneCardEntries.get(0), changeItems, false, realCardMap, finCardMap, field2Prop, changeNo, field2PropMap);
                setBefAftAndChgVal(newRow, oneCardEntries, false, field2Prop, changeItems);
            }
        }
    }

    /**
     * Real properties are added first, then fin properties; the entity prefix in each key keeps
     * the two sets apart.
     */
    private static Map<String, IDataEntityProperty> getRealFinBaseDataFields() {
        DataEntityPropertyCollection realProps = ((MainEntityType) EntityMetadataCache.getDataEntityType("fa_card_real")).getProperties();
        DataEntityPropertyCollection finProps = ((MainEntityType) EntityMetadataCache.getDataEntityType("fa_card_fin")).getProperties();
        Map<String, IDataEntityProperty> field2Prop = new HashMap<>(64);
        for (IDataEntityProperty realProp : realProps) {
            field2Prop.put(Fa.dot("fa_card_real", realProp.getName()), realProp);
        }
        for (IDataEntityProperty finProp : finProps) {
            field2Prop.put(Fa.dot("fa_card_fin", finProp.getName()), finProp);
        }
        return field2Prop;
    }

    /**
     * Main-book rows are keyed only by real card because the main book has a single depreciation
     * use. For example, with main depreuse 1, the rows (card 10, du 1) and (card 10, du 2) become
     * main {10: [row1]} and other {"10_2": [row2]}.
     */
    private static void groupFieldEntry(DynamicObject mainBook, DynamicObjectCollection fieldEntry, Map<Long, List<DynamicObject>> mainBookFieldEntry, Map<String, List<DynamicObject>> otherBookFieldEntry) {
        List<DynamicObject> datas;
        String key;
        long mainBookDepreuseId = mainBook.getLong(Fa.id("depreuse"));
        Long realId;
        long depreuseId;
        for (DynamicObject entry : fieldEntry) {
            realId = entry.getLong(Fa.id("realcard1"));
            depreuseId = entry.getLong(Fa.id("depreuse1"));
            if (mainBookDepreuseId == depreuseId) {
                datas = mainBookFieldEntry.get(realId);
                if (datas == null) {
                    datas = new ArrayList<>(16);
                    mainBookFieldEntry.put(realId, datas);
                }
                datas.add(entry);
            } else {
                key = realId + "_" + depreuseId;
                datas = otherBookFieldEntry.get(key);
                if (datas == null) {
                    datas = new ArrayList<>(16);
                    otherBookFieldEntry.put(key, datas);
                }
                datas.add(entry);
            }
        }
    }

    /**
     * Reads the change item ids of the bill's change type (the set drops repeats), loads them from
     * cache, then clears the bill's changeitem collection and refills it, one fbasedataid row per
     * item. The returned list and the refilled collection follow the cache map's order, not the
     * order of the type's entry.
     */
    private static List<DynamicObject> getChangeItems(DynamicObject changeBill) {
        Set<Long> changeItemIds = new HashSet<>();
        DynamicObjectCollection changeItems = changeBill.getDynamicObjectCollection("changeitem");
        Long changeTypeId = changeBill.getLong(Fa.id("changetype"));
        // 按变更类型重新查询变更项，并清空后重新填充单据上的变更项
        DynamicObjectCollection items = QueryServiceHelper.query("fa_change_type", Fa.dot("changetypeentry", "changeitem"),
                new QFilter[]{new QFilter("id", "=", changeTypeId)});
        items.stream().forEach(t -> changeItemIds.add(t.getLong(Fa.dot("changetypeentry", "changeitem"))));
        Map<Object, DynamicObject> datas = BusinessDataServiceHelper.loadFromCache(changeItemIds.toArray(new Long[0]), "fa_change_item");
        changeItems.clear();
        for (DynamicObject changeItem : datas.values()) {
            DynamicObject tempDyObj = new DynamicObject(changeItems.getDynamicObjectType());
            tempDyObj.set("fbasedataid", changeItem);
            changeItems.add(tempDyObj);
        }
        changeBill.set("changeitem", changeItems);
        return new ArrayList<>(datas.values());
    }

    /**
     * 设置主账簿或辅助账簿分录的公共字段
     */
    private static void setVal4OneCardEntryCommonField(DynamicObject row4MainOtherEntry, DynamicObject oneCardFieldEntry, boolean isMain) {
        // Keys such as "m_realcard" or "o_reason" carry only the book prefix, with no bef/aft
        // part, because these fields are not before/after pairs.
        String cardKey = (isMain ? PREFIX_KEY_MAIN : PREFIX_KEY_OTHER) + "_" + "realcard";
        String finKey = (isMain ? PREFIX_KEY_MAIN : PREFIX_KEY_OTHER) + "_" + "fincard";
        String depreuseKey = (isMain ? PREFIX_KEY_MAIN : PREFIX_KEY_OTHER) + "_" + "depreuse";
        String reasonKey = (isMain ? PREFIX_KEY_MAIN : PREFIX_KEY_OTHER) + "_" + "reason";
        String baseCurrencyKey = (isMain ? PREFIX_KEY_MAIN : PREFIX_KEY_OTHER) + "_" + "basecurrency";
        String currencyKey = (isMain ? PREFIX_KEY_MAIN : PREFIX_KEY_OTHER) + "_" + "currency";
        String isAdjustDepreKey = (isMain ? PREFIX_KEY_MAIN : PREFIX_KEY_OTHER) + "_" + "isadjustdepre";
        String bizDateKey = (isMain ? PREFIX_KEY_MAIN : PREFIX_KEY_OTHER) + "_" + "bizdate";
        String changeModeKey = (isMain ? PREFIX_KEY_MAIN : PREFIX_KEY_OTHER) + "_" + "changemode";
        String deleteModeKey = (isMain ? PREFIX_KEY_MAIN : PREFIX_KEY_OTHER) + "_" + "deletemode";
        String addModeKey = (isMain ? PREFIX_KEY_MAIN : PREFIX_KEY_OTHER) + "_" + "addmode";

        // Everything is copied from the group's first field row, so all rows of one card and
        // depreciation use are expected to carry the same card, currency, date and mode values.
        DynamicObject realDy = oneCardFieldEntry.getDynamicObject("realcard1");
        DynamicObject finDy = oneCardFieldEntry.getDynamicObject("fincard1");
        DynamicObject depreuseDy = oneCardFieldEntry.getDynamicObject("depreuse1");
        row4MainOtherEntry.set(cardKey, realDy);
        row4MainOtherEntry.set(finKey, finDy);
        row4MainOtherEntry.set(depreuseKey, depreuseDy);
        row4MainOtherEntry.set(reasonKey, oneCardFieldEntry.getString("reason"));
        row4MainOtherEntry.set(baseCurrencyKey, oneCardFieldEntry.getDynamicObject("basecurrency1"));
        row4MainOtherEntry.set(currencyKey, oneCardFieldEntry.getDynamicObject("currency1"));
        row4MainOtherEntry.set(isAdjustDepreKey, oneCardFieldEntry.get("isadjustdepre1"));
        row4MainOtherEntry.set(bizDateKey, oneCardFieldEntry.getDate("bizdate1"));
        // 变更方式
        row4MainOtherEntry.set(changeModeKey, oneCardFieldEntry.getDynamicObject("changemode"));
        row4MainOtherEntry.set(deleteModeKey, oneCardFieldEntry.getDynamicObject("deletemode"));
        row4MainOtherEntry.set(addModeKey, oneCardFieldEntry.getDynamicObject("addmode"));
    }

    /**
     * 初始化账簿相关字段值.
     */
    private static void initSetValByChangeItems(DynamicObject row4MainOtherEntry, DynamicObject oneCardFieldEntry
            , List<DynamicObject> changeItems, boolean isMain, Map<Object, DynamicObject> realCardMap
            , Map<Object, DynamicObject> finCardMap, Map<String, IDataEntityProperty> field2Prop, Boolean changeNo
            , Map<String, Class<?>> field2PropMap) {
        // If any card reference is missing or not found in the loaded maps, the problem is logged
        // and the row keeps only its common fields.
        DynamicObject realDy = oneCardFieldEntry.getDynamicObject("realcard1");
        if (realDy == null) {
            logger.error(oneCardFieldEntry.getPkValue() + "real card is null");
            return;
        }
        DynamicObject real4Db = realCardMap.get(realDy.getPkValue());
        if (real4Db == null) {
            logger.error(realDy.getPkValue() + "not exists in DB");
            return;
        }
        DynamicObject finDy = oneCardFieldEntry.getDynamicObject("fincard1");
        if (finDy == null) {
            logger.error(oneCardFieldEntry.getPkValue() + "fin card is null");
            return;
        }
        DynamicObject fin4Db = finCardMap.get(finDy.getPkValue());
        if (fin4Db == null) {
            logger.error(realDy.getPkValue() + "not exists in DB");
            return;
        }
        // Collects the before/after columns that belong to the type's change items, so the default
        // pass below leaves them alone.
        Set<String> changeBefAftFields = new HashSet<>(16);
        if (!CollectionUtils.isEmpty(changeItems)) {
            for (DynamicObject item : changeItems) {
                String number = item.getString("number");
                String changeApplyKey = item.getString("changeapplykey");
                String billField = (changeApplyKey == null || changeApplyKey.isEmpty() || " ".equals(changeApplyKey))
                        ? number : changeApplyKey;
                String befField = String.format("%s_%s_%s", isMain ? PREFIX_KEY_MAIN : PREFIX_KEY_OTHER, PREFIX_KEY_BEFORE, billField);
                String aftField = String.format("%s_%s_%s", isMain ? PREFIX_KEY_MAIN : PREFIX_KEY_OTHER, PREFIX_KEY_AFTER, billField);
                changeBefAftFields.add(befField);
                changeBefAftFields.add(aftField);
            }
        }

        // Every other bef/aft column of this book is reset to its type default: 0, 0L,
        // BigDecimal.ZERO, null for dates or "". Leftover values therefore never show up as
        // changes.
        String befPrefix = String.format("%s_%s_", isMain ? PREFIX_KEY_MAIN : PREFIX_KEY_OTHER, PREFIX_KEY_BEFORE);
        String aftPrefix = String.format("%s_%s_", isMain ? PREFIX_KEY_MAIN : PREFIX_KEY_OTHER, PREFIX_KEY_AFTER);
        DynamicObjectType dataEntityType = row4MainOtherEntry.getDynamicObjectType();
        DataEntityPropertyCollection properties = dataEntityType.getProperties();
        for (IDataEntityProperty property : properties) {
            String propertyName = property.getName();
            if (StringUtils.isNotEmpty(propertyName) && (propertyName.startsWith(befPrefix) || propertyName.startsWith(aftPrefix))) {
                if (changeBefAftFields.contains(propertyName)) {
                    continue;
                }
                row4MainOtherEntry.set(propertyName, parseDefaultValue(dataEntityType, propertyName, field2PropMap));
            }
        }
        if (!CollectionUtils.isEmpty(changeItems)) {
            for (DynamicObject item : changeItems) {
                String topic = item.getString("topic");
                String number = item.getString("number");
                String changeApplyKey = item.getString("changeapplykey");
                String billField = (changeApplyKey == null || changeApplyKey.isEmpty() || " ".equals(changeApplyKey))
                        ? number : changeApplyKey;
                String befField = String.format("%s_%s_%s", isMain ? PREFIX_KEY_MAIN : PREFIX_KEY_OTHER, PREFIX_KEY_BEFORE, billField);
                String aftField = String.format("%s_%s_%s", isMain ? PREFIX_KEY_MAIN : PREFIX_KEY_OTHER, PREFIX_KEY_AFTER, billField);
                // Change items whose columns do not exist on this entry are skipped.
                if (!properties.containsKey(befField) || !properties.containsKey(aftField)) {
                    continue;
                }
                Object cardVal;
                // The current value comes from the real card when the topic is fa_card_real; any
                // other topic reads the fin card.
                if ("fa_card_real".equals(topic)) {
                    cardVal = real4Db.get(number);
                } else {
                    cardVal = fin4Db.get(number);
                }
                String key = topic + "." + number;
                // Basedata columns are filled through their id property via Fa.id, and a null
                // reference becomes id 0. The after-column copies the id only when the
                // organisation's changeNo setting is true.
                if (field2Prop.containsKey(key) && field2Prop.get(key) instanceof BasedataProp) {
                    long id = cardVal == null ? 0 : ((DynamicObject) cardVal).getLong("id");
                    row4MainOtherEntry.set(Fa.id(befField), id);
                    if (changeNo) {
                        row4MainOtherEntry.set(Fa.id(aftField), id);
                    }
                } else {
                    row4MainOtherEntry.set(befField, cardVal);
                    // Other fields always get the current value as before. The after-column gets
                    // it only when it is in FaChangeBill.AFT_FIN_CARRY_FIELDS or changeNo is true;
                    // otherwise it keeps its initial value until setBefAftAndChgVal writes
                    // recorded values.
                    if (FaChangeBill.AFT_FIN_CARRY_FIELDS.contains(aftField) || changeNo) {
                        row4MainOtherEntry.set(aftField, cardVal);
                    }
                }
            }
        }
    }

    /**
     * 根据属性类型返回默认值
     */
    public static Object parseDefaultValue(DynamicObjectType type, String propName) {
        // Same defaults as the cached overload below, but the property type is read from metadata
        // on every call.
        DynamicProperty property = type.getProperty(propName);
        Class<?> propertyType = property.getPropertyType();
        if (propertyType == Integer.class) {
            return 0;
        } else if (propertyType == Long.class || propertyType == DynamicObject.class) {
            return 0L;
        } else if (propertyType == java.math.BigDecimal.class) {
            return BigDecimal.ZERO;
        } else if (propertyType == Date.class) {
            return null;
        } else {
            return "";
        }
    }

    /**
     * The type is looked up once per property name and then served from field2PropMap. Basedata
     * properties default to 0L, the empty id, and dates to null.
     */
    public static Object parseDefaultValue(DynamicObjectType type, String propName, Map<String, Class<?>> field2PropMap) {
        Class<?> propertyType = field2PropMap.get(propName);
        if (propertyType == null) {
            DynamicProperty property = type.getProperty(propName);
            propertyType = property.getPropertyType();
            field2PropMap.put(propName, propertyType);
        }
        if (propertyType == Integer.class) {
            return 0;
        } else if (propertyType == Long.class || propertyType == DynamicObject.class) {
            return 0L;
        } else if (propertyType == java.math.BigDecimal.class) {
            return BigDecimal.ZERO;
        } else if (propertyType == Date.class) {
            return null;
        } else {
            return "";
        }
    }

    /**
     * 设置变更前后字段值
     */
    private static void setBefAftAndChgVal(DynamicObject row4MainOtherEntry, List<DynamicObject> oneCardEntries
            , boolean isMain, Map<String, IDataEntityProperty> field2Prop, Collection<DynamicObject> changeItems) {
        // Maps "topic.number" to the column suffix, using changeapplykey unless it is blank, so a
        // recorded field lands in the same column initSetValByChangeItems used. Fields that are
        // not among the change items fall back to the card property name.
        Map<String, String> fieldKey2BillField = new HashMap<>(8);
        if (changeItems != null) {
            for (DynamicObject item : changeItems) {
                String topic = item.getString("topic");
                String number = item.getString("number");
                String changeApplyKey = item.getString("changeapplykey");
                String billField = (changeApplyKey == null || changeApplyKey.isEmpty() || " ".equals(changeApplyKey))
                        ? number : changeApplyKey;
                fieldKey2BillField.put(topic + "." + number, billField);
            }
        }
        for (DynamicObject fieldEntry : oneCardEntries) {
            String field = fieldEntry.getString("field");
            Object aftVal = fieldEntry.get("aftervalue");
            Object befVal = fieldEntry.get("beforevalue");
            String[] fieldArray = field.split("\\.");
            String cardType = fieldArray[0];
            String cardField = fieldArray[1];
            String billField = fieldKey2BillField.getOrDefault(field, cardField);
            String befChgField = String.format("%s_%s_%s", isMain ? PREFIX_KEY_MAIN : PREFIX_KEY_OTHER, PREFIX_KEY_BEFORE, billField);
            String aftChgField = String.format("%s_%s_%s", isMain ? PREFIX_KEY_MAIN : PREFIX_KEY_OTHER, PREFIX_KEY_AFTER, billField);
            // Basedata values are stored as ids on the id columns, dates are parsed from their
            // stored text, and every other value is written as stored.
            if (field2Prop.containsKey(field) && field2Prop.get(field) instanceof BasedataProp) {
                row4MainOtherEntry.set(Fa.id(befChgField), befVal);
                row4MainOtherEntry.set(Fa.id(aftChgField), aftVal);
            } else if (field2Prop.containsKey(field) && field2Prop.get(field) instanceof DateProp) {
                row4MainOtherEntry.set(befChgField, getDate4Str(befVal.toString()));
                row4MainOtherEntry.set(aftChgField, getDate4Str(aftVal.toString()));
            } else {
                row4MainOtherEntry.set(befChgField, befVal);
                row4MainOtherEntry.set(aftChgField, aftVal);
            }
            // For these five fin amount fields a "_chg" column holds after minus before, with
            // missing or blank values taken as 0. For example, before "100.00" and after "" set
            // "m_originalval_chg" to -100.00.
            if ("fa_card_fin".equals(cardType) && ("accumdepre".equals(cardField)
                    || "originalval".equals(cardField)
                    || "leasedebtorigin".equals(cardField)
                    || "leasedebtpresent".equals(cardField)
                    || "noconfirmfincost".equals(cardField))) {
                String chgField = String.format("%s_%s_%s", isMain ? PREFIX_KEY_MAIN : PREFIX_KEY_OTHER, billField, "chg");
                BigDecimal aftValDecimal = new BigDecimal(aftVal == null || StringUtils.isEmpty(aftVal.toString()) ? "0" : aftVal.toString());
                BigDecimal befValDecimal = new BigDecimal(befVal == null || StringUtils.isEmpty(befVal.toString()) ? "0" : befVal.toString());
                BigDecimal chgDecimal = aftValDecimal.subtract(befValDecimal);
                row4MainOtherEntry.set(chgField, chgDecimal);
            }
        }
    }

    /**
     * An empty string gives null. Otherwise POI's DateParser reads the text, and a failure becomes
     * a KDBizException that quotes the bad value.
     */
    private static Date getDate4Str(String dataStr) {
        try {
            if (StringUtils.isEmpty(dataStr)) {
                return null;
            }
            return DateParser.parseDate(dataStr).getTime();
        } catch (EvaluationException e) {
            throw new KDBizException(String.format(ResManager.loadKDString("时间“%s”转换异常，请检查数据。", "FaChangeBillUtil_1", "fi-fa-business", new Object[0]), dataStr));
        }
    }

    /**
     * 查询传进来的变更类型关联的变更项
     */
    public static Set<String> getChangeItemFieldByTypeIds(Set<Long> changeTypeIds) {
        // Returns the column suffix of every change item linked to the given change types:
        // changeapplykey when it is not blank, otherwise the item number, the same rule as
        // getAllChangeTypeItems.
        Set<String> results = new HashSet<>();
        SqlBuilder querySql = new SqlBuilder();
        querySql.append("select b.fnumber, b.fchangeapplykey from t_fa_changetype_entry a left join t_fa_change_item b on a.fchangeitemid = b.fid where ");
        querySql.appendIn(" a.fid ", changeTypeIds.toArray(new Long[0]));
        try (DataSet dataSet = DB.queryDataSet("getChangeItemFieldByTypeIds", DBRoute.of("fa"), querySql)) {
            for (Row row : dataSet) {
                String changeApplyKey = row.getString("fchangeapplykey");
                if (changeApplyKey == null || changeApplyKey.isEmpty() || " ".equals(changeApplyKey)) {
                    results.add(row.getString("fnumber"));
                    continue;
                }
                results.add(row.getString("fchangeapplykey"));
            }
        }
        return results;
    }

    /**
     * 查询传进来的变更类型编码关联的变更项
     */
    public static Set<String> getChangeItemFieldByTypeNumbers(Set<String> changeTypeNumbers) {
        // Resolves change type numbers to ids and then delegates to getChangeItemFieldByTypeIds;
        // if no type matches, it returns an empty set without a second query.
        Set<Long> changeTypeIds = new HashSet<>();
        SqlBuilder querySql = new SqlBuilder();
        querySql.append("select fid from t_fa_changetype where ");
        querySql.appendIn(" fnumber ", changeTypeNumbers.toArray(new String[0]));
        try (DataSet dataSet = DB.queryDataSet("getChangeItemFieldByTypeNumbers", DBRoute.of("fa"), querySql)) {
            for (Row row : dataSet) {
                changeTypeIds.add(row.getLong("fid"));
            }
        }
        if (!CollectionUtils.isEmpty(changeTypeIds)) {
            return getChangeItemFieldByTypeIds(changeTypeIds);
        }
        return new HashSet<>();

    }

    /**
     * 获取控制层select控件的选中值
     */
    public static Set<Object> getValuesFromControlFilter(Map<String, ControlFilter> controlFilterMap, String targetKey) {
        // Flattens one level of a control filter's values. Elements of collections and JSON arrays
        // are added when their text is non-empty, and so are single non-empty values. A missing
        // key gives an empty set, and the result is logged at info level.
        Set<Object> values = new HashSet<>();
        ControlFilter controlFilter = controlFilterMap.get(targetKey);
        if (controlFilter != null) {
            List<Object> firstLevelVals = controlFilter.getValue();
            for (Object val : firstLevelVals) {
                if (val instanceof Collection) {
                    for (Object thisVal : (Collection) val) {
                        if (StringUtils.isNotEmpty(thisVal.toString())) {
                            values.add(thisVal);
                        }
                    }
                } else if (val instanceof JSONArray) {
                    for (Object thisVal : (JSONArray) val) {
                        if (StringUtils.isNotEmpty(thisVal.toString())) {
                            values.add(thisVal);
                        }
                    }
                } else if (StringUtils.isNotEmpty(val.toString())) {
                    values.add(val);
                }
            }
        }
        logger.info("getValuesFromControlFilter -> targetKey is : {}; values is : {}", targetKey, JSON.toJSONString(values));
        return values;
    }

    public static boolean isMainOtherEntryTemplate(AfterQueryOfExportEvent e) {

        // Looks only at the first exported row; a row without "fieldentry" means the export uses
        // the main/other entry layout. At least one row must be present.
        DynamicObject[] queryValues = e.getQueryValues();
        DynamicObject oneData = queryValues[0];
        return !oneData.containsProperty("fieldentry");
    }

    /**
     * For each headuseperson change on the given bills, sets that real card's inventory records in
     * state 'B' to the new user id. Blank or single-space after values are skipped, and all
     * updates run as one batch.
     */
    public static void updateInventoryRecord(DynamicObject[] dataEntities) {
        List<Object[]> params = new ArrayList<>(dataEntities.length);
        for (DynamicObject bill : dataEntities) {
            DynamicObjectCollection fieldEntry = bill.getDynamicObjectCollection("fieldentry");
            for (DynamicObject row : fieldEntry) {
                String field = row.getString("field");
                if ("fa_card_real.headuseperson".equals(field)) {
                    long realCardId = row.getDynamicObject("realcard1").getLong("id");
                    String value = row.getString("aftervalue");
                    // The after value is the user id as text, so Long.parseLong throws
                    // NumberFormatException on any other non-blank content.
                    if (StringUtils.isNotEmpty(value) && !value.equals(" ")) {
                        long usePersonId = Long.parseLong(value);
                        Object[] param = {usePersonId, realCardId};
                        params.add(param);
                    }
                }
            }
        }
        if (!params.isEmpty()) {
            String sql = "update t_fa_inventory_record set fheadusepersonid = ? where frealcardid = ? and finventorystate = 'B'";
            DB.executeBatch(DBRoute.of("fa"), sql, params);
        }
    }

    /**
     * Reverse of updateInventoryRecord: the same 'B' inventory records get the before value, which
     * restores the earlier user id.
     */
    public static void updateInventoryRecordUnaudit(DynamicObject[] dataEntities) {
        List<Object[]> params = new ArrayList<>(dataEntities.length);
        for (DynamicObject bill : dataEntities) {
            DynamicObjectCollection fieldEntry = bill.getDynamicObjectCollection("fieldentry");
            for (DynamicObject row : fieldEntry) {
                String field = row.getString("field");
                if ("fa_card_real.headuseperson".equals(field)) {
                    long realCardId = row.getDynamicObject("realcard1").getLong("id");
                    String value = row.getString("beforevalue");
                    if (StringUtils.isNotEmpty(value) && !value.equals(" ")) {
                        long usePersonId = Long.parseLong(value);
                        Object[] param = {usePersonId, realCardId};
                        params.add(param);
                    }
                }
            }
        }
        if (!params.isEmpty()) {
            String sql = "update t_fa_inventory_record set fheadusepersonid = ? where frealcardid = ? and finventorystate = 'B'";
            DB.executeBatch(DBRoute.of("fa"), sql, params);
        }
    }

    /**
     * 判断变更字段中是否包含折旧调整项
     *
     * @return boolean
     */
    public static boolean checkChangeFieldInDepAdjust(DynamicObjectCollection fieldEntry) {
        // Each row's full "entity.field" string is checked against
        // FaChangeItem.SYS_INIT_DEPRE_ITEM; a null or empty entry gives false.
        if (fieldEntry == null || fieldEntry.isEmpty()) {
            return false;
        }
        for (DynamicObject entry : fieldEntry) {
            String field = entry.getString("field");
            if (FaChangeItem.SYS_INIT_DEPRE_ITEM.contains(field)) {
                return true;
            }
        }
        return false;
    }

}

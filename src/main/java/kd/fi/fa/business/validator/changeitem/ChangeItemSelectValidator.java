/*
 * Checks which asset change items a user has picked, always matching an item's number together
 * with its topic. The has methods scan a selected-items collection whose rows wrap the item under
 * fbasedataid. isDepreChangeItem and queryDepreChangeItem both rely on
 * FaChangeItem.SYS_INIT_DEPRE_ITEM, whose entries are topic.number strings. validate loads those
 * items, or takes them pre-loaded, and throws KDBizException when capitdate is chosen together
 * with accumdepre or depredamount.
 */
package kd.fi.fa.business.validator.changeitem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.constants.FaChangeItem;

/**
 * @description 变更项目选择校验类
 */
public class ChangeItemSelectValidator {
    /**
     * 判断变更项目中是否包含原始价值或者预留残值变更项目
     *
     * @param changeItems 所选变更项目
     * @return true: 存在变更项目(原始价值或者预留残值) false: 不存在
     */
    public static boolean hasOriginalChange(DynamicObjectCollection changeItems) {
        // Returns on the first matching row; an empty collection yields false.
        for (DynamicObject itemBody : changeItems) {
            DynamicObject item = itemBody.getDynamicObject("fbasedataid");
            String number = item.getString("number");
            String topic = item.getString("topic");
            // The number alone is not enough: an originalval or preresidualval item under a topic
            // other than fa_card_fin does not count.
            if (("originalval".equals(number) || "preresidualval".equals(number))
                    && "fa_card_fin".equals(topic)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 判断变更项目中是否包含 preusingamount 变更项目
     *
     * @param changeItems 所选变更项目
     * @return true: 存在变更项目(preusingamount) false: 不存在
     */
    public static boolean hasPreUsingAmountChange(DynamicObjectCollection changeItems) {
        for (DynamicObject itemBody : changeItems) {
            DynamicObject item = itemBody.getDynamicObject("fbasedataid");
            String number = item.getString("number");
            String topic = item.getString("topic");
            // As above, only preusingamount under the fa_card_fin topic counts.
            if ("preusingamount".equals(number) && "fa_card_fin".equals(topic)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 判断变更项目是否是折旧变更项目，即 折旧数据初始化变更项
     *
     * @param changeItem 变更项目
     * @return true 折旧数据初始化变更项
     */
    public static boolean isDepreChangeItem(DynamicObject changeItem) {
        String topic = changeItem.getString("topic");
        String number = changeItem.getString("number");
        // Builds the same topic.number form the set holds, e.g. topic fa_card_fin and number
        // accumdepre give fa_card_fin.accumdepre.
        String key = topic + "." + number;
        return FaChangeItem.SYS_INIT_DEPRE_ITEM.contains(key);
    }

    /**
     * 查询 折旧数据初始化变更项目
     *
     * @return 折旧数据初始化变更项目
     */
    public static DynamicObjectCollection queryDepreChangeItem() {
        // 查询 折旧数据初始化变更项目
        List<String> numbers = new ArrayList<>(FaChangeItem.SYS_INIT_DEPRE_ITEM.size());
        for (String item : FaChangeItem.SYS_INIT_DEPRE_ITEM) {
            // Keeps the text after the first dot, so fa_card_fin.accumdepre becomes accumdepre;
            // the topic part is dropped here and fixed to fa_card_fin in the filter instead.
            numbers.add(item.substring(item.indexOf('.') + 1));
        }
        QFilter filter = new QFilter("topic", "=", "fa_card_fin").and(new QFilter("number", "in", numbers));
        return QueryServiceHelper.query("fa_change_item", "id,number,topic", filter.toArray());
    }

    /**
     * 校验 选择的变更项目
     *
     * @param selectChangeItems 选择的变更项目
     * @param depreChangeItems  折旧数据初始化变更项
     */
    public static void validate(Set<Object> selectChangeItems, DynamicObjectCollection depreChangeItems) {
        // With nothing selected or no init items found there is nothing that can conflict, so the
        // method passes without checks.
        if (selectChangeItems.isEmpty() || depreChangeItems.isEmpty()) return;

        boolean hasCapitDateChangeItem = false;
        Set<String> notAllowChangeItems = new HashSet<>(depreChangeItems.size());
        //对选择中的折旧数据初始化项目进行分类汇总
        for (DynamicObject depreChangeItem : depreChangeItems) {
            Object id = depreChangeItem.get("id");
            // Matches by id, so selectChangeItems must hold ids of the same type as the queried id
            // column, otherwise contains never matches.
            if (selectChangeItems.contains(id)) {
                String number = depreChangeItem.getString("number");
                String topic = depreChangeItem.getString("topic");
                if ("capitdate".equals(number) && "fa_card_fin".equals(topic)) {
                    hasCapitDateChangeItem = true;
                } else {
                    // Any other selected init item is collected by number, but only accumdepre and
                    // depredamount lead to an error below.
                    notAllowChangeItems.add(number);
                }
            }
        }
        // 如果 选择的变更项目中 包含 资本化日期，则判断是否同时选择了 累计折旧/已折旧寿命其中一个，是，直接报错
        if (hasCapitDateChangeItem && !notAllowChangeItems.isEmpty()) {
            // accumdepre is tested first, so when both it and depredamount are chosen with
            // capitdate, the accumulated depreciation message is the one thrown.
            if (notAllowChangeItems.contains("accumdepre")) {
                throw new KDBizException(ResManager.loadKDString("资本化日期不能与累计折旧组合变更。", "ChangeItemSelectValidator_1", "fi-fa-business", new Object[0]));
            } else if (notAllowChangeItems.contains("depredamount")) {
                throw new KDBizException(ResManager.loadKDString("资本化日期不能与已折旧寿命组合变更。", "ChangeItemSelectValidator_2", "fi-fa-business", new Object[0]));
            }
        }
    }

    /**
     * Runs the query on every call; callers validating repeatedly can query once and use the
     * two-argument form.
     */
    public static void validate(Set<Object> selectChangeItems) {
        validate(selectChangeItems, queryDepreChangeItem());
    }
}

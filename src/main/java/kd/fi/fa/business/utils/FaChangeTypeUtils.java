/*
 * Classifies change-type and change-item data. Two predicates test whether a change type is
 * system-preset with a given number, one scans change items for two financial-card fields, and one
 * loads the change-item ids of the preset type numbered 0002 from fa_change_type.
 */
package kd.fi.fa.business.utils;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.fa.common.util.Fa;

public class FaChangeTypeUtils {

    private final static Log log = LogFactory.getLog(FaChangeTypeUtils.class);

    public static boolean isSystemPreDepreMethodChg4Workload(DynamicObject changeTypeObj) {
        if(changeTypeObj == null) {
            log.info("FaChangeTypeUtils_isSystemPreDepreMethodChg4Workload param changeTypeObj is null!");
            return false;
        }
        // Both conditions must hold, so a user-defined type that happens to use number 0001
        // returns false.
        boolean isSystem = changeTypeObj.getBoolean("issystem");
        String changeTypeNumber = changeTypeObj.getString("number");
        return isSystem && "0001".equals(changeTypeNumber);

    }

    /**
     * 判断变动项中是否包含财务卡片的累计折旧或已折旧额
     * @param changeItems
     */
    public static boolean changeItemOnlyCurPeriodBeginDay(DynamicObjectCollection changeItems){
        if(changeItems ==null || changeItems.isEmpty()){
            return false;
        }
        // Returns true on the first item from the fa_card_fin topic whose number is accumdepre or
        // depredamount. Items of other topics are ignored, and a null or empty collection gives
        // false.
        for (DynamicObject changeItem : changeItems) {
            String topic = changeItem.getString("topic");
            String number = changeItem.getString("number");
            if("fa_card_fin".equals(topic) &&
                    ("accumdepre".equals(number) || "depredamount".equals(number))){
                return true;
            }
        }

        return false;

    }

    /**
     * 判断是否是系统预置的特定的使用权资产变动类型
     * @param changeTypeObj 变动类型(DynamicObject)
     */
    public static boolean isSystemPreUsufructAssetsChg(DynamicObject changeTypeObj) {

        if(changeTypeObj == null) {
            log.info("FaChangeTypeUtils_isSystemPreUsufructAssetsChg param changeTypeObj is null!");
            return false;
        }

        boolean isSystem = changeTypeObj.getBoolean("issystem");
        String changeTypeNumber = changeTypeObj.getString("number");

        return isSystem && "0002".equals(changeTypeNumber);

    }

    /**
     * 内置的使用权资产变动类型中的变动项
     */
    public static Set<Long> getChangeItems4UsufructAssetsChg() {

        // Selecting the entry-level changeitem path yields one row per entry row of the matching
        // change type, so each row carries one change-item id.
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("fa_change_type", Fa.dot(new String[]{"changetypeentry", "changeitem"}),
                new QFilter[]{new QFilter("issystem", QCP.equals, true),
                        new QFilter("number", QCP.equals, "0002")});

        Set<Long> results = new HashSet<>();
        if (CollectionUtils.isNotEmpty(dynamicObjects)) {
            // The set drops duplicate item ids, and no matching change type leaves it empty.
            dynamicObjects.stream().forEach(t -> results.add(t.getLong(Fa.dot(new String[]{"changetypeentry", "changeitem"}))));
        }

        return results;
    }

}

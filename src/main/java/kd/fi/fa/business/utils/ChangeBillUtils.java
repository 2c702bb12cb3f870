/*
 * Classifies card change items by their "entity.field" key, answering whether an item permits
 * depreciation adjustment and whether it is a preset field. Both sets are filled once at class
 * load, from FaChangeItem.SYS_INIT_DEPRE_ITEM plus the real-card preset array, and each query is a
 * single set lookup.
 */
package kd.fi.fa.business.utils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import kd.fi.fa.business.constants.FaChangeItem;

public class ChangeBillUtils {

    @Deprecated
    private static String[] CAN_IS_ADJUSTDEPRE = new String[]{"fa_card_fin.preresidualval",
            "fa_card_fin.depremethod",
            "fa_card_fin.preusingamount",
            "fa_card_fin.originalval",
            "fa_card_fin.depredamount",
            "fa_card_fin.accumdepre",
            "fa_card_fin.isdepre",
            "fa_card_fin.capitdate",
            "fa_card_fin.adddeprerule"};

    @Deprecated
    private static String[] REAL_PRESET_FIELDS = new String[]{
            "fa_card_real.assetcat",
            "fa_card_real.headusedept",
            "fa_card_real.headuseperson",
            "fa_card_real.storeplace",
            "fa_card_real.realaccountdate",
            "fa_card_real.usestatus",
    };

    /**
     * Filled only in the static block, and read by canAdjustDepre.
     */
    private static final Set<String> canLsAdjustDepreFieldList = new HashSet<>();
    private static final Set<String> allPresetFieldList = new HashSet<>();

    static {
        // Must be filled before allPresetFieldList, because that set copies these entries.
        canLsAdjustDepreFieldList.addAll(FaChangeItem.SYS_INIT_DEPRE_ITEM);

        allPresetFieldList.addAll(canLsAdjustDepreFieldList);
        //实物预置字段全部放进去
        allPresetFieldList.addAll(Arrays.asList(REAL_PRESET_FIELDS));
    }

    /**
     * 判断该变卡项，是否可进行折旧调整
     */
    public static boolean canAdjustDepre(String changeItem) {
        // An exact, case-sensitive match against the set; null gives false, since HashSet accepts
        // a null probe.
        boolean result = canLsAdjustDepreFieldList.contains(changeItem);
        return result;
    }

    /**
     * 判断该变卡项，是不是预置字段之一
     */
    @Deprecated
    public static boolean isPresetField(String changeItem) {
        // True for depreciation-adjustable items and for the real-card fields in
        // REAL_PRESET_FIELDS.
        boolean result = allPresetFieldList.contains(changeItem);
        return result;
    }
    /**
     * 返回允许已折旧选择是否参与折旧调整的field
     */
    @Deprecated
    public static String[] getCanIsAdjustdepreArr() {
        // Hands out the array itself rather than a copy.
        return CAN_IS_ADJUSTDEPRE;
    }
}

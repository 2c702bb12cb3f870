/*
 * Names the change-item entity fa_change_item and its field keys. It also holds lists of
 * fa_card_fin field paths that decide which card fields a change bill may not adjust and when the
 * adjust-depreciation flag may be edited. The lists overlap: usemonth is editable for the flag but
 * is not a system-initialized item, while capitdate is system-initialized and forms the close
 * list.
 */
package kd.fi.fa.business.constants;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * List entries are entity.field strings, so callers must build that same form before a contains
 * check.
 */
public class FaChangeItem extends FaBase {
    /**
     * 变动项目实体标识
     */
    public static final String ENTITY_NAME = "fa_change_item";
    /**
     * 主题
     */
    public static final String TOPIC = "topic";
    /**
     * 字段
     */
    public static final String CHANGE_FIELD = "changefield";
    /**
     * 是否生成凭证
     */
    public static final String IS_GEN_VOUCHER = "isgenvoucher";
    /**
     * 是否变动
     */
    public static final String IS_CHANGE = "ischange";
    /**
     * 回显字段（只读，用于前台区分是否折旧/实物，根据实物财务显示或者清空，无数据库字段）
     */
    public static final String BACK_FIELD = "backfield";

    public static final String IS_DEPRE = "isdepre";
    /**
     * Key is preset, without the is prefix of the neighboring keys.
     */
    public static final String IS_PRESET = "preset";
    public static final String ENABLE = "enable";

    /**
     * 变动项目与变动字段
     */
    public static final String CHANGE_APPLY_KEY = "changeapplykey";

    /**
     * 不允许修改的系统初始化折旧项指标：变动单要调整财务卡片中【系统初始化折旧字段】，则提示不允许
     */
    public static final List<String> SYS_INIT_DEPRE_ITEM = Arrays.asList(
            "fa_card_fin.preresidualval",
            "fa_card_fin.depremethod",
            "fa_card_fin.preusingamount",
            "fa_card_fin.originalval",
            "fa_card_fin.depredamount",
            "fa_card_fin.accumdepre",
            "fa_card_fin.isdepre",
            "fa_card_fin.capitdate",
            "fa_card_fin.adddeprerule"
            );
    /**
     * 是否影响折旧可修改
     */
    public static final List<String> ENABLE_MODIFY_IS_ADJUST_DEPRE = Arrays.asList(
            "fa_card_fin.originalval",
            "fa_card_fin.preresidualval",
            "fa_card_fin.depremethod",
            "fa_card_fin.usemonth",
            "fa_card_fin.preusingamount",
            "fa_card_fin.depredamount",
            "fa_card_fin.accumdepre",
            "fa_card_fin.isdepre",
            "fa_card_fin.adddeprerule");
    /**
     * 是否影响折旧时，不可修改但要放开的字段，变动单跟卡片字段名称不一致
     * 打开字段
     */
    public static final List<String> IS_ADJUST_DEPRE_OPEN = Arrays.asList(
            "fa_card_fin.depredamount",
            "fa_card_fin.accumdepre");
    /**
     * 是否影响折旧时，不可修改但要放开的字段，变动单跟卡片字段名称不一致
     * 关闭字段
     */
    public static final List<String> IS_ADJUST_DEPRE_CLOSE = Collections.singletonList("fa_card_fin.capitdate");


}

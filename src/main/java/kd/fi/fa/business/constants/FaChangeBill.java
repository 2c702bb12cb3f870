/*
 * Names the entity keys and field keys of the asset change bill, so code reading or writing the
 * bill refers to fields by constant instead of literal. Keys cover header fields, the realentry,
 * finentry and fieldentry entries, and flattened header fields. The flattened fields are prefixed
 * m_ for the main financial card and o_ for the other, often split into bef, chg and aft values.
 * Several constants share one key string and so address the same field. The lists group
 * after-value and auto-fill keys for bulk handling.
 */
package kd.fi.fa.business.constants;

import java.util.Arrays;
import java.util.List;

/**
 * Static constants only; extending FaBiz also makes its inherited keys reachable through this
 * class.
 */
public class FaChangeBill extends FaBiz {
    /**
     * Same key that DefaultCheckTask.validate routes to checkChange.
     */
    public static final String ENTITYNAME = "fa_change_dept";
    /**
     * A separate entity key from ENTITYNAME; the suffix is part of the key string.
     */
    public static final String ENTITYNAME_NOUPDATEREALSTAT = "fa_change_dept_NoUpdateRealStat";
    /**
     * 来源单据类型
     */
    public static final String SOURCETYPE = "sourcetype";
    /**
     * 来源单据ID
     */
    public static final String SOURCE_ID = "sourceid";
    /**
     * 变动类型
     */
    public static final String CHANGETYPE = "changetype";
    /**
     * 变动事项
     */
    public static final String CHANGE_ITEM = "changeitem";
    /**
     * 变动日期
     */
    public static final String CHANGEDATE = "changedate";
    /**
     * 操作人
     */
    public static final String APPLIANTID = "appliantid";
    /**
     * 生成凭证标识
     */
    public static final String VOUCHER_FLAG = "voucherflag";
    /**
     * 凭证标识-无需生成
     */
    public static final String VOUCHER_FLAG_NO_NEED_VOUCHER = "A";
    /**
     * 凭证标识-待生成
     */
    public static final String VOUCHER_FLAG_TOVOUCHER = "B";
    /**
     * 凭证标识-已生成
     */
    public static final String VOUCHER_FLAG_VOUCHERED = "C";

    /**
     * Organization field on the bill header.
     */
    public static final String ORG = "org";
    /**
     * 备注
     */
    public static final String REMARK = "remark";

    /**
     * 变动类型明细
     */
    public static final String CHTYPEDETAIL = "chtypedetail";

    /**
     * 变动前卡片
     */
    public static final String BFRCHG = "bfrchg";
    /**
     * 变动后卡片
     */
    public static final String AFTCHG = "aftchg";

    /**
     * 变动前信息说明
     */
    public static final String BFRCHGDESC = "bfrchgdesc";
    /**
     * 变动后信息说明
     */
    public static final String AFTCHGDESC = "aftchgdesc";
    /**
     * 变动后的实物卡片
     */
    public static final String AFTREALCARD = "aftrealcard";
    /**
     * 变动前资产类别
     */
    public static final String BFRASSETCAT = "bfrassetcat";
    /**
     * 变动后资产类别
     */
    public static final String AFTASSETCAT = "aftassetcat";
    /**
     * 变动前资产状态
     */
    public static final String BFUSESTATUS = "bfusestatus";
    /**
     * 变动后资产状态
     */
    public static final String AFTUSESTATUS = "aftusestatus";

    /**
     * 变动前使用期间
     */
    public static final String BEFORE_PERIOD = "beforeperiod";
    /**
     * 变动后使用期间
     */
    public static final String AFTER_PERIOD = "afterperiod";

    /**
     * 变动后净值
     */
    public static final String AFT_NET_WORTH = "aftnetworth";

    /**
     * 变动后净额
     */
    public static final String AFT_NET_AMOUNT = "aftnetamount";


    /**
     * 变动后预计净残值
     */
    public static final String AFT_PRERESIDUAL_VAL = "aftpreresidualval";

    /**
     * 币别
     */
    public static final String CURRENCY = "currency";

    /**
     * Same key as FIN_ENTRY_ADJUST_DEPRE, which names it within finentry.
     */
    public static final String IS_ADJUSTDEPRE = "isadjustdepre";

    /**
     * Same key as FIN_ENTRY_BIZDATE.
     */
    public static final String BIZDATE = "bizdate";

    /**
     * Before and after financial-info keys, used as a pair.
     */
    public static final String BF_FIN_INFO = "bf_fin_info";
    public static final String AF_FIN_INFO = "af_fin_info";
    /**
     * Duplicates CHANGETYPE's key, so either constant addresses the same field.
     */
    public static final String CHANGE_TYPE = "changetype";


    /*
    单据头扁平化
     */

    public static final String REAL_ENTRY = "realentry";
    //财务信息
    public static final String FIN_ENTRY = "finentry";
    //变动字段
    public static final String FIELD_ENTRY="fieldentry";

    /**
     * Finentry keys reuse the header strings isadjustdepre and bizdate, while the fieldentry
     * equivalents carry a 1 suffix, e.g. isadjustdepre1 and bizdate1.
     */
    public static final String FIN_ENTRY_ADJUST_DEPRE="isadjustdepre";//是否调整折旧
    public static final String FIN_ENTRY_BIZDATE="bizdate";//审批日期
    /**
     * Most fieldentry keys end in 1 (realcard1, depreuse1, currency1, fincard1), which separates
     * them from the unsuffixed keys of finentry and realentry.
     */
    public static final String FIELD_ENTRY_REAL_CARD="realcard1";//实物卡片
    public static final String FIELD_ENTRY_REAL_CARD_MASTERID="realcardmasterid";//实物卡片主ID
    public static final String FIELD_ENTRY_CARD_NUMBER="assetnumber";//资产编码
    public static final String FIELD_ENTRY_DEPREUSE="depreuse1";//折旧用途
    public static final String FIELD_ENTRY_CURRENCY="currency1";//币别
    public static final String FIELD_ENTRY_BASE_CURRENCY="basecurrency1";//本位币
    public static final String FIELD_ENTRY_FIN_CARD="fincard1";//财务卡片
    /**
     * field, beforevalue and aftervalue together describe one changed field per row, and reason
     * goes with it.
     */
    public static final String FIELD_ENTRY_FIELD="field";//变动字段
    public static final String FIELD_ENTRY_BEFORE_VALUE="beforevalue";//变动前
    public static final String FIELD_ENTRY_AFTER_VALUE="aftervalue";//变动后
    public static final String FIELD_ENTRY_REASON="reason";//原因
    public static final String FIELD_ENTRY_IS_ADJUSTDEPRE="isadjustdepre1";//是否调整折旧
    public static final String FIELD_ENTRY_BIZDATE="bizdate1";//审批日期
    public static final String FIELD_ENTRY_CHANGE_MODE="changemode";//变动方式
    public static final String FIELD_ENTRY_DELETE_MODE="deletemode";//减少方式
    public static final String FIELD_ENTRY_ADD_MODE="addmode";//增加方式
    /**
     * Unsuffixed finentry keys; currency equals the header CURRENCY key.
     */
    public static final String FIELD_FINENTRY_FINCARD="fincard";//财务信息
    public static final String FIELD_FINENTRY_CURRENCY="currency";//币别
    public static final String FIELD_FINENTRY_DEPREUSE="depreuse";//折旧用途



    /**
     * Realentry's realcard is unsuffixed, unlike fieldentry's realcard1.
     */
    public static final String FIELD_REALENTRY_REALCARD="realcard";//实物卡片
    /**
     * Same key as AFTREALCARD.
     */
    public static final String FIELD_REALENTRY_AFTER_REALCARD="aftrealcard";//实物卡片

    /**
     * Keys of the main and other change-bill entries.
     */
    public static final String KEY_MAIN_CHANGEBILL_ENTITY = "main_changebillentry";
    public static final String KEY_OTHER_CHANGEBILL_ENTITY = "other_changebillentry";
    /**
     * Key strings are the lower-case forms of their constant names.
     */
    public static final String BOTP_PUSH="botppush";
    public static final String PUSH_FIN_VALUE_INCREMENT="pushfinvalueincrement";

    /**
     * 主财务卡片字段
     */

    public static final String MAIN_REAL_CARD="m_realcard";//主实物卡片
    /**
     * Flattened main-card keys all start with m_; the OTHER_ counterparts below use o_ with the
     * same suffix.
     */
    public static final String MAIN_FIN_CARD="m_fincard";//主财务卡片
    public static final String MAIN_REASON="m_reason";//主原因
    public static final String MAIN_IS_ADJUST_DEPRE="m_isadjustdepre";//主是否调整折旧
    public static final String MAIN_BIZ_DATE="m_bizdate";//主审批日期
    public static final String MAIN_CHANGE_MODE="m_changemode";//主变动方式
    public static final String MAIN_DELETE_MODE="m_deletemode";//主减少方式
    public static final String MAIN_ADD_MODE="m_addmode";//主增加方式
    public static final String MAIN_DEPREUSE="m_depreuse";//主折旧用途

    /**
     * 另一财务卡片的字段
     */

    public static final String OTHER_IS_ADJUST_DEPRE="o_isadjustdepre";//另一是否调整折旧
    /**
     * o_ counterparts of the main-card keys; o_fincard follows further down.
     */
    public static final String OTHER_REAL_CARD="o_realcard";//另一实物卡片
    public static final String OTHER_DEPREUSE="o_depreuse";//另一折旧用途
    public static final String OTHER_REASON="o_reason";//另一原因
    public static final String OTHER_BIZ_DATE="o_bizdate";//另一审批日期
    public static final String OTHER_CHANGE_MODE="o_changemode";//另一变动方式
    public static final String OTHER_DELETE_MODE="o_deletemode";//另一减少方式
    public static final String OTHER_ADD_MODE="o_addmode";//另一增加方式

    /**
     * 主/另一财务卡片的总计划金额及币别
     */
    public static final String MAIN_ORIGINALVAL_TP="m_originalval_tp";//财务卡片原值（总计划）
    /**
     * The _tp suffix marks the total-plan amounts named in the labels.
     */
    public static final String MAIN_ACCUMDEPRE_TP="m_accumdepre_tp";//累计折旧（总计划）
    public static final String MAIN_DECVAL_TP="m_decval_tp";//减值准备（总计划）
    public static final String MAIN_CURRENCY="m_currency";//币别
    public static final String MAIN_BASECURRENCY="m_basecurrency";//本位币


    /**
     * Other-card total-plan amounts and currencies, mirroring the m_ keys above.
     */
    public static final String OTHER_ORIGINALVAL_TP="o_originalval_tp";//财务卡片原值（总计划）
    public static final String OTHER_ACCUMDEPRE_TP="o_accumdepre_tp";//累计折旧（总计划）
    public static final String OTHER_DECVAL_TP="o_decval_tp";//减值准备（总计划）
    public static final String OTHER_CURRENCY="o_currency";//币别
    public static final String OTHER_BASECURRENCY="o_basecurrency";//本位币
    public static final String OTHER_FINCARD="o_fincard";//另一张财务卡片

    /****
     * 原值
     */
    public static final String MAIN_BEF_ORIGINAL_VAL = "m_bef_originalval";//原值
    /**
     * Per the label, after value is before value plus increment, e.g. before 1000 and increment
     * 200 give an after value of 1200.
     */
    public static final String MAIN_ORIGINAL_VAL_CHG = "m_originalval_chg";//原值(增量)
    public static final String MAIN_AFT_ORIGINAL_VAL = "m_aft_originalval";//变动后原值(原值+原值增量)

    /**
     * The same bef, chg and aft triple for the other card.
     */
    public static final String OTHER_BEF_ORIGINAL_VAL = "o_bef_originalval";//原值
    public static final String OTHER_ORIGINAL_VAL_CHG = "o_originalval_chg";//原值(增量)
    public static final String OTHER_AFT_ORIGINAL_VAL = "o_aft_originalval";//变动后原值(原值+原值增量)



    /*****
     * 使用月份
     */
    public static final String MAIN_BEF_USEMONTH = "m_bef_usemonth";//使用月份
    /**
     * Use months have before and after keys but no increment key.
     */
    public static final String MAIN_AFT_USEMONTH = "m_aft_usemonth";//使用月份(变动后)

    public static final String OTHER_BEF_USEMONTH = "o_bef_usemonth";//使用月份
    public static final String OTHER_AFT_USEMONTH = "o_aft_usemonth";//使用月份(变动后)


    /***
     * 已使用工作总量
     */
    public static final String MAIN_BEF_PREUSINGAMOUNT="m_bef_preusingamount";
    /**
     * Other-card counterpart of the main before-amount key.
     */
    public static final String OTHER_BEF_PREUSINGAMOUNT="o_bef_preusingamount";

    /***
     * 已折旧工作总量(变动后)
     */
    public static final String MAIN_AFT_PREUSINGAMOUNT="m_aft_preusingamount";
    /**
     * These strings equal MAIN_AFT_PRE_USING_AMOUNT and OTHER_AFT_PRE_USING_AMOUNT declared
     * further down.
     */
    public static final String OTHER_AFT_PREUSINGAMOUNT="o_aft_preusingamount";


    /**
     * Twelve after-value keys, six fields in both m_ and o_ form: originalval, preresidualval,
     * preusingamount, depredamount, accumdepre and netresidualvalrate. Some entries are literals
     * equal to constants defined later. Arrays.asList gives a fixed-size list, so add and remove
     * throw UnsupportedOperationException.
     */
    public static final List<String> AFT_FIN_CARRY_FIELDS = Arrays.asList(MAIN_AFT_ORIGINAL_VAL, "m_aft_preresidualval",OTHER_AFT_ORIGINAL_VAL,"o_aft_preresidualval",MAIN_AFT_PREUSINGAMOUNT,OTHER_AFT_PREUSINGAMOUNT,"m_aft_depredamount","o_aft_depredamount","m_aft_accumdepre","o_aft_accumdepre"
            ,"m_aft_netresidualvalrate","o_aft_netresidualvalrate");

    /**
     * Unprefixed card field names; compared with AFT_FIN_CARRY_FIELDS, they lack accumdepre and
     * netresidualvalrate.
     */
    public static final List<String> AUTO_FILL_FIN_FIELDS = Arrays.asList("originalval", "preresidualval", "preusingamount","depredamount");

    /**
     * 主财务卡片-变动后工作量单位
     */
    public static final String MAIN_AFT_UNIT = "m_aft_unit";

    /**
     * Source types are held as the strings "1", "3" and "4", so a contains check needs a String;
     * an Integer never equals them.
     */
    public static final List<String> IGNORE_SOURCE_TYPE = Arrays.asList("1", "3", "4");

    /**
     * 主财务卡片-变动后成本中心
     */
    public static final String MAIN_AFT_COST_CENTER = "m_aft_costcentrer";

    /**
     * 主财务卡片-变动后对应部门
     */
    public static final String MAIN_AFT_FIN_COST_CENTER = "m_aft_fincostcenter";

    /**
     * 另一财务卡片-变动后对应部门
     */
    public static final String OTHER_AFT_FIN_COST_CENTER = "o_aft_fincostcenter";

    /**
     * 主财务卡片-变动后利润中心
     */
    public static final String MAIN_AFT_PROFIT_CENTER = "m_aft_profitcenter";

    /**
     * 另一财务卡片-变动后利润中心
     */
    public static final String OTHER_AFT_PROFIT_CENTER = "o_aft_profitcenter";

    /******
     * 变动前累计折旧
     */
    public static final String MAIN_BEF_ACCUM_DEP = "m_bef_accumdepre";//变动前累计折旧额
    /**
     * Accumulated depreciation uses the same bef, chg and aft triple as original value.
     */
    public static final String MAIN_ACCUM_DEP_CHG = "m_accumdepre_chg";//累计折旧额增量
    public static final String MAIN_AFT_ACCUM_DEP = "m_aft_accumdepre";//累计折旧额(变动后)


    /**
     * The triple for the other card.
     */
    public static final String OTHER_BEF_ACCUM_DEP = "o_bef_accumdepre";//变动前累计折旧额
    public static final String OTHER_ACCUM_DEP_CHG = "o_accumdepre_chg";//累计折旧额增量
    public static final String OTHER_AFT_ACCUM_DEP = "o_aft_accumdepre";//累计折旧额(变动后)

    /***
     *变动后折旧/工作量法金额
     */

    public static final String MAIN_AFT_DEP_AMOUNT = "m_aft_depredamount";
    /**
     * Same key as the literal o_aft_depredamount in AFT_FIN_CARRY_FIELDS.
     */
    public static final String OTHER_AFT_DEP_AMOUNT = "o_aft_depredamount";
    /**
     * 主财务卡片-变动后工作量单位
     */
    public static final String MAIN_AFT_WORK_LOAD_UNIT = "m_aft_workloadunit";

    /**
     * 另一财务卡片-变动后工作量单位
     */
    public static final String OTHER_AFT_WORK_LOAD_UNIT = "o_aft_workloadunit";

    /**
     * 主财务卡片-变动后已折旧工作量
     */
    public static final String MAIN_AFT_PRE_USING_AMOUNT = "m_aft_preusingamount";

    /**
     * 另一财务卡片-变动后已折旧工作量
     */
    public static final String OTHER_AFT_PRE_USING_AMOUNT = "o_aft_preusingamount";

    /**
     * 主财务卡片-变动前单位
     */
    public static final String MAIN_BEF_ASSET_UNIT = "m_bef_assetunit";

    /**
     * 主财务卡片-变动后单位
     */
    public static final String MAIN_AFT_ASSET_UNIT = "m_aft_assetunit";
    /**
     * 是否关联生成的变动单
     */
    public static final String IS_LINKED_CHANGE = "islinkedchange";
}

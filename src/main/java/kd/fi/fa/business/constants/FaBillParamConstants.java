/*
 * Holds string keys under which fixed-asset parameters are read; each constant is only a key, and
 * the value stored under it decides behavior elsewhere.
 */
package kd.fi.fa.business.constants;

/**
 * Only static final String keys, no instance state.
 */
public class FaBillParamConstants {


    /**
     * Key is the camel-case form of its constant name, unlike the dotted lower-case keys below,
     * and must be used exactly as written.
     */
    public static final String ENABLE_HETEROGENEOUS_SYS_DATA_MIGRATE_CONNECTION_IMPL_SERVICE_CLOUD = "enableHeterogeneousSysDataMigrateConnectionImplServiceCloud";

    /**
     * 启用平台线程池参数
     */
    public static final String ENABLE_PLATFORM_THREAD_POOL = "enableplatformthreadpool";

    /**
     * Dotted key; it is used as the whole string, dots included.
     */
    public static final String SPLIT_CURRENTPERIOD_ENABLE = "split.currentperiod.enable";
    /**
     * 是否启用 业务当前期间提示模式
     * 禁用（0）/仅提示（1）/必须先关账才能调整以前期间业务事项（2）
     */
    public static final String CURPERIOD_BIZ_PROMPTING_MODE = "currentperiod.biz.prompting.mode";

    /**
     * 账簿参数 是否GenChangeBill2botp
     */
    public static final String GEN_CHANGE_BILL_FOR_BOTP = "genChangeBillForBOTP";

    /**
     * 启用同型号变动时的变动类型明细
     */
    public static final String UPGRADE_BUSY_CHG_TYPEDETAIL = "fa_upgrade_busy_chg_typedetail";
    /**
     *系统参数：减值准备的折旧预测不考虑预计净残值率
     */
    public static final String DEPREFORECAST_DEPREEND_SHOWLASTDATA = "depreforecast.depreend.showlastdata";
    /**
     *系统参数：租赁的折旧预测不考虑日折算折旧记录
     */
    public static final String NO_LEASE_CARD_WITH_DAY_DEPRE = "NO_LEASE_CARD_WITH_DAY_DEPRE";
    /**
     * 系统参数：折旧预测，折旧率为0时候是否显示数据
     */
    public static final String DEPREFORECAST_ZERO_SHOW = "depreforecast.zero.show";
    /**
     * 变动单列表显示范围默认值
     */
    public static final String CHANGEBILL_LIST_DEFAULT_RANGE = "changebill.list.default.range";
    /**
     *系统参数：工作量法折旧预测
     */
    public static final String DEPREFORECAST_SHOW_WORKLOAD = "depreforecast.show.workload";

    /**
     * Key keeps its mixed case as written.
     */
    public static final String CLOSE_MQ_DEPRE_2SYN = "closeMQdepre2syn";
    /**
     * 允许修改卡片时，允许资产类别不同
     */
    public static final String ALLOW_ASSET_CAT_DIFFERENT = "allowAssetCatDifferent";
}

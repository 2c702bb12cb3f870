/*
 * Keys for the transfer bill. ENTITYNAME and ENTITYNAME_IN name two entities, and the fields split
 * into a plain transfer-out set and an in-prefixed transfer-in set. Value keys further down, such
 * as originalval, networth, netamount, decval and preresidualval, share strings with FaFinCard,
 * while TOTAL_DEPRE uses "totaldepre" where FaFinCard uses "accumdepre". UNIT is "measurement"
 * here, but "measureunit" in FaClearBill and "unit" in FaEnginnering.
 */
package kd.fi.fa.business.constants;

/**
 * 调拨单——基础信息
 *
 */
public class FaDispatchBill extends FaBiz {
    /**
     * Field keys carry no entity prefix, so whether they are read from ENTITYNAME or ENTITYNAME_IN
     * depends on the entity name the caller uses.
     */
    public static final String ENTITYNAME = "fa_dispatch";
    public static final String ENTITYNAME_IN = "fa_dispatch_in";
    public static final String DISPATCH_ENTRY = "dispatchentry"; //调出卡片信息分录
    /**
     * ORG and INORG, and ASSETUNIT and INASSETUNIT, are separate fields. Code that fills the
     * receiving side must use the in-prefixed constants.
     */
    public static final String ORG = "org"; //调出_财务组织
    public static final String ASSETUNIT = "assetunit"; //调出_资产组织
    public static final String REMARK = "remark"; //调出_备注
    public static final String CHANGEMODE = "changemode"; //调出_业务模式
    public static final String DISPATCH_QTY = "dispatchqty"; //调出_数量
    public static final String DISPATCH_FARE = "dispatchfare"; //调出_运费
    public static final String DISPATCH_DATE = "dispatchdate"; //调出_日期
    public static final String APPLIANT = "appliant"; //调出_申请人
    public static final String OUTUSER = "outuser"; //调出_调出负责人
    /**
     * Apart from the two organization keys, the receiving side's currency and rate keys carry no
     * in prefix in their values.
     */
    public static final String INORG = "inorg"; //调入_财务组织
    public static final String INASSETUNIT = "inassetunit"; //调入_资产组织
    public static final String CURRENCY = "currency"; //调入_原币币别
    public static final String CURRENCYRATE= "currencyrate"; //调入_汇率
    /**
     * 计量单位
     */
    public static final String UNIT = "measurement";
    /**
     * 资产使用人
     */
    public static final String IN_ASSETS_USER = "inassetsuser";

    /**
     * 资产使用部门
     */
    public static final String IN_USE_DEPT = "inusedept";

    /**
     * 资产管理部门
     */
    public static final String IN_MGT_DEPT = "inmgtdept";

    /**
     * 所属成本中心
     */
    public static final String IN_COST_CENTER = "incostcentrer";
    /**
     * 实物变动类型
     */
    public static final String DISPATCHTYPE = "dispatchtype";
    /** 以前调拨 */
    public static final String EVALUATE = "evaluate";

    /**
     * 币种（实物卡片）
     */
    public static final String DETAILCURRENCY = "detailcurrency";

    /**
     * 存放地点
     */
    public static final String INSTOREPLACE = "instoreplace";

    /**
     * 使用状态
     */
    public static final String INUSESTATUS = "inusestatus";

    /**
    * 原值
    */
    public static final String ORIGINAL_VAL = "originalval";

    /**
     * 累计折旧
     */
    public static final String TOTAL_DEPRE = "totaldepre";

    /**
     * 账面价值
     */
    public static final String NET_WORTH = "networth";

    /**
     * 净值
     */
    public static final String NET_AMOUNT = "netamount";

    /**
     * 减值准备
     */
    public static final String DEC_VAL = "decval";

    /**
     * 预计残净值
     */
    public static final String PRE_RESIDUAL_VAL = "preresidualval";


    /**
     * 调出财务卡片
     */
    public static final String OUT_FIN_CARD = "outfincard";

    /**
     *利润中心
     */
    public static final String PROFIT_CENTER = "profitcenter";
}

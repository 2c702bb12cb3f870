/*
 * Keys for the engineering bill. It has header fields, a value change entry, an added entry, and a
 * conversion-to-fixed-asset entry with its change_ and bef_ keys. IEP_ENTITYNAME names a separate
 * purchase bill entity inside the same class. PRODUCT_LINE, COST_CENTER and PROFIT_CENTER use the
 * same strings as the copy keys in FaDepreSplitDetail.
 */
package kd.fi.fa.business.constants;

/**
 * It extends FaBill, while the clearance and transfer classes extend FaBiz.
 */
public class FaEnginnering extends FaBill {
    public static final String ENTITYNAME = "fa_engineeringbill";
    public static final String BILLNO = "billno";
    public static final String ASSETUNIT = "assetunit";
    public static final String ORG = "org";
    /**
     * BUSINESSDATE ("businessdate") and BIZDATE ("bizdate") are separate fields.
     */
    public static final String BUSINESSDATE = "businessdate";
    public static final String BUILDWAY="buildway";
    public static final String REMARK= "remark";
    public static final String ASSETCAT = "assetcat";
    /**
     * ASSETNAME, NEW_ASSETNAME and CHANGE_ASSETNAME are three distinct keys, so a name read under
     * one is not found under the others.
     */
    public static final String ASSETNAME = "assetname";
    /**
     * 计量单位
     */
    public static final String UNIT = "unit";

    /**
     * 数量１变更后数量
     */
    public static final String ASSETQTY = "assetqty";

    /**
     * 数量２变更前数量
     */
    public static final String ASSETQTYCREATE ="assetqtycreate";

    /**
     * 产品型号
     */
    public static final String MODEL = "model";

    /**
     * 存放地点
     */
    public static final String STOREPLACE = "storeplace";

    /**
     * 使用部门
     */
    public static final String USEDEPARTMENT = "usedepartment";

    /**
     * 业务类型
     */
    public static final String BUSINESSTYPE = "businesstype";

    /**
     * 本位币
     */
    public static final String BASECURRENCY = "basecurrency";

    /**
     * 价值变动明细
     */
    public static final String ASSETSENTRY = "assetsentry";
    /**
     * 供应商
     */
    public static final String SUPPLIER = "supplier";
    /**
     * 合同金额
     */
    public static final String CONSTRACTAMOUNT = "constractamount";
    /**
     * 材料暂估金额
     */
    public static final String MATERIALAMOUNT = "materialamount";
    /**
     * 设备暂估金额
     */
    public static final String EQUIPMENTAMOUNT = "equipmentamount";
    /**
     * 其他暂估金额
     */
    public static final String OTHERAMOUNT = "otheramount";
    /**
     * 金额合计
     */
    public static final String TOTALAMOUNT = "totalamount";
    /**
     * 说明
     */
    public static final String ENTRYREMARK = "entryremark";
    /**
     * ASSETSENTRYADD is a separate entry from ASSETSENTRY and ASSETSENTRYCHANGE, so rows are
     * written to each one on its own.
     */
    public static final String ASSETSENTRYADD = "assetsentryadd";
    /**
     * 工程项目
     */
    public static final String BDPROJECT = "dproject";
    /**
     * TARGET and CHANGE_TARGET are separate fields, as are BDPROJECT ("dproject") and
     * CHANGE_BDPROJECT.
     */
    public static final String TARGET = "target";
    /**
     * 本次转固金额
     */
    public static final String ORIGINALVAL = "originalval";

    //定向转让
    public static final String NEW_ASSETCAT = "new_assetcat";
    /**
     * Each new_ key mirrors a plain key with a new_ prefix. For example, NEW_ASSETQTY is
     * "new_assetqty" against ASSETQTY "assetqty", so plain and new values stay in separate fields.
     * NEW_ADDASSETQTYCREATE breaks this, because its value "addassetqtycreate" has no prefix.
     */
    public static final String NEW_ASSETNAME = "new_assetname";
    public static final String NEW_UNIT = "new_unit";
    public static final String NEW_ASSETQTY = "new_assetqty";
    public static final String NEW_MODEL = "new_model";
    public static final String NEW_STOREPLACE = "new_storeplace";
    public static final String NEW_USEDEPARTMENT = "new_usedepartment";
    /**
     * 资产管理部门
     */
    public static final String MGT_DEPT = "mgtdept";
    /**
     * 新增数量
     */
    public static final String NEW_ADDASSETQTYCREATE ="addassetqtycreate";
    /**
     * 转固分录
     */
    public static final String ASSETSENTRYCHANGE = "assetsentrychange";
    /**
     * 变更工程项目
     */
    public static final String CHANGE_BDPROJECT = "change_bdproject";
    /**
     * 变更固定资产科目
     */
    public static final String CHANGE_TARGET = "change_target";
    /**
     * 实物卡片ID
     */
    public static final String REALCARDID = "realcardid";
    /**
     * 数量１变更后单位
     */
    public static final String CHANGE_UNIT = "change_unit";
    /**
     * 变更单号
     */
    public static final String CHANGE_BILLNO = "change_billno";
    /**
     * 变更资产名称
     */
    public static final String CHANGE_ASSETNAME = "change_assetname";
    /**
     * 变更前原值
     */
    public static final String BEF_ORIGINALVAL = "bef_originalval";
    /**
     * 变更前净残值
     */
    public static final String BEF_PRERESIDUALVAL = "bef_preresidualval";
    /**
     * 变更原值
     */
    public static final String CHANGE_ORIGINALVAL = "change_originalval";
    /**
     * 变更净残值
     */
    public static final String CHANGE_PRERESIDUALVAL = "change_preresidualval";
    /**
     * 变更原因
     */
    public static final String REASON = "reason";
    /**
     * 启用本期调整折旧
     */
    public static final String ISADJUSTDEPRE = "isadjustdepre";
    /**
     * 生产日期
     */
    public static final String BIZDATE = "bizdate";
    /**
     * 财务卡片ID
     */
    public static final String REALID = "realid";
    /**
     * 财务卡片ID
     */
    public static final String FINCARDID = "fincardid";





    /**
     * 申购单的ENTITYNAME
     */
    public static final String IEP_ENTITYNAME = "fa_purchasebill_iep";

    /**
     * 产品线
     */
    public static final String PRODUCT_LINE = "productline";

    /**
     * 成本中心
     */
    public static final String COST_CENTER = "costcentrer";

    /**
     * 利润中心
     */
    public static final String PROFIT_CENTER = "profitcenter";
}

/*
 * Holds the string keys that name the clearance bill entity, its clearance application entity and
 * the header, entry and card fields that other code reads or writes on them. Each value must equal
 * the identifier it names in the entity definition, so changing a value changes which field every
 * user of the constant touches. The class extends FaBiz, so keys declared there are also reachable
 * through it. Several values repeat keys declared in other classes of this package, for example
 * "depredamount" in FaFinCard.
 */
package kd.fi.fa.business.constants;

/**
 * 清理单——基础信息
 *
 */
public class FaClearBill extends FaBiz {
    /**
     * ENTITYNAME_CLEAR, ENTITYNAME_CLEARAPPLY and CLEARENTRY_ENTITY are three different entity
     * names, so a query must use the one that matches the form it loads.
     */
    public static final String ENTITYNAME_CLEAR = "fa_clearbill";
    public static final String ENTITYNAME_CLEARAPPLY = "fa_clearapplybill";
    public static final String CLEARENTRY_ENTITY = "fa_clearentry_entity";
    public static final String BILLNO = "billno";
    public static final String SOURCEBILL_ID = "srcbill";
    // 清理来源
    public static final String CLEAR_SOURCE = "clearsource";
    // 清理日期
    public static final String CLEARDATE = "cleardate";
    //清理期间
    public static final String CLEARPERIOD = "clearperiod";
    public static final String ORG = "org";
    public static final String ASSETUNIT = "assetunit";
    public static final String CHANGEMODE = "changemode";
    public static final String REASON = "reason";
    public static final String HANDLER = "handler";
    public static final String HAS_VOUCHER = "hasvoucher";
    /**
     * CLEAR_APPLY and APPLY_ENTRY point at the application bill and its entry, and are distinct
     * from CLEAR_ENTRY and ENTRY on the clearance bill itself.
     */
    public static final String CLEAR_APPLY = "clrapplybill";
    public static final String IS_GENCLEARBILL = "isgenclearbill";

    // 清理单分录
    public static final String ASSETBOOK = "assetbook";
    public static final String PERIOD = "period";
    public static final String FID_ENTITY = "fid";
    /**
     * CLEAR_ENTRY ("detail_entry") and ENTRY ("entry") are separate entry keys, so rows written
     * under one are not found under the other.
     */
    public static final String CLEAR_ENTRY = "detail_entry";
    public static final String APPLY_ENTRY = "clrapplybill_entry";
    public static final String NUMBER = "number";
    public static final String ASSETNAME = "assetname";
    public static final String DEPREUSE = "depreuse";
    public static final String CLEARQTY = "clearqty";
    public static final String CLEARFARE = "clearfare";
    public static final String CLEARINCOME = "clearincome";
    public static final String DECVAL = "decval";
    public static final String BASECURRENCY = "basecurrency";
    public static final String ASSETVALUE = "assetvalue";
    public static final String ADDUPDEPRE = "addupdepre";
    public static final String NETAMOUNT = "netamount";
    public static final String PRERESIDUALVAL = "preresidualval";

    public static final String ENTRY = "entry";
    public static final String MODEL = "model";
    public static final String UNIT = "measureunit";
    public static final String ASSETQTY = "assetqty";
    public static final String REMARK = "remark";

    /**
     * FINCARD, REALCARD and REAL_CARD_MASTERID are separate keys. REAL_CARD_MASTERID uses the same
     * string as FaFinCard.REAL_CARD_MASTERID.
     */
    public static final String FINCARD = "fincard";
    public static final String REALCARD = "realcard";
    public static final String REAL_CARD_MASTERID = "realcardmasterid";
    public static final String BACK_REAL_CARD = "backrealcard";


    /**
     * ISCLEARALL and CLEARRATE sit beside CLEARQTY as separate fields, so each of them has to be
     * read on its own.
     */
    public static final String ISCLEARALL = "isclearall";
    public static final String CLEARRATE = "clearrate";
    public static final String BIZDATE = "bizdate";

    //折旧补提额
    public static final String CLR_DEPRED_AMOUNT = "depredamount";

    public static final String COMP_FIELDS_V = "compfieldsv";


    /**
     * 是否按月调整月折旧
     */
    public static final String FISADJUSTDEPRE = "isadjustdepre";

    /**
     * 按月调整月折旧本位币
     */
    public static final String MONTHADJUSTDEPREFORCUR = "monthadjustdepreforcur";

    /**
     * 清理方式
     */
    public static final String CLEARMETHOD = "clearmethod";

    /**
     * 终止租赁负债
     */
    public static final String LEASEDEBTORIGIN = "leasedebtorigin";

    /**
     * 租赁负债现值
     */
    public static final String LEASEDEBTPRESENT = "leasedebtpresent";

    /**
     * 未确认融资费用
     */
    public static final String NOCONFIRMFINCOST = "noconfirmfincost";

    /**
     * 利润中心
     */
    public static final String PROFIT_CENTER = "profitcenter";

    /**
     * 折旧规则
     */
    public static final String DEPRE_RULE = "deprerule";

}

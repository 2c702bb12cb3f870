/*
 * Holds the string keys of the asset split bill: its entity names, its toolbar button keys, its
 * header fields, the fields of the entry for cards before the split and of the entry for cards
 * after it, and the keys of the split card guide. Code reads and writes bill data only through
 * these strings, so each value must match the field key in the entity model exactly. Most
 * before-split keys start with bef_ and most after-split keys with aft_, but several keys in both
 * groups have no prefix. Two pairs of letter codes give the stored values of the split type and
 * business type fields.
 */
package kd.fi.fa.business.constants;

/**
 * 资产拆分单
 *
 */
public class FaSplitCardBill extends FaBiz {

	/**
	 * Key of the split bill entity itself; ENTITYNAME_SPLITSECLE beside it is the key of the
	 * fa_splitscale entity.
	 */
	public static final String ENTITYNAME = "fa_assetsplitbill";
	public static final String ENTITYNAME_SPLITSECLE = "fa_splitscale";

	/** 按照平均值拆分 */
	public static final String BTN_AVG_SPLIT = "avg_split";
	/** 按照比例拆分 */
	public static final String BTN_SCALE_SPLIT = "scale_split";

	public static final String BILLNO = "billno";

	public static final String ORG = "org";

	public static final String SPLIT_REALCARD = "split_realcard";

	public static final String SPLITDATE = "splitdate";
	public static final String SPLITPERIOD = "splitperiod";

	public static final String APPLIANT = "appliant";

	public static final String SPLITQTY = "splitqty";

	public static final String SPLITTYPE = "splittype";//拆分方式

	/**
	 * SPLIT_TYPE_A and SPLIT_TYPE_B are the only values declared here for the field named by
	 * SPLITTYPE.
	 */
	public static final String SPLIT_TYPE_A = "A";//增加原值&增加累计折旧
	public static final String SPLIT_TYPE_B = "B";//增加原值&保留累计折旧

	public static final String SPLITRATE = "splitrate";//拆分比例

	public static final String BIZ_TYPE = "biztype";//业务类型

	/**
	 * These codes for the field named by BIZ_TYPE reuse the letters A and B of the split type
	 * codes, so compare a stored code only against the constants of its own field.
	 */
	public static final String BIZ_TYPE_PART_SPLIT = "A";//部分拆分
	public static final String BIZ_TYPE_ALL_SPLIT = "B";//全部拆分

	public static final String IS_AVG_SPLIT = "isavgsplit";//是否均分计算折旧

	public static final String IS_AUTO_CARRY = "isautocarry";//是否自动进位整个月折旧

	public static final String IS_MANUAL_CODE = "ismanualcode";//是否手动录入使用分录条码

	public static final String VOUCHER_FLAG = "voucherflag";//是否凭证生成信息

	public static final String REMARK = "remark";

	/**
	 * BEF_SPLITENTRY names the entry for cards before the split, and the keys down to
	 * BEF_CHANGE_MODE are its fields. BEF_REALCARD and BEF_REAL_CARD_MASTERID have no bef_ prefix,
	 * so look them up through these constants rather than by building prefixed names.
	 */
	public static final String BEF_SPLITENTRY = "assetsplitentry";
	public static final String BEF_REALCARD = "realcard";
	public static final String BEF_DEPREUSE = "bef_depreuse";
	public static final String BEF_REAL_CARD_MASTERID = "realcardmasterid";
	public static final String BEF_UNIT = "bef_unit";
	public static final String BEF_ASSETAMOUNT = "bef_assetamount";
	public static final String BEF_FINCARD = "bef_fincard";
	public static final String BEF_BASECURRENCY = "bef_basecurrency";
	public static final String BEF_ORIGINALVAL = "bef_originalval";
	public static final String BEF_ACCUMDEPRE = "bef_accumdepre";
	public static final String BEF_ADDUPYYEARDEPRE = "bef_addupyeardepre";
	public static final String BEF_DECVAL = "bef_decval";
	public static final String BEF_PRERESIDUALVAL = "bef_preresidualval";
	public static final String BEF_NETWORTH = "bef_networth";
	public static final String BEF_NETAMOUNT = "bef_netamount";
	public static final String BEF_ORIGINALAMOUNT = "bef_originalamount";
	public static final String BEF_INCOMETAX = "bef_incometax";
	public static final String BEF_MONTHORIGVALCHG = "bef_monthorigvalchg";
	public static final String BEF_YEARORIGVALCHG = "bef_yearorigvalchg";
	public static final String BEF_MONTHDEPRE = "bef_monthdepre";
	public static final String BEF_MONTHDEPRECHG = "bef_monthdeprechg";
	public static final String BEF_PARTCLEARDEPRE = "bef_partcleardepre";
	public static final String BEF_BAKREALCARD = "bef_bakrealcard";
	public static final String BEF_BAKFINCARD = "bef_bakfincard";

	public static final String BEF_CHANGE_MODE = "bef_changemode";//调整方式


	/**
	 * AFT_SPLITENTRY names the entry for the cards after the split. Most keys from here to the end
	 * carry the aft_ prefix, but some keys in this group have no prefix.
	 */
	public static final String AFT_SPLITENTRY = "subassetsplitentry";
	public static final String AFT_CARDBILLNO = "aft_cardbillno";
	public static final String AFT_CARDNUMBER = "aft_cardnumber";
	public static final String AFT_REALCARD = "aft_realcard";
	public static final String AFT_ASSETNAME = "aft_assetname";
	public static final String AFT_UNIT = "aft_unit";
	public static final String AFT_ASSETAMOUNT = "aft_assetamount";
	public static final String AFT_FINCARD = "aft_fincard";
	public static final String AFT_BASECURRENCY="aft_basecurrency";
	public static final String AFT_ORIGINALVAL = "aft_originalval";
	public static final String AFT_ACCUMDEPRE = "aft_accumdepre";
	public static final String AFT_ADDUPYYEARDEPRE = "aft_addupyeardepre";
	public static final String AFT_DECVAL = "aft_decval";
	public static final String AFT_PRERESIDUALVAL = "aft_preresidualval";

	/**
	 * BEFORE_PERIOD is declared among the after-split keys but its value has no aft_ prefix.
	 */
	public static final String BEFORE_PERIOD = "beforeperiod";//拆分前期间
	public static final String AFT_NETWORTH = "aft_networth";
	public static final String AFT_NETAMOUNT = "aft_netamount";
	public static final String AFT_ORIGINALAMOUNT = "aft_originalamount";
	public static final String AFT_INCOMETAX = "aft_incometax";
	public static final String AFT_MONTHORIGVALCHG = "aft_monthorigvalchg";
	public static final String AFT_YEARORIGVALCHG = "aft_yearorigvalchg";
	public static final String AFT_MONTHDEPRE = "aft_monthdepre";
	public static final String AFT_MONTHDEPRECHG = "aft_monthdeprechg";
	public static final String AFT_PARTCLEARDEPRE = "aft_partcleardepre";
	/**
	 * INDEX and IS_SOURCE_CARD also have values without the aft_ prefix, even though they sit with
	 * the after-split fields.
	 */
	public static final String INDEX = "index";
	public static final String AFT_ASSET_UNIT = "aft_assetunit";
	public static final String AFT_ORG = "aft_org";
	public static final String IS_SOURCE_CARD = "issourcecard";
	public static final String AFT_DEPREUSE = "aft_depreuse";
	public static final String AFT_ASSETCAT = "aft_assetcat";
	public static final String AFT_REMARK = "aft_remark";
	public static final String AFT_BAR_CODE = "aft_barcode";
	public static final String AFT_PICTURE_FIELD = "aft_picturefield";
	public static final String AFT_REAL_ACCOUNT_DATE = "aft_realaccountdate";
	public static final String AFT_MODEL = "aft_model";
	public static final String AFT_ORIGIN_METHOD = "aft_originmethod";
	public static final String AFT_SUPPLIER = "aft_supplier";
	public static final String AFT_STORE_PLACE = "aft_storeplace";
	public static final String AFT_USE_STATUS = "aft_usestatus";

	/**
	 * The after-split keys continue here; the constant names add underscores that the string
	 * values do not have, so a value cannot be derived from its constant name.
	 */
	public static final String AFT_HEAD_USE_PERSON = "aft_headuseperson";
	public static final String AFT_HEAD_USE_DEPT = "aft_headusedept";
	public static final String AFT_MGT_DEPT = "aft_mgtdept";
	public static final String AFT_COST_CENTER = "aft_costcentrer";
	public static final String AFT_PRODUCT_LINE = "aft_productline";
	public static final String AFT_IS_FACILITY = "aft_isfacility";
	public static final String AFT_IS_STORAGED = "aft_isstoraged";
	public static final String AFT_FIN_ACCOUNT_DATE = "aft_finaccountdate";
	public static final String AFT_DEPRE_METHOD = "aft_depremethod";
	public static final String AFT_PRE_USING_AMOUNT = "aft_preusingamount";
	public static final String AFT_DEPRED_AMOUNT = "aft_depredamount";
	public static final String AFT_CURRENCY = "aft_currency";
	public static final String AFT_CURRENCY_RATE = "aft_currencyrate";
	public static final String AFT_MONTH_ACCUM_DEPRE_CHG = "aft_monthaccumdeprechg";
	public static final String AFT_WORKLOAD_UNIT = "aft_workloadunit";

	/**
	 * FA_SPLIT_CARD_GUIDE is the key of a separate entity. ENABLE_DEP, ENABLE_DEC_VAL and
	 * CLOSE_GUIDE after it carry no aft_ prefix, unlike the after-split fields around them.
	 */
	public static final String FA_SPLIT_CARD_GUIDE = "fa_splitcardguide";
	public static final String ENABLE_DEP = "enabledep";
	public static final String ENABLE_DEC_VAL = "enabledecval";
	public static final String CLOSE_GUIDE = "closeguide";
	/**
	 * The aft_ prefixed after-split keys resume from here.
	 */
	public static final String AFT_PROFIT_CENTER = "aft_profitcenter";
	public static final String AFT_FIN_ASSET_CAT = "aft_finassetcat";
	public static final String AFT_CAPIT_DATE = "aft_capitdate";
	public static final String AFT_IS_DEPRE = "aft_isdepre";
	public static final String AFT_ADD_DEPRE_RULE = "aft_adddeprerule";

	public static final String AFT_NETRESIDUALVAL_RATE = "aft_netresidualvalrate";
}

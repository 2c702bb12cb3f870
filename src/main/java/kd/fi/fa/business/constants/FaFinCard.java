/*
 * Keys for the financial asset card. They cover values, depreciation amounts, organizations,
 * periods, tab entries and the ids of the bills that changed the card. Several values are shared
 * by two constants, so a write through one is a write through the other: ADDITIONAL_DEPRE_AMOUNT
 * and MONTH_WORK_LOAD both use "addidepreamount", PRE_USING_AMOUNT and PRETOTAL_WORKLOAD use
 * "preusingamount", and DEPRED_AMOUNT and ACCUM_WORKLOAD use "depredamount".
 */
package kd.fi.fa.business.constants;

/**
 * 变更业务中的财务卡片信息
 * 
 */
public class FaFinCard extends FaBill {

	/**
	 * ENTITYNAME and BASEDATA_ENTITYNAME are distinct entity names. The field keys here carry no
	 * entity prefix, so the caller's choice of name decides which entity they are read from.
	 */
	public static final String ENTITYNAME = "fa_card_fin";
	public static final String BASEDATA_ENTITYNAME = "fa_card_fin_base";

	/**
	 * 累计折旧
	 */
	public static final String ACCUM_DEPRE = "accumdepre";

	/**
	 * 归集到当年总折旧额
	 */
	public static final String ADDUPYEARDEPRE = "addupyeardepre";

	/**
	 * 资产名称
	 */
	public static final String ASSET_NAME = "assetname";

	/**
	 * 财务组织
	 */
	public static final String ORG = "org";

	/**
	 * 资产组织
	 */
	public static final String ASSETUNIT = "assetunit";

	/**
	 * 原值(原币)
	 */
	public static final String ORIGINAL_VAL = "originalval";

	/**
	 * 原币币别
	 */
	public static final String CURRENCY = "currency";

	/**
	 * 本位币
	 */
	public static final String BASE_CURRENCY = "basecurrency";

	/**
	 * 折旧补提额 ---本币折旧金额从这个字段取
	 */
	public static final String DEPRED_AMOUNT = "depredamount";

	/**
	 * 折旧方法
	 */
	public static final String DEPRE_METHOD = "depremethod";

	/**
	 * 使用部门
	 */
	public static final String DEPRE_DEPT = "depredept";

	/**
	 * 折旧场景
	 */
	public static final String ASSET_BOOK = "assetbook";

	public static final String NUMBER = "number";

	public static final String CURRENCY_RATE = "currencyrate";

	/**
	 * 入账日期
	 */
	public static final String FIN_ACCOUNT_DATE = "finaccountdate";

	/**
	 * 减值准备
	 */
	public static final String DEC_VAL = "decval";

	/**
	 * 所得税费用
	 */
	public static final String INCOME_TAX = "incometax";

	/**
	 * 是否设施资产
	 */
	public static final String ISFACILITY = "isfacility";

	/**
	 * 净值
	 */
	public static final String NET_AMOUNT = "netamount";

	/**
	 * 账面价值
	 */
	public static final String NET_WORTH = "networth";

	/**
	 * 原值
	 */
	public static final String ORIGINAL_AMOUNT = "originalamount";

	/**
	 * 所有权单位
	 */
	public static final String OWNER_COMPANY = "ownercompany";

	/**
	 * 父级期间
	 */
	public static final String PERIOD = "period";

	/**
	 * 清理期间
	 */
	public static final String CLEAR_PERIOD = "clearperiod";
	/**
	 * 预计使用量---期初使用量
	 */
	public static final String PRE_USING_AMOUNT = "preusingamount";

	/**
	 * 预计残净值
	 */
	public static final String PRE_RESIDUAL_VAL = "preresidualval";

	/**
	 * 预计残值率
	 */
	public static final String NETRESIDUALVAL_RATE = "netresidualvalrate";

	/**
	 * 调入前，清理时点的累计折旧
	 */
	public static final String PUR_ACCUM_DEPRE = "puraccumdepre";
	/**
	 * 调入前，清理时点的原值
	 */
	public static final String PUR_ORIGINAL_VAL = "puroriginalval";

	/**
	 * 实物卡片ID
	 */
	public static final String REAL_CARD = "realcard";

	/**
	 * REAL_CARD and REAL_CARD_MASTERID are separate keys, and the second matches
	 * FaClearBill.REAL_CARD_MASTERID.
	 */
	public static final String REAL_CARD_MASTERID = "realcardmasterid";
	/**
	 * 是否折旧
	 */
	public static final String ISNEEDDEPRE = "isneeddepre";

	/**
	 * BISSINESS_RECORD_TAB names a flex panel and the next four name entries. Their values differ
	 * from the bill-side keys, for example CLEAR_TAB is "entryclearbill" while
	 * FaClearBill.CLEAR_ENTRY is "detail_entry".
	 */
	public static final String BISSINESS_RECORD_TAB = "flex_bissinessrecord";

	public static final String DEPRE_TAB = "depre_entry";

	public static final String CHANGE_TAB = "entrychangebill";

	public static final String CLEAR_TAB = "entryclearbill";

	public static final String DISPATCH_TAB = "dispatch_entry";

	/**
	 * Four period keys are kept apart on the card: period, clearperiod, bizperiod and endperiod.
	 */
	public static final String BIZ_PERIOD = "bizperiod";

	public static final String END_PERIOD = "endperiod";

	public static final String ASSET_CAT = "assetcat";

	public static final String ISDYNAMIC = "isdynamic";

	/**
	 * APPID holds an application identifier rather than a field key, even though it is declared
	 * among them.
	 */
	public static final String APPID = "fa";

	/**
	 * Same string as FaClearBill.FID_ENTITY.
	 */
	public static final String FID = "fid";

	/**
	 * 本月折旧金额
	 */
	public static final String MONTH_DEPRE = "monthdepre";

	/**
	 * 累计添加折旧金额
	 */
	public static final String HIS_ADD_DEPRE_AMT = "hisadddepreamt";

	/**
	 * 本月补提折旧金额
	 */
	public static final String CUR_MONTH_DEPRE = "curmonthdepre";

	/**
	 * "继续分期进行补提折旧额是否允许补提剩余已开始的折旧 （在折旧结束标记为否下有效）
	 */
	public static final String RESTART_ADDED_DEPRE = "restartaddeddepre";

	/**
	 * 当月原值变化
	 */
	public static final String CUR_VAL_CHG = "monthorigvalchg";

	/**
	 * 当月折旧变化
	 */
	public static final String CUR_DEPRE_CHG = "monthdeprechg";

	/**
	 * 当年原值变化
	 */
	public static final String YEAR_VAL_CHG = "yearorigvalchg";

	/**
	 * 当月累计折旧变化
	 */
	public static final String CUR_ACCUM_DEPRE_CHG = "monthaccumdeprechg";

	/**
	 * 月折旧率
	 */
	public static final String MONTH_DEPRERATE = "monthdeprerate";

	/**
	 * 凭证标识
	 */
	public static final String HAS_VOUHER = "hasvoucher";

	/**
	 * 折旧场景
	 */
	public static final String DEPREUSE = "depreuse";

	/**
	 * 当月追加折旧
	 */
	public static final String ADDITIONAL_DEPRE_AMOUNT = "addidepreamount";

	/**
	 * It is a separate field from RESTART_ADDED_DEPRE and CUR_MONTH_DEPRE.
	 */
	public static final String RESTART_DEPRE_AMOUNT = "restartdepreamount";
	
	public static final String SPLIT_BILL = "spli_billid";
	
	public static final String SPLIT_AFTER_CARD = "spli_afterid";
	
	/**
	 * Each bill kind has its own id key, so the change, clear, dispatch, devalue, adjustment and
	 * merge references are stored side by side.
	 */
	public static final String CHANGE_BILL_ID = "changebillid";

	public static final String CLEAR_BILL_ID = "clearbillid";
	
	public static final String DISPATCH_BILL_ID = "dispatchbillid";
	
	public static final String DEVALUE_ID = "devalueid";
	
	public static final String DEPRE_ADJUST_ID = "depreadjustid";
	
	public static final String MERGE_BILL_ID = "mergebillid";
	
	/**
	 * Same string as FaDepreSystem.WORKLOADUNIT.
	 */
	public static final String WORKLOAD_UNIT = "workloadunit";
	
	/**
	 * Same string as ADDITIONAL_DEPRE_AMOUNT, so both constants address one field.
	 */
	public static final String MONTH_WORK_LOAD = "addidepreamount";// 本期使用量
	
	/**
	 * Same string as PRE_USING_AMOUNT.
	 */
	public static final String PRETOTAL_WORKLOAD = "preusingamount";//已使用量
	
	/**
	 * Same string as DEPRED_AMOUNT, so the workload value and the supplementary depreciation
	 * amount occupy one field.
	 */
	public static final String ACCUM_WORKLOAD = "depredamount";//折旧量
	/**
	 * 期初资产
	 */
	public static final String ORIGINALDATA ="originaldata";
	/**
	 * 变动前原值
	 */
	public static final String CURDEPRORIGINALVAL = "curdeproriginalval";

	/**
	 * 是否变更
	 */
	public static final String BIZSTATUS = "bizstatus";

	/**
	 * CLEAR_SOURCEBILL is distinct from CLEAR_BILL_ID and from FaClearBill.SOURCEBILL_ID
	 * ("srcbill").
	 */
	public static final String CLEAR_SOURCEBILL = "clearsourcebill";

	public static final String SOURCE_TYPE = "sourcetype";

	/**
	 * 终止租赁负债
	 */
	public static final String LEASE_DEBT_ORIGIN = "leasedebtorigin";

	/**
	 * 租赁负债现值
	 */
	public static final String LEASE_DEBT_PRESENT = "leasedebtpresent";

	/**
	 * 未确认融资费用
	 */
	public static final String NO_CONFIRM_FINAN_COST = "noconfirmfincost";

	/**
	 * 合同信息
	 */
	public static final String CONTRACT_INFO = "contract_info";

	/**
	 * 折旧引擎计算预计残净值
	 */
	public static final String CAL_PRE_RESIDUAL_VAL = "calpreresidualval";
	/**
	 * 财务成本中心
	 */
	public static final String FIN_COST_CENTER = "fincostcenter";
	/**
	 * 利润中心
	 */
	public static final String PROFIT_CENTER = "profitcenter";
	/**
	 * 本月折旧额变化
	 */
	public static final String MONTH_DEP_AMT_CHG = "monthdepamtchg";

	/**
	 * 使用年限
	 */
	public static final String USEMONTH = "usemonth";

	/**
	 * 是否折旧转固的字段
	 */
	public static final String IS_DEPRE = "isdepre";


	/**
	 * 资产计提折旧起算日期，该字段勾选是否折旧后才会展示
	 */
	public static final String CAPIT_DATE = "capitdate";


	/**
	 * 折旧规则
	 */
	public static final String ADD_DEPRE_RULE = "adddeprerule";
}

/*
 * Keys for the depreciation split detail entity. It carries organization, depreciation use, period
 * and asset category, plus a copy group that holds the same dimensions together with cost centre,
 * product line and profit centre for the allocation rows.
 */
package kd.fi.fa.business.constants;

/***
 * 折旧拆分单币种分录实体
 */
public class FaDepreSplitDetail  extends FaBiz{

    public static final String ENTITYNAME = "fa_depresplitdetail"; //折旧拆分单分录实体
	public static final String ORG = "org"; //财务组织
	public static final String DEPRE_USE = "depreuse"; // 折旧场景
	public static final String PERIOD = "period";  // 期间
	public static final String ASSET_CAT = "assetcat";  // 资产类别

	// 分配比例
	public static final String COPY_ORG = "copyorg"; //资产组织
	/**
	 * Only the first four copy keys carry a copy prefix in their values.
	 */
	public static final String COPY_DEPRE_USE = "copydepreuse"; //折旧使用
	public static final String COPY_PERIOD = "copyperiod"; //期间
	public static final String COPY_ASSET_CAT = "copyassetcat"; //资产类别
	/**
	 * The values "costcentrer", "productline" and "profitcenter" have no copy prefix and match the
	 * plain keys in FaEnginnering.
	 */
	public static final String COPY_COST_CENTER = "costcentrer";
	public static final String COPY_PRODUCT_LINE = "productline";
	public static final String COPY_PROFIT_CENTER = "profitcenter"; //利润中心

}

/*
 * Keys for the depreciation system entity. Header fields cover period type, base and depreciation
 * currencies and the exchange table, and a policy entry holds the per-category depreciation
 * settings. Its policy keys share values with FaDepreSystemRecord.
 */
package kd.fi.fa.business.constants;

/**
 * 折旧方案
 *
 */
public class FaDepreSystem {

	public static final String DEPRESYSTEM_BILL = "fa_depresystem";

	public static final String NUMBER = "number";

	public static final String NAME = "name";

	public static final String PERIODTYPE="periodtype";

	public static final String BASECURRENCY="basecurrency";

	public static final String EXCHANGE_TABLE="exchangetable";

	public static final String DEPRECURRENCY="deprecurrency";

	/**
	 * From DEPRE_TIME on, keys such as depremethod, depreeffect, decpolicy, assetcat, nodepre,
	 * netresidualvalrate and expectuse use the same strings as FaDepreSystemRecord.
	 */
	public static final String ASSETPOLICY_ENTRY="assetpolicy_entry";
	/**
	 * It is marked Deprecated but stays public, and its value matches
	 * FaDepreSystemRecord.DEPRETIME.
	 */
	@Deprecated
	public static final String DEPRE_TIME="depretime";

	public static final String DEPRE_METHOD="depremethod";

	public static final String DEPRE_EFFECT="depreeffect";

	public static final String DEC_POLICY="decpolicy";

	public static final String DEPRE_CONVENTION="depreconvention";

	public static final String ASSET_CATEGORY="assetcat";

	public static final String NO_DEPRE = "nodepre";

	public static final String CURRENCY_FIELD = "currencyfield";

	public static final String USEYERAR = "useyear";

	public static final String WORKLOADUNIT = "workloadunit";
	/** 预计使用量 */
	public static final String EXPECT_USE = "expectuse";

	public static final String CREATE_ORG = "createorg";

	public static final String NET_RESIDUAL_VAL_RATE = "netresidualvalrate";

	/**
	 * The value "adddeprerule" is also FaFinCard.ADD_DEPRE_RULE. FaDepreRule holds the fixed ids
	 * for both the addition and the clearance rule groups.
	 */
	public static final String ADD_DEPRERULE = "adddeprerule";

	public static final String CLEAR_DEPRERULE = "cleardeprerule";

}

/*
 * Keys for a depreciation system record entity that stores a depreciation system and asset
 * category together with the policy fields also keyed in FaDepreSystem, plus who changed it and
 * when.
 */
package kd.fi.fa.business.constants;

public class FaDepreSystemRecord {

	public static final String  ENTITYNAME = "fa_depresystem_record";

	public static final String DEPRESYSTEM = "depresystem";

	public static final String ASSETCAT = "assetcat";

	public static final String NODEPRE = "nodepre";

	public static final String DEPREMETHOD = "depremethod";

	public static final String DEPRETIME = "depretime";

	public static final String DEPREEFFECT = "depreeffect";

	public static final String DECPOLICY = "decpolicy";

	public static final String NETRESIDUALVALRATE = "netresidualvalrate";

	public static final String EXPECTUSE = "expectuse";

	/**
	 * These two keys and DEPRESYSTEM have no matching key in FaDepreSystem.
	 */
	public static final String MODIFIER = "modifier";

	public static final String MODIFYTIME = "modifytime";

}

/*
 * Names the depreciation rule entity and its rule type key, and holds six fixed record ids as long
 * constants. Three of them are grouped as addition rules and three as clearance rules.
 */
package kd.fi.fa.business.constants;

/**
 * 折旧时点表单信息
 * 
 * */
public class FaDepreRule extends FaBase {
	/**
	 * The long constants below are record ids of this entity, not codes or field keys. Changing
	 * one points every caller at a different record.
	 */
	public static final String ENTITY_NAME = "fa_deprerule";
	public static final String RULE_TYPE = "ruletype";

	/***************** 折旧规则 *****************/
	/**
	 * 本月折旧规则
	 */
	public static final long DATA_ADD_DAY = 2395831382766254080L;
	
	/**
	 * 下月折旧规则
	 */
	public static final long DATA_ADD_MONTH = 2395830650767931392L;
	
	/**
	 * 下下月折旧规则
	 */
	public static final long DATA_ADD_NEXT_MONTH = 2395831270073818112L;
	
	
	/***************** 清理规则 *****************/
	/**
	 * 清理当月折旧规则
	 */
	public static final long DATA_CLEAR_DAY = 2395831696676477952L;
	
	/**
	 * 清理下月折旧规则
	 */
	public static final long DATA_CLEAR_MONTH = 2395831616070219776L;
	
	/**
	 * 清理上月折旧规则
	 */
	public static final long DATA_CLEAR_PRE_MONTH = 2395831519928507392L;

}

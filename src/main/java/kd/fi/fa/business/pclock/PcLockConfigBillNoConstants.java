/*
 * Holds the fixed lock-configuration ids for the asset change, disposal and partial-termination
 * cases, used as keys to look up lock configuration data.
 */
package kd.fi.fa.business.pclock;

public class PcLockConfigBillNoConstants {
	/**
	 * 1.资产变动创建锁。
	 * 2.资产变动这里根据这个id作为锁定数据——锁定配置信息
	 */
	public static String FA_LEASE_CHANGE_DEFAULT_CONFIG = "FA_LEASE_CHANGE_CONFIG_01";
	/**
	 * 资产清理
	 */
	public static String FA_DISPOSAL_CONFIG_01 = "FA_DISPOSAL_CONFIG_01";
	
	//FA_LEASE_PART_TER_CONFIG_01 资产变动部分终止
	public static final String FA_LEASE_PART_TER_CONFIG_01 = "FA_LEASE_PART_TER_CONFIG_01";
}

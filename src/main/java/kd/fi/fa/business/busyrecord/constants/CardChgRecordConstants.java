package kd.fi.fa.business.busyrecord.constants;

/**
 * 卡片变动记录常量
 * 
 */
public class CardChgRecordConstants {

	/** 单据实体 - 卡片变动记录 */
	public static final String ENTITYNAME = "fa_card_chg_rds";

	/** 基础字段 - 主键 */
	public static final String ID = "id";
	/** 单据主键 */
	public static final String BILLID = "billid";
	/** 卡片编号 */
	public static final String NUMBER = "number";
	/** 原始卡片 */
	public static final String REALCARDID = "realcardid";
	/** 单据类型 */
	public static final String BILL_ENTITY_NAME = "billentityname";
	/** 单据状态 */
	public static final String BILLSTATUS = "billstatus";
	/** 使用组织 */
	public static final String ORG = "org";
	/** 折旧维度 */
	public static final String DEPREUSE = "depreuse";
	/** 会计期间 */
	public static final String PERIOD = "period";
	/** 创建时间 */
	public static final String BILLCREATETIME = "billcreatetime";
	/** 修改时间 */
	public static final String BILLMODIFYTIME = "billmodifytime";
	/** 单据审批/审核日期 */
	public static final String BILLAUDITDATE = "billauditdate";
	/** 单据反审核日期 */
	public static final String BILLUNAUDITDATE = "billunauditdate";
	/** 是否删除 */
	public static final String ISDELETE = "isdelete";
	/** 是否反审核 */
	public static final String ISUNAUDIT = "isunaudit";
	/** 异步任务执行状态 - 审核/审批 */
	public static final String AUDIT_ASYN_STATUS = "auditasynstatus";
	/** 异步任务执行状态 - 反审核 */
	public static final String UNAUDIT_ASYN_STATUS = "unauditasynstatus";
}

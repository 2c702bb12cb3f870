/*
 * Keys for the inventory scheme entity. It has header fields for identity, creator, enable flag
 * and status, a general entry, and a split plan detail entry.
 */
package kd.fi.fa.business.constants;

/**
 * 盘点方案信息
 * 
 * */
public class FaInventScheme extends FaBase {
	public static final String ENTITYNAME = "fa_inventscheme_new";

	public static final String NUMBER = "number"; // 方案号
	public static final String NAME = "name"; // 方案名称
	public static final String CREATOR = "creator"; // 创建人
	public static final String CREATETIME = "createtime"; // 创建时间
	public static final String ENABLE = "enable"; // 是否启用
	/**
	 * STATUS ("status") and BILLSTATUS ("billstate") are different fields, so reading one gives no
	 * value for the other.
	 */
	public static final String STATUS = "status"; // 计划状态
	public static final String ENTRYENTITY = "entryentity"; // 分录信息

	public static final String BILLSTATUS = "billstate";
	public static final String ASSETUNIT = "assetunit";
	
	/**
	 * 拆分计划图
	 */
	public static final String SPLITDETAILENTITY = "splitdetailentity";
	
	
}

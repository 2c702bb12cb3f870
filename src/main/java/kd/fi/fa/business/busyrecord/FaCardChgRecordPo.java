/*
 * Holds one card change record as ten loose properties: bill id, original card id and number, bill
 * entity name and status, org, depreciation use, period, and the bill's create and modify times.
 * Every property is a Long, String or Date, so null means not set. Setters store what they are
 * given without checks, and the Date setters keep the caller's object rather than a copy, so later
 * changes to that Date show through here. Nothing in the class fills or reads the fields besides
 * these accessors and toString.
 */
package kd.fi.fa.business.busyrecord;

import java.util.Date;

/**
 * 卡片变动记录数据类
 * 
 */
public class FaCardChgRecordPo {

	/** 单据主键 */
	private Long billId;
	/** 原始卡片主键 */
	private Long realcardid;
	/** 原始卡片编码 */
	private String number;
	/** 单据类型 */
	private String billEntityName;
	/** 单据状态 */
	private String billStatus;
	/** 使用组织 */
	private Long orgId;
	/** 折旧维度 */
	private Long depreUseId;
	/** 会计期间 */
	private Long periodId;
	/** 创建时间 */
	private Date billCreateTime;
	/** 修改时间 */
	private Date billModifyTime;

	/**
	 * @return the billId
	 */
	public Long getBillId() {
		return billId;
	}

	/**
	 * @param billId
	 *            the billId to set
	 */
	public void setBillId(Long billId) {
		// Any value, including null, is accepted and replaces the old one.
		this.billId = billId;
	}

	/**
	 * @return the realcardid
	 */
	public Long getRealcardid() {
		return realcardid;
	}

	/**
	 * @param realcardid
	 *            the realcardid to set
	 */
	public void setRealcardid(Long realcardid) {
		this.realcardid = realcardid;
	}

	/**
	 * @return the number
	 */
	public String getNumber() {
		return number;
	}

	/**
	 * @param number
	 *            the number to set
	 */
	public void setNumber(String number) {
		this.number = number;
	}

	/**
	 * @return the billEntityName
	 */
	public String getBillEntityName() {
		return billEntityName;
	}

	/**
	 * @param billEntityName
	 *            the billEntityName to set
	 */
	public void setBillEntityName(String billEntityName) {
		this.billEntityName = billEntityName;
	}

	/**
	 * @return the billStatus
	 */
	public String getBillStatus() {
		return billStatus;
	}

	/**
	 * @param billStatus
	 *            the billStatus to set
	 */
	public void setBillStatus(String billStatus) {
		this.billStatus = billStatus;
	}

	/**
	 * @return the orgId
	 */
	public Long getOrgId() {
		return orgId;
	}

	/**
	 * @param orgId
	 *            the orgId to set
	 */
	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	/**
	 * @return the depreUseId
	 */
	public Long getDepreUseId() {
		return depreUseId;
	}

	/**
	 * @param depreUseId
	 *            the depreUseId to set
	 */
	public void setDepreUseId(Long depreUseId) {
		this.depreUseId = depreUseId;
	}

	/**
	 * @return the periodId
	 */
	public Long getPeriodId() {
		return periodId;
	}

	/**
	 * @param periodId
	 *            the periodId to set
	 */
	public void setPeriodId(Long periodId) {
		this.periodId = periodId;
	}

	/**
	 * @return the billCreateTime
	 */
	public Date getBillCreateTime() {
		return billCreateTime;
	}

	/**
	 * @param billCreateTime
	 *            the billCreateTime to set
	 */
	public void setBillCreateTime(Date billCreateTime) {
		// The given Date is stored as the same reference.
		this.billCreateTime = billCreateTime;
	}

	/**
	 * @return the billModifyTime
	 */
	public Date getBillModifyTime() {
		return billModifyTime;
	}

	/**
	 * @param billModifyTime
	 *            the billModifyTime to set
	 */
	public void setBillModifyTime(Date billModifyTime) {
		this.billModifyTime = billModifyTime;
	}

	@Override
	public String toString() {
		// Lists all ten fields in declaration order; an unset field prints as "null", and dates
		// use Date.toString.
		return "FaCardChgRecordPo [billId=" + billId + ", realcardid=" + realcardid + ", number=" + number + ", billEntityName=" + billEntityName + ", billStatus=" + billStatus + ", orgId=" + orgId
				+ ", depreUseId=" + depreUseId + ", periodId=" + periodId + ", billCreateTime=" + billCreateTime + ", billModifyTime=" + billModifyTime + "]";
	}

}

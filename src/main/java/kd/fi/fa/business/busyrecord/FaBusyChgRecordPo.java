/*
 * One busy-period change record (fa_busy_chg_record) of a bill and a depreciation use: the card
 * record's fields plus bill number, business date, audit date, change type detail and the master
 * ids of the real cards the bill touches.
 */
package kd.fi.fa.business.busyrecord;

import java.util.Date;
import java.util.Set;

/**
 * 繁忙期变动记录数据类
 */
public class FaBusyChgRecordPo extends FaCardChgRecordPo {
	/** 单据编号 */
	private String billNo;
	/** 繁忙日期 */
	private Date busyDate;
	/** 审核日期 */
	private Date billAuditDate;
	/** 变动单据类型详细 */
	private String chtypedetail;
	/** 原卡主键 */
	private Set<Long> masterIds;

	public String getBillNo() {
		return billNo;
	}

	public void setBillNo(String billNo) {
		this.billNo = billNo;
	}

	public Date getBusyDate() {
		return busyDate;
	}

	public void setBusyDate(Date busyDate) {
		this.busyDate = busyDate;
	}

	public Date getBillAuditDate() {
		return billAuditDate;
	}

	public void setBillAuditDate(Date billAuditDate) {
		this.billAuditDate = billAuditDate;
	}

	public String getChtypedetail() {
		return chtypedetail;
	}

	public void setChtypedetail(String chtypedetail) {
		this.chtypedetail = chtypedetail;
	}

	public Set<Long> getMasterIds() {
		return masterIds;
	}

	public void setMasterIds(Set<Long> masterIds) {
		this.masterIds = masterIds;
	}
}

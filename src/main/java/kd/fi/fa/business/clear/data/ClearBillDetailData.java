/*
 * A plain data holder for one detail line of a fixed asset clearing bill. It carries amounts,
 * quantities, card and currency identifiers, a date and a remark between the code that fills the
 * line and the code that reads it. The only behaviour is paired getters and setters. No field has
 * a default, so every BigDecimal, Object and Date reads as null until its setter is called, and
 * callers must handle null amounts themselves.
 */
package kd.fi.fa.business.clear.data;

import java.math.BigDecimal;
import java.util.Date;

/**
 * @description 固定资产清理单清理明细数据
 */

public class ClearBillDetailData {
	/**
	 * 清理明细界面数值字段
	 */
	// 原值
	private BigDecimal originalVal;
	// 累计折旧
	private BigDecimal addupDepre;
	// 减值准备_清理损失
	private BigDecimal decVal;
	// 固定资产净值金额
	private BigDecimal netAmount;
	// 预计使用残值
	private BigDecimal preresidualval;
	// 清理收入
	private BigDecimal clearIncome;
	// 本币
	private Object baseCurrencyID;
	// 财务卡片
	private Object finCardID;
	// 实物卡片
	private Object realCardID;
	// 清理数量
	private BigDecimal clearQty;
	// 清理费用
	private BigDecimal clearFare;
	// 备注
	private String remark;
	// 管理财务账簿
	private Object depreuseID;
	// 单位
	private Object measureunit;
	// 日期
	private Date bizDate;

	/**
	 * 待分摊租赁负债_原币
	 */
	private BigDecimal leaseDebtOrigin;

	/**
	 * 待分摊租赁负债_本币
	 */
	private BigDecimal leaseDebtPresent;

	/**
	 * 待分摊未确认融资费用_原币
	 */
	private BigDecimal noConfirmFinCost;

	/**
	 * 是否允许维护设置价值
	 */
	private String compfieldsv;

	private BigDecimal clearRate;

	public BigDecimal getLeaseDebtOrigin() {
		return leaseDebtOrigin;
	}

	/**
	 * Setters store the given reference with no validation. A null, negative or zero amount is
	 * accepted as is, and no setter recomputes related values such as the net amount from the
	 * original value and depreciation.
	 */
	public void setLeaseDebtOrigin(BigDecimal leaseDebtOrigin) {
		this.leaseDebtOrigin = leaseDebtOrigin;
	}

	public BigDecimal getLeaseDebtPresent() {
		return leaseDebtPresent;
	}

	public void setLeaseDebtPresent(BigDecimal leaseDebtPresent) {
		this.leaseDebtPresent = leaseDebtPresent;
	}

	public BigDecimal getNoConfirmFinCost() {
		return noConfirmFinCost;
	}

	public void setNoConfirmFinCost(BigDecimal noConfirmFinCost) {
		this.noConfirmFinCost = noConfirmFinCost;
	}

	public Object getMeasureunit() {
		return measureunit;
	}

	public void setMeasureunit(Object measureunit) {
		this.measureunit = measureunit;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public BigDecimal getOriginalVal() {
		return originalVal;
	}

	public void setOriginalVal(BigDecimal originalVal) {
		this.originalVal = originalVal;
	}

	public BigDecimal getAddupDepre() {
		return addupDepre;
	}

	public void setAddupDepre(BigDecimal addupDepre) {
		this.addupDepre = addupDepre;
	}

	public BigDecimal getDecVal() {
		return decVal;
	}

	public void setDecVal(BigDecimal decVal) {
		this.decVal = decVal;
	}

	public BigDecimal getNetAmount() {
		return netAmount;
	}

	public void setNetAmount(BigDecimal netAmount) {
		this.netAmount = netAmount;
	}

	public BigDecimal getPreresidualval() {
		return preresidualval;
	}

	public void setPreresidualval(BigDecimal preresidualval) {
		this.preresidualval = preresidualval;
	}

	public BigDecimal getClearIncome() {
		return clearIncome;
	}

	public void setClearIncome(BigDecimal clearIncome) {
		this.clearIncome = clearIncome;
	}

	public Object getBaseCurrencyID() {
		return baseCurrencyID;
	}

	public void setBaseCurrencyID(Object baseCurrencyID) {
		this.baseCurrencyID = baseCurrencyID;
	}

	public Object getFinCardID() {
		return finCardID;
	}

	public void setFinCardID(Object finCardID) {
		this.finCardID = finCardID;
	}

	public Object getRealCardID() {
		return realCardID;
	}

	public void setRealCardID(Object realCardID) {
		this.realCardID = realCardID;
	}

	public BigDecimal getClearQty() {
		return clearQty;
	}

	public void setClearQty(BigDecimal clearQty) {
		this.clearQty = clearQty;
	}

	public BigDecimal getClearFare() {
		return clearFare;
	}

	public void setClearFare(BigDecimal clearFare) {
		this.clearFare = clearFare;
	}

	public Object getDepreuseID() {
		return depreuseID;
	}

	public void setDepreuseID(Object depreuseID) {
		this.depreuseID = depreuseID;
	}

	/**
	 * Returns the stored Date reference itself, so a caller that changes the returned Date also
	 * changes this line's business date.
	 */
	public Date getBizDate() {
		return bizDate;
	}

	/**
	 * The caller's Date object is kept, not copied, so a later change to that Date by the caller
	 * also shows up here.
	 */
	public void setBizDate(Date bizDate) {
		this.bizDate = bizDate;
	}

	public BigDecimal getClearRate() {
		return clearRate;
	}

	public void setClearRate(BigDecimal clearRate) {
		this.clearRate = clearRate;
	}

	public String getCompfieldsv() {
		return compfieldsv;
	}

	public void setCompfieldsv(String compfieldsv) {
		this.compfieldsv = compfieldsv;
	}

}

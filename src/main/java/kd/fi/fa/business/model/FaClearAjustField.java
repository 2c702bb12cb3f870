/*
 * Depreciation-adjustment values of one clearing row, as the clear bill handlers read them: the
 * adjust flag and this month's adjusted depreciation, plus, for a whole-card clear, the cleared
 * accumulated depreciation, the depreciated workload, the clearing period's number and the clear
 * method. FaPartClearValue adds the partial-clear amounts.
 */
package kd.fi.fa.business.model;

import java.math.BigDecimal;

public class FaClearAjustField {
	private Boolean isadjustdepre;//是否调整当期折旧
	private BigDecimal monthadjustdepreforcur;//调整后本期折旧额
	private BigDecimal addupdepre;//累计折旧
	private BigDecimal depredamount;//已折旧期间/工作量
	private int clearPeriodNumber;//清理期间期号
	private String clearMethod;//清理折旧方式

	public FaClearAjustField(Boolean isadjustdepre, BigDecimal monthadjustdepreforcur) {
		this.isadjustdepre = isadjustdepre;
		this.monthadjustdepreforcur = monthadjustdepreforcur;
	}
	public Boolean getIsadjustdepre() {
		return isadjustdepre;
	}
	public BigDecimal getMonthadjustdepreforcur() {
		return monthadjustdepreforcur;
	}
	public BigDecimal getAddupdepre() {
		return addupdepre;
	}
	public void setAddupdepre(BigDecimal addupdepre) {
		this.addupdepre = addupdepre;
	}
	public BigDecimal getDepredamount() {
		return depredamount;
	}
	public void setDepredamount(BigDecimal depredamount) {
		this.depredamount = depredamount;
	}
	public int getClearPeriodNumber() {
		return clearPeriodNumber;
	}
	public void setClearPeriodNumber(int clearPeriodNumber) {
		this.clearPeriodNumber = clearPeriodNumber;
	}
	public String getClearMethod() {
		return clearMethod;
	}
	public void setClearMethod(String clearMethod) {
		this.clearMethod = clearMethod;
	}

	@Override
	public String toString() {
		return "FaClearAjustField [isadjustdepre=" + isadjustdepre + ", monthadjustdepreforcur=" + monthadjustdepreforcur
				+ ", addupdepre=" + addupdepre + ", depredamount=" + depredamount + ", clearPeriodNumber="
				+ clearPeriodNumber + ", clearMethod=" + clearMethod + "]";
	}
}

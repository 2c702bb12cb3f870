/*
 * Holds one asset's amounts for a partial clearing: original value, accumulated depreciation,
 * impairment, net value, residual value, clearing ratio and quantity. It adds to them the
 * depreciation-adjustment flag and amount kept by FaClearAjustField. Finance-lease amounts and a
 * parsed lease JSON object are optional extras. They are filled only through their own setters
 * after construction.
 */
package kd.fi.fa.business.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;

public class FaPartClearValue extends FaClearAjustField {
	private BigDecimal     orginval;//原值
	private BigDecimal     depreAmount;//累计折旧
	private BigDecimal     deval;//减值准备_累计准备
	private BigDecimal     netAmount;//净值
	private BigDecimal     preresidualval;//预计残值
	private BigDecimal     rate;//计算清理比例
	private BigDecimal     clearqty;//清理数量
	/**
	 * Free text with no check against a fixed set of values.
	 */
	private String clearType;
	
	//融资租赁
	private BigDecimal leasedebtorigin;//初始应收融资租赁款
	private BigDecimal leasedebtpresent;//期末应收融资租赁款
	private BigDecimal noconfirmfincost;//期末未确认融资费用

	/**
	 * Stays null until setLeasePartTermJsonStr is called.
	 */
	private JSONObject leasePartTermJson;

	/**
	 * All amounts are stored as given, with no null or range checks. The two adjustment arguments
	 * go to the superclass. The lease fields stay null until setValueForPartTerm runs.
	 */
	public FaPartClearValue(BigDecimal orginval, BigDecimal depreAmount, BigDecimal deval, BigDecimal netAmount, BigDecimal preresidualval, BigDecimal rate,BigDecimal clearqty,String clearType,Boolean isadjustdepre,BigDecimal monthadjustdepreforcur){
		super(isadjustdepre,monthadjustdepreforcur);
		this.orginval=orginval;
		this.depreAmount=depreAmount;
		this.deval=deval;
		this.netAmount=netAmount;
		this.preresidualval=preresidualval;
		this.rate=rate;
		this.clearqty=clearqty;
		this.clearType=clearType;
	}
	public BigDecimal getClearqty() {
		return clearqty;
	}
	public void setClearqty(BigDecimal clearqty) {
		this.clearqty = clearqty;
	}
	public String getClearType() {
		return clearType;
	}
	public void setClearType(String clearType) {
		this.clearType = clearType;
	}
	public BigDecimal getRate() {
		return rate;
	}
	public void setRate(BigDecimal rate) {
		this.rate = rate;
	}
	public BigDecimal getOrginval() {
		return orginval;
	}
	public void setOrginval(BigDecimal orginval) {
		this.orginval = orginval;
	}
	public BigDecimal getDepreAmount() {
		return depreAmount;
	}
	public void setDepreAmount(BigDecimal depreAmount) {
		this.depreAmount = depreAmount;
	}
	public BigDecimal getDeval() {
		return deval;
	}
	public void setDeval(BigDecimal deval) {
		this.deval = deval;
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

	/**
	 * The three lease amounts have no separate setters, so they are always replaced together.
	 * Passing null clears a value.
	 */
	public void setValueForPartTerm(BigDecimal leasedebtorigin, BigDecimal leasedebtpresent, BigDecimal noconfirmfincost) {
		this.leasedebtorigin = leasedebtorigin;
		this.leasedebtpresent = leasedebtpresent;
		this.noconfirmfincost = noconfirmfincost;

	}

	public BigDecimal getLeasedebtorigin() {
		return leasedebtorigin;
	}

	public BigDecimal getLeasedebtpresent() {
		return leasedebtpresent;
	}

	public BigDecimal getNoconfirmfincost() {
		return noconfirmfincost;
	}

	/**
	 * Each call replaces the stored object with a freshly parsed one. Malformed text makes
	 * fastjson throw, and the previous value is then left untouched.
	 */
	public void setLeasePartTermJsonStr(String leasePartTermJsonStr) {
		this.leasePartTermJson = JSON.parseObject(leasePartTermJsonStr);
	}
	/**
	 * Returns the stored object itself, so a caller's edits change this instance's lease data.
	 */
	public JSONObject getLeasePartJson() {
		return this.leasePartTermJson;
	}

	@Override
	public String toString() {
		// Only the core amounts and the clear type are printed. The lease amounts and JSON are
		// left out, and the superclass text goes inside the outer brackets.
		return "FaPartClearValue [[orginval=" + orginval + ", depreAmount=" + depreAmount + ", deval=" + deval
				+ ", netAmount=" + netAmount + ", preresidualval=" + preresidualval + ", rate=" + rate + ", clearqty="
				+ clearqty + ", clearType=" + clearType + "]"
				+ super.toString()+"]";
	}
     
}

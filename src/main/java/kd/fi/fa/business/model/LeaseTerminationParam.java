/*
 * What the termination operation passes to LeaseTerminationHandler for one contract: the contract,
 * the termination date, the change mode of its clear bill and, for an expiry termination that is
 * renewed, the renewal end date (null otherwise).
 */
package kd.fi.fa.business.model;

import java.util.Date;

public class LeaseTerminationParam {
	private final long contractId;//合同ID
	private final Date terminationDate;//终止日期
	private final long changeModeId;//变动方式
	private final Date renewalEndDate;//续租结束日期

	public LeaseTerminationParam(long contractId, Date terminationDate, long changeModeId, Date renewalEndDate) {
		this.contractId = contractId;
		this.terminationDate = terminationDate;
		this.changeModeId = changeModeId;
		this.renewalEndDate = renewalEndDate;
	}
	public long getContractId() {
		return contractId;
	}
	public Date getTerminationDate() {
		return terminationDate;
	}
	public long getChangeModeId() {
		return changeModeId;
	}
	public Date getRenewalEndDate() {
		return renewalEndDate;
	}
}

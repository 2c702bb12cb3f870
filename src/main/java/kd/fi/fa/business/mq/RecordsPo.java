/*
 * Carries the audit and unaudit async statuses captured for one change record, plus the real
 * master ids whose splits must be recomputed. GeneralAsynOp reads the statuses to decide which
 * fields to mark done, and merges the id sets across records.
 */
package kd.fi.fa.business.mq;

import java.util.HashSet;
import java.util.Set;

public class RecordsPo {
    private String auditasynstatus;
    private String unauditasynstatus;
    /**
     * Starts as an empty mutable set, so ids can be added through the getter without calling the
     * setter first.
     */
    private Set<Long> realMasterIdSet = new HashSet<Long>(200);
    
    private String billentityname;

	public RecordsPo(String auditasynstatus, String unauditasynstatus) {
		super();
		this.auditasynstatus = auditasynstatus;
		this.unauditasynstatus = unauditasynstatus;
	}

	public Set<Long> getRealMasterIdSet() {
		return realMasterIdSet;
	}

	public void setRealMasterIdSet(Set<Long> realMasterIdSet) {
		this.realMasterIdSet = realMasterIdSet;
	}

	public String getAuditasynstatus() {
		return auditasynstatus;
	}

	public String getUnauditasynstatus() {
		return unauditasynstatus;
	}
	
	public String getBillentityname() {
		return billentityname;
	}
	
	public void setBillentityname(String billentityname) {
		this.billentityname = billentityname;
	}

	@Override
	public String toString() {
		return "RecordsPo [auditasynstatus=" + auditasynstatus + ", unauditasynstatus=" + unauditasynstatus
				+ ", realMasterIdSet=" + realMasterIdSet + ", billentityname=" + billentityname +  "]";
	}

}

/*
 * Parameter of one contract for generating or reversing its interest details and rent
 * settlements.
 */
package kd.fi.fa.po;

import java.util.Date;

public class GenInterestDetailParamPo {

    private final Long contractId;

    /**
     * Set for a termination: details after this date are reversed.
     */
    private Date terminationDate;

    public GenInterestDetailParamPo(Long contractId) {
        this.contractId = contractId;
    }

    public GenInterestDetailParamPo buildTerminationDate(Date terminationDate) {
        this.terminationDate = terminationDate;
        return this;
    }

    public Long getContractId() {
        return contractId;
    }

    public Date getTerminationDate() {
        return terminationDate;
    }
}

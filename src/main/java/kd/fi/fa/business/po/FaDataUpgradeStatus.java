/*
 * Id and status of one upgrade log row.
 */
package kd.fi.fa.business.po;

public class FaDataUpgradeStatus {
    private final Long id;
    private final String status;

    public FaDataUpgradeStatus(Long id, String status) {
        this.id = id;
        this.status = status;
    }

    public Long getId() {
        return id;
    }

    public String getStatus() {
        return status;
    }
}

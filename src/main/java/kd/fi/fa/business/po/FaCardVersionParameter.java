/*
 * The business date and the source bill of a real-card version, passed to the card DAO when a
 * bill copies or restores card versions.
 */
package kd.fi.fa.business.po;

import java.util.Date;

public class FaCardVersionParameter {
    private Date accountdate;
    private Long srcbillid;
    private String srcbillentityname;

    public void setAccountdate(Date accountdate) {
        this.accountdate = accountdate;
    }

    public void setSrcbillid(Long srcbillid) {
        this.srcbillid = srcbillid;
    }

    public void setSrcbillentityname(String srcbillentityname) {
        this.srcbillentityname = srcbillentityname;
    }
}

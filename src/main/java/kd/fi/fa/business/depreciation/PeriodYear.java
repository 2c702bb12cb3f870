/*
 * One accounting year of a period type: its outline begin date and its periods in id order, as
 * PeriodGroup groups them. The constructor takes the year's end date but does not keep it.
 */
package kd.fi.fa.business.depreciation;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class PeriodYear {

    private final Date yearBeginDate;
    private final List<DynamicObject> periodLst;

    public PeriodYear(Date yearBeginDate, Date yearEndDate, List<DynamicObject> periodLst) {
        this.yearBeginDate = yearBeginDate;
        this.periodLst = periodLst;
    }

    public List<DynamicObject> getPeriodLst() {
        return periodLst;
    }

    public Date getYearBeginDate() {
        return yearBeginDate;
    }

    /** 年度期间数 */
    public BigDecimal getPeriodCount() {
        return BigDecimal.valueOf(periodLst.size());
    }

}

package kd.fi.fa.business.utils;

import java.util.Collection;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Finds periods of one period type by date. The type's normal (non-adjustment) periods are read
 * once, on the first lookup, and kept in the helper.
 */
public class FaFindPeriodHelper {

    private final Long periodTypeId;

    private Collection<DynamicObject> periods;

    public FaFindPeriodHelper(Long periodTypeId) {
        this.periodTypeId = periodTypeId;
    }

    /**
     * The id of the normal period whose begin and end dates enclose the date (both ends included,
     * as in PeriodUtil.getPeriodByDate), or 0 when no period of the type contains it.
     */
    public Long findPeriodIdByDate(Date date) {
        if (periods == null) {
            periods = PeriodUtil.getPeriodMapByType("id,begindate,enddate", periodTypeId).values();
        }
        for (DynamicObject period : periods) {
            if (!period.getDate("begindate").after(date) && !period.getDate("enddate").before(date)) {
                return period.getLong("id");
            }
        }
        return 0L;
    }
}

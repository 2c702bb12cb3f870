/*
 * Describes one day-based depreciation interval: its dates, its day count, the day count of its
 * year, whether it is a dynamic-change interval, its clearing state and the business records that
 * fall in it. Values are only stored; nothing here computes dayCount from the dates or checks the
 * dates against each other.
 */
package kd.fi.fa.business.depreciation;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.fa.common.util.Fa;

public class DepreDaySegment {

    private Date beginDate;
    private Date endDate;
    private BigDecimal dayCount;// 区间天数
    private BigDecimal yearDayCount;// 所在年份天数
    private boolean dynamic; // 是否是动态卡变更区间
    /**
     * Both clearing flags start false until a setter marks them.
     */
    private boolean allClear = false;// 是否全部清理
    private boolean hasPartClear = false;// 是否有清理单
    /**
     * Public and final, so the list object never changes, but callers add records to it directly
     * or through getBizLst, which returns this same list.
     */
    public final List<FaBizInfo> bizLst = new ArrayList<>(8);

    
    public Date getBeginDate() {
        return beginDate;
    }

    public void setBeginDate(Date beginDate) {
        this.beginDate = beginDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public BigDecimal getDayCount() {
        return dayCount;
    }

    public void setDayCount(BigDecimal dayCount) {
        this.dayCount = dayCount;
    }

    public List<FaBizInfo> getBizLst() {
        return bizLst;
    }

    public boolean isAllClear() {
        return allClear;
    }

    public void setAllClear(boolean allClear) {
        this.allClear = allClear;
    }

    public boolean isHasPartClear() {
        return hasPartClear;
    }

    public void setHasPartClear(boolean hasPartClear) {
        this.hasPartClear = hasPartClear;
    }

    public boolean isDynamic() {
        return dynamic;
    }

    public void setDynamic(boolean dynamic) {
        this.dynamic = dynamic;
    }

    public BigDecimal getYearDayCount() {
        return yearDayCount;
    }

    public void setYearDayCount(BigDecimal yearDayCount) {
        this.yearDayCount = yearDayCount;
    }
    
    /**
     * Builds a localized label by inserting the formatted begin and end dates into the resource
     * pattern as arguments 1 and 2.
     */
    public String getAlias() {
    	return String.format(ResManager.loadKDString("日区间[%1$s, %2$s]",
    			"DepreDaySegment_0", "fi-fa-business", new Object[0]),
    			Fa.getDF().format(beginDate), Fa.getDF().format(endDate));
    }

	@Override
	public String toString() {
		return "DepreDaySegment [beginDate=" + beginDate + ", endDate="
				+ endDate + ", dayCount=" + dayCount + ", yearDayCount="
				+ yearDayCount + ", dynamic=" + dynamic + ", allClear="
				+ allClear + ", hasPartClear=" + hasPartClear + ", bizLst="
				+ bizLst + "]";
	}

}

/*
 * Holds the period ids that bound one year of an accelerated depreciation stage, along with the
 * previous year's end period and whether this is one of the last two years. It is a plain holder
 * with no logic beyond accessors and a localized toString.
 */
package kd.fi.fa.business.depreciation;

import kd.bos.dataentity.resource.ResManager;

/**
 * 快速折旧期间，年度开始期间，年度结束期间，快速折旧年份, 上一年的结束期间
 */
public class DoubleSubYearSegment {
    /* 双倍阶段的年份 */
    private Long yearBeginPeriodId;
    /**
     * Id of the period that closes this year, paired with yearBeginPeriodId.
     */
    private Long yearEndPeriodId;
    /* 是否是最后两年 */
    private boolean isLastTwoYear;

    /**
     * Id of the period that closed the year before this one.
     */
    private Long preYearEndPeriodId;

    /**
     * Stores the four values as given, with no checks or nulls replaced.
     */
    public DoubleSubYearSegment(Long yearBeginPeriodId,Long yearEndPeriodId,boolean isLastTwoYear,Long preYearEndPeriodId){
    	this.yearBeginPeriodId = yearBeginPeriodId;
    	this.yearEndPeriodId = yearEndPeriodId;
    	this.isLastTwoYear = isLastTwoYear;
    	this.preYearEndPeriodId = preYearEndPeriodId;
    }

	public Long getYearBeginPeriodId() {
		return yearBeginPeriodId;
	}

	public void setYearBeginPeriodId(Long yearBeginPeriodId) {
		this.yearBeginPeriodId = yearBeginPeriodId;
	}

	public Long getYearEndPeriodId() {
		return yearEndPeriodId;
	}

	public void setYearEndPeriodId(Long yearEndPeriodId) {
		this.yearEndPeriodId = yearEndPeriodId;
	}

	public boolean isLastTwoYear() {
		return isLastTwoYear;
	}

	public void setLastTwoYear(boolean isLastTwoYear) {
		this.isLastTwoYear = isLastTwoYear;
	}

	public Long getPreYearEndPeriodId() {
		return preYearEndPeriodId;
	}

	public void setPreYearEndPeriodId(Long preYearEndPeriodId) {
		this.preYearEndPeriodId = preYearEndPeriodId;
	}

	@Override
	public String toString() {
		// Fills the localized template in constructor order: begin period, end period,
		// last-two-years flag, previous year's end period.
		return String.format(ResManager.loadKDString("[年开始期间=%1$s, 年结束期间=%2$s, 是最后两年=%3$s, 上年结束期间=%4$s]", "DoubleSubYearSegment_01", "fi-fa-business", new Object[0]),  yearBeginPeriodId, yearEndPeriodId, isLastTwoYear, preYearEndPeriodId);
	}
}

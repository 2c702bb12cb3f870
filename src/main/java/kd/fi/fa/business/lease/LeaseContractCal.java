/*
 * Derives a lease contract's term fields through an IObjWrapper: each public setter reads fields
 * already on the wrapper and writes one result field back. The setters depend on call order. Lease
 * term start date and initial confirm date come first. Exemption and transition plan read them.
 * Depreciation months reads the plan and the confirm date. The discount rate needs depreciation
 * months, the exemption flag and the plan, and the daily rate converts the stored annual
 * percentage. Month counts follow the per-organisation leasemonthroundup system parameter, and
 * annual rates come from enabled fa_discount_rate records, falling back to superior organisations.
 */
package kd.fi.fa.business.lease;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.fa.business.calc.IObjWrapper;
import kd.fi.fa.business.enums.lease.DailyDiscountRateFormula;
import kd.fi.fa.business.enums.lease.LeaseContractDepreTypeEnum;
import kd.fi.fa.business.enums.lease.LeaseContractSourceType;
import kd.fi.fa.business.enums.lease.TransitionPlan;
import kd.fi.fa.business.lease.utils.LeaseUtil;
import kd.fi.fa.business.utils.FaBigDecimalUtil;
import kd.fi.fa.business.utils.SystemParamHelper;
import kd.fi.fa.common.util.DateUtil;
import kd.fi.fa.common.util.Fa;

/**
 * 租赁合同相关计算服务
 */
public class LeaseContractCal {

	/**
	 * 计算租赁月份数
	 */
	public static void setLeaseMonths(IObjWrapper wrapper){
		Date leaseStartDate = (Date)wrapper.getValue("leasestartdate");
		Date leaseEndDate = (Date)wrapper.getValue("leaseenddate");
		if(leaseStartDate != null && leaseEndDate != null){
			boolean monthRoundUp = getLeaseMonthRoundUpFromSysParam(wrapper);
			// The rounding flag decides whether a partial month is counted. The third argument is
			// true here and in the exemption and depreciation counts, but false in
			// setFreeLeaseMonths.
			int diffMonths = DateUtil.getDiffMonthsByLocalDate(leaseStartDate,leaseEndDate,true,monthRoundUp);
			wrapper.setValue("leasemonths",diffMonths);
		}else{
			// A missing start or end date resets the field to 0, so no stale month count survives
			// a cleared date.
			wrapper.setValue("leasemonths",0);
		}
	}

	/**
	 * 设置初始确认日
	 */
	public static void setInitConfirmDate(IObjWrapper wrapper) {
		Date freeLeaseStartDate = (Date)wrapper.getValue("freeleasestartdate");
		Date leaseStartDate = (Date)wrapper.getValue("leasestartdate");
		DynamicObject org = (DynamicObject)wrapper.getValue("org");
		// Without an org the first execution date cannot be read, so the existing initconfirmdate
		// is left unchanged rather than cleared.
		if (org == null) {
			return;
		}
		// The confirm date is never earlier than this per-organisation first execution date,
		// because maxDate picks the later of the two.
		Date dateFlag = LeaseUtil.getFirstExecDateFromSysParam(org.getLong("id"));
		if (freeLeaseStartDate!=null) {
			//取免租期起始日和系统参数：租赁固资首次执行日期的较大值
			wrapper.setValue("initconfirmdate",DateUtil.maxDate(freeLeaseStartDate, dateFlag));
		} else if (leaseStartDate != null){
			//取起租日和系统参数：租赁固资首次执行日期的较大值
			wrapper.setValue("initconfirmdate",DateUtil.maxDate(leaseStartDate, dateFlag));
		}else {
			// Neither date is present, so the confirm date is cleared.
			wrapper.setValue("initconfirmdate",null);
		}
	}

	/**
	 * 设置租期起始日
	 */
	public static void setLeaseTermStartDate(IObjWrapper wrapper) {
		Date freeLeaseStartDate = (Date)wrapper.getValue("freeleasestartdate");
		Date leaseStartDate = (Date)wrapper.getValue("leasestartdate");
		// A free-rent start date, when present, takes precedence. Otherwise the lease start date
		// is copied even if it is null.
		if (freeLeaseStartDate!=null) {
			wrapper.setValue("leasetermstartdate",freeLeaseStartDate);
		} else {
			wrapper.setValue("leasetermstartdate",leaseStartDate);
		}
	}

	/**
	 * 是否豁免：初始确认日到租赁结束日不超过12个月则豁免
	 */
	public static void setIsExempt(IObjWrapper wrapper) {
		Date initConfirmDate = (Date)wrapper.getValue("initconfirmdate");
		Date leaseEndDate = (Date)wrapper.getValue("leaseenddate");
		boolean monthRoundUp = getLeaseMonthRoundUpFromSysParam(wrapper);
		// The limit is inclusive: a count of exactly 12 months is exempt and 13 is not. This must
		// run after setInitConfirmDate.
		if (initConfirmDate != null && leaseEndDate != null && DateUtil.getDiffMonthsByLocalDate(initConfirmDate,leaseEndDate,true,monthRoundUp)<=12 ){ //豁免
			wrapper.setValue("isexempt",Boolean.TRUE);
		} else { //不豁免
			wrapper.setValue("isexempt", Boolean.FALSE);
		}
	}

	/**
	 * 设置折现费率
	 */
	public static void setDiscountRate(IObjWrapper wrapper) {
		DynamicObject org = (DynamicObject)wrapper.getValue("org");
		DynamicObject currency = (DynamicObject)wrapper.getValue("currency");
		String transitionPlan = (String) wrapper.getValue("transitionplan");
		Date date ;
		// Under transition plan C the rate is looked up as of the lease term start date. Every
		// other plan, including none, uses the initial confirm date.
		if(TransitionPlan.C.name().equals(transitionPlan)){
			date = (Date)wrapper.getValue("leasetermstartdate");
		}else {
			date = (Date)wrapper.getValue("initconfirmdate");
		}
		// Both values are unboxed directly, so setDepreMonths and setIsExempt must already have
		// filled these fields.
		int depreMonths = (int)wrapper.getValue("depremonths");
		boolean isExempt = (Boolean) wrapper.getValue("isexempt");
		// In any of these cases discountrate keeps whatever value it already had.
		if (org == null || currency == null || date == null || 0 == depreMonths || isExempt) {
			return;
		}
		// 按日折旧时depremonths为天数，折现率期限按月比较
		if (LeaseContractDepreTypeEnum.DAY == LeaseContractDepreTypeEnum.getByValue((String) wrapper.getValue("depretype"))) {
			depreMonths = DateUtil.getDiffMonthsByLocalDate((Date) wrapper.getValue("initconfirmdate"),
					(Date) wrapper.getValue("leaseenddate"), true, getLeaseMonthRoundUpFromSysParam(wrapper));
		}
		long orgId = org.getLong("id");
		long currencyId = currency.getLong("id");
		BigDecimal discountRate = getDiscountRate(orgId,currencyId,date,depreMonths);
		wrapper.setValue("discountrate",discountRate);
	}

	/**
	 * 设置日折现费率
	 */
	public static void setDailyDiscountRate(IObjWrapper wrapper) {
		BigDecimal discountRate = (BigDecimal)wrapper.getValue("discountrate");
		if (discountRate == null) {
			return;
		}
		// The rate is stored as a percentage, so 4.75 becomes 0.0475 at six decimals before the
		// daily conversion.
		discountRate = discountRate.divide(FaBigDecimalUtil.HUNDRED, 6, BigDecimal.ROUND_HALF_UP);
		//系统参数：日折现费率计算公式
		DynamicObject org = (DynamicObject)wrapper.getValue("org");
		// Compound interest is the default when there is no org or the parameter is unset.
		String dailyDiscountRateFormula = DailyDiscountRateFormula.COMPOUND_INTEREST.getValue();
		if (org != null) {
			dailyDiscountRateFormula = SystemParamHelper.getStringParam("dailydiscountrateformula",
					org.getLong("id"),DailyDiscountRateFormula.COMPOUND_INTEREST.getValue());
		}
		BigDecimal dailyDiscountRate;
		// Compound example: an annual 0.0475 gives the 365th root of 1.0475 minus 1, roughly
		// 0.000127.
		if (DailyDiscountRateFormula.COMPOUND_INTEREST.getValue().equals(dailyDiscountRateFormula)) { //复利公式
			dailyDiscountRate = calDailyRateByCompoundInterest(discountRate);
		} else {  //单利公式
			// Simple example: 0.0475 / 365 = 0.0001301370 at ten decimals, which is stored as
			// 0.01301370 after the step below.
			dailyDiscountRate = calDailyRateBySimpleInterest(discountRate);
		}
		//把日折现费率换算为百分数存储,保留8位小数
		dailyDiscountRate = dailyDiscountRate.multiply(FaBigDecimalUtil.HUNDRED).setScale(8, BigDecimal.ROUND_HALF_UP);
		wrapper.setValue("dailydiscountrate",dailyDiscountRate);
	}

	/**
	 * 计算折旧月份（按日折旧时为天数），包括起始日和租赁结束日
	 */
	public static void setDepreMonths(IObjWrapper wrapper) {
		String sourceType = (String)wrapper.getValue("sourcetype");
		Date leaseEndDate = (Date)wrapper.getValue("leaseenddate");
		String transitionPlan = (String)wrapper.getValue("transitionplan");
		Date tempDate  = (Date)wrapper.getValue("initconfirmdate");
		// For source type A under plan A or C, the count starts from the lease term start instead
		// of the initial confirm date.
		if(LeaseContractSourceType.A.name().equals(sourceType) && ( TransitionPlan.A.name().equals(transitionPlan) || TransitionPlan.C.name().equals(transitionPlan)) ){
			tempDate = (Date)wrapper.getValue("leasetermstartdate");
		}
		if(tempDate != null && leaseEndDate != null){
			boolean monthRoundUp = getLeaseMonthRoundUpFromSysParam(wrapper);
			int depreMonths = DateUtil.getDiffMonthsByLocalDate(tempDate,leaseEndDate,true,monthRoundUp);

			LeaseContractDepreTypeEnum depreTypeEnum = LeaseContractDepreTypeEnum.getByValue((String)wrapper.getValue("depretype"));
			// On a daily basis the month count is replaced by a day count that always starts at
			// initconfirmdate, whatever tempDate was chosen. depremonths then holds days.
			if(LeaseContractDepreTypeEnum.DAY == depreTypeEnum) {
				Date initConfirmDate  = (Date)wrapper.getValue("initconfirmdate");
				depreMonths = DateUtil.getDiffDays(initConfirmDate,leaseEndDate,true,true);
			}
			wrapper.setValue("depremonths",depreMonths);
		}else{
			wrapper.setValue("depremonths",0);
		}
	}

	/**
	 * 计算免租期月份数
	 */
	public static void setFreeLeaseMonths(IObjWrapper wrapper) {
		Date freeLeaseStartDate = (Date)wrapper.getValue("freeleasestartdate");
		Date leaseStartDate = (Date)wrapper.getValue("leasestartdate");
		if(freeLeaseStartDate != null && leaseStartDate != null){
			boolean monthRoundUp = getLeaseMonthRoundUpFromSysParam(wrapper);
			// The third argument is false here, unlike the term counts. The result is the months
			// from the free-rent start to the lease start.
			int diffMonths = DateUtil.getDiffMonthsByLocalDate(freeLeaseStartDate,leaseStartDate,false,monthRoundUp);
			wrapper.setValue("freeleasemonths",diffMonths);
		}else{
			wrapper.setValue("freeleasemonths",0);
		}
	}

	/**
	 * 计算转换方案
	 */
	public static void setTransitionPlan(IObjWrapper wrapper) {
		DynamicObject org = (DynamicObject)wrapper.getValue("org");
		Date initConfirmDate  = (Date)wrapper.getValue("initconfirmdate");
		Date leaseTermStartDate = (Date)wrapper.getValue("leasetermstartdate");
		boolean isExempt = (boolean)wrapper.getValue("isexempt");
		String transitionPlan = (String)wrapper.getValue("transitionplan");

		// If any input is missing, the plan is cleared rather than kept.
		if (org == null || initConfirmDate == null || leaseTermStartDate == null) {
			wrapper.setValue("transitionplan",null);
			return;
		}
		// LeaseUtil decides from the term start and the exemption flag whether this is an
		// existing-stock contract.
		boolean isStock = LeaseUtil.isStockContract(leaseTermStartDate,isExempt);
		if (isStock && StringUtils.isEmpty(transitionPlan)) { //存量合同并且无转换方案
			// Only a missing plan is filled, so a plan already chosen on a stock contract is kept.
			// "B" is passed as the default when the parameter has no value.
			transitionPlan = SystemParamHelper.getStringParam("transitionplan",org.getLong("id"),"B");
		} else if (!isStock && StringUtils.isNotEmpty(transitionPlan)){ //不是存量合同并且有转换方案
			transitionPlan = null;
		}
		wrapper.setValue("transitionplan",transitionPlan);
	}

	/**
	 * 获取折现率
	 */
	private static BigDecimal getDiscountRate(long orgId, long currencyId, Date date, int depreMonths){
		BigDecimal rate = BigDecimal.ZERO;
		if(date == null){
			return rate;
		}
		//查询有效的折现率的组织
		QFilter [] usedDiscountRateFilters = new QFilter[2];
		usedDiscountRateFilters[0] = new QFilter("enable","=","1");
		usedDiscountRateFilters[1] = BaseDataServiceHelper.getBaseDataFilter("fa_discount_rate",orgId);
		// Collects the orgs that own enabled rate records visible to orgId under the base-data
		// sharing filter.
		DynamicObjectCollection usedDiscountRate = QueryServiceHelper.query("fa_discount_rate","org",usedDiscountRateFilters);
		Set<Long> orgIdSet = usedDiscountRate.stream().map(v -> v.getLong("org")).collect(Collectors.toSet());
		if(!orgIdSet.contains(orgId)){
			//如果有效的折现率组织中没有这个组织，找上级组织的有效折现率,如不存在则返回默认值0
			List<Long> allSupOrgIds = OrgUnitServiceHelper.getAllSuperiorOrgs("10",orgId);
			//倒序查找上级组织
			boolean findOrg = false;
			// The superior list is scanned from its last element backwards, and the first org that
			// owns a rate record replaces orgId.
			for (int i=allSupOrgIds.size()-1;i>=0;i--){
				if(orgIdSet.contains(allSupOrgIds.get(i))){
					orgId = allSupOrgIds.get(i);
					findOrg = true;
					break;
				}
			}
			if(!findOrg) {
				return rate;
			}
		}
		String selectFields = Fa.comma("entryentity.term", "entryentity.annualizedrate");
		QFilter[] filters = new QFilter[]{
				new QFilter("org", "=", orgId),
				new QFilter("currency", "=", currencyId),
				new QFilter("effectivedate", "<=", date),
				new QFilter("enable", "=", "1"),
				BaseDataServiceHelper.getBaseDataFilter("fa_discount_rate",orgId)
		};
		// Only the newest record with an effective date on or before the given date is loaded,
		// because of the descending sort and the limit of 1.
		DynamicObject[] discountRateList = BusinessDataServiceHelper.load("fa_discount_rate",selectFields,filters,"effectivedate desc",1);
		if(discountRateList == null || discountRateList.length == 0 ){
			return rate;
		}
		DynamicObject discountRate = discountRateList[0];
		DynamicObjectCollection entry = discountRate.getDynamicObjectCollection("entryentity");
		// Rows are taken in stored order, and the first whose term is at least depreMonths wins.
		// For example, with terms 12 and 60 and depreMonths 36, the 12 row is skipped and the 60
		// row's rate is used.
		for (DynamicObject row : entry) {

			int term = row.getInt("term");
			if(depreMonths <= term){
				rate = row.getBigDecimal("annualizedrate");
				break;
			}
		}
		// Zero is returned when no row's term reaches depreMonths.
		return rate;
	}

	//复利公式计算日折现费率
	private static BigDecimal calDailyRateByCompoundInterest(BigDecimal discountRate) {
		BigDecimal number = BigDecimal.ONE.add(discountRate);
		int n = 365;
		// Takes the 365th root of (1 + rate) at ten decimals. Subtracting one gives the daily
		// rate.
		BigDecimal root = FaBigDecimalUtil.rooting(number,n,10,BigDecimal.ROUND_HALF_UP);
		return root.subtract(BigDecimal.ONE);
	}

	//单利公式计算日折现费率
	private static BigDecimal calDailyRateBySimpleInterest(BigDecimal discountRate) {
		return discountRate.divide(new BigDecimal("365"),10,BigDecimal.ROUND_HALF_UP);
	}

	//获取系统参数：租期计算月份是否向上取整
	private static boolean getLeaseMonthRoundUpFromSysParam(IObjWrapper wrapper){
		DynamicObject org = (DynamicObject) wrapper.getValue("org");
		// With no org, orgId 0 is used and the parameter falls back to false.
		long orgId = 0L;
		if(org != null){
			orgId = org.getLong("id");
		}
		return SystemParamHelper.getBooleanParam("leasemonthroundup",orgId,false);
	}

	/**
	 * Applies the same inclusive 12-month test as setIsExempt, but returns the result instead of
	 * writing isexempt.
	 */
	public static Boolean getIsExempt(IObjWrapper wrapper){
		Date initConfirmDate = (Date)wrapper.getValue("initconfirmdate");
		Date leaseEndDate = (Date)wrapper.getValue("leaseenddate");
		boolean monthRoundUp = getLeaseMonthRoundUpFromSysParam(wrapper);
		if (initConfirmDate != null && leaseEndDate != null && DateUtil.getDiffMonthsByLocalDate(initConfirmDate,leaseEndDate,true,monthRoundUp)<=12 ){ //豁免
			return Boolean.TRUE;
		} else { //不豁免
			return Boolean.FALSE;
		}
	}
}

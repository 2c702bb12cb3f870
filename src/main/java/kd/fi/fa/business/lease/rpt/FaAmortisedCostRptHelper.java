/*
 * Builds the data for an amortised-cost report on lease contracts. checkParam turns a raw
 * parameter map into a FaAmortisedCostParam, and queryLeaseContract with filterLeaseContract picks
 * one approved, non-exempt version per master contract that is valid at the query date.
 * queryCostListData then joins those versions with per-period rent settlement sums and opening
 * values from the system switch. dataSetToDynamicObjectCollection turns the result into report
 * rows, and processRowData fills aging buckets and right-of-use depreciation, overrides figures
 * for terminated contracts through getFormCalData, and finally swaps in the contract version in
 * force at the query period. Results pass between methods in string-keyed maps whose keys are
 * masterId + KEY_DELIMITER + field name, and several methods fill sets or maps supplied by the
 * caller instead of returning them.
 */
package kd.fi.fa.business.lease.rpt;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.fa.business.depretask.DailyDepreImpl;
import kd.fi.fa.business.enums.lease.LeaseContractSourceType;
import kd.fi.fa.business.lease.utils.LeaseUtil;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.FaDataSetUtils;
import kd.fi.fa.business.utils.FaDepreUtil;
import kd.fi.fa.business.utils.FaPeriodUtils;
import kd.fi.fa.common.util.DateUtil;
import kd.fi.fa.common.util.Fa;

/**
 * 摊余成本表Helper
 */
public class FaAmortisedCostRptHelper {

	private static final Log logger = LogFactory.getLog(FaAmortisedCostRptHelper.class);

	/**
	 * Keys looked up in the raw parameter map given to checkParam; values are read through
	 * toString or an unchecked cast, so strings, numbers and lists are all accepted where the cast
	 * allows.
	 */
	public static final String PARAM_ORG = "orgIds";
	public static final String PARAM_COMM_FILTER = "commFilter";
	public static final String PARAM_INCLUDE_TERMINATION = "includeTermination";
	public static final String PARAM_INCLUDE_EXPIRATION = "includeExpiration";
	public static final String PARAM_PERIOD_ID = "periodId";
	public static final String PARAM_PERIOD_TYPE = "periodType";
	public static final String PARAM_OVERDUE_RANGE = "overdueRange";
	public static final String PARAM_OTHER_CONTRACT_FIELDS = "otherContractFields";
	/**
	 * Separator in composite keys of the form masterId + KEY_DELIMITER + field, e.g.
	 * 1001_split_rent; getSettleMap also puts it between a contract id and an aging range label,
	 * and fillAgingGroupValues splits on it, so a range label must not contain this text.
	 */
	public static final String KEY_DELIMITER = "_split_";

	/**
	 * Report column names that double as the field part of composite result keys;
	 * processDataAfterQuery copies a result value onto a row only when that field part equals a
	 * row property name, so these must match the report entity's properties and the DataSet
	 * aliases.
	 */
	public static final String LEASE_CONTRACT = "leasecontract";
	public static final String END_LEASE_LIAB = "endleaseliab";
	public static final String IS_TERMINATION = "istermination";
	public static final String RENT = "rent";
	public static final String INTEREST = "interest";
	public static final String ADD_UP_YEAR_RENT = "rptaddupyearrent";
	public static final String ADD_UP_YEAR_INTEREST = "rptaddupyearinterest";
	public static final String ACCUM_RENT = "rptaccumrent";
	public static final String ACCUM_INTEREST = "rptaccuminterest";
	/**
	 * Same text as the finterestdays alias produced by queryLeaseLiabData, so the DataSet column
	 * and the report property share one name.
	 */
	public static final String INTEREST_DAYS = "finterestdays";

	/**
	 * Result-key fields for opening liability, liability change, right-of-use net values and
	 * depreciation; LEASE_ORG is the contract's org field read by getOrgId.
	 */
	public static final String START_LEASE_LIAB = "startleaseliab";
	public static final String ENDNETAMOUNT = "endnetamount";
	public static final String LEASEAMOUNTCHG = "leaseamountchg";
	public static final String LEASE_ORG = "org";
	public static final String STARTNETAMOUNT = "startnetamount";
	public static final String MONTHDEPRE = "monthdepre";
	public static final String ADD_UP_YEAR_DEPRE = "addupyeardepre";
	public static final String ACCUM_DEPRE = "accumdepre";


	/**
	 * 租赁合同查询字段
	 */
	private static final Set<String> LEASE_CONTRACT_FIELDS = new HashSet<>(9);

	static {
		// Loaded for every contract in dataSetToDynamicObjectCollection; besides display fields
		// they include masterid, id, settlesharesrcid, sysswitchdate and the opening rent and
		// interest totals that getFormCalData later reads from the row's leasecontract object, so
		// dropping one breaks those reads.
		LEASE_CONTRACT_FIELDS.add("number");
		LEASE_CONTRACT_FIELDS.add("name");
		LEASE_CONTRACT_FIELDS.add("leaser.name");
		LEASE_CONTRACT_FIELDS.add("assetcat.name");
		LEASE_CONTRACT_FIELDS.add("assetname");
		LEASE_CONTRACT_FIELDS.add("storeplace.name");
		LEASE_CONTRACT_FIELDS.add("accountdate");
		LEASE_CONTRACT_FIELDS.add("initconfirmdate");
		LEASE_CONTRACT_FIELDS.add("depremonths");
		LEASE_CONTRACT_FIELDS.add("id");
		LEASE_CONTRACT_FIELDS.add("masterid");
		LEASE_CONTRACT_FIELDS.add("isbak");
		LEASE_CONTRACT_FIELDS.add("leaseterminationdate");
		LEASE_CONTRACT_FIELDS.add("version");
		LEASE_CONTRACT_FIELDS.add("leaseenddate");
		LEASE_CONTRACT_FIELDS.add("settlesharesrcid");
		LEASE_CONTRACT_FIELDS.add("org");
		LEASE_CONTRACT_FIELDS.add("currency");
		LEASE_CONTRACT_FIELDS.add("sysswitchdate");
		LEASE_CONTRACT_FIELDS.add("addupyearrent");
		LEASE_CONTRACT_FIELDS.add("addupyearinterest");
		LEASE_CONTRACT_FIELDS.add("accumrent");
		LEASE_CONTRACT_FIELDS.add("accuminterest");
	}

	/**
	 * 校验参数合法性
	 *
	 * @param paramMap Map<String, Object>
	 * @return FaAmortisedCostParam
	 */
	public static FaAmortisedCostParam checkParam(Map<String, Object> paramMap) {
		// Validates in a fixed order and throws KDBizException at the first failure: org ids must
		// be a non-empty List, and both the period id and the period type must be present.
		logger.info("checkParam paramMap:" + paramMap);
		FaAmortisedCostParam param = new FaAmortisedCostParam();
		Object orgObj = paramMap.get(PARAM_ORG);
		if (orgObj == null || ((List) orgObj).size() == 0) {
			throw new KDBizException("orgIds is invalid !");
		}
		param.setOrgIds((List<Object>) orgObj);
		// queryPeriod
		Object periodObj = paramMap.get(PARAM_PERIOD_ID);
		Object periodTypeObj = paramMap.get(PARAM_PERIOD_TYPE);
		if (periodObj == null || periodTypeObj == null) {
			throw new KDBizException("period is invalid !");
		}
		// Both values go through toString and Long.valueOf, so non-numeric text throws
		// NumberFormatException; the period must match id and period type together or it is
		// rejected as invalid, and only the listed fields are loaded for later steps.
		Long periodId = Long.valueOf(periodObj.toString());
		QFilter idFilter = new QFilter("id", "=", periodId);
		Long periodType = Long.valueOf(periodTypeObj.toString());
		QFilter typeFilter = new QFilter("periodtype", "=", periodType);
		DynamicObject queryPeriod = BusinessDataServiceHelper.loadSingleFromCache("bd_period", "begindate,enddate,periodtype,periodnumber,periodyear", new QFilter[]{idFilter, typeFilter});
		if (queryPeriod == null) {
			throw new KDBizException("period is invalid !");
		}
		param.setQueryPeriod(queryPeriod);
		// 包含已终止
		Object includeTerminationObj = paramMap.get(PARAM_INCLUDE_TERMINATION);
		if (includeTerminationObj != null) {
			// Boolean.parseBoolean gives true only for the text true in any letter case; any other
			// value gives false, and an absent key leaves the parameter's default untouched.
			param.setIncludeTermination(Boolean.parseBoolean(includeTerminationObj.toString()));
		}
		// 包含已届满
		Object includeExpirationObj = paramMap.get(PARAM_INCLUDE_EXPIRATION);
		if (includeExpirationObj != null) {
			param.setIncludeExpiration(Boolean.parseBoolean(includeExpirationObj.toString()));
		}
		// 通用过滤
		Object commFilterObj = paramMap.get(PARAM_COMM_FILTER);
		// An empty string is ignored; other text is parsed into a QFilter with QFilter.of.
		if (commFilterObj != null && StringUtils.isNotEmpty(commFilterObj.toString())) {
			param.setCommFilter(QFilter.of(commFilterObj.toString()));
		}
		// 账龄区间
		Object overdueRangeObj = paramMap.get(PARAM_OVERDUE_RANGE);
		if (overdueRangeObj != null) {
			// Unchecked cast; each label is later split on " - " into year offsets and also used
			// as a report property name.
			param.setOverdueRange((List<String>) overdueRangeObj);
		}
		// 其他合同字段
		Object otherContractFieldsObj = paramMap.get(PARAM_OTHER_CONTRACT_FIELDS);
		if (otherContractFieldsObj != null) {
			// Unchecked cast; the names are later used both as select fields on fa_lease_contract
			// and as report property names.
			param.setOtherContractFields((List<String>) otherContractFieldsObj);
		}
		return param;
	}

	/**
	 * 选取租赁合同
	 *
	 * @param orgIds          组织ID
	 * @param commFilter      过滤条件
	 * @param queryPeriodDate 查询日期期间的最后一天
	 * @return DataSet
	 */
	public static DataSet queryLeaseContract(List<Object> orgIds, QFilter commFilter, Date queryPeriodDate) {
		// Candidate contracts are those in the given orgs that match the common filter, are not
		// exempt and have status C. In addition a contract must be either source type A with an
		// account date on or before the query date, or source type B with a system switch date on
		// or before it. Only the fields filterLeaseContract needs are selected.
		List<QFilter> leaseContractFilter = new ArrayList<>(5);
		// 组织
		leaseContractFilter.add(new QFilter("org", "in", orgIds));
		// 通用过滤
		leaseContractFilter.add(commFilter);
		// 非豁免
		leaseContractFilter.add(new QFilter("isexempt", "=", Boolean.FALSE));
		// 已审核
		leaseContractFilter.add(new QFilter("status", "=", BillStatus.C.name()));
		// 新增合同-根据记账日期过滤   初始化合同-根据系统切换日期过滤
		QFilter newContractFilter = new QFilter("sourcetype", "=", LeaseContractSourceType.A.name())
				.and(new QFilter("accountdate", "<=", queryPeriodDate));
		QFilter initContractFilter = new QFilter("sourcetype", "=", LeaseContractSourceType.B.name())
				.and(new QFilter("sysswitchdate", "<=", queryPeriodDate));
		// The two source-type branches are OR-ed into one filter, while all entries of the list
		// are AND-ed by the query.
		leaseContractFilter.add(newContractFilter.or(initContractFilter));
		String selectContractFields = Fa.comma("id",
				"masterid",
				"settlesharesrcid",
				"isbak",
				"version",
				"leaseterminationdate",
				"leaseenddate");
		// filterLeaseContract depends on this order: rows of one master come together, the
		// non-backup row (isbak false) first, then backups from newest version down, so the first
		// row that passes every check is the latest usable version.
		String order = "masterid, isbak asc, version desc";
		return QueryServiceHelper.queryDataSet("FaAmortisedCostRptHelper.queryLeaseContract",
				"fa_lease_contract", selectContractFields, leaseContractFilter.toArray(new QFilter[0]), order);
	}

	/***
	 * 过滤数据得到最终的租赁合同id
	 * @param allContractIds    所有租赁合同ID
	 * @param contractId4LeaseLiab  所有租赁合同ID(清理单结算共享后)
	 * @param contractId4UseRight   所有租赁合同masterId
	 * @param leaseContracts    合同字段查询结果
	 * @param queryPeriodId  查询期间
	 * @param includeTermination 包含已终止
	 * @param queryPeriodDate  查询期间的最后一天
	 * @param includeExpiration 包含已届满
	 */
	public static void filterLeaseContract(Set<Long> allContractIds, Set<Long> contractId4LeaseLiab, Set<Long> contractId4UseRight, DataSet leaseContracts, Long queryPeriodId, boolean includeTermination, Date queryPeriodDate, boolean includeExpiration) {
		// 整理出不同版本对应的有效合同
		Set<Long> excludeMasterId = new HashSet<>(32);
		// Master ids are collected from a copy of the DataSet because the original is iterated
		// again below.
		Set<Long> leaseContractSet=new HashSet<>(16);
		for (Row row : leaseContracts.copy()) {
			Long masterId = row.getLong("masterid");
			leaseContractSet.add(masterId);
		}
		Map<Long, Long> terminaPeriodMap = null;	//合同终止对应的摊销期间id
		// Termination periods are looked up only when terminated contracts must be dropped;
		// otherwise the map stays null, and the only read of it below is also guarded by
		// !includeTermination.
		if (!includeTermination) {
			List<Set<Long>> leaseContractIdGroupList= LeaseUtil.set2GroupList4Input(leaseContractSet); 	// 将ID转换成分组列表
			terminaPeriodMap = LeaseUtil.calTerminationAmortizationPeriodId4MultiThread(leaseContractIdGroupList);
		}
		// At most one version per master reaches the output sets, because a master enters
		// excludeMasterId both when it is rejected (terminated or expired) and once one of its
		// versions is accepted.
		for (Row row : leaseContracts) {
			Boolean isBak = row.getBoolean("isbak");
			Long masterId = row.getLong("masterid");	//主合同id
			// Termination is judged only on the non-backup row, which comes first for its master,
			// so excluding the master there also drops all its backup rows.
			if (!isBak) {
				// 检查终止日期(排除已终止)
				Date terminationDate = row.getDate("leaseterminationdate");	//终止日期
				if (!includeTermination && terminationDate != null) {
					Long terminaPeriodId = terminaPeriodMap.get(masterId);
					if (null == terminaPeriodId) {	//有终止日但是没有对应的清理单
						throw new KDBizException(String.format(ResManager.loadKDString("合同id“%s”有租赁终止日但是无对应清理单，请检查。",
								"FaCostListQuery_5", "fi-fa-report"), masterId));
					}
					// Example: termination amortization period id 500 with query period 500 or
					// later excludes the master, while query period 499 keeps it; larger period
					// ids are treated as later periods.
					if (queryPeriodId.compareTo(terminaPeriodId) >= 0) {	//查询期间不早于终止摊销期间
						excludeMasterId.add(masterId);
						continue;
					}
				}
			}
			// 检查是否已排除
			if (excludeMasterId.contains(masterId)) {
				continue;
			}
			// A version dated after the query date is skipped without excluding the master, so an
			// older backup version further down can still be chosen.
			String version = row.getString("version");
			// 检查版本号，晚于查询日期的版本跳过
			if (compareVersion(version, queryPeriodDate) > 0) {
				continue;
			}
			// 检查合同到期日(排除已到期)
			Date leaseEndDate = row.getDate("leaseenddate");
			// Expiry drops the whole master: a lease end date on or before the query date excludes
			// it unless expired contracts are requested.
			if (!includeExpiration && DateUtil.compareDate(leaseEndDate, queryPeriodDate) <= 0) {	//租赁结束日不晚于查询期末
				excludeMasterId.add(masterId);
				continue;
			}
			Long id = row.getLong("id");
			Long shareId = row.getLong("settlesharesrcid"); // 结算共享id
			// Liability data is keyed by the settlement-share source contract when one is set
			// (non-null and non-zero), otherwise by the contract itself; right-of-use data is
			// keyed by the master id.
			Long id4LeaseLiab = (shareId == null || shareId == 0) ? id : shareId;	//结算共享合同
			allContractIds.add(id);
			contractId4LeaseLiab.add(id4LeaseLiab);
			contractId4UseRight.add(masterId);
			excludeMasterId.add(masterId);
		}
	}

	/**
	 * Parses the version as an int and subtracts the query date written as a yyyyMMdd int; a
	 * positive result means the version is later. Example: version 20230115 against 2023-01-31
	 * gives 20230115 - 20230131 = -16, so it is not later, and version 0 is never later. A
	 * non-numeric version throws KDBizException.
	 */
	private static int compareVersion(String version, Date queryPeriodDate) {
		if (!kd.bos.dataentity.utils.StringUtils.isNumeric(version)) {	//判断是否为数字类型
			KDBizException e = new KDBizException(String.format(ResManager.loadKDString("存在版本号异常的合同，异常版本号“%s”。",
					"FaCostListQuery_1", "fi-fa-report"), version));
			throw e;
		}
		// The formatted day follows SimpleDateFormat's default time zone, which decides the
		// comparison near midnight.
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");	//日期格式化
		String dateStr = format.format(queryPeriodDate);
		int dateInt = Integer.parseInt(dateStr);
		int versionInt = Integer.parseInt(version);
		return versionInt - dateInt;
	}

	/**
	 * 查询摊余成本表原始数据
	 *
	 * @param otherContractFields 其他选取的合同字段
	 * @param allContractIds      所有租赁合同ID
	 * @param contractId4LeaseLiab 所有租赁合同ID(清理单结算共享后)
	 * @param queryPeriod         查询期间
	 * @param orgIds              组织ID
	 * @return DataSet
	 */
	public static DataSet queryCostListData(List<String> otherContractFields, Set<Long> allContractIds, Set<Long> contractId4LeaseLiab,
	                                        DynamicObject queryPeriod, List<Object> orgIds) {
		// Builds one row per chosen version with id renamed leasecontract, plus masterid, org,
		// currency and any extra contract fields. When liability ids exist it left-joins the
		// aggregated settlement data on masterid, then sorts by org. The select list is a Set, so
		// an extra field equal to one of the fixed entries is selected once.
		Set<String> select = new HashSet<>(5);
		select.add("id leasecontract");
		select.add("masterid");
		select.add("org");
		select.add("currency");
		select.addAll(otherContractFields);
		String selectStr = String.join(", ", select);
		// 查询合同完整数据
		if (allContractIds.size() == 0) { //没有合同时用不存在的id占位
			// An empty id set gets -8 added so the set handed to the grouping below is never
			// empty; this also changes the caller's set.
			allContractIds.add(-8L);
		}
		// Ids are split into groups by LeaseUtil.set2GroupList4Input, each group becomes one ORM
		// input filtered by id in that group, and Algo.createDataSet reads all inputs as one
		// DataSet.
		List<Set<Long>> allLeaseContractIdGroupList = LeaseUtil.set2GroupList4Input(allContractIds);	//分组查询合同
		OrmInput[] allLeaseContractIdGroupInputs = new OrmInput[allLeaseContractIdGroupList.size()];
		for (int i = 0; i < allLeaseContractIdGroupList.size(); i++) {
			QFilter[] filters = new QFilter[]{new QFilter("id", "in", allLeaseContractIdGroupList.get(i))};
			allLeaseContractIdGroupInputs[i] = new OrmInput("FaAmortisedCostRptHelper.queryCostListData", "fa_lease_contract", selectStr, filters);
		}
		Algo algo = Algo.create("FaCostList");
		DataSet allContractDataSet = algo.createDataSet((Input[]) allLeaseContractIdGroupInputs);
		// 查询租赁负债表
		if (!contractId4LeaseLiab.isEmpty()) {
			Long leaseLiabStart = Calendar.getInstance().getTimeInMillis();
			DataSet leaseLiabDataSet = queryLeaseLiabData(contractId4LeaseLiab, queryPeriod);	// 查询租赁负债表
			// The leasecontract alias is forced to LongType so it can be joined against contract
			// ids in joinYearInitVal and joinAccumInitVal.
			leaseLiabDataSet.getRowMeta().getField("leasecontract").setDataType(DataType.LongType);	//设置类型
			// The two join steps must keep this order: joinYearInitVal joins on the leasecontract
			// column, and joinAccumInitVal then replaces that column with masterid, which the join
			// below needs.
			Long yearInitStart = Calendar.getInstance().getTimeInMillis();
			// 拼接系统切换时的初始值-本年累计
			leaseLiabDataSet = joinYearInitVal(leaseLiabDataSet, contractId4LeaseLiab, queryPeriod, orgIds);
			Long accumInitStart = Calendar.getInstance().getTimeInMillis();
			// 拼接系统切换时的初始值-累计
			leaseLiabDataSet = joinAccumInitVal(leaseLiabDataSet, contractId4LeaseLiab);
			Long joinStart = Calendar.getInstance().getTimeInMillis();
			// 拼接租赁负债
			Set<String> contractFields = FaDataSetUtils.getFieldsByDataSet(allContractDataSet);
			Set<String> leaseLiabFields = FaDataSetUtils.getFieldsByDataSet(leaseLiabDataSet);
			// masterid is removed from the liability side so the joined result keeps only the
			// contract side's masterid column.
			leaseLiabFields.remove("masterid");
			// The left join keeps every chosen contract even without settlement rows. Because
			// settlement data was grouped by org and contract, a master whose settlement rows span
			// several orgs joins to several rows.
			allContractDataSet = allContractDataSet.leftJoin(leaseLiabDataSet).on("masterid", "masterid")
					.select(contractFields.toArray(new String[0]), leaseLiabFields.toArray(new String[0])).finish();
			Long joinEnd = Calendar.getInstance().getTimeInMillis();
			logger.info("query-ReportQueryParam queryLeaseLiabData : " + (yearInitStart - leaseLiabStart) + " MS");
			logger.info("query-ReportQueryParam joinYearInitVal : " + (accumInitStart - yearInitStart) + " MS");
			logger.info("query-ReportQueryParam joinAccumInitVal : " + (joinStart - accumInitStart) + " MS");
			logger.info("query-ReportQueryParam allContractDataSet finish : " + (joinEnd - joinStart) + " MS");
		}
		return allContractDataSet.orderBy(new String[]{"org"});
	}

	/**
	 * 查询摊余成本表-租金结算数据
	 *
	 * @param contractIds 租赁合同ID
	 * @param queryPeriod 查询期间
	 * @return DataSet
	 */
	private static DataSet queryLeaseLiabData(Set<Long> contractIds, DynamicObject queryPeriod) {
		// Aggregates t_fa_lease_rent_settle per org and contract with conditional sums whose
		// period ids are bound as parameters. With query period P and first period of its year F,
		// rent and interest cover period P only, the year totals cover F to P, and the accumulated
		// totals cover every period up to P. This relies on period ids increasing with time.
		long periodId = queryPeriod.getLong("id");
		DynamicObject firstYearPeriod = FaPeriodUtils.getFirstYearPeriod(queryPeriod);
		long firstYearPeriodId = firstYearPeriod.getLong("id");
		SqlBuilder queryRentSettle = new SqlBuilder();
		queryRentSettle.append("select fleasecontractid leasecontract, ");
		queryRentSettle.append(" sum(case when famortizationperiodid = ? then frent else 0 end) rent, ", new Object[]{periodId});	//本期租金
		queryRentSettle.append(" sum(case when famortizationperiodid >= ? and famortizationperiodid <= ? then frent else 0 end) rptaddupyearrent, ", new Object[]{firstYearPeriodId, periodId});    // 本年累计租金
		queryRentSettle.append(" sum(case when famortizationperiodid <= ? then frent else 0 end) rptaccumrent, ", new Object[]{periodId});	//累计租金
		queryRentSettle.append(" sum(case when famortizationperiodid = ? then finterest else 0 end) interest, ", new Object[]{periodId});	//本期利息
		queryRentSettle.append(" sum(case when famortizationperiodid >= ? and famortizationperiodid <= ? then finterest else 0 end) rptaddupyearinterest, ", new Object[]{firstYearPeriodId, periodId});    // 本年累计利息
		queryRentSettle.append(" sum(case when famortizationperiodid <= ? then finterest else 0 end) rptaccuminterest, ", new Object[]{periodId});	//累计利息
		queryRentSettle.append(" sum(case when famortizationperiodid = ? then fendleaseliab else 0 end) endleaseliab, ", new Object[]{periodId});
		// Interest days leave out rows of source type B, as collectionDataFromInterestDetail does
		// for detail entries.
		queryRentSettle.append(" sum(case when famortizationperiodid = ? and fsourcetype != 'B' then finterestdays else 0 end) finterestdays ", new Object[]{periodId});	//本期计息天数
		queryRentSettle.append(" from t_fa_lease_rent_settle where ");
		// All ids go into a single IN list here, unlike queryCostListData, which splits its ids
		// into groups.
		queryRentSettle.appendIn(" fleasecontractid ", new ArrayList<>(contractIds));
		queryRentSettle.append(" group by forgid, fleasecontractid ");
		return DB.queryDataSet("FaAmortisedCostRptHelper.queryLeaseLiabData", DBRoute.of("fa"), queryRentSettle);
	}

	/**
	 * 拼接系统切换当年的本年累计初始值
	 *
	 * @param leaseLiabData 租赁负债数据
	 * @param contractIds   租赁合同ID
	 * @param queryPeriod   查询期间
	 * @param orgIds        组织ID
	 * @return DataSet
	 */
	private static DataSet joinYearInitVal(DataSet leaseLiabData, Set<Long> contractIds, DynamicObject queryPeriod, List<Object> orgIds) {
		// Adds the contract's opening year-to-date rent and interest only for contracts in orgs
		// whose system switch day falls in the query year. Example: a switch day of 2023-04-01
		// with query year 2023 puts the org into curYearStartOrgIds, so addupyearrent is added to
		// rptaddupyearrent. With query year 2024 the org is left out, and its contracts find no
		// match in the join.
		int queryYear = queryPeriod.getInt("periodyear");
		List<Long> curYearStartOrgIds = new ArrayList<>(orgIds.size());
		QFilter leaseInitFilter = new QFilter("org", "in", orgIds);
		String selectLeaseInitFields = Fa.comma("org", "systemswitchday");
		DynamicObjectCollection leaseInitList = QueryServiceHelper.query("fa_lease_init", selectLeaseInitFields, leaseInitFilter.toArray());
		// 组织和系统切换日映射，切换日可能为空
		Map<Long, Date> sysSwitchDateMap = new HashMap<>(leaseInitList.size());
		for (DynamicObject leaseInit : leaseInitList) {
			sysSwitchDateMap.put(leaseInit.getLong("org"), leaseInit.getDate("systemswitchday"));
		}
		for (Map.Entry<Long, Date> entry : sysSwitchDateMap.entrySet()) {
			Long orgId = entry.getKey();
			Date sysSwitchDay = entry.getValue();
			// An org whose lease init has no switch day is logged and skipped, so its contracts
			// get no opening year values.
			if (sysSwitchDay == null) {
				logger.error("核算组织[{}]通过租赁初始化没找到对应的系统切换日", orgId);
				continue;
			}
			int sysSwitchYear = DateUtil.getDateField(sysSwitchDay, Calendar.YEAR);
			if (sysSwitchYear == queryYear) {
				curYearStartOrgIds.add(orgId);
			}
		}
		String selectFields = "id, addupyearrent inityearrent, addupyearinterest inityearinterest";
		// Restricting by both contract id and switch-year org means only contracts of those orgs
		// have a row to join.
		QFilter[] filters = new QFilter[]{new QFilter("id", "in", contractIds), new QFilter("org", "in", curYearStartOrgIds)};
		DataSet contractInitVal = QueryServiceHelper.queryDataSet("FaAmortisedCostRptHelper.joinYearInitVal",
				"fa_lease_contract", selectFields, filters, null);
		Set<String> leaseLiabFields = FaDataSetUtils.getFieldsByDataSet(leaseLiabData);
		leaseLiabFields.remove(ADD_UP_YEAR_RENT);
		// Each sum column is replaced by an expression under the same alias, so later code keeps
		// reading rptaddupyearrent and rptaddupyearinterest; all other columns pass through
		// unchanged.
		leaseLiabFields.add("rptaddupyearrent + inityearrent rptaddupyearrent");
		leaseLiabFields.remove(ADD_UP_YEAR_INTEREST);
		leaseLiabFields.add("rptaddupyearinterest + inityearinterest rptaddupyearinterest");
		return leaseLiabData.leftJoin(contractInitVal).on("leasecontract", "id")
				.select(leaseLiabFields.toArray(new String[0])).finish();
	}

	/**
	 * 拼接系统切换时的累计初始值
	 *
	 * @param leaseLiabData 租赁负债数据
	 * @param contractIds   租赁合同ID
	 * @return DataSet
	 */
	private static DataSet joinAccumInitVal(DataSet leaseLiabData, Set<Long> contractIds) {
		// Adds the contract's opening accumulated rent and interest to the accumulated sums of
		// every contract, with no switch-date check. It also swaps the contract id column for the
		// contract's masterid so queryCostListData can join on masterid.
		String selectFields = "id, masterid, accumrent initaccumrent, accuminterest initaccuminterest";
		QFilter[] filters = new QFilter[]{new QFilter("id", "in", contractIds)};
		DataSet contractInitVal = QueryServiceHelper.queryDataSet("FaAmortisedCostRptHelper.joinAccumInitVal",
				"fa_lease_contract", selectFields, filters, null);
		Set<String> leaseLiabFields = FaDataSetUtils.getFieldsByDataSet(leaseLiabData);
		leaseLiabFields.remove(ACCUM_RENT);
		leaseLiabFields.add("rptaccumrent + initaccumrent rptaccumrent");
		leaseLiabFields.remove(ACCUM_INTEREST);
		leaseLiabFields.add("rptaccuminterest + initaccuminterest rptaccuminterest");
		// After this the returned DataSet has no leasecontract column, only masterid.
		leaseLiabFields.remove(LEASE_CONTRACT);
		leaseLiabFields.add("masterid");
		return leaseLiabData.leftJoin(contractInitVal).on("leasecontract", "id")
				.select(leaseLiabFields.toArray(new String[0])).finish();
	}

	/**
	 * 处理数据
	 *
	 * @param rowData         清单数据
	 * @param orgIdList       组织
	 * @param leaseMasterIdSet 租赁合同masterId
	 * @param queryPeriod        查询期间
	 * @param overdueRange     账龄区间
	 */
	public static void processRowData(DynamicObjectCollection rowData, List<Long> orgIdList, Set<Long> leaseMasterIdSet, DynamicObject queryPeriod, List<String> overdueRange) {
		// 主账簿
		Map<Long, DynamicObject> mainBookMap = getMainBook(orgIdList);
		// 使用权
		Map<String, Map<String, Object>> useRightMap = queryUseRightData(orgIdList, leaseMasterIdSet, mainBookMap, queryPeriod);
		// 范围数据
		Map<String, BigDecimal> rangeData = getRangeData(orgIdList, leaseMasterIdSet, queryPeriod, overdueRange);
		// 填充分组值
		fillAgingGroupValues(rowData, rangeData, useRightMap);
		// Order matters: use-right and aging values are filled first, then processDataAfterQuery
		// overwrites fields of terminated contracts. fillPointTimeLeaseId runs last because it
		// replaces each row's leasecontract object, from which every earlier step reads masterid,
		// id and other fields.
		Long afterQueryStart = Calendar.getInstance().getTimeInMillis();
		// 处理数据
		processDataAfterQuery(rowData, queryPeriod, orgIdList);
		Long agingEnd = Calendar.getInstance().getTimeInMillis();
		// 填充查询期间对应版本的租赁合同
		Long pointTimeStart = Calendar.getInstance().getTimeInMillis();
		fillPointTimeLeaseId(rowData, queryPeriod, orgIdList);
		Long pointTimeEnd = Calendar.getInstance().getTimeInMillis();
		logger.info("query-processRowData processDataAfterQuery : " + (agingEnd - afterQueryStart) + " MS");
		logger.info("query-processRowData fillAgingGroupValues : " + (pointTimeStart - agingEnd) + " MS");
		logger.info("query-processRowData fillPointTimeLeaseId : " + (pointTimeEnd - pointTimeStart) + " MS");
	}



	/**
	 * 填充查询期间对应版本的租赁合同
	 *
	 * @param rowData         摊余成本表
	 * @param queryPeriod     查询期间
	 * @param orgIdList       组织
	 */
	private static void fillPointTimeLeaseId(DynamicObjectCollection rowData, DynamicObject queryPeriod, List<Long> orgIdList) {

		// For each master id on the rows, picks the contract version that applies at the query
		// period end and puts it on the row. The first query finds, per master, the latest
		// effective date among approved change bills whose amortization date is on or before the
		// period end in the given orgs. The second query lists every version of those masters with
		// the change bills made from it.
		String algoKey = "kd.fi.fa.report.formplugin.FaAmortisedCostPlugin";

		DBRoute faRoute = DBRoute.of("fa");

		// Nothing is queried when there are no rows.
		if (rowData.isEmpty()) {
			return;
		}

		List<Long> contractId = new ArrayList<>(16);
		for (DynamicObject row : rowData) {
			// 租赁合同masterId
			long leaseContractId = row.getLong("leasecontract.masterid");
			contractId.add(leaseContractId);

		}
		Date endDate = queryPeriod.getDate("enddate");

		SqlBuilder queryTerminationPeriodSql = new SqlBuilder();
		// 按主合同分组取变更单的最大生效日期
		queryTerminationPeriodSql.append("select max(C.feffectivedate) as maxeffectivedate,T.fmasterid ");
		queryTerminationPeriodSql.append(" from t_fa_lease_change_bill C ");
		// The join links each bill to the contract it changed, so grouping by T.fmasterid gathers
		// bills made from any version of a master.
		queryTerminationPeriodSql.append(" left join t_fa_lease_contract_new T ");
		queryTerminationPeriodSql.append(" on T.fid = C.fleasecontractid ");
		// 已审核状态
		queryTerminationPeriodSql.append(" where C.fbillstatus = 'C'");
		// 摊销日期不晚于查询期末
		queryTerminationPeriodSql.append(" and C.famortizationdate <= ?", new Object[]{endDate});
		// 组织
		queryTerminationPeriodSql.appendIn(" and C.forgid", orgIdList.toArray());
		// One row per master; a master with no qualifying bill gets no entry in amortizationMap.
		queryTerminationPeriodSql.append(" group by T.fmasterid;");

		DataSet amortizationPeriodDataSet = DB.queryDataSet(algoKey, faRoute, queryTerminationPeriodSql);

		// key masterid
		// value 最大生效日期
		Map<Long, Date> amortizationMap = new HashMap<>(16);
		for (Row row : amortizationPeriodDataSet) {
			// 合同主id
			Long contractMsterId = row.getLong("fmasterid");
			Date maxeffectiveDate = row.getDate("maxeffectivedate");
			amortizationMap.put(contractMsterId, maxeffectiveDate);
		}

		logger.info("masterId对应的最大摊销日期famortizationMap:" + amortizationMap.toString());

		SqlBuilder queryLeaseContractSql = new SqlBuilder();
		// 查询所有租赁合同及其变更单
		queryLeaseContractSql.append(" select T.fid,T.fmasterid,T.fversion,C.faftcontractid,C.fleasecontractid,C.feffectivedate,C.famortizationdate from t_fa_lease_contract_new T left join t_fa_lease_change_bill C");
		queryLeaseContractSql.append(" on T.fid = C.fleasecontractid ");
		// 过滤主合同
		queryLeaseContractSql.appendIn("where T.fmasterid", contractId.toArray());
		// Because of the left join, a version appears once per change bill made from it and once
		// with empty bill columns when it has none.
		DataSet leaseContractDs = DB.queryDataSet(algoKey, faRoute, queryLeaseContractSql);

		// key masterid value 原始合同id
		Map<Long, Long> originLeaseMap = new HashMap<>(16);
		// key 主合同id
		// value 最小摊销日期
		Map<Long, Date> leaseMinDateMap = new HashMap<>(16);

		// A copy is walked first because leaseContractDs is iterated again below; this pass finds
		// each master's earliest bill amortization date and the id of its version 0 contract.
		for (Row row : leaseContractDs.copy()) {
			String version = row.getString("fversion");
			Long leaseId = row.getLong("fid");
			Long masterid = row.getLong("fmasterid");
			//获取摊销日期
			Date amortizationdate = row.getDate("famortizationdate");

			Date minDate = leaseMinDateMap.get(masterid);
			// 保证同一个合同里面的最小摊销日期
			if (null != amortizationdate && null == minDate) {
				leaseMinDateMap.put(masterid, amortizationdate);
			}
			// The first non-null date seeds the minimum, and later dates replace it only when
			// earlier. Example: bills dated 2023-06-01 and then 2023-03-01 leave 2023-03-01.
			if (null != amortizationdate && DateUtil.compareDate(amortizationdate, leaseMinDateMap.get(masterid)) < 0) {
				leaseMinDateMap.put(masterid, amortizationdate);
			}

			// masterid对应的原始合同id
			if("0".equals(version)){
				// The version 0 contract is recorded as the master's original contract.
				originLeaseMap.put(masterid,leaseId);
			}
		}

		logger.info("原始合同masterid对应fid的map originLeaseMap:" + originLeaseMap.toString());
		// 存储最终结果
		Map<Long,Long> leaseIdMap = new HashMap<>(16);

		// This pass decides the id per master, and a later row can overwrite an earlier decision;
		// masters that meet neither rule get no entry, so their rows stay unchanged.
		for (Row row : leaseContractDs) {
			//获取变更后合同id
			Long aftcontractid = row.getLong("faftcontractid");
			//获取合同主id
			Long masterid = row.getLong("fmasterid");
			//获取生效日期
			Date effectivedate = row.getDate("feffectivedate");
			//获取摊销日期
			Date amortizationdate = row.getDate("famortizationdate");

			// 最大生效日期
			Date maxEffectivedate = amortizationMap.get(masterid);
			//生效日期等于最大生效日期的变更单，取其变更后合同
			if(null != maxEffectivedate && null != effectivedate && DateUtil.compareDate(maxEffectivedate,effectivedate) == 0){
				// The bill whose effective date equals the master's latest qualifying effective
				// date supplies its after-change contract. Example: bills with amortization and
				// effective dates 2023-03-01 and 2023-06-01 and a period ending 2023-04-30: only
				// the March bill qualifies, so its faftcontractid is used.
				leaseIdMap.put(masterid,aftcontractid);
			}

			//查询期末早于最小摊销日期时，取原始版本合同
			Date minAmortizationDate = leaseMinDateMap.get(masterid);
			// When the period end is before the earliest amortization date of all the master's
			// bills, the version 0 contract is used. In the example above, a period ending
			// 2023-02-28 has no qualifying bill and picks the original contract.
			if(null != amortizationdate && DateUtil.compareDate(endDate,minAmortizationDate) < 0){
				Long originLeaseId = originLeaseMap.get(masterid);
				leaseIdMap.put(masterid,originLeaseId);
			}
		}

		logger.info("最后赋值的行masterid对应id的map originLeaseMap:" + leaseIdMap.toString());

		// The chosen contracts are loaded in full and indexed by masterid so each row can find its
		// version.
		Collection<Long> values = leaseIdMap.values();

		MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("fa_lease_contract");
		// 租赁合同
		DynamicObject[] ids = BusinessDataServiceHelper.load(values.toArray(), dataEntityType);

		// key masterid value 租赁合同
		Map<Long, DynamicObject> leaseDyMap = new HashMap<>(16);

		for (DynamicObject leaseDy : ids) {
			// 合同主id
			long masterid = leaseDy.getLong("masterid");
			leaseDyMap.put(masterid, leaseDy);
		}

		// Both leasecontract_id and the object are set so the row's id and loaded contract agree.
		for (DynamicObject row : rowData) {
			DynamicObject leaseContract = row.getDynamicObject("leasecontract");
			long masterid = leaseContract.getLong("masterid");
			DynamicObject versionLease = leaseDyMap.get(masterid);
			if (null != versionLease) {
				row.set("leasecontract_id", versionLease.getLong("id"));
				row.set("leasecontract", versionLease);
			}
		}
	}

	/**
	 * Maps each org to its main asset book with depreciation use, period type and current period;
	 * if an org has several main books, the merge function keeps the later one in the query
	 * result.
	 */
	public static Map<Long, DynamicObject> getMainBook(List<Long> orgIds) {
		String selectFields = Fa.comma("org", "depreuse", "periodtype", "curperiod");
		// 组织
		QFilter[] filters = new QFilter[]{
				new QFilter("org", "in", orgIds),
				new QFilter("ismainbook", "=", true)
		};
		DynamicObjectCollection books = QueryServiceHelper.query("fa_assetbook", selectFields, filters);
		return books.stream().collect(Collectors.toMap(v -> v.getLong("org"), v -> v, (v1, v2) -> v2));
	}


	/**
	 * 查询使用权数据
	 *
	 * @param orgIds            组织
	 * @param leaseMasterIdSet 合同ID(masterId)
	 * @param mainBookMap       主账簿
	 * @param queryPeriod       查询期间
	 * @return map
	 */
	public static Map<String, Map<String, Object>> queryUseRightData(List<Long> orgIds, Set<Long> leaseMasterIdSet,
	                                                                 Map<Long, DynamicObject> mainBookMap,
	                                                                 DynamicObject queryPeriod) {
		// Finds right-of-use figures per master contract. Real cards with isbak '0' whose
		// srcbillid is a master id are grouped by org. For each org with a main book and cards,
		// depreciation comes from history when the query period is before the book's current
		// period and is predicted otherwise. Results are flattened by asset number and re-keyed by
		// the card's srcbillid.
		QFilter[] filters = new QFilter[]{
				new QFilter("org", "in", orgIds),
				new QFilter("isbak", "=", '0'),
				new QFilter("srcbillid", "in", leaseMasterIdSet)
		};
		String selectCardFields = Fa.comma("org", "number", "srcbillid");
		DynamicObjectCollection realCardsList = QueryServiceHelper.query("fa_card_real", selectCardFields, filters);

		//组织,资产编码集合
		Map<Long, Set<String>> cardNumberMap = new HashMap<>(mainBookMap.size());
		for (DynamicObject row : realCardsList) {
			Long orgId = row.getLong("org");
			Set<String> numberSet = cardNumberMap.computeIfAbsent(orgId, v -> new HashSet<>(32));	//资产编号集合
			String number = row.getString("number");
			numberSet.add(number);
		}

		//org_depreuse_periodId,资产编码,折旧数据map
		Map<String, Map<String, Map<String, Object>>> predictResultMap = new HashMap<>(mainBookMap.size());
		// Orgs in mainBookMap without matching cards are skipped, so no depreciation is read or
		// predicted for them.
		for (Map.Entry<Long, DynamicObject> entry : mainBookMap.entrySet()) {
			Long orgId = entry.getKey();
			Set<String> numberSet = cardNumberMap.get(orgId);
			if (numberSet == null || numberSet.isEmpty()) {
				continue;
			}

			DynamicObject mainBok = entry.getValue();
			long curPeriodId = mainBok.getLong("curperiod");
			long queryPeriodId = queryPeriod.getLong("id");
			long depreUseId = mainBok.getLong("depreuse");
			// Periods are compared by id: a query period id below the book's current period id
			// counts as already depreciated.
			if (queryPeriodId < curPeriodId) {
				Map<String, Map<String, Object>> hisDepredData = FaDepreUtil.depreHisCardHandle(orgId, depreUseId, queryPeriodId, numberSet);
				String key = orgId + "_" + depreUseId + "_" + queryPeriodId;
				predictResultMap.put(key, hisDepredData);
			} else {
				// 预测折旧
				DailyDepreImpl dailyDepreImpl = new DailyDepreImpl(Boolean.FALSE, "fa_amortised_cost_report");
				// The predicted map's outer keys are merged into predictResultMap as they come
				// back.
				Map<String, Map<String, Map<String, Object>>> orgPredictResult = dailyDepreImpl.predictPeriodDepe(orgId, depreUseId, queryPeriod, false, true, numberSet);
				predictResultMap.putAll(orgPredictResult);
			}
		}

		//将组织，折旧方案，期间为key的map，转换为资产编码为key的map
		Collection<Map<String, Map<String, Object>>> predictResultMap4InnerList = predictResultMap.values();
		// Flattens the per-org maps into one map keyed by asset number, sized to the summed inner
		// sizes with load factor 1; a number found under two outer keys keeps the one iterated
		// last.
		Object[] predictResultMap4Arr = predictResultMap4InnerList.toArray();
		if (predictResultMap4Arr.length == 0) {
			return new HashMap<>(1);
		} else {
			int predictResultMap4InnerSize = 0;
			for (Object predictResultMap4Inner : predictResultMap4Arr) {
				Map<String, Map<String, Object>> predictResultMap4InnerMap = (Map<String, Map<String, Object>>) predictResultMap4Inner;
				predictResultMap4InnerSize += predictResultMap4InnerMap.size();
			}
			Map<String, Map<String, Object>> predictResultMap4Inner = new HashMap<>(predictResultMap4InnerSize, 1f);

			for (Map.Entry<String, Map<String, Map<String, Object>>> predictResultEntry : predictResultMap.entrySet()) {
				Map<String, Map<String, Object>> value = predictResultEntry.getValue();
				if (value != null && value.size() > 0) {
					for (Map.Entry<String, Map<String, Object>> innerEntry : value.entrySet()) {
						predictResultMap4Inner.put(innerEntry.getKey(), innerEntry.getValue());
					}
				}
			}

			//来源单据id, map(期初净值,月折旧,期末净值,本年累计折旧,累计折旧)
			Map<String, Map<String, Object>> returnResult = new HashMap<>(realCardsList.size(), 1f);
			// Cards without depreciation data are skipped, so their contracts get no use-right
			// values.
			for (DynamicObject realCard : realCardsList) {
				Map<String, Object> predictRs = predictResultMap4Inner.get(realCard.getString("number"));
				if (predictRs == null) {
					continue;
				}
				Map<String, Object> returnResultMapTemp = new HashMap<String, Object>(5, 1f);
				BigDecimal netAmount = (BigDecimal) predictRs.get("netamount");
				BigDecimal monthDepre = (BigDecimal) predictRs.get("monthdepre");
				// Opening net value is derived as closing net plus this period's depreciation.
				// Example: netamount 9,000 and monthdepre 1,000 give startnetamount 10,000 and
				// endnetamount 9,000.
				returnResultMapTemp.put(STARTNETAMOUNT, netAmount.add(monthDepre));
				returnResultMapTemp.put(MONTHDEPRE, monthDepre);
				returnResultMapTemp.put(ENDNETAMOUNT, netAmount);
				returnResultMapTemp.put(ADD_UP_YEAR_DEPRE, predictRs.get("addupyeardepre"));
				returnResultMapTemp.put(ACCUM_DEPRE, predictRs.get("accumdepre"));
				// Keyed by srcbillid as a string, which fillAgingGroupValues matches against the
				// contract's masterid string.
				returnResult.put(realCard.getString("srcbillid"), returnResultMapTemp);
			}
			return returnResult;
		}
	}

	/**
	 * 查询分组的期间和租赁负债映射表
	 * @param orgIds            组织
	 * @param leaseMasterIdSet         租赁合同masterId
	 * @param queryPeriod       查询期间
	 * @param overdueRange      账龄范围
	 * @return map
	 */
	public static Map<String, BigDecimal> getRangeData(List<Long> orgIds, Set<Long> leaseMasterIdSet,
	                                                   DynamicObject queryPeriod, List<String> overdueRange) {
		// Works out the period span covered by the aging ranges and loads settlement data for it.
		// Each label has the form "begin - end", whose parts are year offsets added to the query
		// year. The first range's begin and the last range's end set the span, each taken at the
		// query period's period number.
		int beginIndex = 0;
		int endIndex = 1;
		int periodYear = queryPeriod.getInt("periodyear");//期间年度

		// 查询开始期间
		String[] beginSplit = overdueRange.get(0).split(" - ");
    	// Example: query period number 6 of 2023 and a first range "0 - 1" give begin year 2023,
    	// so the begin is period 6 of 2023.
    	int beginYear = Integer.parseInt(beginSplit[beginIndex]) + periodYear;
    	DynamicObject beginPeriodDy = queryRangePeriod(queryPeriod, beginYear);
		long beginPeriod = beginPeriodDy.getLong("id");

		// 查询结束期间
		String[] endSplit = overdueRange.get(overdueRange.size() - 1).split(" - ");
		// When the last range ends with the localized "not set" label, the upper bound stays
		// 99999999999 and the span has no upper limit.
		String endYear = endSplit[endIndex];
		// 不设置结束日期，按照最大数字计算
		long endPeriod = 99999999999L;
		if(!ResManager.loadKDString("不设置", "FaCostListQuery_2", "fi-fa-report").equals(endYear)){
			int endPeriodYear = Integer.parseInt(endYear) + periodYear;
			DynamicObject endPeriodDy = queryRangePeriod(queryPeriod, endPeriodYear);
			endPeriod = endPeriodDy.getLong("id");
		}
		return getRangeValues(beginPeriod, endPeriod, overdueRange, orgIds, leaseMasterIdSet, queryPeriod);
	}


	/**
	 * 账龄取数期间
	 *
	 * @param queryPeriod 期间
	 * @param queryYear 年度
	 * @return 取数期间
	 */
	public static DynamicObject queryRangePeriod(DynamicObject queryPeriod, Integer queryYear) {
		// Returns the period with the query period's period type and period number in the given
		// year, or null when none exists; only id and periodnumber are loaded. Example: period 6
		// of 2023 and year 2025 give period 6 of 2025.
		long periodType = queryPeriod.getLong("periodtype_id");
		int periodNumber = queryPeriod.getInt("periodnumber");
		QFilter qPeriodType = new QFilter("periodtype", "=", periodType);
		QFilter qBeginPeriodYear = new QFilter("periodyear", "=", queryYear);
		QFilter qPeriodNumber = new QFilter("periodnumber", "=", periodNumber);
		DynamicObject endPeriod = QueryServiceHelper.queryOne("bd_period", "id,periodnumber",
				new QFilter[]{qPeriodType, qBeginPeriodYear, qPeriodNumber});
		return endPeriod;
	}

	/**
	 *
	 * @param beginPeriod 开始期间id
	 * @param endPeriod 结束期间id
	 * @param overdueRange 区间
	 * @param orgIds 组织
	 * @param leaseMasterIdSet 选择范围内的合同id
	 * @param queryPeriod 查询期间
	 * @return map
	 */
	private static Map<String, BigDecimal> getRangeValues(Long beginPeriod, Long endPeriod, List<String> overdueRange, List<Long> orgIds, Set<Long> leaseMasterIdSet, DynamicObject queryPeriod) {
		// Returns an empty map when there are no masters. Otherwise it selects settlement rows of
		// the orgs whose period id lies between the begin and end ids inclusive, with the
		// contract's termination date joined in and fleasecontractid matched against the master
		// ids.
		if(leaseMasterIdSet.size() == 0){
			return new HashMap<>(1);
		}
		SqlBuilder selectRentSettleRangeSqlSb = new SqlBuilder();
		selectRentSettleRangeSqlSb.append("SELECT t.fendleaseliab as endleaseliab,t.fleasecontractid as leasecontract ,B.fleaseterminationdate,t.fsettledatemonth,t.famortizationperiodid FROM t_fa_lease_rent_settle t left join t_fa_lease_contract_new B on  t.fleasecontractid = B.fid WHERE ");
		selectRentSettleRangeSqlSb.appendIn("t.forgid", orgIds.toArray());//组织
		selectRentSettleRangeSqlSb.append("AND t.famortizationperiodid <= ? ", new Object[]{endPeriod});
		selectRentSettleRangeSqlSb.append("AND t.famortizationperiodid >= ? ", new Object[]{beginPeriod});
		selectRentSettleRangeSqlSb.appendIn("AND t.fleasecontractid", leaseMasterIdSet.toArray());	//选择范围内的合同id

		DataSet rentSettleRangeDs = DB.queryDataSet("fa_lease_rent_settle", DBRoute.of("fa"), selectRentSettleRangeSqlSb);	//账龄区间范围内的数据
		return getSettleMap(rentSettleRangeDs, leaseMasterIdSet, overdueRange, queryPeriod);
	}

	private static Map<String, BigDecimal> getSettleMap(DataSet rentSettleRangeDs, Set<Long> leaseMasterIdSet, List<String> overdueRange, DynamicObject queryPeriod) {
		// Works in two phases. First it maps period id to (contract id to closing liability), with
		// liability zeroed once the query period reaches the contract's termination period. Then,
		// for each aging range, it subtracts the liability at the range's end period from the one
		// at its begin period. Keys are contractId + KEY_DELIMITER + range label.
		Map<Long, Map<Long, BigDecimal>> periodLeaseliabMap = new HashMap<>(16);	//期间和合同负债映射
		DataSet rentSettleRangeDsCopy = rentSettleRangeDs.copy();
		Set<Long> leaseContractSet=new HashSet<>(16);
		long queryPeriodId = queryPeriod.getLong("id");

		for(Row row: rentSettleRangeDsCopy){
			Long leasecontract = row.getLong("leasecontract");
			leaseContractSet.add(leasecontract);
		}
		// Termination periods are fetched for every contract seen, reading a copy so the DataSet
		// can still be iterated below.
		Map<Long , Long> terminaPeriodMap = LeaseUtil.calTerminationAmortizationPeriodId(leaseContractSet);	//查询出终止期间

		for (Row row : rentSettleRangeDs) {
			//期间id
			Long amortizationPeriodId = row.getLong("famortizationperiodid");
			//合同id和负债的映射
			Map<Long, BigDecimal> leaseliabMap = new HashMap<>(16);
			if (periodLeaseliabMap.containsKey(amortizationPeriodId)) {
				leaseliabMap = periodLeaseliabMap.get(amortizationPeriodId);
			}

			Long leasecontract = row.getLong("leasecontract");
			BigDecimal endleaseliab = row.getBigDecimal("endleaseliab");
			Long masterId = leasecontract;
			Date fleaseterminationdate = row.getDate("fleaseterminationdate");

			Long terminaPeriodId = terminaPeriodMap.get(leasecontract);
			// A contract with a termination date must have a termination period, otherwise
			// KDBizException is thrown; when the query period id is at or after it, the liability
			// counts as zero in every period of the span.
			if(null != fleaseterminationdate){
				 if(null == terminaPeriodId){	//有终止日但是没有对应的清理单
					throw new KDBizException(String.format(ResManager.loadKDString("合同id“%s”有租赁终止日但是无对应清理单，请检查。",
							"FaCostListQuery_5", "fi-fa-report"), leasecontract));
				}
				if(queryPeriodId >= terminaPeriodId){		//查询期间不早于终止期间时负债为0
					leaseliabMap.put(masterId, BigDecimal.ZERO);
				}else{
					leaseliabMap.put(masterId, endleaseliab);
				}
			}else{
				leaseliabMap.put(masterId, endleaseliab);
			}
			// Several rows of one contract in the same period overwrite each other, and the last
			// one read wins.
			periodLeaseliabMap.put(amortizationPeriodId, leaseliabMap);
		}

		int periodYear = queryPeriod.getInt("periodyear");//期间年度
		//合同id_split_后面跟上账龄
		Map<String, BigDecimal> masterIdKey2SumliabMap = new HashMap<>(overdueRange.size() * leaseMasterIdSet.size(), 1f);

		// Each range is resolved to its own begin and end periods; unlike getRangeData, a missing
		// period does not throw here: the end falls back to the open bound and the begin to 0.
		for (String range : overdueRange) {
			String[] split = range.split(" - ");
			String beginYear = split[0];
			String endYear = split[1];

			// 不设置结束日期，按照最大数字计算
			long endPeriod = 99999999999L;
			if(!ResManager.loadKDString("不设置", "FaCostListQuery_2", "fi-fa-report").equals(endYear)){
				int endPeriodYear = Integer.parseInt(endYear) + periodYear;
				DynamicObject endPeriodDy = queryRangePeriod(queryPeriod, endPeriodYear);
				if(null != endPeriodDy){
					endPeriod = endPeriodDy.getLong("id");
				}
			}

			//开始年份为空时跳过
			if("".equals(beginYear)){
				 continue;
			}
			int bYear = Integer.parseInt(beginYear) + periodYear;
			DynamicObject beginPeriodDy = queryRangePeriod(queryPeriod, bYear);
			long beginPeriod = 0;
			if(null != beginPeriodDy){
				beginPeriod = beginPeriodDy.getLong("id");
			}

			// Only contracts with data in the begin period get an entry for this range.
			Map<Long, BigDecimal> beginPeriodMap = new HashMap<>(16);
			if(periodLeaseliabMap.containsKey(beginPeriod)){
				 beginPeriodMap = periodLeaseliabMap.get(beginPeriod);	//开始期间的负债
			}
			Map<Long, BigDecimal> endPeriodMap = new HashMap<>(16);
			if(periodLeaseliabMap.containsKey(endPeriod)){
				 endPeriodMap = periodLeaseliabMap.get(endPeriod);	//结束期间的负债
			}

			for (Map.Entry<Long, BigDecimal> begin : beginPeriodMap.entrySet()) {
				if(endPeriodMap.containsKey(begin.getKey())){
					// Example: liability 1,000 at the begin period and 600 at the end period give
					// 400 for the range; with no end-period row the full 1,000 is used.
					BigDecimal sumliab = begin.getValue().subtract(endPeriodMap.get(begin.getKey()));//开始期间负债-结束期间负债
					masterIdKey2SumliabMap.put(begin.getKey().toString() + KEY_DELIMITER + range, sumliab);
				}else {
					BigDecimal sumliab = begin.getValue();
					masterIdKey2SumliabMap.put(begin.getKey().toString() + KEY_DELIMITER + range, sumliab);	//结束期间无数据时取开始期间负债
				}
			}
		}
		return masterIdKey2SumliabMap;
	}

	/**
	 * 填充账龄区间和使用权数据
	 * @param rowData  每一行数据
	 * @param rangeData 区间数据
	 * @param useRightMap 使用权
	 */
	protected static void fillAgingGroupValues(DynamicObjectCollection rowData, Map<String, BigDecimal> rangeData, Map<String, Map<String, Object>> useRightMap) {

		// For each row, copies the aging amounts whose key starts with the row's contract masterid
		// into the row property named by the range label, then copies the right-of-use values
		// stored under that masterid. Every row scans the whole rangeData map, so the cost grows
		// with rows times entries.
		for (DynamicObject row : rowData) {
			DynamicObject leaseContract = row.getDynamicObject("leasecontract");
			String masterId = leaseContract.getString("masterid");

			// 期末租赁负债是否为0
			BigDecimal endleaseliab = row.getBigDecimal("endleaseliab");
			Boolean isDisplay =  true;
			// A row whose closing liability is zero shows zero in all its aging columns, whatever
			// the range data holds.
			if(endleaseliab.compareTo(BigDecimal.ZERO) == 0){
				isDisplay =  false;
			}

			// 账龄
			if(rangeData != null && rangeData.size()>0){
				for (Map.Entry<String,BigDecimal> entryMap : rangeData.entrySet()){
					BigDecimal leaseLiab = entryMap.getValue();
					// Keys were built as id + KEY_DELIMITER + range label, so data[0] is compared
					// with the masterid and data[1] is used as the property name.
					String[] data = entryMap.getKey().split(KEY_DELIMITER);
					String rangeId = data[0];
					String rangePeriod = data[1];
					if(masterId.equals(rangeId) ){
						row.set(rangePeriod,leaseLiab);
						if(!isDisplay){ //期末租赁负债为0
							 row.set(rangePeriod,BigDecimal.ZERO);
						}
					}
				}
			}

			// 使用权
			Map<String, Object> useRight = useRightMap.get(masterId);
			// Each use-right value is set only when present and non-null; otherwise the row keeps
			// its current value.
			if (useRight != null) {
				BigDecimal startnetamount = (BigDecimal) useRight.get("startnetamount");
				BigDecimal monthdepre = (BigDecimal) useRight.get("monthdepre");
				BigDecimal endnetamount = (BigDecimal) useRight.get("endnetamount");
				BigDecimal addupyeardepre = (BigDecimal) useRight.get("addupyeardepre");
				BigDecimal accumdepre = (BigDecimal) useRight.get("accumdepre");
				if (startnetamount != null)      row.set("startnetamount", startnetamount);
				if (monthdepre != null)          row.set("monthdepre", monthdepre);
				if (endnetamount != null)        row.set("endnetamount", endnetamount);
				if (addupyeardepre != null)      row.set("addupyeardepre", addupyeardepre);
				if (accumdepre != null)          row.set("accumdepre", accumdepre);
			}
		}
	}

	/**
	 * 最终数据处理
	 * @param rowData 最终数据
	 * @param queryPeriod 当前期间
	 * @param orgIds 组织
	 */
	private static void processDataAfterQuery(DynamicObjectCollection rowData, DynamicObject queryPeriod, List<Long> orgIds) {
		// Runs getFormCalData on the report rows as DynamicObjects (fromQing false), then sets
		// every row property that has a value stored under masterId + "_split_" + property name.
		// Properties with no stored value or a null one keep what the row had.
		if (rowData.isEmpty()) {
			return;
		}
		Map<String, Object> data = getFormCalData(orgIds, queryPeriod, new ArrayList<>(rowData), Boolean.FALSE);
		for (DynamicObject row : rowData) {
			DynamicObject leaseContract = row.getDynamicObject(LEASE_CONTRACT);
			long masterId = leaseContract.getLong("masterid");
			// All rows are checked against every property, so any result key whose field part
			// equals a property name will overwrite it.
			DataEntityPropertyCollection properties = row.getDataEntityType().getProperties();
			for (IDataEntityProperty prop : properties) {
				String propName = prop.getName();
				Object value = data.get(masterId + "_split_" + propName);
				if (value != null) {
					row.set(propName, value);
				}
			}
		}
	}

	/**
	 * 计算已终止合同等需要调整的字段
	 * @param orgIds  组织
	 * @param queryPeriod 期间
	 * @param rowData 数据
	 * @param fromQing 行数据是否为Row
	 * @return Map
	 */
	public static Map<String, Object> getFormCalData(List<Long> orgIds, DynamicObject queryPeriod, List<Object> rowData, Boolean fromQing) {
		// Computes overriding field values for rows that are either DataSet Rows (fromQing true)
		// or report DynamicObjects. A contract terminated before the query period is handled apart
		// from one terminated in it, and both are flagged istermination. The steps then run in
		// order: termination liability figures, previous closing balances, opening balance,
		// liability change (which reads values written by the earlier steps), right-of-use for
		// earlier terminations, and zero closing net value for terminations in this period.
		Map<String, Object> result = new HashMap<>(rowData.size());
		Long queryDatePeriodId = queryPeriod.getLong("id");
		int periodYear = queryPeriod.getInt("periodyear");//期间年度

		// 收集租赁合同masterId
		Set<Long> masterIds = new HashSet<>(rowData.size());
		for (Object row : rowData) {
			long masterId = getContractLongField(row, "masterid", fromQing);
			masterIds.add(masterId);
		}

		// Termination periods and dates are looked up by master id; rows without a termination
		// date are skipped below.
		Map<Long, Long> terminaPeriodMap = LeaseUtil.calTerminationAmortizationPeriodId(masterIds);	//每个合同的终止摊销期间
		Map<Long, Date> terminationDateMap = queryTerminationDate(masterIds);	//合同id和终止日期Map
		Set<Long> contractId4LeaseLiab = new HashSet<>(rowData.size());	//以前期间已终止
		Set<Long> contractIdLeaseLiab = new HashSet<>(rowData.size());	//本期终止
		Set<Long> contractId4UseRight = new HashSet<>(rowData.size());
		Set<Long> contractIdUseRight = new HashSet<>(rowData.size());
		// 租赁合同终止数据
		for (Object row : rowData) {
			long masterId = getContractLongField(row, "masterid", fromQing);
			Date terminationDate = terminationDateMap.get(masterId);
			if (terminationDate == null) {			//没有终止日期
				continue;
			}
			long contractId = getContractLongField(row, "id", fromQing);
			long shareId = getContractLongField(row, "settlesharesrcid", fromQing);
			// A zero settlesharesrcid means no settlement share, so the contract's own id is used.
			long id4LeaseLiab = shareId == 0 ? contractId : shareId;	//有结算共享时取共享来源合同
			Long terminaPeriodId = terminaPeriodMap.get(masterId);
			// A contract with a termination date but no termination period stops the whole
			// calculation with KDBizException.
			if(null == terminaPeriodId){	//有终止日但是没有对应的清理单
				throw new KDBizException(String.format(ResManager.loadKDString("合同id“%s”有租赁终止日但是无对应清理单，请检查。",
						"FaAmortisedCostPlugin_15", "fi-fa-report"), masterId));
			}
			// Example: termination period id 500. Query period 501 puts the contract into the
			// earlier-terminated sets, and 500 puts it into the current-period sets. Query period
			// 499 puts it in neither set, so no termination handling applies.
			if(queryDatePeriodId.compareTo(terminaPeriodId)>0){	//查询期间晚于终止期间
				result.put(masterId + KEY_DELIMITER + IS_TERMINATION , Boolean.TRUE);
				contractId4LeaseLiab.add(id4LeaseLiab);
				contractId4UseRight.add(masterId);
			}else if(queryDatePeriodId.compareTo(terminaPeriodId)==0){	//查询期间等于终止期间
				result.put(masterId + KEY_DELIMITER + IS_TERMINATION ,  Boolean.TRUE);
				contractIdLeaseLiab.add(id4LeaseLiab);
				contractIdUseRight.add(masterId);
			}
		}
		// 处理被终止的租赁负债数据
		processTerminaLeaseLiabData(rowData, contractId4LeaseLiab, fromQing, result, queryPeriod, terminationDateMap,contractIdLeaseLiab);
		// 查询上期末摊余成本
		Map<Long, BigDecimal> lastPeriodEndBalanceMap4Term = processLastEndBalance(masterIds, contractId4LeaseLiab, queryDatePeriodId);
		// 期初摊余成本
		updateLeaseLiabBeginBalance(rowData, fromQing, result, lastPeriodEndBalanceMap4Term);
		// 本月租赁负债变更金额 = 期末 + 本期租金 - 本期利息 - 期初
		updateLeaseAmountChg(rowData, fromQing, result);
		// 使用权
		processUseRightData(orgIds, periodYear, rowData, contractId4UseRight, terminationDateMap, fromQing, result);
		// 本期终止合同的使用权期末净值置为0
		processTerminaUseRightData(rowData, contractIdUseRight, fromQing, result);
		// Keys follow masterId + KEY_DELIMITER + field; callers copy them onto rows or Row-based
		// output by field name.
		return result;
	}

	/**
	 * 将使用权数据期末净值置为0
	 * @param rowData 集合数据
	 * @param contractId4LeaseLiab 需要置0的合同masterId
	 * @param fromQing 行数据是否为Row
	 * @param result map
	 */
	private static void processTerminaUseRightData(List<Object> rowData, Set<Long> contractId4LeaseLiab, Boolean fromQing, Map<String, Object> result) {
		// Sets the closing net value to zero for each row whose master id is in the set;
		// getFormCalData passes the masters terminated in the query period.
		for (Object row : rowData) {
			long masterId = getContractLongField(row, "masterid", fromQing);
			if (contractId4LeaseLiab.contains(masterId)) {
				result.put(masterId + KEY_DELIMITER + ENDNETAMOUNT, BigDecimal.ZERO);
			}
		}
	}

	/**
	 * 处理使用权数据
	 * @param orgIds 组织
	 * @param queryYear 查询年份
	 * @param rowData 行数据
	 * @param contractId4UseRight 租赁合同ids
	 * @param terminationDateMap 合同和终止日期的Map
	 * @param fromQing 行数据是否为Row
	 * @param result map
	 */
	private static void processUseRightData(List<Long> orgIds, Integer queryYear, List<Object> rowData, Set<Long> contractId4UseRight, Map<Long, Date> terminationDateMap, Boolean fromQing, Map<String, Object> result) {

		//主账簿
		Map<Long, DynamicObject> mainBookMap = getMainBook(orgIds);
		//实物卡片
		DynamicObjectCollection realCards = queryRealCardByContractId(contractId4UseRight);
		//是否计提
		Map<String, Boolean> finCardMap = queryFinCardIsNeedDepre(realCards, mainBookMap);

		//合同id和实物卡片Map
		Map<Long, String> contractCardMap = new HashMap<>(contractId4UseRight.size());
		// Fills right-of-use values for masters terminated before the query period. Each master is
		// mapped to a real card number, and cards are grouped by org, depreciation use and the
		// master's termination period. The groups are split by whether the finance card still
		// needs depreciation, and getCardDepreData reads history or predicted depreciation at that
		// period.
		for (DynamicObject card : realCards) {
			long srcBillId = card.getLong("srcbillid");	//源头单据id
			String number = card.getString("number");	//资产编号
			// If a master has several real cards, the last one read wins.
			contractCardMap.put(srcBillId, number);
		}

		//取历史折旧数据的卡片
		Map<String, Set<String>> depredCardMap = new HashMap<>(contractId4UseRight.size());
		//取预测折旧数据的卡片
		Map<String, Set<String>> predictCardMap = new HashMap<>(contractId4UseRight.size());

		// 收集租赁合同masterId
		Set<Long> masterIds = new HashSet<>(rowData.size());
		for (Object row : rowData) {
			long masterId = getContractLongField(row, "masterid", fromQing);
			masterIds.add(masterId);
		}
		//每个合同的终止摊销期间
		Map<Long, Long> leaseTerminaPeriodMap = LeaseUtil.calTerminationAmortizationPeriodId(masterIds);

		// Only masters that have a card number are grouped; the rest get no use-right values.
		for (Object row : rowData) {
			long masterId = getContractLongField(row, "masterid", fromQing);
			if (!contractId4UseRight.contains(masterId)) {
				continue;
			}
			String number = contractCardMap.get(masterId);
			if (number == null) {
				continue;
			}

			//主账簿
			long orgId = getOrgId(row, fromQing);
			DynamicObject mainBook = mainBookMap.get(orgId);
			// Requires a main book for the row's org and a termination period for the master,
			// since both values are unboxed here.
			long depreUseId = mainBook.getLong("depreuse");	//折旧用途
			long terminationPeriodId = leaseTerminaPeriodMap.get(masterId);	//终止摊销期间
			Boolean isNeedDepre = finCardMap.get(number);

			// The org, depreciation use and period are joined with "-", and getCardDepreData
			// splits the key back into three longs.
			String key = orgId + "-" + depreUseId + "-" + terminationPeriodId;
			Set<String> numberSet;
			// Cards flagged as needing depreciation go to the prediction group; all others go to
			// the history group.
			if (Boolean.TRUE.equals(isNeedDepre)) {	//需要预测折旧的卡片
				numberSet = predictCardMap.computeIfAbsent(key, v -> new HashSet<>());
			} else {
				numberSet = depredCardMap.computeIfAbsent(key, v -> new HashSet<>());
			}
			numberSet.add(number);
		}

		Map<String, Map<String, Object>> cardDepreDataMap = getCardDepreData(depredCardMap, predictCardMap);

		for (Object row : rowData) {
			long masterId = getContractLongField(row, "masterid", fromQing);
			if (!contractId4UseRight.contains(masterId)) {
				continue;
			}
			Date terminationDate = terminationDateMap.get(masterId);
			// Year-to-date depreciation is kept only when termination falls in the query year.
			// Example: termination in 2022 with query year 2023 gives addupyeardepre 0, while
			// accumdepre still comes from the depreciation data.
			int terminationYear = DateUtil.getDateField(terminationDate, java.util.Calendar.YEAR);
			boolean isQueryYearTermination = terminationYear == queryYear;	//终止年度等于查询年度才取本年累计折旧

			// 合同已终止
			String number = contractCardMap.get(masterId);
			Map<String, Object> depreData = cardDepreDataMap.get(number);
			if (depreData == null) {
				continue;
			}
			// A contract terminated earlier shows no opening net value, no depreciation this
			// period and no closing net value.
			BigDecimal monthDepre = BigDecimal.ZERO;
			result.put(masterId + KEY_DELIMITER + STARTNETAMOUNT, BigDecimal.ZERO);
			result.put(masterId + KEY_DELIMITER + MONTHDEPRE, monthDepre);
			result.put(masterId + KEY_DELIMITER + ADD_UP_YEAR_DEPRE, !isQueryYearTermination? BigDecimal.ZERO : depreData.get(ADD_UP_YEAR_DEPRE));
			result.put(masterId + KEY_DELIMITER + ACCUM_DEPRE, depreData.get(ACCUM_DEPRE));
			result.put(masterId + KEY_DELIMITER + ENDNETAMOUNT, BigDecimal.ZERO);
		}

	}

	/**
	 * 获取折旧卡片折旧金额
	 * @param depredCardMap 组织-折旧用途-期间,资产编号集合
	 * @param predictCardMap 组织-折旧用途-期间,资产编号集合
	 * @return 资产编号的数据
	 */
	private static Map<String, Map<String, Object>> getCardDepreData(Map<String, Set<String>> depredCardMap, Map<String, Set<String>> predictCardMap) {
		// Reads depreciation per asset number for both groups into one map keyed by number; a
		// number present in both groups ends with the predicted data because prediction runs
		// second.
		Map<String, Map<String, Object>> depreDataMap = new HashMap<>(depredCardMap.size());
		if (depredCardMap.size() == 0 && predictCardMap.size() == 0) {
			return depreDataMap;
		}

		Map<String, Map<String, Object>> hisDepredData;
		for (Map.Entry<String, Set<String>> entry : depredCardMap.entrySet()) {
			String[] splitKey = entry.getKey().split("-");
			long orgId = Long.parseLong(splitKey[0]);
			long depreUseId = Long.parseLong(splitKey[1]);
			long periodId = Long.parseLong(splitKey[2]);		//terminationPeriodId
			// History data is read at the termination period id decoded from the key.
			hisDepredData = FaDepreUtil.depreHisCardHandle(orgId, depreUseId, periodId, entry.getValue());
			for (Map<String, Object> depreData : hisDepredData.values()) {
				String number = (String) depreData.get("number");
				depreDataMap.put(number, depreData);
			}
		}

		// 预测折旧
		DailyDepreImpl dailyDepreImpl = new DailyDepreImpl(Boolean.FALSE, "fa_amortised_cost_report");
		for (Map.Entry<String, Set<String>> entry : predictCardMap.entrySet()) {
			String[] splitKey = entry.getKey().split("-");
			long orgId = Long.parseLong(splitKey[0]);
			long depreUseId = Long.parseLong(splitKey[1]);
			long periodId = Long.parseLong(splitKey[2]);		//terminationPeriodId
			// The period is loaded from cache by id because predictPeriodDepe takes the period
			// object; one DailyDepreImpl serves all groups.
			DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache(periodId, "bd_period");
			Map<String, Map<String, Map<String, Object>>> predictResult = dailyDepreImpl.predictPeriodDepe(orgId, depreUseId, period, false, true, entry.getValue());
			for (Map<String, Map<String, Object>> predictEntry : predictResult.values()) {
				if (predictEntry == null || predictEntry.size() == 0) {
					continue;
				}
				for (Map<String, Object> predictData : predictEntry.values()) {
					String number = (String) predictData.get("number");
					depreDataMap.put(number, predictData);
				}
			}
		}

		return depreDataMap;
	}

	/**
	 * 获取是否需要计提折旧
	 * @param realCards 实物卡片
	 * @param mainBook 主账簿
	 * @return 资产编号和是否计提折旧的映射
	 */
	private static Map<String, Boolean> queryFinCardIsNeedDepre(DynamicObjectCollection realCards, Map<Long, DynamicObject> mainBook) {
		// Maps card number to isneeddepre for finance cards of the given real cards, restricted to
		// the main books' depreciation uses and to endperiod 99999999999. Numbers missing from the
		// result have no entry, and several finance cards with one number keep the last flag read.
		List<Long> realCardIds = realCards.stream().map(v -> v.getLong("id")).collect(Collectors.toList());	//实物卡片
		Set<Long> depreUseIds = mainBook.values().stream().map(v -> v.getLong("depreuse")).collect(Collectors.toSet());
		QFilter[] finCardFilter = new QFilter[]{
				new QFilter("realcardmasterid", "in", realCardIds),
				new QFilter("endperiod", "=", 99999999999L),
				new QFilter("depreuse", "in", depreUseIds)
		};
		String selectFields = Fa.comma("number", "isneeddepre");	//是否计提折旧
		DynamicObjectCollection finCards = QueryServiceHelper.query("fa_card_fin", selectFields, finCardFilter);
		Map<String, Boolean> result = new HashMap<>(realCardIds.size());
		for (DynamicObject finCard : finCards) {
			String number = finCard.getString("number");
			boolean isNeedDepre = finCard.getBoolean("isneeddepre");
			result.put(number, isNeedDepre);
		}
		return result;
	}

	/**
	 * 查询实物卡片
	 * @param contractIds 合同masterId
	 * @return 实物卡片
	 */
	private static DynamicObjectCollection queryRealCardByContractId(Set<Long> contractIds) {
		// Returns id, number and srcbillid of real cards with isbak '0' whose srcbillid is one of
		// the given masters, with no org restriction.
		QFilter[] filters = new QFilter[]{
				new QFilter("isbak", "=", '0'),
				new QFilter("srcbillid", "in", contractIds)
		};
		String selectCardFields = Fa.comma("id", "number", "srcbillid");
		return QueryServiceHelper.query("fa_card_real", selectCardFields, filters);
	}

	/**
	 * 获取行的核算组织id
	 * @param row 每行合同
	 * @param fromQing 行数据是否为Row
	 * @return 组织id
	 */
	private static long getOrgId(Object row, Boolean fromQing) {
		// A Row carries org as a plain column. On a DynamicObject, the contract's org is either a
		// loaded object, read through its id field, or a raw value.
		if (fromQing) {
			return ((Row) row).getLong("org");
		}
		DynamicObject leaseContract = ((DynamicObject) row).getDynamicObject(LEASE_CONTRACT);
		if (leaseContract.get(LEASE_ORG) instanceof DynamicObject) {
			return leaseContract.getLong(Fa.id(LEASE_ORG));
		}
		return leaseContract.getLong(LEASE_ORG);
	}


	/**
	 * 更新租赁负债变更金额
	 * @param rowData 每行数据
	 * @param fromQing 行数据是否为Row
	 * @param result map
	 */
	private static void updateLeaseAmountChg(List<Object> rowData, Boolean fromQing, Map<String, Object> result) {
		// Liability change = closing + this period's rent - this period's interest - opening.
		// Example: closing 950, rent 120, interest 20 and opening 1,000 give 950 + 120 - 20 -
		// 1,000 = 50. The opening value is read only from result, so updateLeaseLiabBeginBalance
		// must run first.
		for (Object row : rowData) {
			long masterId = getContractLongField(row, "masterid", fromQing);
			BigDecimal endBalance = getRowBigDecimalField(row, END_LEASE_LIAB, fromQing, masterId, result);
			BigDecimal monthRent = getRowBigDecimalField(row, RENT, fromQing, masterId, result);
			BigDecimal monthInterest = getRowBigDecimalField(row, INTEREST, fromQing, masterId, result);
			BigDecimal beginBalance = (BigDecimal) result.get(masterId + KEY_DELIMITER + START_LEASE_LIAB);
			BigDecimal chgAmount = endBalance.add(monthRent).subtract(monthInterest).subtract(beginBalance);	//期末 + 本期租金 - 本期利息 - 期初
			result.put(masterId + KEY_DELIMITER + LEASEAMOUNTCHG, chgAmount);
		}
	}

	/**
	 * 获取租金/期末负债/利息
	 *
	 * @param row       合同行
	 * @param field     字段名
	 * @param fromQing  行数据是否为Row
	 * @param masterId  租赁合同id
	 * @param result    map
	 * @return BigDecimal    优先取已计算的结果
	 */
	private static BigDecimal getRowBigDecimalField(Object row, String field, Boolean fromQing, long masterId, Map<String, Object> result) {
		// A value already in result wins, with null read as zero. For a Row the column is used,
		// but a null or zero column falls back to result, which cannot hold the key in this
		// branch, so the value becomes zero. For a DynamicObject the row property is returned as
		// read.
		BigDecimal value;
		if (result.containsKey(masterId + KEY_DELIMITER + field)) {
			value = (BigDecimal) result.get(masterId + KEY_DELIMITER + field);
			value = value == null ? BigDecimal.ZERO : value;
		} else if (fromQing) {
			value = ((Row) row).getBigDecimal(field);
			if (value == null || BigDecimal.ZERO.compareTo(value) == 0) {
				value = (BigDecimal) result.get(masterId + KEY_DELIMITER + field);
				value = value == null ? BigDecimal.ZERO : value;
			}
		} else {
			value = ((DynamicObject) row).getBigDecimal(field);
		}
		return value;
	}

	/**
	 * 期初摊余成本
	 *
	 * @param rowData                     每行数据
	 * @param fromQing                    行数据是否为Row
	 * @param result                      map
	 * @param lastPeriodEndBalanceMap4Term 上期末余额
	 */
	private static void updateLeaseLiabBeginBalance(List<Object> rowData, Boolean fromQing, Map<String, Object> result,
	                                                Map<Long, BigDecimal> lastPeriodEndBalanceMap4Term) {
		// Opening liability is the previous period's closing liability, or zero when none was
		// found, which includes contracts left out of that lookup.
		for (Object row : rowData) {
			long masterId = getContractLongField(row, "masterid", fromQing);
			BigDecimal lastPeriodEndBalance = lastPeriodEndBalanceMap4Term.get(masterId);
			BigDecimal beginBalance;
			if (lastPeriodEndBalance != null) {
				beginBalance = lastPeriodEndBalance;
			} else {
				beginBalance = BigDecimal.ZERO;
			}
			result.put(masterId + KEY_DELIMITER + START_LEASE_LIAB, beginBalance);
		}
	}

	/**
	 * 处理期初摊余成本 期初摊余成本 = 上期末摊余成本
	 * 上期无数据时期初摊余成本为0
	 *
	 * @param allContractMasterIds         涉及到的合同masterId
	 * @param historyPeriodTermContractIds 往期已经终止的合同id
	 * @param queryDatePeriodId            当前查询期间id
	 * @return 上期末摊余成本 map<合同id,endBalance>
	 */
	private static  Map<Long, BigDecimal> processLastEndBalance(Set<Long> allContractMasterIds, Set<Long> historyPeriodTermContractIds, Long queryDatePeriodId) {
		// 需要查询的id
		Set<Long> needQueryContractIds = new HashSet<>(allContractMasterIds.size() - historyPeriodTermContractIds.size());
		// Reads the previous period's closing liability for every master not in the excluded set.
		// The previous period comes from FaBizUtils.queryNeighborPeriod with offset -1, and an
		// empty map is returned when there is nothing to query or no previous period.
		allContractMasterIds.stream().forEach(t -> {
			if (!historyPeriodTermContractIds.contains(t)) {
				needQueryContractIds.add(t);
			}
		});
		Map<Long, BigDecimal> lastPeriodEndBalanceMap = new HashMap<>(needQueryContractIds.size());
		if (CollectionUtils.isEmpty(needQueryContractIds)) {
			return lastPeriodEndBalanceMap;
		}
		DynamicObject lastPeriodObj = FaBizUtils.queryNeighborPeriod(queryDatePeriodId, -1);	//上一期间
		if (lastPeriodObj == null){
			return lastPeriodEndBalanceMap;
		}
		Long lastPeriodId = lastPeriodObj.getLong("id");	//上期id
		// 查询上期的期末负债
		SqlBuilder querySql = new SqlBuilder();
		// Grouping by contract with a conditional sum gives 0 for a contract that has settlement
		// rows but none in the previous period, and no row at all for a contract without
		// settlement rows.
		querySql.append("select fleasecontractid leasecontract, sum(case when famortizationperiodid = ? then fendleaseliab else 0 end) endleaseliab  from t_fa_lease_rent_settle where ",
				new Object[]{lastPeriodId});
		querySql.appendIn(" fleasecontractid ", needQueryContractIds.toArray(new Long[0]));
		querySql.append(" group by fleasecontractid");
		// try-with-resources closes the DataSet once it has been read.
		try (DataSet dataSet = DB.queryDataSet("FaAmortisedCostPlugin_processLastEndBalance", DBRoute.of("fa"), querySql)) {
			for (Row row : dataSet) {
				Long contractId = row.getLong("leasecontract");
				BigDecimal endBalance = row.getBigDecimal("endleaseliab");
				lastPeriodEndBalanceMap.put(contractId, endBalance);
			}
		}
		return lastPeriodEndBalanceMap;
	}

	/**
	 * 获取合同的long字段
	 *
	 * @param row      行数据
	 * @param field    字段名
	 * @param fromQing 行数据是否为Row
	 * @return long
	 */
	public static long getContractLongField(Object row, String field, Boolean fromQing) {
		// Row columns are flat, and there the contract id sits in the leasecontract column, so
		// "id" is redirected to it; a DynamicObject row reads the field from its leasecontract
		// object.
		if (fromQing) {
			if ("id".equals(field)) {
				field = LEASE_CONTRACT;
			}
			return ((Row) row).getLong(field);
		}
		DynamicObject leaseContract = ((DynamicObject) row).getDynamicObject(LEASE_CONTRACT);
		return leaseContract.getLong(field);
	}

	/**
	 * 查询终止日期
	 * @param masterIds 主合同id
	 * @return map
	 */
	private static Map<Long, Date> queryTerminationDate(Set<Long> masterIds) {
		// Returns contract id to termination date, which may be null, for contracts whose id is in
		// the set; empty or null input gives an empty map. Callers look it up by master id, so the
		// date is taken from the contract whose id equals that master id.
		if (masterIds == null || masterIds.size() == 0) {
			return new HashMap<>(1);
		}
		String selectTerminationFields = Fa.comma("id", "leaseterminationdate");
		// Ids are queried in groups, one ORM input each, and read back as one DataSet.
		List<Set<Long>> masterIdGroupList = LeaseUtil.set2GroupList4Input(masterIds);
		OrmInput[] inputs = new OrmInput[masterIdGroupList.size()];
		for (int i = 0; i < masterIdGroupList.size(); i++) {
			QFilter[] filters = new QFilter[]{new QFilter("id", "in", masterIdGroupList.get(i))};
			inputs[i] = new OrmInput("queryTerminationDate", "fa_lease_contract", selectTerminationFields, filters);
		}
		Algo algo = Algo.create("FaCostList");
		DataSet contractDataSet = algo.createDataSet((Input[]) inputs);
		Map<Long, Date> terminationDateMap = new HashMap<>(masterIds.size());
		for (Row row : contractDataSet) {
			long id = row.getLong("id");
			Date terminationDate = row.getDate("leaseterminationdate");
			terminationDateMap.put(id, terminationDate);	//合同id和终止日期
		}
		return terminationDateMap;
	}

	/**
	 * 处理被终止的合同数据
	 * @param rowData 行数据
	 * @param contractId4LeaseLiab 以前期间已终止的合同id(结算共享后)
	 * @param fromQing 行数据是否为Row
	 * @param result map
	 * @param queryPeriod 查询期间
	 * @param terminationDateMap 合同和终止日期的Map
	 * @param contractIdLeaseLiab 本期终止的合同id(结算共享后)
	 */
	private static void processTerminaLeaseLiabData(List<Object> rowData, Set<Long> contractId4LeaseLiab, Boolean fromQing, Map<String, Object> result, DynamicObject queryPeriod, Map<Long, Date> terminationDateMap,Set<Long> contractIdLeaseLiab) {
		// Splits terminated contracts between two sources: those listed by
		// LeaseUtil.queryOldTerminaBillparam take their figures from interest details, and the
		// rest from settlement data. Both earlier and current-period terminations are candidates
		// for the interest-detail path.
		List<Long> oldTerminalLeaseDataSet = LeaseUtil.queryOldTerminaBillparam();
		Set<Long> processTerminaLeaseSet = new HashSet<>(contractId4LeaseLiab.size()+contractIdLeaseLiab.size());
		processTerminaLeaseSet.addAll(contractId4LeaseLiab);
		processTerminaLeaseSet.addAll(contractIdLeaseLiab);
		Set<Long> queryOldterminalLeaseIdSet = new HashSet<>(processTerminaLeaseSet.size());
		queryOldterminalLeaseIdSet.addAll(processTerminaLeaseSet);
		queryOldterminalLeaseIdSet.retainAll(oldTerminalLeaseDataSet);	//求交集获得旧租赁终止处理的合同
		queryTerminaDataFromInterDetail(queryOldterminalLeaseIdSet, queryPeriod, rowData, fromQing, result, terminationDateMap,contractIdLeaseLiab);//从利息明细取数
		// Removes the interest-detail contracts from the caller's set, so later steps of
		// getFormCalData, such as processLastEndBalance, no longer treat them as terminated before
		// the period.
		contractId4LeaseLiab.removeAll(queryOldterminalLeaseIdSet);
		queryTerminaDataFromRentSettle(rowData, fromQing, contractId4LeaseLiab, result,contractIdLeaseLiab);	//其余合同按租金结算处理
	}

	/**
	 * For contracts in the given set, recomputes rent and interest for the period, the year and in
	 * total, up to the termination date, from the contract's interest detail entries. It then adds
	 * opening values from the system switch and sets closing liability to zero.
	 */
	protected static void queryTerminaDataFromInterDetail(Set<Long> queryOldterminalLeaseIdSet, DynamicObject queryDate, List<Object> rowData, Boolean fromQing, Map<String, Object> result, Map<Long, Date> terminationDateMap,Set<Long> contractIdLeaseLiab) {
		//获取指定的租赁合同的利息明细
		QFilter filter = new QFilter("leasecontract", "in", queryOldterminalLeaseIdSet);
		Map<Object, DynamicObject> interestDetails = BusinessDataServiceHelper.loadFromCache("fa_interest_detail", filter.toArray());
		// Assumes one interest detail per contract, since Collectors.toMap without a merge
		// function throws IllegalStateException on a duplicate key.
		Map<Long, DynamicObject> interestDetailMap = interestDetails.values().stream().collect(Collectors.toMap(
				v -> v.getLong(Fa.id("leasecontract")), v -> v));	//合同id对应利息明细

		int periodYear = queryDate.getInt("periodyear");	//期间年份
		Date firstDateOfMonth = queryDate.getDate("begindate");	//期间的开始日期
		Date lastDateOfMonth = queryDate.getDate("enddate");	//期间的结束日期
		Date firstDateOfYear = DateUtil.getMinDateOfYear(firstDateOfMonth);	//年初

		for (Object row : rowData) {
			long contractId = getContractLongField(row, "id", fromQing);	//合同id
			long shareId = getContractLongField(row, "settlesharesrcid", fromQing);   // 结算共享id
			long id4LeaseLiab = shareId == 0 ? contractId : shareId;         // 共享合同
			// Membership is tested with the settlement-share id, but the detail is looked up below
			// by the row's own contract id.
			if (!queryOldterminalLeaseIdSet.contains(id4LeaseLiab)) {
				continue;
			}
			long masterId = getContractLongField(row, "masterid", fromQing);   // 主合同id
			Date terminationDate = terminationDateMap.get(masterId);          // 终止日期
			int terminationYear = DateUtil.getDateField(terminationDate, java.util.Calendar.YEAR);
			boolean isCurYearTermination = terminationYear == periodYear;
			// Termination counts as in the current month when its date lies between the query
			// period's begin and end dates, both inclusive.
			boolean isCurMonthTermination = DateUtil.compareDate(terminationDate, firstDateOfMonth) >= 0 && DateUtil.compareDate(terminationDate, lastDateOfMonth) <= 0;
			DynamicObject interestDetail = interestDetailMap.get(contractId);
			if (interestDetail == null) {
				continue;
			}

			Date sysSwitchDate = getSysSwitchDate(row, fromQing);
			// Opening year values are added only when the system switch year equals the query
			// year, and opening accumulated values whenever a switch date exists.
			boolean isCurYearInit = sysSwitchDate != null && DateUtil.getDateField(sysSwitchDate, java.util.Calendar.YEAR) == periodYear;
			//从利息明细中获取数据
			Map<String, Object> data = collectionDataFromInterestDetail(interestDetail, terminationDate, isCurYearTermination,
					isCurMonthTermination, firstDateOfYear, firstDateOfMonth);
			BigDecimal addUpYearRent = (BigDecimal) data.get(ADD_UP_YEAR_RENT);
			BigDecimal addUpYearInterest = (BigDecimal) data.get(ADD_UP_YEAR_INTEREST);
			BigDecimal accumRent = (BigDecimal) data.get(ACCUM_RENT);
			BigDecimal accumInterest = (BigDecimal) data.get(ACCUM_INTEREST);
			// 系统切换当年，加上初始化的本年累计值
			if (isCurYearInit) {
				BigDecimal initAddUpYearRent = getContractBigDecimalField(row, "addupyearrent", fromQing);
				addUpYearRent = addUpYearRent.add(initAddUpYearRent);
				BigDecimal initAddUpYearInterest = getContractBigDecimalField(row, "addupyearinterest", fromQing);
				addUpYearInterest = addUpYearInterest.add(initAddUpYearInterest);
			}
			if (sysSwitchDate != null) {
				BigDecimal initAccumRent = getContractBigDecimalField(row, "accumrent", fromQing);
				accumRent = accumRent.add(initAccumRent);
				BigDecimal initAccumInterest = getContractBigDecimalField(row, "accuminterest", fromQing);
				accumInterest = accumInterest.add(initAccumInterest);
			}
			result.put(masterId + KEY_DELIMITER + ADD_UP_YEAR_RENT, addUpYearRent);
			result.put(masterId + KEY_DELIMITER + ADD_UP_YEAR_INTEREST, addUpYearInterest);
			result.put(masterId + KEY_DELIMITER + ACCUM_RENT, accumRent);
			result.put(masterId + KEY_DELIMITER + ACCUM_INTEREST, accumInterest);
			result.put(masterId + KEY_DELIMITER + INTEREST, data.get(INTEREST));
			result.put(masterId + KEY_DELIMITER + RENT, data.get(RENT));
			result.put(masterId + KEY_DELIMITER + INTEREST_DAYS, data.get(INTEREST_DAYS));
			// Closing liability is zero for every contract handled here.
			result.put(masterId + KEY_DELIMITER + END_LEASE_LIAB, BigDecimal.ZERO);
			//非本期终止的合同，本期租金、利息和计息天数置为0
			if (!contractIdLeaseLiab.contains(id4LeaseLiab)){
				result.put(masterId + KEY_DELIMITER + RENT, BigDecimal.ZERO);
				result.put(masterId + KEY_DELIMITER + INTEREST, BigDecimal.ZERO);
				result.put(masterId + KEY_DELIMITER + INTEREST_DAYS, BigDecimal.ZERO);
			}
		}
	}

	private static Date getSysSwitchDate(Object row, Boolean fromQing) {
		if (fromQing) {
			return ((Row) row).getDate("sysswitchdate");
		}
		DynamicObject leaseContract = ((DynamicObject) row).getDynamicObject(LEASE_CONTRACT);
		return leaseContract.getDate("sysswitchdate");
	}

	/**
	 * Sums the detailentry rows dated on or before the termination date, skipping source type B.
	 * Accumulated totals take all such rows. Year totals take them only when termination is in the
	 * query year and the row is on or after January 1, and month totals only when termination is
	 * in the query month and the row is on or after the month's first day.
	 */
	private static Map<String, Object> collectionDataFromInterestDetail(DynamicObject interestDetail, Date terminationDate,
	                                                                    boolean isCurYearTermination, boolean isCurMonthTermination,
	                                                                    Date firstDateOfYear, Date firstDateOfMonth) {
		BigDecimal monthRent = BigDecimal.ZERO;			//本月租金
		BigDecimal monthInterest = BigDecimal.ZERO;		//本月利息
		BigDecimal addUpYearRent = BigDecimal.ZERO;		//本年累计租金
		BigDecimal addUpYearInterest = BigDecimal.ZERO;	//本年累计利息
		BigDecimal accumRent = BigDecimal.ZERO;			//累计租金
		BigDecimal accumInterest = BigDecimal.ZERO;		//累计利息
		// Counts qualifying entries, not calendar days. Example: termination on 2023-06-15, query
		// month June 2023 and one entry per day from June 1 give 15.
		int interestDays = 0;
		DynamicObjectCollection entry = interestDetail.getDynamicObjectCollection("detailentry");	//明细分录
		for (DynamicObject detail : entry) {
			Date date = detail.getDate("date");
			String soruceType = detail.getString("sourcetype"); //跳过来源类型为B的分录
			if("B".equals(soruceType)){
				continue;
			}
			BigDecimal rent = detail.getBigDecimal("leaseliabpay");
			BigDecimal interest = detail.getBigDecimal("leaseliabint");
			// Entries dated after the termination date are ignored completely.
			if (DateUtil.compareDate(date, terminationDate) <= 0) {
				accumRent = accumRent.add(rent);
				accumInterest = accumInterest.add(interest);
				// 处理当年年初到终止日期
				if (isCurYearTermination && DateUtil.compareDate(date, firstDateOfYear) >= 0) {
					addUpYearRent = addUpYearRent.add(rent);
					addUpYearInterest = addUpYearInterest.add(interest);
				}
				// 当月数据
				if (isCurMonthTermination && DateUtil.compareDate(date, firstDateOfMonth) >= 0) {
					monthRent = monthRent.add(rent);
					monthInterest = monthInterest.add(interest);
					interestDays++;
				}
			}
		}
		Map<String, Object> data = new HashMap<>(16);
		data.put(RENT, monthRent);
		data.put(INTEREST, monthInterest);
		data.put(ADD_UP_YEAR_RENT, addUpYearRent);
		data.put(ADD_UP_YEAR_INTEREST, addUpYearInterest);
		data.put(ACCUM_RENT, accumRent);
		data.put(ACCUM_INTEREST, accumInterest);
		data.put(INTEREST_DAYS, interestDays);
		return data;
	}

	/**
	 * 获取合同BigDecimal字段
	 * @param row 行数据
	 * @param field 字段名
	 * @param fromQing 行数据是否为Row
	 * @return 字段值
	 */
	private static BigDecimal getContractBigDecimalField(Object row, String field, Boolean fromQing) {
		// On the DynamicObject path the opening totals come from the contract loaded with
		// LEASE_CONTRACT_FIELDS; on the Row path they are flat columns.
		if (fromQing) {
			return ((Row) row).getBigDecimal(field);
		}
		DynamicObject leaseContract = ((DynamicObject) row).getDynamicObject(LEASE_CONTRACT);
		return leaseContract.getBigDecimal(field);
	}

	/**
	 * 按租金结算处理已终止合同
	 * @param rowData 行数据
	 * @param fromQing 行数据是否为Row
	 * @param contractId4LeaseLiab 以前期间已终止的合同id
	 * @param result map
	 * @param contractIdLeaseLiab 本期终止的合同id
	 */
	private static void queryTerminaDataFromRentSettle(List<Object> rowData, Boolean fromQing, Set<Long> contractId4LeaseLiab, Map<String, Object> result, Set<Long> contractIdLeaseLiab) {
		// Handles the remaining terminations through settlement data. Closing liability becomes
		// zero for earlier and current-period terminations alike, while rent, interest and
		// interest days are zeroed only for earlier ones. A termination in this period therefore
		// keeps its settled rent and interest, and membership is tested by master id.
		for (Object row : rowData) {
			long masterId = getContractLongField(row, "masterid", fromQing);
			if (contractId4LeaseLiab.contains(masterId)||contractIdLeaseLiab.contains(masterId)) {
				result.put(masterId + KEY_DELIMITER + END_LEASE_LIAB, BigDecimal.ZERO);
			}
			//以前期间已终止，本期租金、利息和计息天数置为0
			if (contractId4LeaseLiab.contains(masterId)){
				result.put(masterId + KEY_DELIMITER + RENT, BigDecimal.ZERO);
				result.put(masterId + KEY_DELIMITER + INTEREST, BigDecimal.ZERO);
				result.put(masterId + KEY_DELIMITER + INTEREST_DAYS, BigDecimal.ZERO);
			}
		}
	}

	/**
	 * Turns the joined DataSet into report DynamicObjects and adds each row's masterid to the
	 * caller's set. The report entity type is cloned and given a BigDecimal property per aging
	 * range and an Object property per extra contract field, so those names become settable row
	 * properties.
	 */
	public static DynamicObjectCollection dataSetToDynamicObjectCollection(DataSet dataSet, FaAmortisedCostParam param,Set<Long> leaseContractMasterIds) {
		MainEntityType oriType = EntityMetadataCache.getDataEntityType("fa_amortised_cost_report");
		MainEntityType mainEntityType;
		try {
			// registerProperty below acts on this clone, not on the type returned by
			// EntityMetadataCache.
			mainEntityType = (MainEntityType) oriType.clone();
		} catch (CloneNotSupportedException e) {
			throw new KDBizException(new ErrorCode("error01", "clone mainentitytype failed !"), e.getMessage());
		}
		DynamicObjectCollection dynamicObjects = new DynamicObjectCollection(mainEntityType, null);
		List<String> overdueRange = param.getOverdueRange();
		for (String range : overdueRange) {
			// Range labels become property names, which fillAgingGroupValues later sets by the
			// same label.
			dynamicObjects.getDynamicObjectType().registerProperty(range, BigDecimal.class, BigDecimal.ZERO, false);
		}
		List<String> otherContractFields = param.getOtherContractFields();
		for (String otherContractField : otherContractFields) {
			dynamicObjects.getDynamicObjectType().registerProperty(otherContractField, Object.class, BigDecimal.ZERO, false);
		}

		// 传递q字段
		DynamicObject queryPeriod = param.getQueryPeriod();
        Boolean includeTermination = param.isIncludeTermination();
        Boolean includeExpiration = param.isIncludeExpiration();

		// 查询字段
		Set<String> leaseContractSelectFields = new HashSet<>(otherContractFields.size() + LEASE_CONTRACT_FIELDS.size());
		// The contract is loaded with the fixed fields plus the extra ones; the Set drops
		// duplicates.
		leaseContractSelectFields.addAll(LEASE_CONTRACT_FIELDS);
		if (otherContractFields.size() > 0) {
			leaseContractSelectFields.addAll(otherContractFields);
		}
		String leaseContractSelectFieldStr = String.join(",", leaseContractSelectFields);
		// 基础资料缓存
		Map<Object, DynamicObject> baseDataMap = new HashMap<>(32);
		// Each DataSet row yields exactly one report object.
		for (Row row : dataSet) {
			leaseContractMasterIds.add(row.getLong("masterid"));
			DynamicObject dynamicObject = new DynamicObject(mainEntityType);
			// 组织
			Long orgId = row.getLong("org");
			// Org, currency and contract objects share one cache keyed by id, so each is loaded
			// only the first time it is seen.
			DynamicObject org = baseDataMap.get(orgId);
			if (org == null) {
				org = BusinessDataServiceHelper.loadSingleFromCache("bos_org", new QFilter[]{new QFilter("id", "=", orgId)});
				baseDataMap.put(orgId, org);
			}
			// The q_ fields carry the query parameters on every row.
			dynamicObject.set("q_org", org);

			// 传递q字段
			dynamicObject.set("q_includetermination", includeTermination);
			dynamicObject.set("q_includeexpiration", includeExpiration);
			dynamicObject.set("q_period_select", queryPeriod);
			dynamicObject.set("q_period_select_id", queryPeriod.getLong("id"));
			// 币别
			Long currencyId = row.getLong("currency");
			DynamicObject currency = baseDataMap.get(currencyId);
			if (currency == null) {
				currency = BusinessDataServiceHelper.loadSingleFromCache("bd_currency", new QFilter[]{new QFilter("id", "=", currencyId)});
				baseDataMap.put(currencyId, currency);
			}
			dynamicObject.set("currency", currency);
			// 租赁合同
			Long leaseContractId = row.getLong("leasecontract");
			DynamicObject leaseContract = baseDataMap.get(leaseContractId);
			if (leaseContract == null) {
				leaseContract = QueryServiceHelper.queryOne("fa_lease_contract",
						leaseContractSelectFieldStr,
						new QFilter[]{new QFilter("id", "=", leaseContractId)});
				baseDataMap.put(leaseContractId, leaseContract);
			}
			for (String otherContractField : otherContractFields) {
				dynamicObject.set(otherContractField, leaseContract.get(otherContractField));
			}
			dynamicObject.set("leasecontract", leaseContract);
			// Settlement-derived columns are copied under the same names as the DataSet aliases,
			// which is why these constants equal those aliases.
			dynamicObject.set(RENT, row.get(RENT));
			dynamicObject.set(INTEREST, row.get(INTEREST));
			dynamicObject.set(END_LEASE_LIAB, row.get(END_LEASE_LIAB));
			dynamicObject.set(INTEREST_DAYS, row.get(INTEREST_DAYS));
			dynamicObject.set(ADD_UP_YEAR_RENT, row.get(ADD_UP_YEAR_RENT));
			dynamicObject.set(ADD_UP_YEAR_INTEREST, row.get(ADD_UP_YEAR_INTEREST));
			dynamicObject.set(ACCUM_RENT, row.get(ACCUM_RENT));
			dynamicObject.set(ACCUM_INTEREST, row.get(ACCUM_INTEREST));
			// Aging columns start at zero and are filled later by fillAgingGroupValues.
			for (String range : overdueRange) {
				// 账龄范围数据初始化为0
				dynamicObject.set(range, BigDecimal.ZERO);
			}

			dynamicObjects.add(dynamicObject);
		}
		return dynamicObjects;
	}
}

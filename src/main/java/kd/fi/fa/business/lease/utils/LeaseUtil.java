/*
 * Computes lease contract figures and keeps rent settlement data in step with them.
 * generatePayPlan expands payment rules into dated payment plan rows.
 * calLeaseContractAmount4Submit then discounts those rows into present values and sums them into
 * lease liability, right-of-use asset and accumulated depreciation on the contract. Other helpers
 * solve an internal rate of return, decide whether a contract needs rent settlement, and save or
 * delete settlements together with the smart-accounting whitelist. Two upgrade routines back-fill
 * amortization period ids straight through SQL, in batches of 1000. All members are static, and
 * the only shared state is the logger and fixed keys.
 */
package kd.fi.fa.business.lease.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.depretask.DepreSplitSumUtils;
import kd.fi.fa.business.enums.lease.LeaseContractSourceType;
import kd.fi.fa.business.enums.lease.PayFrequency;
import kd.fi.fa.business.enums.lease.PayPoint;
import kd.fi.fa.business.enums.lease.TransitionPlan;
import kd.fi.fa.business.utils.FaBigDecimalUtil;
import kd.fi.fa.business.utils.FaFindPeriodHelper;
import kd.fi.fa.business.utils.SystemParamHelper;
import kd.fi.fa.common.util.DateUtil;
import kd.fi.fa.common.util.Fa;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 租赁公用工具类
 */
public class LeaseUtil {

    /**
     * Key built from the class name. calTerminationAmortizationPeriodId4MultiThread declares a
     * local variable with the same name and a method suffix, and that local hides this field
     * inside that method.
     */
    private static final String algoKey = LeaseUtil.class.getName();

    /**
     * Among the shown methods, only generatePayPlan4Chg writes to this logger. It traces how each
     * changed plan row was matched and numbered.
     */
    private static final Log log = LogFactory.getLog(LeaseUtil.class.getName());

    /**
     * 获取付款计划行 结算租金
     * @param payPlan 付款计划行
     * @param isdeductible 是否可抵扣增值税
     * @param is_deduct_vat_discount 可抵扣进项税额中是否包含租入固定资产按简易计税折扣
     * @return
     */
    public static BigDecimal getSettleRent(DynamicObject payPlan, boolean isdeductible, boolean is_deduct_vat_discount) {
        // 不可抵扣时，结算租金含税
        if (!isdeductible) {
            return payPlan.getBigDecimal("rent");
        }
        // 可抵扣且参数 “可抵扣进项税额中是否包含租入固定资产按简易计税折扣” 选中时，结算租金含税
        if (is_deduct_vat_discount) {
            return payPlan.getBigDecimal("rent");
        }
        // 可抵扣且参数 “可抵扣进项税额中是否包含租入固定资产按简易计税折扣” 没有选中时，结算租金不含税
        return payPlan.getBigDecimal("rentnotax");
    }

    /**
     * 计算irr 内部收益率
     *
     * @param cashFlows
     * @return
     */
    public static double irr(double[] cashFlows) {
        // Starts the search with a guess of 0.1. That is the same starting step the two-argument
        // overload uses when it is given NaN.
        return irr(cashFlows, 0.1D);
    }

    /**
     * 计算irr 内部收益率
     *
     * @param cashFlows
     * @param estimatedResult
     * @return
     */
    public static double irr(final double[] cashFlows, double estimatedResult) {
        // NaN stays the result when the input is null or empty, when the first flow is zero, when
        // the flows are all one sign, or when the loop runs out of iterations without meeting
        // either stop test.
        double result = Double.NaN;
        // must have at least one negative and one positive cash flow
        if (cashFlows != null && cashFlows.length > 0 && cashFlows[0] != 0) {
            int noOfCashFlows = cashFlows.length;
            double sumCashFlows = 0;
            int noOfNegativeCashFlows = 0;
            int noOfPositiveCashFlows = 0;
            for (double cashFlow : cashFlows) {
                sumCashFlows += cashFlow;
                if (cashFlow > 0) {
                    noOfPositiveCashFlows++;
                } else if (cashFlow < 0) {
                    noOfNegativeCashFlows++;
                }
            }
            // The flows need at least one strictly positive and one strictly negative value. For
            // example, {-100, 110} goes on to the search, while {-100, 0, -5} returns NaN at once.
            if (noOfNegativeCashFlows > 0 && noOfPositiveCashFlows > 0) {
                double irrGuess = 0.1D;
                // A NaN estimate keeps the default step of 0.1. A zero or negative estimate
                // becomes 0.5, so the step used below is always positive.
                if (!Double.isNaN(estimatedResult)) {
                    irrGuess = estimatedResult;
                    if (irrGuess <= 0.0D) {
                        irrGuess = 0.5D;
                    }
                }
                double irr;
                // At a rate of 0 the net present value equals the plain sum of the flows. When
                // that sum is already negative, the search starts on the negative side of zero
                // with the same step size.
                if (sumCashFlows < 0.0D) {
                    irr = -irrGuess;
                } else {
                    irr = irrGuess;
                }
                // This value serves as the stop threshold for the shrinking step and also as a
                // small trim subtracted from the step after an overshoot.
                double minDistance = 1E-15D;
                double cashFlowStart = cashFlows[0];
                int maxIteration = 100;
                boolean wasHi = false;
                // The bound is inclusive, so at most 101 present-value evaluations run before NaN
                // is returned.
                for (int i = 0; i <= maxIteration; i++) {
                    // z = sum [i=0... noOfCashFlows] ( ri / ( (1+g)^(ti) ) )
                    // Descartes' Rule of Signs implies that there is at most one positive root
                    double cashValue = cashFlowStart; // assume t0 = 0 (CF0 = Initial cash flow)
                    // Flow j is discounted by (1+irr)^j, so each array slot is one period. Slot 0
                    // is taken at time zero and is never discounted.
                    for (int j = 1; j < noOfCashFlows; j++) {
                        cashValue += cashFlows[j] / Math.pow((1.0D + irr), j);
                    }
                    // Converges when the net present value is within 1e-7 of zero, and returns the
                    // rate as a fraction. Worked case {-100, 110}: the sum is 10, so irr starts at
                    // 0.1, and -100 + 110/1.1 = 0, so 0.1 is returned on the first pass.
                    if (Math.abs(cashValue) < 1E-07D) {
                        result = irr;
                        return result;
                    }
                    // A positive present value moves the rate up. If the previous step overshot
                    // downward (wasHi), the step is halved first and then trimmed by minDistance,
                    // which narrows the search in a bisection-like way.
                    if (cashValue > 0.0D) {
                        if (wasHi) {
                            irrGuess /= 2.0D;
                        }
                        irr += irrGuess;
                        if (wasHi) {
                            irrGuess -= minDistance;
                            wasHi = false;
                        }
                    } else {
                        // A negative present value halves the step and moves the rate down, then
                        // records the overshoot so the next upward move is also halved.
                        irrGuess /= 2.0D;
                        irr -= irrGuess;
                        wasHi = true;
                    }
                    // Once the step has shrunk to 1e-15 the current rate is returned, even if its
                    // present value is not yet within the 1e-7 tolerance.
                    if (irrGuess <= minDistance) {
                        result = irr;
                        return result;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Builds a fixed boundary date in the default time zone, with every time field, milliseconds
     * included, cleared to zero. This keeps date comparisons against it unaffected by the time of
     * day at which it is built.
     */
    private static Date getNewStandardStartDate() {
        Calendar startDate = Calendar.getInstance();
        startDate.set(2021, 0, 1, 0, 0, 0);
        startDate.set(Calendar.MILLISECOND, 0);
        return startDate.getTime();
    }

    /**
     * 从系统参数中获取首次执行日期
     * @param orgId 组织ID
     * @return
     */
    public static Date getFirstExecDateFromSysParam(long orgId) {
        // Passes the fixed boundary date from getNewStandardStartDate together with the key and
        // the org. This read and isStockContract therefore rely on the same reference date.
        return SystemParamHelper.getDateParam("firstexecday", orgId, getNewStandardStartDate());
    }

    /**
     * 从系统参数中获取切换日期
     * @param orgId 组织ID
     * @return
     */
    public static Date getSysSwitchDateFromSysParam(long orgId) {
        // Unlike getFirstExecDateFromSysParam, no fallback date argument is passed here, so the
        // result depends only on the stored parameter.
        return SystemParamHelper.getDateParam("systemswitchday", orgId);
    }

    /**
     * 是否是存量租赁合同
     * 开始日期< 2021-01-01 && 没有豁免
     * @param leaseTermStartDate 租赁开始日期
     * @param isExempt 是否豁免
     * @return
     */
    @SdkDeprecated
    public static boolean isStockContract(Date leaseTermStartDate, boolean isExempt) {
        // The comparison is strict, so a contract that starts exactly on the boundary day does not
        // count as stock. An exempt contract never counts, whatever its start date.
        return DateUtil.compareDate(leaseTermStartDate, getNewStandardStartDate()) < 0 && !isExempt;
    }

    /**
     * 是否需要租金结算
     * 非豁免：付款计划不为空且租赁负债不为0
     * 豁免：利息计算起始日及之后应付的付款计划中存在计提利息为A的付款项目
     * @param leaseContract 租赁合同
     * @return
     */
    public static boolean isNeedRentSettle(DynamicObject leaseContract) {
        boolean isExempt = leaseContract.getBoolean("isexempt");
        final DynamicObjectCollection payPlanList = leaseContract.getDynamicObjectCollection("payplanentryentity");
        // A non-exempt contract with no plan rows needs no settlement. An exempt contract goes on
        // to the date filter below even when its plan is empty, and then ends with false because
        // no class A is found.
        if (!isExempt && payPlanList.isEmpty()) {
            return false;
        }
        if (!isExempt) {
            BigDecimal leaseLiab = leaseContract.getBigDecimal("leaseliab");
            // compareTo ignores scale, so a stored liability of 0.00 is treated as zero just like
            // null.
            if (leaseLiab == null || BigDecimal.ZERO.compareTo(leaseLiab) == 0) {
                return false;
            }
        }
        // 租赁合同为豁免时，需要判断利息计算的起始日
        // （初始化无源单是初始确认日，其他是系统切换日）
        // 依据起始日的日期，过滤合同的收付计划的应付日期
        // 剩余收付计划中，计提利息为A的，以符合要求
        if (isExempt) {
            String sourceType = leaseContract.getString("sourcetype");
            // 变更生成的中间合同取原合同的来源类型
            if (LeaseContractSourceType.C.name().equals(sourceType)) {
                // Only the sourcetype field of the master contract is loaded from the cache. The
                // replaced value then picks the start date in the branch below.
                long masterId = leaseContract.getLong("masterid");
                DynamicObject masterContract = BusinessDataServiceHelper.loadSingleFromCache(masterId,
                        "fa_lease_contract", "sourcetype");
                sourceType = masterContract.getString("sourcetype");
            }
            Date interestDetailBeginDate;
            // Source type A takes the initial confirmation date as the start; every other source
            // type takes the system switch date.
            if (LeaseContractSourceType.A.name().equals(sourceType)) {
                interestDetailBeginDate = leaseContract.getDate("initconfirmdate");
            } else {
                interestDetailBeginDate = leaseContract.getDate("sysswitchdate");
            }
            Set<String> payItemAcctClass = new HashSet<>(4);
            for (DynamicObject row : payPlanList) {
                Date planPayDate = row.getDate("planpaydate");
                // 过滤出满足日期的收付计划
                if (DateUtil.compareDate(planPayDate, interestDetailBeginDate) < 0) {
                    continue;
                }
                DynamicObject payItem = row.getDynamicObject("plan_payitem");
                String acctClass = payItem.getString("accountingclass");
                payItemAcctClass.add(acctClass);
            }
            // The set only collects the accounting classes of the kept rows. The answer is true
            // when at least one of them is A, so a plan whose rows are all dropped yields false.
            return payItemAcctClass.contains("A");
        }
        // Reached only by non-exempt contracts that have plan rows and a non-zero liability.
        return true;
    }

    /**
     * 补充租赁合同或变更生成的中间合同时，
     * 根据原合同的租赁付款计划，匹配付款关联项目，生成付款计划
     * @param chgLeaseContract 补充租赁合同或变更生成的中间合同
     * @param oriContract 原合同
     */
    public static void generatePayPlan4Chg(DynamicObject chgLeaseContract, DynamicObject oriContract) {
        // The changed contract's plan is rebuilt from its own rules before any matching is done.
        // That rebuild clears the entry and gives every row a fresh number, which the loops below
        // then overwrite.
        generatePayPlan(chgLeaseContract);
        log.info("enter-into-generatePayPlan4Chg method");
        // Without an original contract, the fresh numbering from generatePayPlan is left as it is.
        if (oriContract == null) {
            return;
        }
        // 获取补充租赁合同或变更生成的中间合同的租赁付款计划
        DynamicObjectCollection chgBakPlanEntry = chgLeaseContract.getDynamicObjectCollection("payplanentryentity");
        // 原合同付款计划
        DynamicObjectCollection oriPlanEntry = oriContract.getDynamicObjectCollection("payplanentryentity");
        // The key joins the pay item id and the start date formatted to the day, for example
        // "123_" plus that date. If two original rows share a key, the later one replaces the
        // earlier one in the map.
        Map<String, DynamicObject> payItemIdStartDate2OriPlayEntry = new HashMap<>(oriPlanEntry.size());
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        for (DynamicObject planRow : oriPlanEntry) {
            DynamicObject payItem = planRow.getDynamicObject("plan_payitem");
            String payItemId = payItem.getString("id");
            Date planStartDate = planRow.getDate("plan_startdate");
            String planStartDateStr = format.format(planStartDate);
            payItemIdStartDate2OriPlayEntry.put(payItemId + "_" + planStartDateStr, planRow);
        }
        // Keyed by pay item number rather than id. It holds the highest sequence already reused
        // for each item, so that new rows can be numbered above it.
        Map<String, Integer> payItemSwiftNumMap = new HashMap<>(chgBakPlanEntry.size());
        for (DynamicObject planRow : chgBakPlanEntry) {
            DynamicObject payItem = planRow.getDynamicObject("plan_payitem");
            String payItemId = payItem.getString("id");
            Date planStartDate = planRow.getDate("plan_startdate");
            String planStartDateStr = format.format(planStartDate);
            // 如果原合同有付款计划，相关项没有变化，保持原付款计划编码。
            DynamicObject oriPlanEntryDy = payItemIdStartDate2OriPlayEntry.get(payItemId + "_" +planStartDateStr);
            if (oriPlanEntryDy == null) {
                log.info("enter-into-generatePayPlan4Chg oriPlanEntryDy is null planStartDateStr:" + planStartDateStr);
            }
            // An original number is reused only when the pay item and start date match and
            // lsSamePayPlan finds every compared amount and attribute equal. Any other row is
            // blanked so that it gets a new number in the second pass.
            if (oriPlanEntryDy != null && lsSamePayPlan(oriPlanEntryDy, planRow)) {
                log.info("enter-into-generatePayPlan4Chg lsSamePayPlan planStartDateStr:" + planStartDateStr);
                String oriPlanNumber = oriPlanEntryDy.getString("plannumber");
                planRow.set("plannumber", oriPlanNumber);
                log.info("enter-into-generatePayPlan4Chg lsSamePayPlan planStartDateStr:" + planStartDateStr +
                    ",oriPlanNumber:" + oriPlanNumber);
                // Reads the digits after the last hyphen, so a reused number such as "P01-007"
                // contributes 7.
                Integer seq = getPayPlanNumberSeq(oriPlanNumber);
                Integer maxSeq = payItemSwiftNumMap.get(payItem.getString("number"));
                if (maxSeq == null) {
                    payItemSwiftNumMap.put(payItem.getString("number"), seq);
                } else if (seq > maxSeq) {
                    payItemSwiftNumMap.put(payItem.getString("number"), seq);
                }
            } else {
                log.info("enter-into-generatePayPlan4Chg not lsSamePayPlan planStartDateStr:" + planStartDateStr);
                // The blank value is the marker the second loop checks for. A row that is not
                // blanked keeps the original's number.
                planRow.set("plannumber", "");
            }
        }
        // 对新增的租赁付款计划的编码赋值。
        for (DynamicObject planRow : chgBakPlanEntry) {
            // This second pass has to run after the first pass has finished, so the counter
            // already holds every reused maximum. For example, if P01-003 and P01-005 were reused,
            // the new rows become P01-006 and then P01-007.
            String planNumber = planRow.getString("plannumber");
            Date planStartDate = planRow.getDate("plan_startdate");
            String planStartDateStr = format.format(planStartDate);
            log.info("enter-into-generatePayPlan4Chg setplanNumber planStartDateStr:" + planStartDateStr);
            if (planNumber.length() == 0) {
                DynamicObject payItem = planRow.getDynamicObject("plan_payitem");
                String payItemNumber = payItem.getString("number");
                int swiftNum;
                if (payItemSwiftNumMap.containsKey(payItemNumber)) {
                    swiftNum = payItemSwiftNumMap.get(payItemNumber);
                    swiftNum++;
                } else {
                    swiftNum = 1;
                }
                // 租赁付款计划编码按付款项目编码拼接流水号
                String payPlanNumber = buildPayPlanNumber(payItemNumber, swiftNum);
                // The counter is stored back, so the next new row for the same item takes the
                // following number.
                payItemSwiftNumMap.put(payItemNumber, swiftNum);
                log.info("enter-into-generatePayPlan4Chg setplanNumber planStartDateStr:" + planStartDateStr +
                    ",planNumber=" + payPlanNumber);
                planRow.set("plannumber", payPlanNumber);
            }
        }
    }

    /**
     * 判断关联的租赁付款计划是否相同。
     * 计划结束日、计划应付日期、发票类型、是否可抵扣增值税、增值税率、不含税金额、增值税、当期应付、当期未付款项（初始确认日之前应付租金）
     */
    private static boolean lsSamePayPlan(DynamicObject oriCtrPayPlan, DynamicObject chgCtrPayPlan) {
        // Dates are compared as day-level strings, so two rows whose dates differ only in time of
        // day still count as equal.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        String oriCtrPayPlanStr = format.format(oriCtrPayPlan.getDate("plan_enddate"));
        String chgCtrPayPlanStr = format.format(chgCtrPayPlan.getDate("plan_enddate"));
        if (!oriCtrPayPlanStr.equals(chgCtrPayPlanStr)) {
            return false;
        }
        String oriPlanpaydateStr = format.format(oriCtrPayPlan.getDate("planpaydate"));
        String chgPlanpaydateStr = format.format(chgCtrPayPlan.getDate("planpaydate"));
        if (!oriPlanpaydateStr.equals(chgPlanpaydateStr)) {
            return false;
        }

        // The invoice type is compared by calling equals on the original row's value.
        if (!oriCtrPayPlan.getString("plan_invoicetype").
                equals(chgCtrPayPlan.getString("plan_invoicetype"))) {
            return false;
        }

        if (oriCtrPayPlan.getBoolean("plan_deductible") !=
                chgCtrPayPlan.getBoolean("plan_deductible")) {
            return false;
        }

        // The amounts use compareTo, so a tax rate of 0.13 matches 0.130 regardless of scale.
        if (oriCtrPayPlan.getBigDecimal("plan_taxrate").compareTo(
                chgCtrPayPlan.getBigDecimal("plan_taxrate")) != 0) {
            return false;
        }

        if (oriCtrPayPlan.getBigDecimal("rentnotax").compareTo(
                chgCtrPayPlan.getBigDecimal("rentnotax")) != 0) {
            return false;
        }

        if (oriCtrPayPlan.getBigDecimal("tax").compareTo(
                chgCtrPayPlan.getBigDecimal("tax")) != 0) {
            return false;
        }

        if (oriCtrPayPlan.getBigDecimal("rent").compareTo(
                chgCtrPayPlan.getBigDecimal("rent")) != 0) {
            return false;
        }

        if (oriCtrPayPlan.getBigDecimal("unpaidrent").compareTo(
                chgCtrPayPlan.getBigDecimal("unpaidrent")) != 0) {
            return false;
        }

        // Reached only when all nine compared fields agree, and only then is the original plan
        // number reused.
        return true;
    }

    /**
     * 根据租赁付款规则生成租赁付款计划
     * @param leaseContract 租赁合同
     */
    public static void generatePayPlan(DynamicObject leaseContract) {
        // The org id is needed only to read the VAT discount parameter, which decides unpaid rent
        // further down.
        DynamicObject org = leaseContract.getDynamicObject("org");
        long orgId = org.getLong("id");
        DynamicObject currency = leaseContract.getDynamicObject("currency");
        Date initConfirmDate = leaseContract.getDate("initconfirmdate");
        // When the parameter is not set, false is used, which means the tax-excluded amount is
        // taken for deductible rows.
        boolean isDeductVatDiscount = SystemParamHelper.getBooleanParam("is_deduct_vat_discount", orgId, false);
        // 租赁付款规则分录
        DynamicObjectCollection ruleEntry = leaseContract.getDynamicObjectCollection("payruleentryentity");
        // 租赁付款计划分录
        DynamicObjectCollection planEntry = leaseContract.getDynamicObjectCollection("payplanentryentity");
        // 先清空付款计划分录
        planEntry.clear();
        // 保存付款项目关联的流水号，以保证每个租赁付款计划的流水号唯一。
        Map<String, Integer> payItemSwiftNumMap = new HashMap<>(ruleEntry.size());
        // 分录行号
        int seq = 1;
        // Each rule row is expanded into consecutive periods. The entry seq keeps counting across
        // rules, so row numbers stay unique over the whole plan.
        for (DynamicObject ruleRow : ruleEntry) {
            DynamicObject payItem = ruleRow.getDynamicObject("rule_payitem");
            String frequency = ruleRow.getString("frequency");
            // Enum.valueOf throws IllegalArgumentException when the stored frequency is not a
            // PayFrequency constant. The interval is only used for frequencies other than F.
            int intervalMonth = Enum.valueOf(PayFrequency.class, frequency).getIntervalMonth();
            Date ruleStartDate = ruleRow.getDate("rule_startdate");
            Date ruleEndDate = ruleRow.getDate("rule_enddate");
            String payPoint = ruleRow.getString("paypoint");
            int relativePayDate = ruleRow.getInt("relativepaydate");
            String ruleInvoiceType = ruleRow.getString("rule_invoicetype");
            boolean ruleDeductible = ruleRow.getBoolean("rule_deductible");
            BigDecimal ruleTaxRate = ruleRow.getBigDecimal("rule_taxrate");
            // 当期应付
            BigDecimal amount = ruleRow.getBigDecimal("amount");
            BigDecimal ruleTax = ruleRow.getBigDecimal("rule_tax");
            // The end date starts one day before the rule start, so the first period begins
            // exactly on the rule start date (previous end + 1).
            Date planEndDate = DateUtil.addDay(ruleStartDate, -1);
            // 按付款规则的受益期间生成租赁付款计划
            while (DateUtil.compareDate(planEndDate, ruleEndDate) < 0) {
                DynamicObject planRow = planEntry.addNew();
                planRow.set("seq", seq++);
                // Each plan row points back to the contract it belongs to.
                planRow.set("contractsrcid", leaseContract);
                // 租赁付款计划编码按付款项目编码拼接流水号
                String payItemNumber = payItem.getString("number");
                int swiftNum;
                // The counter is keyed by pay item number and lives across all rules. If two rules
                // share item R, the first rule's three periods get and the second
                // rule continues at R-004.
                if (payItemSwiftNumMap.containsKey(payItemNumber)) {
                    swiftNum = payItemSwiftNumMap.get(payItemNumber);
                    swiftNum++;
                } else {
                    swiftNum = 1;
                }
                String payPlanNumber = buildPayPlanNumber(payItemNumber, swiftNum);
                payItemSwiftNumMap.put(payItemNumber, swiftNum);
                planRow.set("plannumber", payPlanNumber);
                planRow.set("plan_payitem", payItem);
                // 计划开始日=上一期计划结束日的下一日
                Date planStartDate = DateUtil.addDay(planEndDate, 1);
                planRow.set("plan_startdate", planStartDate);
                // 计划结束日= 计划开始日+1个月（规则中收付频率）-1 天
                if (PayFrequency.F.name().equals(frequency)) {
                    planEndDate = ruleEndDate;
                } else {
                    // The end is the start plus the interval in natural months, minus one day. A
                    // period starting on the 15th with a one-month interval ends on the 14th of
                    // the next month.
                    planEndDate = DateUtil.addNaturalMonth(planStartDate, intervalMonth);
                    planEndDate = DateUtil.addDay(planEndDate, -1);
                }
                // 当计划结束日 大于 该规则的结束日，计划的结束时取该规则的结束日
                if (DateUtil.compareDate(planEndDate, ruleEndDate) > 0) {
                    planEndDate = ruleEndDate;
                }
                planRow.set("plan_enddate", planEndDate);
                // 计划应付日期=基准日+（规则中相对基准日）
                Date planPayDate = calPlanPayDate(planStartDate, planEndDate, payPoint, relativePayDate);
                planRow.set("planpaydate", planPayDate);
                // 发票类型=規則中发票类型
                planRow.set("plan_invoicetype", ruleInvoiceType);
                // 是否可抵扣增值税=規則中是否可抵扣增值税
                planRow.set("plan_deductible", ruleDeductible);
                // 增值率=規則中的增值率
                planRow.set("plan_taxrate", ruleTaxRate);
                // 当期应付=規則中的当期应付
                planRow.set("rent", amount);
                // 增值税=規則中的增值税
                planRow.set("tax", ruleTax);
                // 不含税金额=当期应付-增值税
                BigDecimal rentNoTax = amount.subtract(ruleTax);
                // The tax-excluded amount is the rent minus the rule tax. For example, 1130 - 130
                // gives 1000. Both values are copied from the rule, so every period of one rule
                // carries the same amounts.
                planRow.set("rentnotax", rentNoTax);
                // 计划未付款项=当期应付
                planRow.set("plan_unpay", amount);
                // 实际未付款项=计划未付款项
                planRow.set("real_unpay", amount);
                // 币别=赁合同币别
                planRow.set("plan_currency", currency);
                // 单据状态 = 已生效
                planRow.set("billstatus", BillStatus.C);
                // Only class A items can carry unpaid rent. The rule comment below calls this the
                // interest-accrual flag.
                String acctClass = payItem.getString("accountingclass");
                // 当期未付款项（初始确认日之前应付租金）
                BigDecimal unpaidRent = BigDecimal.ZERO;
                // 如果（初始确认日<=计划应付日期）并且计提利息=A，则：
                // 当期未付款项（初始确认日之前应付租金）=
                // 1、如果可抵扣增值税=Y并且参数“可抵扣进项税额中是否包含租入固定资产按简易计税折扣”=N，
                // 当期未付款项（初始确认日之前应付租金）=不含税金额
                // 2、其他，当期未付款项（初始确认日之前应付租金）=当期应付
                if (DateUtil.compareDate(planPayDate, initConfirmDate) >= 0
                        && "A".equals(acctClass)) {
                    if (ruleDeductible && !isDeductVatDiscount) {
                        unpaidRent = rentNoTax;
                    } else {
                        unpaidRent = amount;
                    }
                }
                // Worked case: rent 1130, tax 130, a deductible row with the parameter off, paid
                // on or after the confirmation date, with class A, gives 1000. With the parameter
                // on it gives 1130. A row paid before the confirmation date, or of another class,
                // gives 0.
                planRow.set("unpaidrent", unpaidRent);
            }
        }
    }

    /**
     * 根据租赁合同、付款项目ID 获取受益期间内对应的付款规则行
     * @param leaseContract 租赁合同
     * @param payItemId 付款项目ID
     * @param planStartDate 计划开始日
     * @return
     */
    @SdkDeprecated
    public static DynamicObject getPayRuleRow(DynamicObject leaseContract, long payItemId, Date planStartDate) {
        // Returns the first rule row whose pay item id matches and whose inclusive range from
        // start date to end date contains the given date. Rows are scanned in entry order.
        DynamicObjectCollection ruleEntry = leaseContract.getDynamicObjectCollection("payruleentryentity");
        for (DynamicObject row : ruleEntry) {
            DynamicObject rulePayItem = row.getDynamicObject("rule_payitem");
            long rulePayItemLong = rulePayItem.getLong("id");
            if (payItemId != rulePayItemLong) {
                continue;
            }
            Date ruleStartDate = row.getDate("rule_startdate");
            Date ruleEndDate = row.getDate("rule_enddate");
            if (DateUtil.compareDate(planStartDate, ruleStartDate) >= 0
                    && DateUtil.compareDate(planStartDate, ruleEndDate) <= 0) {
                return row;
            }
        }
        // When no rule covers the date, a business exception is thrown that carries the contract
        // pk, the pay item id and the date, so callers never receive null.
        throw new KDBizException(String.format(
                ResManager.loadKDString("根据付款计划未找到对应的付款规则, 合同id[%1$s]，付款项目id[%2$s]，受益期开始日[%3$s]。", "LeaseUtil_0", "fi-fa-business", new Object[0]),
                leaseContract.getPkValue(), payItemId, planStartDate));
    }

    /**
     * 计算应付日期 = 基准日+（相对基准日）
     * @param startDate 开始日
     * @param endDate 结束日
     * @param payPoint 基准日
     * @param relativePayDate 相对基准日
     * @return
     */
    public static Date calPlanPayDate(Date startDate, Date endDate, String payPoint, int relativePayDate) {
        // 付款时点=期初，计划应付日期从租赁期间计划的开始日开始算
        Date payPointDate = PayPoint.A.name().equals(payPoint) ? startDate : endDate;
        // 相对基准日大于0时，应付日期=基准日+（相对基准日-1）
        // 否则，应付日期=基准日+（相对基准日）
        Date planPayDate;
        // Any pay point other than A uses the end date as the base. A positive offset counts the
        // base day as day 1: a base on the 1st with offset 5 gives the 5th. An offset of 0 gives
        // the base day, and -3 gives three days before it.
        if (relativePayDate > 0) {
            planPayDate = DateUtil.addDay(payPointDate, relativePayDate - 1);
        } else {
            planPayDate = DateUtil.addDay(payPointDate, relativePayDate);
        }
        return planPayDate;
    }

    /**
     * 提交时计算租赁合同相关的金额(与付款计划相关的金额)
     *
     * @param leaseContract 租赁合同
     */
    public static void calLeaseContractAmount4Submit(DynamicObject leaseContract) {
        DynamicObject org = leaseContract.getDynamicObject("org");
        long orgId = org.getLong("id");
        // The parameter is read once and passed to both steps so they agree. fillPayPlan has to
        // run first, because calFinInfoFields sums the presentvalue and presentvalue2 fields that
        // it writes on each row.
        boolean isDeductVatDiscount = SystemParamHelper.getBooleanParam("is_deduct_vat_discount", orgId, false);
        // 算付款计划明细，写回付款计划
        fillPayPlan(leaseContract, isDeductVatDiscount);
        // 计算付款计划合计，写回租赁合同
        calFinInfoFields(leaseContract, isDeductVatDiscount);
    }

    /**
     * Writes the discount days, the discount factor and the present value of every plan row, for
     * the liability side and, under transition plans A or C, also for the asset side.
     */
    private static void fillPayPlan(DynamicObject leaseContract, boolean isDeductVatDiscount) {
        DynamicObject currency = leaseContract.getDynamicObject("currency");
        // The currency's amount precision sets the scale of every present value divided below.
        int amtPrecision = currency.getInt("amtprecision");
        // 初始确认日期
        Date initConfirmDate = leaseContract.getDate("initconfirmdate");
        // 租赁期间开始日
        Date leaseTermStartDate = leaseContract.getDate("leasetermstartdate");
        // 日贴现率
        BigDecimal dailyDiscountRate = leaseContract.getBigDecimal("dailydiscountrate");
        // The stored daily rate is a percentage, so it is divided by 100 and kept to 10 decimals.
        // For example, 0.0130 becomes 0.0001300000.
        BigDecimal dailyDiscountRate4Cal = dailyDiscountRate.divide(FaBigDecimalUtil.HUNDRED, 10, BigDecimal.ROUND_HALF_UP);
        // 过渡方案
        String transitionPlan = leaseContract.getString("transitionplan");
        DynamicObjectCollection planEntry = leaseContract.getDynamicObjectCollection("payplanentryentity");
        for (DynamicObject row : planEntry) {
            // 付款关联项目
            DynamicObject payItem = row.getDynamicObject("plan_payitem");
            // 计划应付日期
            Date planPayDate = row.getDate("planpaydate");
            // 是否可抵扣增值税
            boolean deductible = row.getBoolean("plan_deductible");
            // 当期应付
            BigDecimal rent = row.getBigDecimal("rent");
            // 不含税金额
            BigDecimal rentNoTax = row.getBigDecimal("rentnotax");
            // 当期未付款项（初始确认日之前应付租金）
            BigDecimal unpaidRent = row.getBigDecimal("unpaidrent");
            int assetsDiscountDays;
            // 计提利息
            String acctClass = payItem.getString("accountingclass");
            // 初始确认日之前不计提利息,贴现天数=计划应付日期-初始确认日期。
            int liabDiscountDays = 0;
            // Days are counted from the initial confirmation date to the pay date. Rows that are
            // not class A, or that are payable before that date, keep 0 days, which gives a factor
            // of exactly 1.
            if ("A".equals(acctClass) && DateUtil.compareDate(planPayDate, initConfirmDate) >= 0) {
                liabDiscountDays = DateUtil.getDiffDays(initConfirmDate, planPayDate);
            }
            row.set("discountdays", liabDiscountDays);
            // 利息贴现因子=（（1+日贴现率）^贴现天数），注意要保留10位小数
            BigDecimal liabDiscountFactor = BigDecimal.ONE.add(dailyDiscountRate4Cal).pow(liabDiscountDays).
                    setScale(10, BigDecimal.ROUND_HALF_UP);
            // For example, a rate of 0.0001 over 365 days gives (1.0001)^365, about 1.0371,
            // rounded half-up to 10 decimals.
            row.set("discountfactor", liabDiscountFactor);
            // 租赁负债
            // 当期未付款项（初始确认日之前应付租金）/利息贴现因子
            BigDecimal liabPresentValue = BigDecimal.ZERO;
            if ("A".equals(acctClass)) {
                // The present value is the unpaid rent divided by the factor, at the currency
                // precision. For example, 1000 / 1.0371 is about 964.23. Rows of other classes
                // keep 0, and rows before confirmation already have 0 unpaid rent from
                // generatePayPlan.
                liabPresentValue = unpaidRent.divide(liabDiscountFactor, amtPrecision, getRoundingMode4CalAmount());
            }
            row.set("presentvalue", liabPresentValue);

            // The asset-side fields are written only for transition plans A and C. Under other
            // plans, discountdays2, discountfactor2 and presentvalue2 keep whatever they held
            // before.
            if (isCalLeaseAssetsForPayPlan(transitionPlan)) {
                assetsDiscountDays = 0;
                // 计提利息
                if ("A".equals(acctClass) && DateUtil.compareDate(planPayDate, leaseTermStartDate) >= 0) {
                    // Asset discounting counts from the lease term start instead of the
                    // confirmation date, so rows payable between those two dates are still
                    // discounted here.
                    assetsDiscountDays = DateUtil.getDiffDays(leaseTermStartDate, planPayDate);
                }
                row.set("discountdays2", assetsDiscountDays);
                BigDecimal assetsDiscountFactor = BigDecimal.ONE.add(dailyDiscountRate4Cal).pow(assetsDiscountDays).setScale(10, BigDecimal.ROUND_HALF_UP);
                row.set("discountfactor2", assetsDiscountFactor);
                BigDecimal assetsPresentValue = BigDecimal.ZERO;
                if ("A".equals(acctClass)) {
                    // The asset side takes the row amount rather than unpaid rent: the
                    // tax-excluded amount when the row is deductible and the parameter is off,
                    // otherwise the full rent. As a result, rows before confirmation still add to
                    // the asset value.
                    BigDecimal amountTemp = deductible && !isDeductVatDiscount ? rentNoTax : rent;
                    assetsPresentValue = amountTemp.divide(assetsDiscountFactor, amtPrecision, getRoundingMode4CalAmount());
                }
                row.set("presentvalue2", assetsPresentValue);
            }
        }
    }

    /**
     * 计算付款计划合计，写回租赁合同
     */
    private static void calFinInfoFields(DynamicObject leaseContract, boolean isDeductVatDiscount) {
        // The org is needed here only to read the first execution date used for accumulated
        // depreciation.
        DynamicObject org = leaseContract.getDynamicObject("org");
        long orgId = org.getLong("id");
        DynamicObject currency = leaseContract.getDynamicObject("currency");
        int amtPrecision = currency.getInt("amtprecision");
        // 租赁期间开始日
        Date leaseTermStartDate = leaseContract.getDate("leasetermstartdate");
        // 过渡方案
        String transitionPlan = leaseContract.getString("transitionplan");
        // Source types A and B are kept as they are. Any other type, such as C, is replaced by the
        // master contract's source type loaded from the cache, so derived contracts follow their
        // master's filtering.
        String sourceType = leaseContract.getString("sourcetype");
        if (!LeaseContractSourceType.A.name().equals(sourceType)) {
            if (!LeaseContractSourceType.B.name().equals(sourceType)) {
                long masterId = leaseContract.getLong("masterid");
                DynamicObject masterContract = BusinessDataServiceHelper.loadSingleFromCache(masterId,
                        "fa_lease_contract", "sourcetype");
                sourceType = masterContract.getString("sourcetype");
            }
        }
        // 系统切换日
        Date sysSwitchDate = leaseContract.getDate("sysswitchdate");

        // These three totals collect the liability principal, the undiscounted unpaid rent used
        // when the discount rate changes, and the right-of-use asset.
        BigDecimal leaseLiab = BigDecimal.ZERO;
        BigDecimal leaseLiabOri = BigDecimal.ZERO;
        BigDecimal leaseAssets = BigDecimal.ZERO;
        DynamicObjectCollection planEntry = leaseContract.getDynamicObjectCollection("payplanentryentity");
        // Rows of class C are skipped completely, so they add nothing to any total.
        for (DynamicObject row : planEntry) {
            DynamicObject payItem = row.getDynamicObject("plan_payitem");
            // 计提利息
            String acctClass = payItem.getString("accountingclass");
            // 不计提利息的不参与计算。
            if ("C".equals(acctClass)) {
                continue;
            }
            Date planPayDate = row.getDate("planpaydate");
            // 来源类型为B时，需要过滤掉系统切换日前的金额
            if (LeaseContractSourceType.B.name().equals(sourceType)) {
                // For source type B, rows payable before the system switch date are left out. A
                // row payable on that date is counted.
                if (DateUtil.compareDate(planPayDate, sysSwitchDate) < 0) {
                    continue;
                }
            }
            boolean deductible = row.getBoolean("plan_deductible");
            BigDecimal rent = row.getBigDecimal("rent");
            BigDecimal rentNoTax = row.getBigDecimal("rentnotax");
            BigDecimal tax = row.getBigDecimal("tax");
            BigDecimal unpaidRent = row.getBigDecimal("unpaidrent");
            // This reads the present value that fillPayPlan wrote on the row, so the totals are
            // only correct after that method has run.
            BigDecimal liabPresentValue = row.getBigDecimal("presentvalue");
            // 租赁负债本金
            leaseLiab = leaseLiab.add(liabPresentValue);
            // 租赁负债（贴现率变更用）
            leaseLiabOri = leaseLiabOri.add(unpaidRent);
            // Under transition plans A and C, the asset is the sum of presentvalue2. Class B rows,
            // whose presentvalue2 is 0, add their undiscounted amount instead, choosing the
            // tax-excluded or tax-included amount the same way fillPayPlan does.
            if (TransitionPlan.A.name().equals(transitionPlan) || TransitionPlan.C.name().equals(transitionPlan)) {
                BigDecimal assetsPresentValue = row.getBigDecimal("presentvalue2");
                leaseAssets = leaseAssets.add(assetsPresentValue);
                if ("B".equals(acctClass)) {
                    leaseAssets = leaseAssets.add((deductible && !isDeductVatDiscount) ? rentNoTax : rent);
                }
            } else {
                // Under other plans, the asset starts from the liability present value. Class B
                // rows add the tax-excluded amount when deductible and the full rent otherwise. A
                // deductible class A row subtracts its tax when the parameter is on: for example,
                // a present value of 964.23 with tax 130 adds 834.23.
                BigDecimal tempAmount = BigDecimal.ZERO;
                if ("A".equals(acctClass)) {
                    tempAmount = deductible ? tax : BigDecimal.ZERO;
                } else if ("B".equals(acctClass)) {
                    tempAmount = deductible ? rentNoTax : rent;
                }
                leaseAssets = leaseAssets.add(liabPresentValue);
                if ("B".equals(acctClass)) {
                    leaseAssets = leaseAssets.add(tempAmount);
                } else {
                    if (isDeductVatDiscount && "A".equals(acctClass)) {
                        leaseAssets = leaseAssets.subtract(tempAmount);
                    }
                }
            }
        }

        BigDecimal assetsAccumDepre = BigDecimal.ZERO;
        // Only transition plan A gets accumulated depreciation, on a straight-line basis: assets ×
        // months from lease start to first execution ÷ months from lease start to lease end. For
        // example, 12000 × 12 ÷ 60 = 2400.00. If the lease spans zero months, BigDecimal.divide
        // throws ArithmeticException.
        if (TransitionPlan.A.name().equals(transitionPlan)) {
            Date leaseEndDate = leaseContract.getDate("leaseenddate");
            int diffMonths1 = DateUtil.getDiffMonthsByLocalDate(leaseTermStartDate, leaseEndDate, true);
            int diffMonths2 = DateUtil.getDiffMonthsByLocalDate(leaseTermStartDate, getFirstExecDateFromSysParam(orgId), true);
            assetsAccumDepre = leaseAssets.multiply(new BigDecimal(diffMonths2)).divide(new BigDecimal(diffMonths1), amtPrecision, getRoundingMode4CalAmount());
        }

        // For exempt contracts all four fields are written as zero and the computed totals are
        // discarded.
        boolean isExempt = leaseContract.getBoolean("isexempt");
        // 租赁负债（贴现率变化时用）
        leaseContract.set("leaseliabori", isExempt ? BigDecimal.ZERO : leaseLiabOri);
        // 租赁负债
        leaseContract.set("leaseliab", isExempt ? BigDecimal.ZERO : leaseLiab);
        // 使用权资产
        leaseContract.set("leaseassets", isExempt ? BigDecimal.ZERO : leaseAssets);
        // 累计折旧
        leaseContract.set("assetsaccumdepre", isExempt ? BigDecimal.ZERO : assetsAccumDepre);
    }

    /**
     * 保存租金结算，并同步智能记账白名单
     * @param rentSettleArr 租金结算
     * @param syncIep 是否同步智能记账白名单
     */
    public static void saveRentSettle(DynamicObject[] rentSettleArr, boolean syncIep) {
        // The ids are taken from the objects returned by the save, so newly inserted settlements
        // already carry their ids.
        DynamicObject[] result = (DynamicObject[]) SaveServiceHelper.save(rentSettleArr);
        // When syncing is off the save is all that happens, and the whitelist is not touched.
        if (!syncIep) {
            return;
        }
        // The ids are boxed Longs. filterPksWithVoucher then compares them against the
        // sourcebillid values from the tracker.
        Object[] pks = Arrays.stream(result).map(v -> v.getLong("id")).toArray();
        // 过滤掉关联凭证的单据
        Object[] filteredPks = filterPksWithVoucher(pks);
        // 保存智能记账白名单子表
        DepreSplitSumUtils.saveIntelliWhitelist(filteredPks, "fa_lease_rent_settle");
    }

    /**
     * Keeps only the settlement ids that have no record in ai_daptracker for this bill type. Null
     * or empty input is returned unchanged.
     */
    private static Object[] filterPksWithVoucher(Object[] pks) {
        if (pks == null || pks.length == 0) {
            return pks;
        }
        // 过滤掉已经生成凭证的单据
        QFilter[] filters = {
                new QFilter("sourcebillid", "in", pks),
                // 因为 ai_daptracker 目前所有单据共用的，因此需要排除其他单据的干扰
                new QFilter("billType", "=", "fa_lease_rent_settle")
        };
        DynamicObjectCollection dapRecords = QueryServiceHelper.query("ai_daptracker", "sourcebillid", filters);
        // The tracker ids go into a set, so the membership check below is a hash lookup for each
        // pk.
        Set<Object> genVoucherIds = dapRecords.stream().map(v -> v.get("sourcebillid")).collect(Collectors.toSet());
        if (genVoucherIds.isEmpty()) {
            return pks;
        }
        // For example, pks {1, 2, 3} with tracker ids {2} gives {1, 3}. When the tracker has no
        // match, the original array itself is returned.
        return Arrays.stream(pks).filter(pk -> !genVoucherIds.contains(pk)).toArray();
    }

    /**
     * 删除租金结算，并同步智能记账白名单
     * @param filters 过滤条件
     * @param syncIep 是否同步智能记账白名单
     */
    public static void deleteRentSettle(QFilter[] filters, boolean syncIep) {
        // The matching ids are collected first, so the whitelist, the delete and the blacklist all
        // act on the same set of records.
        DynamicObjectCollection rentSettles = QueryServiceHelper.query("fa_lease_rent_settle", "id", filters);
        Object[] pks = rentSettles.stream().map(v -> v.get("id")).toArray();
        // When nothing matches the filters, the method returns before any delete or whitelist
        // call.
        if (pks.length == 0) {
            return;
        }
        // 同步智能记账白名单
        if (syncIep) {
            // Whitelist entries are removed before the records are deleted, and only when syncing
            // is on.
            DepreSplitSumUtils.deleteIntelliWhitelist(pks, "fa_lease_rent_settle");
        }
        DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("fa_lease_rent_settle"), pks);
        // Blacklist entries are removed after the delete, whether or not syncing is on.
        DepreSplitSumUtils.deleteIntelliBlacklist(pks, "fa_lease_rent_settle");
    }

    /**
     * 租赁付款计划的编码按付款项目的编码拼接流水号，即编码+”-“+流水号。流水号要求补零，3位数。
     *
     * @param payItemNumber 付款项目编码
     * @param swiftNum 流水号
     * @return
     */
    private static String buildPayPlanNumber(String payItemNumber, int swiftNum) {
        // The pattern pads to at least three digits: 7 becomes "007". DecimalFormat does not cut
        // extra digits, so 1000 becomes "1000".
        DecimalFormat format = new DecimalFormat("000");
        String seqStr = format.format(swiftNum);
        return payItemNumber + "-" + seqStr;
    }

    /**
     * 租赁付款计划拼的流水号。
     *
     * @param payPlanNumber
     * @return
     */
    private static Integer getPayPlanNumberSeq(String payPlanNumber) {
        // Uses the last hyphen, so "R-01-012" gives 12. Without a hyphen the index is -1 and the
        // whole string is parsed. A suffix that is not numeric makes Integer.parseInt throw
        // NumberFormatException.
        int index = payPlanNumber.lastIndexOf("-");
        String seq = payPlanNumber.substring(index + 1);
        return Integer.parseInt(seq);
    }

    /**
     * 计算金额数据时的舍入模式
     */
    public static int getRoundingMode4CalAmount() {
        // Returns the legacy int constant, matching the divide(divisor, scale, int) overload that
        // fillPayPlan and calFinInfoFields use.
        return BigDecimal.ROUND_HALF_UP;
    }

    /**
     * 判断合同使用权资产折旧终止是否到期终止
     * @param leaseEndDate 租赁期间到期日期
     * @param leaseTerminationDate 租赁期间执行终止日期
     * @return 到期时终止返回true 否则返回false
     */
    public static boolean isExpirationTermination(Date leaseEndDate, Date leaseTerminationDate) {
        // True when the lease end date is on or before the termination date, so equal dates count
        // as termination at expiry.
        return DateUtil.compareDate(leaseEndDate, leaseTerminationDate) <= 0;
    }

    /**
     * 判断是否需要计算付款计划的租赁资产字段
     */
    public static boolean isCalLeaseAssetsForPayPlan(String transitionPlan) {
        // The same plan test that calFinInfoFields writes out inline, so both methods agree on
        // when the asset-side fields apply.
        return TransitionPlan.A.name().equals(transitionPlan) || TransitionPlan.C.name().equals(transitionPlan);
    }

    /**
    * 查询租赁合同对应的终止期间
    * @param leaseContractIds 租赁合同ID
    * @return Map<租赁合同ID, 摊销期间ID> leaseContractId2ClearPeriodIdMap
    */
    public static Map<Long, Long> calTerminationAmortizationPeriodId(Set<Long> leaseContractIds) {
        // Splits the ids into groups of at most 1999 and runs one combined query over all the
        // groups.
        List<Set<Long>> leaseContractIdGroupList = set2GroupList4Input(leaseContractIds);
        return calTerminationAmortizationPeriodId4MultiThread(leaseContractIdGroupList);
    }

    /**
     * 按分组查询租赁合同对应的终止期间
     * @param leaseContractIdGroupList 租赁合同ID分组列表
     * @return Map<租赁合同ID, 摊销期间ID> leaseContractId2ClearPeriodIdMap
     */
    public static Map<Long, Long> calTerminationAmortizationPeriodId4MultiThread(List<Set<Long>> leaseContractIdGroupList) {
        // A null or empty group list returns an empty map without building any query.
        Map<Long, Long> amortizationPeriodIdMap = new HashMap<>(256);
        if (leaseContractIdGroupList == null || leaseContractIdGroupList.isEmpty()) {
            return amortizationPeriodIdMap;
        }
        // One OrmInput is built for each id group, and createDataSet merges them into a single
        // result set.
        OrmInput[] inputs = new OrmInput[leaseContractIdGroupList.size()];
        String algoKey = LeaseUtil.class.getName() + ".calTerminationAmortizationPeriodId";
        String selectLeaseTermRecordsFields = Fa.comma(new String[]{"id", "leasecontract", "amortizationperiod"});
        
        for (int i = 0; i < leaseContractIdGroupList.size(); i++) {
            // Only term records whose undotermination field equals the character '0' are read.
            QFilter[] filters = {
                    new QFilter("leasecontract", "in", leaseContractIdGroupList.get(i)),
                    new QFilter("undotermination", "=", '0')
            };
            inputs[i] = new OrmInput(algoKey, "fa_lease_term_records", selectLeaseTermRecordsFields, filters);
        }

        Algo algo = Algo.create("FaCostList");
        DataSet termRecordsDataSet = algo.createDataSet(inputs);
        for (Row row : termRecordsDataSet) {
            Long leaseContractId = row.getLong("leasecontract");
            Long amortizationPeriodId = row.getLong("amortizationperiod");
            // When a contract has several term records, put overwrites earlier entries, so the map
            // keeps the period of whichever row the data set returns last.
            amortizationPeriodIdMap.put(leaseContractId, amortizationPeriodId);
        }
        return amortizationPeriodIdMap;
    }

    /**
     * 租赁合同ID Set分组
     * @param leaseContractSet 租赁合同ID Set
     * @return 租赁合同ID分组列表
     */
    public static List<Set<Long>> set2GroupList4Input(Set<Long> leaseContractSet) {
        // Null or empty input gives an immutable empty list, which
        // calTerminationAmortizationPeriodId4MultiThread treats as nothing to query.
        if (leaseContractSet == null || leaseContractSet.isEmpty()) {
            return Collections.emptyList();
        }
        int batchSize = 1999;
        // The ceiling of size ÷ 1999 only sizes the list. For example, 4000 ids give an initial
        // capacity of 3.
        int groupCount = (int) Math.ceil((double) leaseContractSet.size() / batchSize);
        List<Set<Long>> leaseContractIdGroupList = new ArrayList<>(groupCount);
        Set<Long> currentGroup = new HashSet<>(batchSize);
        int index = 0;
        for (Long leaseContractId : leaseContractSet) {
            // A full group is stored and a new one is started with the current id, so index
            // restarts at 1. For 4000 ids the groups hold 1999, 1999 and 2.
            if (index >= batchSize) {
                leaseContractIdGroupList.add(currentGroup);
                currentGroup = new HashSet<>(batchSize);
                currentGroup.add(leaseContractId);
                index = 1;
            } else {
                currentGroup.add(leaseContractId);
                index++;
            }
        }
        // The last partly filled group is added here. The current group is empty only if the loop
        // never ran.
        if (!currentGroup.isEmpty()) {
            leaseContractIdGroupList.add(currentGroup);
        }
        return leaseContractIdGroupList;
    }

    /**
     * 升级租赁利息明细
     */
    public static void upgradeLeaseInterestDetailPeriod() {
        DBRoute faRoute = DBRoute.of("fa");
        // Left joins pair every interest detail entry with its org's period type from the lease
        // init table.
        String queryInterestDetail = "select S.fid,S.fleasecontractid,P.famortizationperiodid,P.fsourcetype,P.fdate,P.fentryid,N.fperiodtypeid from t_fa_interest_detail S left join t_fa_interest_detail_e P on S.fid = P.fid left join t_fa_lease_init N on S.forgid = N.forgid;";
        // The update only fills entries whose period is still 0, so running the upgrade again does
        // not overwrite periods that are already set.
        String updateInterestDetailEntry = "update t_fa_interest_detail_e set famortizationperiodid = ? where fentryid = ? and famortizationperiodid = 0;";
        int paramMaxSize = 1000;
        DataSet leaseInterestDetailDs = DB.queryDataSet("FaUpdateLeaseInterestDetailServiceImpl",faRoute,queryInterestDetail);
        Set<Object> terminationContracts = new HashSet<>(32);

        List<Object[]> addTypeUpdateParams = new ArrayList<>(32);
        List<Object[]> terminationTypeUpdateParams = new ArrayList<>(32);
        String queryPeriod = "select forgid,fperiodtypeid from t_fa_lease_init";
        Map<Long,FaFindPeriodHelper> periodHelperMap = new HashMap<>(32);
        // One period helper is kept per period type. Orgs that share a type reuse the same helper,
        // because a later put with the same key simply replaces it.
        DataSet periodDs = DB.queryDataSet(LeaseUtil.class.getName(),faRoute,queryPeriod);
        for (Row row : periodDs) {
            Long periodType = row.getLong("fperiodtypeid");
            FaFindPeriodHelper faFindPeriodHelper = new FaFindPeriodHelper(periodType);
            periodHelperMap.put(periodType,faFindPeriodHelper);
        }
        // 按利息明细行的计提日期升级摊销期间，收集终止来源的租赁合同
        for (Row row : leaseInterestDetailDs) {
            String sourcetype = row.getString("fsourcetype");
            Long contractId = row.getLong("fleasecontractid");
            Long interestDetailEntryId = row.getLong("fentryid");
            Date interestdate = row.getDate("fdate");
            Long periodType = row.getLong("fperiodtypeid");
            // Entries of source type A take the period that contains their interest date. If no
            // helper exists for their type, 0 is written, which leaves them unset.
            if ("A".equals(sourcetype)) {
                Long periodIdByDateId = 0L;
                if (periodHelperMap.containsKey(periodType)){
                    //根据计提利息日期获取期间id
                    FaFindPeriodHelper faFindPeriodHelper = periodHelperMap.get(periodType);
                    periodIdByDateId = faFindPeriodHelper.findPeriodIdByDate(interestdate);
                }
                Object[] param = new Object[] { periodIdByDateId,interestDetailEntryId };
                addTypeUpdateParams.add(param);
                // Parameters are sent in batches of 1000 and the list is cleared after each send,
                // so memory use stays bounded.
                if (addTypeUpdateParams.size() == paramMaxSize){
                    //租赁利息明细升级摊销期间
                    DB.executeBatch(faRoute, updateInterestDetailEntry, addTypeUpdateParams);
                    //批量更新后清空
                    addTypeUpdateParams.clear();
                }
            }
            //终止期间
            if ("B".equals(sourcetype)){
                // The set removes duplicate contract ids, because one contract can have many
                // entries of source type B.
                terminationContracts.add(contractId);
            }
        }

        List<Object> terminationContractList = new ArrayList<>(32);
        terminationContractList.addAll(terminationContracts);
        //租赁利息明细升级摊销期间
        if (!addTypeUpdateParams.isEmpty()){
            // Sends the last partial batch of type A updates.
            DB.executeBatch(faRoute, updateInterestDetailEntry, addTypeUpdateParams);
        }
        // With no entries of source type B there is nothing left to upgrade.
        if (terminationContractList.isEmpty()){
            return;
        }
        //查询终止租赁合同的是否豁免、终止期间及利息明细
        SqlBuilder queryClearPeriodDetail = new SqlBuilder();
        queryClearPeriodDetail.append("select C.fclearperiodid,L.fid,L.fisexempt,D.fenddate,E.fdate,S.fid interest,E.fentryid,T.fperiodtypeid",new Object[0]);
        queryClearPeriodDetail.append("from t_fa_lease_contract_new L left join t_fa_clrbill C ", new Object[0]);
        queryClearPeriodDetail.append("on L.fclearbillid = C.fid ", new Object[0]);
        queryClearPeriodDetail.append("left join t_bd_period D", new Object[0]);
        queryClearPeriodDetail.append("on C.fclearperiodid = D.fid ", new Object[0]);
        queryClearPeriodDetail.append("left join t_fa_interest_detail S", new Object[0]);
        queryClearPeriodDetail.append("on L.fid = S.fleasecontractid", new Object[0]);
        queryClearPeriodDetail.append("left join t_fa_interest_detail_e E", new Object[0]);
        queryClearPeriodDetail.append("on E.fid = S.fid", new Object[0]);
        queryClearPeriodDetail.append("left join t_fa_lease_init T", new Object[0]);
        queryClearPeriodDetail.append("on L.forgid = T.forgid", new Object[0]);
        queryClearPeriodDetail.append("where ", new Object[0]);
        // appendIn adds the IN condition over the collected contract ids.
        queryClearPeriodDetail.appendIn("L.fid ", terminationContractList);
        // 只处理终止来源的利息明细行
        queryClearPeriodDetail.append("and E.fsourcetype = 'B'", new Object[0]);
        // Each result row combines a contract's clear period and its end date with one interest
        // detail entry of source type B.
        DataSet clearPeriodDs = DB.queryDataSet(LeaseUtil.class.getName(), faRoute, queryClearPeriodDetail);
        // 逐行整理出终止期间
        for (Row row : clearPeriodDs){
            Long clearperiodid = row.getLong("fclearperiodid");
            Date clearEndDate = row.getDate("fenddate");
            Date interestdate = row.getDate("fdate");
            Long fentryid = row.getLong("fentryid");
            String isexempt = row.getString("fisexempt");
            //设置终止期间
            if (null != interestdate && null != clearEndDate){
                // 若计提利息日期大于摊销完毕日，计提摊销期间为计提摊销日期的期间。
                if (interestdate.compareTo(clearEndDate) > 0){
                    // An interest date after the clear period's end takes the period of the
                    // interest date itself. Otherwise the entry takes the clear period.
                    Long periodType = row.getLong("fperiodtypeid");
                    Long periodIdByDateId = 0L;
                    if (periodHelperMap.containsKey(periodType)){
                        //根据计提利息日期获取期间id
                        FaFindPeriodHelper faFindPeriodHelper = periodHelperMap.get(periodType);
                        periodIdByDateId = faFindPeriodHelper.findPeriodIdByDate(interestdate);
                    }
                    Object[] param = new Object[] { periodIdByDateId,fentryid };
                    terminationTypeUpdateParams.add(param);
                }else {
                    Object[] param = new Object[] { clearperiodid,fentryid };
                    terminationTypeUpdateParams.add(param);
                }
            }
            //豁免合同按计提利息日期设置期间
            if ("1".equals(isexempt) && null != interestdate) {
                // Exempt contracts, flagged "1", add another update for the same entry keyed by
                // interest date. Because the update only touches entries whose period is still 0,
                // the first pair that writes a non-zero id is the one that takes effect.
                Long periodType = row.getLong("fperiodtypeid");
                Long periodIdByDateId = 0L;
                if (periodHelperMap.containsKey(periodType)) {
                    //根据计提利息日期获取期间id
                    FaFindPeriodHelper faFindPeriodHelper = periodHelperMap.get(periodType);
                    periodIdByDateId = faFindPeriodHelper.findPeriodIdByDate(interestdate);
                }
                Object[] param = new Object[]{periodIdByDateId, fentryid};
                terminationTypeUpdateParams.add(param);
            }
            Object[] param = new Object[] { clearperiodid,fentryid };
            terminationTypeUpdateParams.add(param);
            // The termination batch is sent at 1000 parameter pairs and then cleared.
            if (terminationTypeUpdateParams.size() == paramMaxSize){
                DB.executeBatch(faRoute, updateInterestDetailEntry, terminationTypeUpdateParams);
                terminationTypeUpdateParams.clear();
            }
        }
        if (!terminationTypeUpdateParams.isEmpty()){
            // Sends whatever termination updates remain after the loop.
            DB.executeBatch(faRoute, updateInterestDetailEntry, terminationTypeUpdateParams);
        }
    }

    /**
     * 升级租金结算的摊销期间
     */
    public static void upgradeRentSettlePeriod() {
        DBRoute faRoute = DBRoute.of("fa");
        // Each settlement is paired with its org's period type, and its current period is read so
        // the check below can skip settlements already assigned one.
        String queryRentSettle = "select S.fid,S.famortizationperiodid,S.fsourcetype,S.fsettledate,S.fleasecontractid,S.forgid,P.fperiodtypeid from t_fa_lease_rent_settle S left join t_fa_lease_init P on S.forgid = P.forgid;";
        // As with interest details, only settlements whose period is still 0 are updated.
        String updateRentSettle = "update t_fa_lease_rent_settle set famortizationperiodid = ? where fid = ? and famortizationperiodid = 0;";
        // Each inserted row stores one org's list of contract ids under a fixed fparam name, which
        // queryOldTerminaBillparam reads back.
        String insertParamsSql ="insert into t_fa_billparam (fid, forgid, fvalue_tag, fparam) values (?, ?, ?, 'oldTerminalLeaseIdForReportQuery')";
        DataSet leaseRentSettleDs = DB.queryDataSet(LeaseUtil.class.getName(),faRoute,queryRentSettle);
        int paramMaxSize = 1000;
        List<Object> terminationContracts = new ArrayList<>(32);

        List<Object[]> addTypeUpdateParams = new ArrayList<>(paramMaxSize);
        List<Object[]> terminationTypeUpdateParams = new ArrayList<>(paramMaxSize);

        Map<Long,FaFindPeriodHelper> periodHelperMap = new HashMap<>(32);
        String queryPeriod = "select forgid,fperiodtypeid from t_fa_lease_init";
        DataSet periodDs = DB.queryDataSet(LeaseUtil.class.getName(),faRoute,queryPeriod);
        // 待存储的老终止业务租赁合同ID集（按组织），供报表查询终止业务时过滤
        Map<Long, List<Long>> oldTerminalLeaseIdMap = new HashMap<>(32);
        // 批量插入参数
        List<Object[]> insertOldTerminalLeaseIdParams = new ArrayList<>(paramMaxSize);

        // One period helper is built per period type, the same way as in
        // upgradeLeaseInterestDetailPeriod.
        for (Row row : periodDs) {
            Long periodType = row.getLong("fperiodtypeid");
            FaFindPeriodHelper faFindPeriodHelper = new FaFindPeriodHelper(periodType);
            periodHelperMap.put(periodType,faFindPeriodHelper);
        }
        // 按结算日期升级摊销期间，收集终止来源的租赁合同
        for (Row row : leaseRentSettleDs) {
            String sourcetype = row.getString("fsourcetype");
            Long rentSettleId = row.getLong("fid");
            Long contractId = row.getLong("fleasecontractid");
            // 结算日期
            Date settleDate = row.getDate("fsettledate");
            // 期间类型id
            Long periodType = row.getLong("fperiodtypeid");
            // 组织ID
            Long orgId = row.getLong("forgid");
            // 摊销期间
            Long amortizationperiodid = row.getLong("famortizationperiodid");
            // Settlements of source type A take the period that contains their settle date, or 0
            // when no helper exists for their type.
            if ("A".equals(sourcetype)) {
                Long periodIdByDateId = 0L;
                if (periodHelperMap.containsKey(periodType)){
                    //根据结算日期获取期间id
                    FaFindPeriodHelper faFindPeriodHelper = periodHelperMap.get(periodType);
                    periodIdByDateId = faFindPeriodHelper.findPeriodIdByDate(settleDate);
                }
                Object[] param = new Object[] { periodIdByDateId,rentSettleId };
                addTypeUpdateParams.add(param);
                if (addTypeUpdateParams.size() == paramMaxSize) {
                    //租金结算单升级摊销期间
                    DB.executeBatch(faRoute, updateRentSettle, addTypeUpdateParams);
                    //批量更新后清空
                    addTypeUpdateParams.clear();
                }
            }
            //终止期间
            if ("B".equals(sourcetype)){
                //已记录的老终止业务租赁合同
                List<Long> oldTerminalLeaseList = queryOldTerminaBillparam();
                // This list keeps duplicates, so one contract id can appear once for each of its
                // settlements in the IN clause below.
                terminationContracts.add(contractId);
                // 已记录或已有摊销期间的不再记录
                if (oldTerminalLeaseList.contains(contractId) || (null != amortizationperiodid && 0 != amortizationperiodid)) {
                    continue;
                }
                // Contract ids are grouped by org, so each org gets a single t_fa_billparam row.
                List<Long> orgList = oldTerminalLeaseIdMap.get(orgId);
                if (null == orgList) {
                    orgList = new ArrayList<>(1);
                }
                orgList.add(contractId);
                oldTerminalLeaseIdMap.put(orgId, orgList);
            }
        }
        //每个组织往 t_fa_billparam 插入一条记录,存储升级前已结算的终止业务租赁合同ID
        long[] pkIds = DBServiceHelper.genLongIds("t_fa_billparam", oldTerminalLeaseIdMap.size());
        // i walks the pre-generated id array in the same order the map is iterated, giving each
        // org row its own id.
        int i = 0;
        for (Map.Entry<Long, List<Long>> entry : oldTerminalLeaseIdMap.entrySet()) {
            Long orgId = entry.getKey();
            List<Long> leaseIdList = entry.getValue();
            // List.toString yields text such as "[11, 12]", which queryOldTerminaBillparam later
            // parses back as a JSON array of longs.
            Object[] param = new Object[]{pkIds[i], orgId, leaseIdList.toString()};
            insertOldTerminalLeaseIdParams.add(param);
            i++;
            // The inserts are sent in batches of 1000, the same size used for the updates.
            if (insertOldTerminalLeaseIdParams.size() == paramMaxSize) {
                //存储老的终止业务租赁合同ID
                DB.executeBatch(faRoute, insertParamsSql, insertOldTerminalLeaseIdParams);
                insertOldTerminalLeaseIdParams.clear();
            }
        }
        if (!insertOldTerminalLeaseIdParams.isEmpty()) {
            //存储老的终止业务租赁合同ID
            DB.executeBatch(faRoute, insertParamsSql, insertOldTerminalLeaseIdParams);
        }
        // The remaining type A updates are sent only after the org records have been inserted.
        if (!addTypeUpdateParams.isEmpty()){
            //租金结算单升级摊销期间
            DB.executeBatch(faRoute, updateRentSettle, addTypeUpdateParams);
        }
        // With no settlements of source type B, the clear period query is skipped.
        if (terminationContracts.isEmpty()){
            return;
        }
        //查询终止租赁合同的是否豁免、终止期间及租金结算
        SqlBuilder queryClearPeriodDetail = new SqlBuilder();
        queryClearPeriodDetail.append("select C.fclearperiodid,L.fid,L.fisexempt,D.fenddate,S.fsettledate,S.fid settleId,T.fperiodtypeid",new Object[0]);
        queryClearPeriodDetail.append("from t_fa_lease_contract_new L left join t_fa_clrbill C ", new Object[0]);
        queryClearPeriodDetail.append("on L.fclearbillid = C.fid ", new Object[0]);
        queryClearPeriodDetail.append("left join t_bd_period D", new Object[0]);
        queryClearPeriodDetail.append("on C.fclearperiodid = D.fid ", new Object[0]);
        queryClearPeriodDetail.append("left join t_fa_lease_rent_settle S", new Object[0]);
        queryClearPeriodDetail.append("on L.fid = S.fleasecontractid", new Object[0]);
        queryClearPeriodDetail.append("left join t_fa_lease_init T", new Object[0]);
        queryClearPeriodDetail.append("on L.forgid = T.forgid", new Object[0]);
        queryClearPeriodDetail.append("where ", new Object[0]);
        // The IN list is built from the collected contract ids, duplicates included.
        queryClearPeriodDetail.appendIn("L.fid ", terminationContracts);
        // 只处理终止来源的租金结算
        queryClearPeriodDetail.append("and S.fsourcetype = 'B'", new Object[0]);
        DataSet clearPeriodDs = DB.queryDataSet(LeaseUtil.class.getName(), faRoute, queryClearPeriodDetail);
        // 逐行整理出终止期间
        for (Row row : clearPeriodDs){
            Long clearperiodid = row.getLong("fclearperiodid");
            Date clearEndDate = row.getDate("fenddate");
            Long rentSettleId = row.getLong("settleId");
            Date settledate = row.getDate("fsettledate");
            String isexempt = row.getString("fisexempt");
            Long periodType = row.getLong("fperiodtypeid");
            // A settle date after the clear period's end takes the period of the settle date.
            // Otherwise the settlement takes the clear period. Rows missing either date get no
            // update here.
            if (null != settledate && null != clearEndDate){
                // 若结算日期大于摊销完毕日，摊销期间为结算日期的期间。
                if (settledate.compareTo(clearEndDate) > 0){
                    Long periodIdByDateId = 0L;
                    if (periodHelperMap.containsKey(periodType)){
                        //根据结算日期获取期间id
                        FaFindPeriodHelper faFindPeriodHelper = periodHelperMap.get(periodType);
                        periodIdByDateId = faFindPeriodHelper.findPeriodIdByDate(settledate);
                    }
                    Object[] param = new Object[] { periodIdByDateId,rentSettleId };
                    terminationTypeUpdateParams.add(param);
                }else {
                    Object[] param = new Object[] { clearperiodid,rentSettleId };
                    terminationTypeUpdateParams.add(param);
                }
            }
            //豁免合同按结算日期设置期间
            if ("1".equals(isexempt) && null != settledate) {
                // Exempt contracts add an update by settle date. The zero-period condition means
                // the first pair that writes a non-zero id wins.
                Long periodIdByDateId = 0L;
                if (periodHelperMap.containsKey(periodType)){
                    //根据结算日期获取期间id
                    FaFindPeriodHelper faFindPeriodHelper = periodHelperMap.get(periodType);
                    periodIdByDateId = faFindPeriodHelper.findPeriodIdByDate(settledate);
                }
                Object[] param = new Object[] {  periodIdByDateId,rentSettleId };
                terminationTypeUpdateParams.add(param);
            }
            // Sends the termination updates in batches of 1000.
            if (terminationTypeUpdateParams.size() == paramMaxSize){
                //升级终止租赁合同的摊销期间
                DB.executeBatch(faRoute, updateRentSettle, terminationTypeUpdateParams);
                terminationTypeUpdateParams.clear();
            }
        }
        if (!terminationTypeUpdateParams.isEmpty()){
            //升级终止租赁合同的摊销期间
            DB.executeBatch(faRoute, updateRentSettle, terminationTypeUpdateParams);
        }
    }

    /**
     * 查询先前租赁终止业务
     *
     * @return
     */
    public static List<Long> queryOldTerminaBillparam() {
        // Reads the stored lists for every org, because the filter is on fparam alone.
        DataSet dataSet = DB.queryDataSet("LeaseUtil#queryOldTerminaBillparam",
                DBRoute.of("fa"), "select fvalue_tag from t_fa_billparam where fparam = 'oldTerminalLeaseIdForReportQuery'");
        List<Long> oldTerminaLeaseList = new ArrayList<>(1);
        for (Row row : dataSet) {
            String value = row.getString("fvalue_tag");
            // Blank values are skipped before parsing.
            if(!StringUtils.isNotBlank(value)){
                continue;
            }
            JSONArray objects = JSON.parseArray(value);
            // The array is serialized again and parsed as Long, so text like "[11, 12]" adds 11
            // and 12. Stored text that is not a JSON array makes the fastjson parse throw.
            List<Long> leaseIdLease = JSONObject.parseArray(objects.toJSONString(), Long.class);
            oldTerminaLeaseList.addAll(leaseIdLease);
        }
        return oldTerminaLeaseList;
    }

    /**
     * 更新摊销期间晚于终止摊销期间的租金结算的单据状态
     * @param termRecordsMap <租赁合同ID,摊销期间ID>
     * @param billStatus 单据状态
     */
    public static void updateRentSettleBillStatus(Map<Long, Long> termRecordsMap, String billStatus) {
        // Only settlements of contracts in the map are loaded. Each one is kept when its period id
        // is numerically greater than the termination period id mapped for its contract. For
        // example, with contract 5 mapped to 100, settlements in periods 99, 100 and 101 leave
        // only 101.
        List<Long> rentSettleIds = QueryServiceHelper.query("fa_lease_rent_settle",
                        Fa.comma(new String[]{"id", "leasecontract", "amortizationperiod"}),
                        new QFilter[] {new QFilter("leasecontract", "in", termRecordsMap.keySet())})
                .stream()
                .filter(v -> v.getLong("amortizationperiod") > termRecordsMap.get(v.getLong("leasecontract")))
                .map(v -> v.getLong("id"))
                .collect(Collectors.toList());
        if (!rentSettleIds.isEmpty()) {
            List<Object[]> paramList = new ArrayList<>(rentSettleIds.size());
            for (Long rentSettleId : rentSettleIds) {
                paramList.add(new Object[] {billStatus, rentSettleId});
            }
            // The status string is written to the table as it is through SQL, in a single batch
            // that covers every selected settlement.
            DB.executeBatch(DBRoute.of("fa"), "update t_fa_lease_rent_settle set fbillstatus = ? where fid = ?", paramList);
        }
    }
}

/*
 * Supports lease change bill operations on lease contracts. It saves a backup of the edited
 * post-change contract, taken from the open form page named by the "aftPageId" operation variable,
 * and links it to the bill. It also deletes those backups and writes a business status back to the
 * original contract. It compares the pay plan entries of two contract versions around an effective
 * date, turns contract fields into display text, and fills each bill's amortization date and
 * period from its accounting org's lease initialization. Bills reach the original contract through
 * their "leasecontract" reference, which most methods read first.
 */
package kd.fi.fa.business.lease.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.enums.lease.LeaseContractBizStatus;
import kd.fi.fa.business.enums.lease.LeaseContractSourceType;
import kd.fi.fa.business.lease.model.PayPlanCompareObject;
import kd.fi.fa.business.lease.model.PayRuleCompareResult;
import kd.fi.fa.business.utils.FaFindPeriodHelper;
import kd.fi.fa.common.util.DateUtil;
import kd.fi.fa.common.util.Fa;

/**
 * 租赁变更工具类
 *
 */
public class LeaseChangeUtil {
    private static final Log logger = LogFactory.getLog(LeaseChangeUtil.class);

    /**
     * Works only on the first bill in the transaction arguments, and returns quietly when no page
     * id was passed or the bill has no original contract. If the bill has no backup yet, a flagged
     * clone of the page's contract is saved. Otherwise the page's data entity is saved as it
     * stands. For partial termination, the saved asset quantity is the original contract's
     * assetamount minus the bill's clearqty.
     */
    public static void updateChangeBakContract(OperateOption option, BeginOperationTransactionArgs e, boolean isPartTer) {
        // 保存租赁变更备份合同
        String pageId = getAftContractPageId(option);
        if (pageId == null) {
            // 操作未传入变更后合同页面
            return;
        }
        DynamicObject bill = e.getDataEntities()[0];
        DynamicObject leaseContract = bill.getDynamicObject("leasecontract");
        if (leaseContract == null) {
            logger.info("原合同为空");
            return;
        }
        DynamicObject curBakContract = bill.getDynamicObject("changebakcontract");
        DynamicObject changeBakContract;
        if (!isPartTer) {
            // isFirst is true only while the bill holds no backup, so the clone and its backup
            // flags and version suffix are applied once; later saves reuse the page's entity.
            changeBakContract = buildChangeBakContract(pageId, curBakContract == null);
        } else {
            // 部分终止 特殊处理
            BigDecimal assetAmount = leaseContract.getBigDecimal("assetamount");
            BigDecimal clearQty = bill.getBigDecimal("clearqty");
            BigDecimal afterPartTerAssetAmount;
            // Example: assetamount 5 with clearqty 2 gives 3. Assetamount 1 with clearqty 1 would
            // give 0, so that case keeps 1.
            if (clearQty.compareTo(BigDecimal.ONE) == 0 && assetAmount.compareTo(BigDecimal.ONE) == 0) {
                // 资产数量与清理数量都为1时，保持为1
                afterPartTerAssetAmount = BigDecimal.ONE;
            } else {
                afterPartTerAssetAmount = assetAmount.subtract(clearQty);
            }
            changeBakContract = buildChangeBakContract4PartTer(pageId, curBakContract == null, afterPartTerAssetAmount);
        }
        // Set only after the save inside the builder has run, so the bill references the stored
        // backup record.
        bill.set("changebakcontract", changeBakContract);
    }

    /**
     * 获取变更后的合同信息，用于执行校验
     *
     * @param option 操作选项
     * @param e      校验参数
     * @return 变更后的租赁信息
     */
    public static DynamicObject getAftContractForValidate(OperateOption option, AddValidatorsEventArgs e) {
        String pageId = getAftContractPageId(option);
        if (pageId == null) {
            // 操作未传入变更后合同页面
            return null;
        }
        DynamicObject bill = e.getDataEntities()[0];
        DynamicObject leaseContract = bill.getDynamicObject("leasecontract");
        if (leaseContract == null) {
            logger.info("原合同为空");
            return null;
        }
        // Nothing is saved here. Validators get the page's current data entity, including unsaved
        // edits. A closed page or unreadable model raises a KDBizException rather than returning
        // null.
        return getAftContractByPageId(pageId);
    }

    /**
     * Returns null, after logging, when the variable is absent or holds null. Callers treat both
     * cases as "no post-change page" and skip their work without error.
     */
    private static String getAftContractPageId(OperateOption option) {
        if (!option.containsVariable("aftPageId")) {
            logger.info("不存在参数：FaOperationConstants.LEASE_CHANGE_AFT_PAGE_ID");
            return null;
        }
        String pageId = option.getVariableValue("aftPageId");
        if (pageId == null) {
            logger.info("变更后合同pageId为空");
            return null;
        }
        return pageId;
    }

    /**
     * Resolves the page id to a form view in the current session. A missing view asks the user to
     * reopen the page. Any error while reading the model's data entity is reported as a request to
     * expand the contract information, so the original error is not passed on.
     */
    private static DynamicObject getAftContractByPageId(String pageId) {
        IFormView view = SessionManager.getCurrent().getView(pageId);
        if (view == null) {
            throw new KDBizException(ResManager.loadKDString("获取变更后合同信息失败，请重新打开页面重试。", "LeaseChangeUtil_0", "fi-fa-business", new Object[0]));
        }
        try {
            return view.getModel().getDataEntity(true);
        } catch (Throwable ex) {
            throw new KDBizException(ResManager.loadKDString("请展开合同信息。", "LeaseChangeUtil_1", "fi-fa-business", new Object[0]));
        }
    }

    /**
     * In the non-first case the page's entity is saved as is: the isbak, sourcetype, backtime and
     * version changes are not reapplied on later saves.
     */
    private static DynamicObject buildChangeBakContract(String pageId, boolean isFirst) {
        DynamicObject aftContract = getAftContractByPageId(pageId);
        DynamicObject changeBakContract;
        if (!isFirst) {
            changeBakContract = aftContract;
        } else {
            changeBakContract = buildChangeBakContract(aftContract);
        }
        Change2ContrServiceHelper.save(new DynamicObject[]{changeBakContract});
        return changeBakContract;
    }

    /**
     * Same flow as buildChangeBakContract, except assetamount is overwritten with the computed
     * remaining quantity before saving, in both the first and the later case.
     */
    private static DynamicObject buildChangeBakContract4PartTer(String pageId, boolean isFirst, BigDecimal afterPartTerAssetAmount) {
        DynamicObject aftContract = getAftContractByPageId(pageId);
        DynamicObject changeBakContract;
        if (!isFirst) {
            changeBakContract = aftContract;
        } else {
            changeBakContract = buildChangeBakContract(aftContract);
        }
        changeBakContract.set("assetamount", afterPartTerAssetAmount);
        Change2ContrServiceHelper.save(new DynamicObject[]{changeBakContract});
        return changeBakContract;
    }

    /**
     * Returns a clone of the given contract marked as a backup, not initial data, with source type
     * C and the current time as backup time. Example: version "V3" becomes "V3_chg". The clone is
     * not saved here; the callers save it.
     */
    public static DynamicObject buildChangeBakContract(DynamicObject leaseContract) {
        // 克隆合同信息出来
        DynamicObject changeBakContract = (DynamicObject) new CloneUtils(true, true).clone(leaseContract);
        // 是否备份 设置为是
        changeBakContract.set("isbak", true);
        // 是否初始化 设置为否
        changeBakContract.set("isinitdata", false);
        // 数据来源 设置为变更单
        changeBakContract.set("sourcetype", LeaseContractSourceType.C.name());
        // 备份时间，设置为当前时间
        changeBakContract.set("backtime", new Date());
        // 变更备份合同，版本号追加 _chg 后缀
        String oldVersion = changeBakContract.getString("version");
        String newVersion = oldVersion + "_chg";
        changeBakContract.set("version", newVersion);
        return changeBakContract;
    }

    /**
     * 批量更新租赁合同的业务状态
     *
     * @param bills       单据
     * @param aftStatus   变更后的业务状态
     */
    public static void batchUpdateContractBizStatus(DynamicObject[] bills, LeaseContractBizStatus aftStatus) {
        // Each bill gets its own load and update, so n bills cause n round trips. Bills without an
        // original contract are skipped.
        Arrays.stream(bills).forEach(bill -> updateContractBizStatus(bill, aftStatus));
    }

    private static void updateContractBizStatus(DynamicObject bill, LeaseContractBizStatus aftStatus) {
        DynamicObject leaseContract = bill.getDynamicObject("leasecontract");
        if (leaseContract == null) {
            // 原始合同为空时，不做单独更新业务状态
            return;
        }
        // 直接更新合同的业务状态
        DynamicObject contract = BusinessDataServiceHelper.loadSingle(leaseContract.getPkValue(), "fa_lease_contract", "bizstatus");
        contract.set("bizstatus", aftStatus.name());
        SaveServiceHelper.update(contract);
    }

    /**
     * 删除租赁变更备份合同
     *
     * @param bills 变更单
     */
    public static void deleteChangeBakContract(DynamicObject[] bills) {
        // Bills without a backup add no id. The delete call is still made when the list ends up
        // empty.
        List<Long> ids = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            // 变更合同备份
            DynamicObject changeBakContract = bill.getDynamicObject("changebakcontract");
            if (changeBakContract != null) {
                ids.add(changeBakContract.getLong("id"));
            }
        }
        // 删除备份合同
        Change2ContrServiceHelper.delete("fa_lease_contract", new QFilter("id", "in", ids).toArray());
    }

    /**
     * 比较合同付款规则
     *
     * @param befContract   变更前合同对象
     * @param aftContract   变更后合同对象
     * @param effectiveDate 生效日期
     * @return 比较结果
     */
    public static PayRuleCompareResult comparePayRule(DynamicObject befContract, DynamicObject aftContract, Date effectiveDate) {
        // 获取变更前计划信息
        Set<PayPlanCompareObject> befPayPlan = buildPayPlanCompareObjects(befContract, effectiveDate);
        // 构建变更后变更项目数据
        Set<PayPlanCompareObject> aftPayPlan = buildPayPlanCompareObjects(aftContract, effectiveDate);
        // 构建返回结构
        PayRuleCompareResult result = new PayRuleCompareResult();
        // 变更后 C 类付款计划，按编码索引
        Map<String, PayPlanCompareObject> number2ObjMap = new HashMap<>(aftPayPlan.size(), 1f);
        // Indexes only post-change plans whose accounting class is C, by plan number. If two such
        // plans share a number, the later one in iteration order replaces the earlier.
        aftPayPlan.stream().forEach(aftPayPlanObj -> {
            if ("C".contains(aftPayPlanObj.getPayItemClass())) {
                number2ObjMap.put(aftPayPlanObj.getNumber(), aftPayPlanObj);
            }
        });
        // 以变更前为基准比较：1.对象相等，则直接从变更后移除；2.C 类付款计划，编码相同且除结束日期外都相同也认为是相同的；3.变更前独有、变更后独有 都认为变化了
        befPayPlan.stream().forEach(plan -> {
            // Exact matches are removed from the post-change set. When the loop ends, whatever is
            // left exists only after the change.
            boolean isRemove = aftPayPlan.remove(plan);
            if (isRemove) {
                return;
            }
            // Recorded before the C-class tolerance check. Example: a class C plan whose only
            // difference is a later end date is removed as matching below, yet its pay item id and
            // class are still listed as changed. It only escapes the before-effective flag.
            result.addChangedPayItemIds(plan.getPayItemId());
            result.addChangedPayItemClass(plan.getPayItemClass());
            // C 类付款计划比较时忽略结束日期
            if ("C".contains(plan.getPayItemClass())) {
                PayPlanCompareObject aftPlanObj = number2ObjMap.get(plan.getNumber());
                if (aftPlanObj != null) {
                    // The C match is found by plan number alone, so it applies even when the pay
                    // item differs, as long as equalsExcludeEndDate accepts the pair.
                    if (plan.equalsExcludeEndDate(aftPlanObj)) {
                        aftPayPlan.remove(aftPlanObj);
                        return;
                    }
                }
            }
            logger.info(String.format("比较付款计划：存在差异（变更前有，变更后没有）：变更项id：[%s]，变更项类型：[%s]，付款计划编码：[%s]",
                    plan.getPayItemId(), plan.getPayItemClass(), plan.getNumber()));
            // The flag comes from the plan's own pay date compared with the effective date, set
            // when the compare objects were built.
            if (plan.isBeforeEffectiveDate()) {
                result.setChangedBeforeEffective(true);
                result.addChangedPlanNumberBeforeEffective(plan.getNumber());
                logger.info(String.format("比较付款计划：生效日之前发生了变化的数据（变更前有，变更后没有）：变更项id：[%s]，变更项类型：[%s]，付款计划编码：[%s]",
                        plan.getPayItemId(), plan.getPayItemClass(), plan.getNumber()));
            }
        });
        // The remaining post-change plans had no equal and no tolerated C match. They mark their
        // pay items as changed, and also mark a before-effective change when their pay date
        // precedes the effective date.
        if (!aftPayPlan.isEmpty()) {
            aftPayPlan.stream().forEach(plan -> {
                result.addChangedPayItemIds(plan.getPayItemId());
                result.addChangedPayItemClass(plan.getPayItemClass());
                logger.info(String.format("比较付款计划：存在差异（变更前没有，变更后有）：变更项id：[%s]，变更项类型：[%s]，付款计划编码：[%s]",
                        plan.getPayItemId(), plan.getPayItemClass(), plan.getNumber()));
                if (plan.isBeforeEffectiveDate()) {
                    result.setChangedBeforeEffective(true);
                    result.addChangedPlanNumberBeforeEffective(plan.getNumber());
                    logger.info(String.format("比较付款计划：生效日之前发生了变化的数据（变更前没有，变更后有）：变更项id：[%s]，变更项类型：[%s]，付款计划编码：[%s]",
                            plan.getPayItemId(), plan.getPayItemClass(), plan.getNumber()));
                }
            });
        }
        logger.info(String.format("比较付款计划：结果：%s", result));
        return result;
    }

    /**
     * Finds the field on the fa_lease_contract metadata and formats its value by property type. An
     * unknown field, an entry field, a null value or an unhandled type gives an empty string. The
     * amount and quantity checks come before the generic DecimalProp branch, so they use currency
     * or unit precision instead of stripped trailing zeros.
     */
    public static String parsePropValue(DynamicObject leaseContract, String field) {
        // 表示值
        String strValue = "";
        // 转换对应类型
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("fa_lease_contract");
        DynamicProperty property = entityType.getProperty(field);
        if (property == null) {
            logger.info(String.format("转换合同字段失败，不存在指定的属性：%s。", field));
            return strValue;
        }
        if (property instanceof EntryProp) {
            // 分录字段不做处理
        } else if (property instanceof DateProp) {
            // 日期
            Date date = leaseContract.getDate(field);
            if (date != null) {
                strValue = DateUtil.getShortDate().format(date);
            }
        } else if (property instanceof BasedataProp) {
            DynamicObject dyn = leaseContract.getDynamicObject(field);
            if (dyn != null) {
                // The base data name may be a multilingual value or a plain string. Any other type
                // leaves the result empty.
                if (dyn.get("name") instanceof ILocaleString) {
                    strValue = dyn.getLocaleString("name").toString();
                } else if (dyn.get("name") instanceof String) {
                    strValue = dyn.getString("name");
                }
            }
        } else if (property instanceof TextProp) {
            // 文本
            strValue = leaseContract.getString(field);
        } else if (property instanceof AmountProp) {
            // 金额
            DynamicObject currency = leaseContract.getDynamicObject("currency");
            // Without a currency the amount uses 2 decimals and no sign. Example: 1234.5 with
            // precision 2 and sign "$" gives "$1234.50"; 0.125 rounds HALF_UP to "0.13".
            int amtPrecision = 2;
            String sign = "";
            if (currency != null) {
                amtPrecision = currency.getInt("amtprecision");
                sign = currency.getString("sign");
            }
            BigDecimal amount = leaseContract.getBigDecimal(field);
            if (amount != null) {
                strValue = sign + amount.setScale(amtPrecision, RoundingMode.HALF_UP).toPlainString();
            }
        } else if (property instanceof QtyProp) {
            // 数量
            DynamicObject unit = leaseContract.getDynamicObject("unit");
            // Defaults to 2 decimals when no unit is set. Example: 2.345 with unit precision 2
            // gives "2.35"; 3 with precision 0 gives "3".
            int precision = 2;
            if (unit != null) {
                precision = unit.getInt("precision");
            }
            BigDecimal qty = leaseContract.getBigDecimal(field);
            if (qty != null) {
                strValue = qty.setScale(precision, RoundingMode.HALF_UP).toPlainString();
            }
        } else if (property instanceof DecimalProp) {
            // 数字
            BigDecimal decimal = leaseContract.getBigDecimal(field);
            if (decimal != null) {
                // Trailing zeros are removed: 0.0600 gives "0.06". toPlainString keeps 100.00 as
                // "100" rather than the exponent form "1E+2" that stripping would otherwise print.
                strValue = decimal.stripTrailingZeros().toPlainString();
            }
        } else if (property instanceof LongProp) {
            // 整数
            long longValue = leaseContract.getLong(field);
            strValue = String.valueOf(longValue);
        }

        return strValue;
    }

    /**
     * 是否影响付款计划
     *
     * @param bill 变更信息
     * @return true-影响 false-不影响
     */
    public static boolean isEffectPayPlan(DynamicObject bill) {
        Set<String> changeFields = getChangeFields(bill);
        // True when the change items include the pay rule entry or the discount rate. Changes to
        // other fields are treated as leaving the pay plan untouched.
        return changeFields.contains("payruleentryentity") || changeFields.contains("discountrate");
    }

    /**
     * Collects the number of each change item's base data. Repeated items collapse into one entry,
     * and an empty collection gives an empty set.
     */
    public static Set<String> getChangeFields(DynamicObject bill) {
        DynamicObjectCollection changeItems = bill.getDynamicObjectCollection("changeitems");
        Set<String> changeFields = new HashSet<>(changeItems.size());
        for (DynamicObject data : changeItems) {
            DynamicObject item = data.getDynamicObject("fbasedataid");
            String number = item.getString("number");
            changeFields.add(number);
        }
        return changeFields;
    }

    /**
     * 将付款计划属性构建为可以进行比较的对象
     *
     * @param leaseContract 租赁合同
     * @param effectiveDate 生效日期
     * @return 可以进行比较的对象
     */
    private static Set<PayPlanCompareObject> buildPayPlanCompareObjects(DynamicObject leaseContract, Date effectiveDate) {
        // Builds one compare object per pay plan row, copying the fields used in comparePayRule.
        // Whether two rows with equal values collapse into one set entry depends on
        // PayPlanCompareObject's equality.
        DynamicObjectCollection planEntry = leaseContract.getDynamicObjectCollection("payplanentryentity");
        Set<PayPlanCompareObject> payPlanCompareObjects = new HashSet<>(planEntry.size());
        for (DynamicObject row : planEntry) {
            // 付款计划编码
            String planNumber = row.getString("plannumber");
            // 付款项
            DynamicObject payItem = row.getDynamicObject("plan_payitem");
            long payItemId = payItem.getLong("id");
            String payItemClass = payItem.getString("accountingclass");
            // 开始日期
            Date startDate = row.getDate("plan_startdate");
            //结束日期
            Date endDate = row.getDate("plan_enddate");
            // 付款日期
            Date planPayDate = row.getDate("planpaydate");
            // 发票类型
            String invoiceType = row.getString("plan_invoicetype");
            // 可抵扣
            boolean deductible = row.getBoolean("plan_deductible");
            // 税率
            BigDecimal taxRate = row.getBigDecimal("plan_taxrate");
            // 不含税租金
            BigDecimal rentNoTax = row.getBigDecimal("rentnotax");
            // 税额
            BigDecimal tax = row.getBigDecimal("tax");
            // 含税租金
            BigDecimal rent = row.getBigDecimal("rent");
            // 未付租金
            BigDecimal unPaidRent = row.getBigDecimal("unpaidrent");

            PayPlanCompareObject obj = new PayPlanCompareObject();
            // A plan counts as before the effective date only when the comparison result is below
            // zero. A pay date equal to the effective date does not count.
            obj.setBeforeEffectiveDate(DateUtil.compareDate(planPayDate, effectiveDate) < 0);
            obj.setNumber(planNumber);
            obj.setPayItemId(payItemId);
            obj.setPayItemClass(payItemClass);
            obj.setStartDate(startDate);
            obj.setEndDate(endDate);
            obj.setPlanPayDate(planPayDate);
            obj.setInvoiceType(invoiceType);
            obj.setDeductible(deductible);
            obj.setTaxRate(taxRate);
            obj.setRentNoTax(rentNoTax);
            obj.setTax(tax);
            obj.setRent(rent);
            obj.setUnPaidRent(unPaidRent);
            payPlanCompareObjects.add(obj);
        }
        return payPlanCompareObjects;
    }

    /**
     * Copies the original contract's org into the bill's acctorg, overwriting any value already
     * there.
     */
    public static void updateAcctOrg(DynamicObject bill) {
        DynamicObject leaseContract = bill.getDynamicObject("leasecontract");
        DynamicObject acctOrg = leaseContract.getDynamicObject("org");
        bill.set("acctorg", acctOrg);
    }

    /**
     * Runs in two passes over the same bills: the first sets amortizationdate, the second derives
     * amortizationperiod from it. Lease initialization records are loaded once for all the bills'
     * orgs, giving each org's current period start and its period type. On submit, existing dates
     * and periods are kept; on other operations they are always recomputed.
     */
    public static void setAmortizationDate(DynamicObject[] dataEntities, boolean isSubmitOp) {
        // 核算组织
        List<Long> orgIdList = new ArrayList<>(dataEntities.length);
        Arrays.stream(dataEntities).forEach(bill -> {
            DynamicObject leaseContract = bill.getDynamicObject("leasecontract");
            if (leaseContract == null) {
                throw new KDBizException(ResManager.loadKDString("租赁变更单的“原合同”不能为空。", "FaLeaseChangeBillAuditOp_4", "fi-fa-opplugin", new Object[0]));
            }
            long orgId = leaseContract.getLong(Fa.id("org"));
            orgIdList.add(orgId);
        });
        // 从缓存加载租赁初始化数据
        QFilter filter = new QFilter("org", "in", orgIdList);
        Map<Object, DynamicObject> leaseInitMap = BusinessDataServiceHelper.loadFromCache(EntityMetadataCache.getDataEntityType("fa_lease_init"), filter.toArray());
        Map<Long, Date> beginDateMap = new HashMap<>(leaseInitMap.size());
        // Period types are keyed by org so that the second pass can pick a period helper per bill.
        Map<Long, Long> orgId2PeriodTypeIdMap = new HashMap<>(12);
        for (DynamicObject leaseInit : leaseInitMap.values()) {
            long orgId = leaseInit.getLong(Fa.id("org"));
            DynamicObject curPeriod = leaseInit.getDynamicObject("curperiod");
            Date beginDate = curPeriod.getDate("begindate");
            // 存当前期间的开始日期
            beginDateMap.put(orgId, beginDate);
            // 存组织对应的期间类型
            orgId2PeriodTypeIdMap.put(leaseInit.getLong("org.id"), leaseInit.getLong("periodtype.id"));
        }
        for (DynamicObject bill : dataEntities) {
            // 提交时仅在摊销日期为空时设置，其他操作总是重新设置：根据 租赁初始化单的开始日期 和 变更单的生效日期进行设置
            if (isSubmitOp && bill.getDate("amortizationdate") != null) {
                continue;
            }
            DynamicObject leaseContract = bill.getDynamicObject("leasecontract");
            long orgId = leaseContract.getLong(Fa.id("org"));
            Date curPeriodBeginDate = beginDateMap.get(orgId);
            // An org without a loaded lease initialization has no current period start, so
            // amortization cannot be placed and the operation stops with the contract number.
            if (curPeriodBeginDate == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("合同[%s]对应的核算组织尚未进行租赁初始化，请先初始化。", "FaLeaseChangeBillAuditOp_2", "fi-fa-opplugin", new Object[0]), leaseContract.getString("number")));
            }
            // 如果生效日期 < 当前期间的开始日期，则摊销日期 = 当前期间的开始日期， 否则 = 生效日期
            Date effectiveDate = bill.getDate("effectivedate");
            // Example: if the current period starts on the 1st of a month and the effective date
            // falls in an earlier month, the amortization date becomes that 1st. An effective date
            // on or after the period start is used as is.
            if (DateUtil.compareDate(effectiveDate, curPeriodBeginDate) < 0) {
                bill.set("amortizationdate", curPeriodBeginDate);
            } else {
                bill.set("amortizationdate", effectiveDate);
            }
        }
        // Helpers are cached by period type, so bills whose orgs share a period type reuse one
        // FaFindPeriodHelper within this call.
        Map<Long, FaFindPeriodHelper> typeId2HelperMap = new HashMap<>(12);
        // 根据摊销日期设置摊销期间
        for (DynamicObject bill : dataEntities) {
            // 提交时仅在摊销期间为空时设置，其他操作总是重新设置
            if (isSubmitOp && bill.get("amortizationperiod") != null) {
                continue;
            }
            DynamicObject leaseContract = bill.getDynamicObject("leasecontract");
            if (leaseContract == null) {
                throw new KDBizException(ResManager.loadKDString("租赁变更单的“原合同”不能为空。", "FaLeaseChangeBillAuditOp_4", "fi-fa-opplugin", new Object[0]));
            }
            Long orgId = leaseContract.getLong(Fa.id("org"));
            Long periodTypeId = orgId2PeriodTypeIdMap.get(orgId);
            FaFindPeriodHelper helper = typeId2HelperMap.get(periodTypeId);
            if (helper == null) {
                helper = new FaFindPeriodHelper(periodTypeId);
                typeId2HelperMap.put(periodTypeId, helper);
            }
            Date amortizationdate = bill.getDate("amortizationdate");
            Long amortizationPeriodId = helper.findPeriodIdByDate(amortizationdate);
            // A period id of 0 means no period of that type covers the amortization date. The
            // message shows the date so that the missing period can be set up.
            if (amortizationPeriodId == 0L) {
                throw new KDBizException(String.format(ResManager.loadKDString("摊销日期“%s”找不到对应的期间，请先维护会计期间。", "FaLeaseChangeBillAuditOp_3", "fi-fa-opplugin", new Object[0]), DateUtil.formatToString(amortizationdate)));
            }
            bill.set("amortizationperiod", amortizationPeriodId);
        }
    }

    /**
     * 根据核算组织id校验是否存在已启用的租赁初始化单
     * @param acctOrg 核算组织id
     * @return true-存在 false-不存在
     */
    public static boolean checkLeaseInit(Long acctOrg) {
        // Returns true only when the org's lease initialization exists, has status C and is
        // enabled. Of the loaded fields only status and enable are used; the current period dates
        // are loaded but not read.
        QFilter[] filter = {new QFilter("org", "=", acctOrg)};
        String fields  = Fa.comma(new String[]{"enable","status","curperiod.begindate","curperiod.enddate"});
        DynamicObject leaseInit = BusinessDataServiceHelper.loadSingleFromCache("fa_lease_init", fields, filter);
        if (leaseInit == null) {
            return  false;
        } else {
            String status = leaseInit.getString("status");
            boolean enable = leaseInit.getBoolean("enable");
            if (BillStatus.C.name().equals(status) && enable) {
                return true;
            }
        }
        return false;
    }

}

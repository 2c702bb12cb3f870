/*
 * Validates lease change bills and lease partial-termination bills (entity fa_lease_part_ter) at
 * save, submit, audit, unaudit and push. Each check returns localized error messages instead of
 * throwing; the one exception is a missing asset card at push. validate4Save runs the header,
 * contract and change-item checks, then branches on the entity name. validate4Submit reruns those
 * checks and stops if any fail, then checks lease initialization, the effective date range, future
 * bills, card status, the after-change contract and the financial effects. Part-termination rules
 * return null on success and a message otherwise, and go through FaLeasePartTerUtil.addErrorInfo.
 */
package kd.fi.fa.business.validator.lease;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.fa.business.calc.DynamicObjectWrapper;
import kd.fi.fa.business.enums.lease.InterestAmortizeSchema;
import kd.fi.fa.business.enums.lease.LeaseContractBizStatus;
import kd.fi.fa.business.enums.lease.LeaseContractRentSettleStatus;
import kd.fi.fa.business.enums.lease.LeaseContractSourceType;
import kd.fi.fa.business.enums.lease.PayFrequency;
import kd.fi.fa.business.lease.LeaseContractCal;
import kd.fi.fa.business.lease.LeaseFutureBizChecker;
import kd.fi.fa.business.lease.model.PayRuleCompareResult;
import kd.fi.fa.business.lease.utils.LeaseChangeUtil;
import kd.fi.fa.business.lease.utils.LeaseUtil;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.FaDepreUtil;
import kd.fi.fa.business.utils.FaFinCardUtil;
import kd.fi.fa.business.utils.FaUtils;
import kd.fi.fa.business.utils.SystemParamHelper;
import kd.fi.fa.business.utils.lease.FaLeasePartTerUtil;
import kd.fi.fa.common.util.DateUtil;
import kd.fi.fa.common.util.Fa;

public class LeaseChangeBillValidator {
    private static final Log logger = LogFactory.getLog(LeaseChangeBillValidator.class);
    /**
     * Change-field keys that count as touching financial data. isEffectiveFinInfo intersects a
     * bill's change fields with this set to decide whether the voucher and pay-plan checks run on
     * submit, audit and unaudit.
     */
    private static final Set<String> EFFECTIVE_FIN_ITEMS = new HashSet<String>(){
        {
            add("payruleentryentity");
            add("leaseenddate");
            add("discountrate");
            add("leaser");
        }
    };
    /**
     * Collects every save-time problem into one list instead of stopping at the first. The list
     * holds only messages; an empty list means the bill passes. validate4Submit calls this first
     * and returns its result unchanged when it is not empty.
     */
    public static List<String> validate4Save(DynamicObject bill) {
        List<String> errorInfo = new ArrayList<>(2);

        String billNo = bill.getString("billno");
        if(StringUtils.isBlank(billNo)){
            errorInfo.add(ResManager.loadKDString("“单据编号”不能为空。", "LeaseChangeBillValidator_0", "fi-fa-business"));
        }

        String entityType = bill.getDataEntityType().getName();
        // The same entity-name test recurs throughout the class. Bills of type fa_lease_part_ter
        // get part-termination wording and rules, and every other type is treated as a lease
        // change bill.
        boolean isPartTer = "fa_lease_part_ter".equals(entityType);
        // 原合同
        DynamicObject leaseContract = bill.getDynamicObject("leasecontract");

        if(leaseContract == null){
            errorInfo.add(ResManager.loadKDString("“原合同”不能为空。", "LeaseChangeBillValidator_1", "fi-fa-business"));
        }else{
            String bizStatus = leaseContract.getString("bizstatus");
            // Only bills not yet loaded from the database must reference a contract whose
            // bizstatus is A. A bill saved earlier can be saved again even if its contract has
            // since left that status.
            boolean fromDatabase = bill.getDataEntityState().getFromDatabase();

            // 数据库没有，肯定是页面新增的单据。且此时业务状态不为正常，给出提示。
            if(!fromDatabase && !LeaseContractBizStatus.A.name().equals(bizStatus)){
                String msg = ResManager.loadKDString("“原合同”业务状态不是“正常”，不允许变更。", "LeaseChangeBillValidator_2", "fi-fa-business");
                // The same rule is reported with part-termination wording when the bill is of type
                // fa_lease_part_ter.
                if(isPartTer) {
                    msg = ResManager.loadKDString("“原合同”业务状态不是“正常”，不允许部分终止。", "LeaseChangeBillValidator_44", "fi-fa-business");
                }
                errorInfo.add(msg);
            }
        }

        if (!isPartTer) {
            // 变更项目
            DynamicObjectCollection changeItems = bill.getDynamicObjectCollection("changeitems");
            // Change items are required only for lease change bills; part-termination bills skip
            // this check.
            if(changeItems.isEmpty()){
                errorInfo.add(ResManager.loadKDString("“变更项目”不能为空。", "LeaseChangeBillValidator_3", "fi-fa-business"));
            }
        }

        // Runs for both bill types, but vadateChangeItemInDbIsChanged always looks the id up in
        // fa_lease_change_bill.
        vadateChangeItemInDbIsChanged(bill, errorInfo);

        // The type-specific checks run last, so their messages follow the common ones in the
        // returned list.
        if (isPartTer) {
            // 校验部分终止
            validateLeasePartTer(bill, errorInfo);
        } else {
            // 校验租赁变更
            validateLeaseChange(bill, errorInfo);
        }

        return errorInfo;
    }

    /**
     * 数据库中变更项目删减校验
     * @param bill 单据
     * @param errorInfo 校验结果
     */
    private static void vadateChangeItemInDbIsChanged(DynamicObject bill, List<String> errorInfo){
        if (bill == null) {
            return;
        }
        Object id = bill.getPkValue();
        // The primary key is cast to Long, so it must be a Long. A zero id means the bill has not
        // been stored yet.
        if (id == null || (Long) id == 0L) {
            // 新增单据无需校验
            return;
        }
        // An id can be assigned before the first save, so existence in fa_lease_change_bill is
        // checked separately before loading.
        boolean isExistedBill = QueryServiceHelper.exists("fa_lease_change_bill",id);
        if (!isExistedBill) {
            // 新增，不存在db无需校验
            return;
        }

        // 单据变更项目为空时
        DynamicObjectCollection items = bill.getDynamicObjectCollection("changeitems");
        // An empty item list returns here, so removing every item is not reported by this method.
        // validate4Save reports an empty list itself for change bills.
        if (items == null || items.isEmpty()){
            return;
        }

        // Only the changeitems field of the stored bill is loaded, which is all this comparison
        // needs.
        DynamicObject changeBillInDb = BusinessDataServiceHelper.loadSingle(id, "fa_lease_change_bill","changeitems");
        Set<Object> itemsSetInDb = new HashSet<>(8);
        DynamicObjectCollection itemsInDb = changeBillInDb.getDynamicObjectCollection("changeitems");

        // Each row holds its change item under fbasedataid, and the item's primary key is what is
        // compared on both sides.
        for(DynamicObject dbItem : itemsInDb){
            DynamicObject item = dbItem.getDynamicObject("fbasedataid");
            itemsSetInDb.add(item.getPkValue());
        }
        // 页面保存上来的数据
        Set<Object> itemsSet = new HashSet<>(8);
        for (DynamicObject itemRow : items){
            DynamicObject item = itemRow.getDynamicObject("fbasedataid");
            itemsSet.add(item.getPkValue());
        }

        // 找出被删除的变更项
        itemsSetInDb.removeAll(itemsSet);

        if(itemsSetInDb.size() > 0 ){
            // 获取到变更项目缓存数据
            Map<Object, DynamicObject> changItemsDyMap = BusinessDataServiceHelper.loadFromCache(itemsSetInDb.toArray(new Object[1]), "fa_change_item");
            Set<String> alsterSet = changItemsDyMap.values().stream().map(t -> t.getString("name")).collect(Collectors.toSet());
            errorInfo.add(String.format(ResManager.loadKDString("已保存的变更单不能删除变更项%1$s。", "LeaseChangeBillValidator_4", "fi-fa-business"), alsterSet.toString()));
        }
    }

    /**
     * Submit runs every save check first and then the heavier contract and accounting checks.
     * aftContract is the contract as it will look after the change; oriLeaseContract is passed
     * through to the pay-rule comparison.
     */
    public static List<String> validate4Submit(DynamicObject bill, DynamicObject aftContract, DynamicObject oriLeaseContract) {
        List<String> errorInfo = validate4Save(bill);
        // Returning early keeps the later checks from running on a bill that lacks a contract, a
        // number or change items, since they read those fields without null checks.
        if(!errorInfo.isEmpty()){
            return errorInfo;
        }

        if (aftContract == null){
            // 未传入变更后合同时，从单据上的备份合同加载
            aftContract = bill.getDynamicObject("changebakcontract");
            // With no after-change contract passed in, the backup contract referenced by
            // changebakcontract is reloaded from cache by its primary key.
            aftContract = reloadContractFromCache(aftContract.getPkValue());
        }

        // From here on every check appends its messages and none returns early, so all submit
        // failures are reported together.
        errorInfo.addAll(checkLeaseInitEnable(bill));

        errorInfo.addAll(checkLeaseContactAllowsChange(bill));

        // This step can also regenerate the pay plan and amounts of aftContract through LeaseUtil
        // before it compares pay rules.
        errorInfo.addAll(checkContractChangeInfo(bill, aftContract, oriLeaseContract));

        errorInfo.addAll(checkForFinChanged(bill));

        errorInfo.addAll(checkAmortizationPeriodIsNull(bill));

        errorInfo.addAll(checkAmortizeDateAftEffectiveDate(bill));

        return errorInfo;
    }

    /**
     * Checks the clear quantity of a partial termination against the original asset quantity.
     * Nulls count as zero. Original 5 with clear 2 passes, original 5 with clear 5 gives the "must
     * be less" message, and a negative clear quantity gives the quantity-increase message.
     */
    private static String getClearQtyCheckMsg(BigDecimal oriAssetAmount, BigDecimal clearQty) {
        oriAssetAmount = oriAssetAmount == null ? BigDecimal.ZERO : oriAssetAmount;
        clearQty = clearQty == null ? BigDecimal.ZERO : clearQty;
        // Both quantities equal to exactly 1 is accepted outright, although the general rule
        // further down would reject clear >= original.
        if (oriAssetAmount.compareTo(clearQty) == 0 && oriAssetAmount.compareTo(BigDecimal.ONE) == 0) {
            return null;
        }
        if (clearQty.compareTo(BigDecimal.ZERO) < 0) {
            return ResManager.loadKDString("业务类型为部分终止，变更后数量不允许大于变更前数量。", "LeaseChangeBillValidator_60", "fi-fa-business");
        }
        if (clearQty.compareTo(oriAssetAmount) >= 0) {
            return ResManager.loadKDString("业务类型为部分终止，清理数量应小于变更前数量。", "LeaseChangeBillValidator_68", "fi-fa-business");
        }
        return null;
    }

    /**
     * Audit repeats only the lease initialization check and the financial-effect checks. The
     * message list is the one created by checkLeaseInitEnable.
     */
    public static List<String> validate4Audit(DynamicObject bill) {
        List<String> errorInfo = checkLeaseInitEnable(bill);
        errorInfo.addAll(checkForFinChanged(bill));
        return errorInfo;
    }

    /**
     * Push validation for audited bills. Each failure that makes later lookups meaningless returns
     * at once, and a missing real card throws KDBizException instead of adding a message.
     */
    public static List<String> validate4Push(DynamicObject bill) {
        boolean isPartTermination = "fa_lease_part_ter".equals(bill.getDynamicObjectType().getName());
        List<String> errorInfo = new ArrayList<>(8);
        String leaseChangeBillNo = bill.getString("billno");
        String billStatus = bill.getString("billstatus");
        // 仅已审核单据做下推校验
        if(!"C".equals(billStatus)) {
            return errorInfo;
        }

        // 检查是否未下推，如果已下推给出提示
        String pushStatus = bill.getString("pushstatus");
        // A pushstatus of C is reported as already having related bills, and B as needing no push.
        // Both stop the validation here.
        if ("C".equals(pushStatus)) {
            errorInfo.add(String.format(ResManager.loadKDString("单据编号：%s 存在关联单据，不能重复下推。",
                    "LeaseChangeBillValidator_5", "fi-fa-business"), leaseChangeBillNo));
            return errorInfo;
        }

        if ("B".equals(pushStatus)) {
            errorInfo.add(String.format(ResManager.loadKDString("单据编号：%s 下推标识为无需下推，不能下推。",
                    "LeaseChangeBillValidator_6", "fi-fa-business"), leaseChangeBillNo));

            return errorInfo;
        }

        // The contract id and effective date are read up front for the ordering query and the
        // final period check.
        long leaseContractId = bill.getLong(Fa.id("leasecontract"));
        Date effectiveDate = bill.getDate("effectivedate");


        // 校验合同是否存在审核日期更早的待下推租赁变更单
        if (!isPartTermination){
            // 获取审核日期
            Date audiDate = bill.getDate("auditdate");
            // 判断是否有待下推的记录
            QFilter[] qFilters = new QFilter[]{
                    new QFilter("leasecontract", "=", leaseContractId),
                    new QFilter("auditdate", "<", audiDate),
                    new QFilter("pushstatus", "=", "A")
            };
            boolean existsNeedPush = QueryServiceHelper.exists("fa_lease_change_bill", qFilters);
            if (existsNeedPush) {
                errorInfo.add(String.format(ResManager.loadKDString("租赁变更单编号：%s 对应的合同存在历史变更生效的租赁变更单未下推。",
                        "LeaseChangeBillValidator_7", "fi-fa-business"), leaseChangeBillNo));
            }
        } else {
            // 部分终止单需先生成清理单
            if (!"C".equals(bill.getString("clrpushstatus"))) {
                String msg = ResManager.loadKDString("该单据还未生成清理单，无法生成变更单。",
                        "LeaseChangeBillValidator_61", "fi-fa-business");
                errorInfo.add(msg);
            }
        }

        // The organization of the after-change contract decides which main book, and therefore
        // which current period, the push is checked against.
        DynamicObject aftContract = bill.getDynamicObject("aftcontract");
        Long orgId = aftContract.getLong(Fa.id("org"));

        DynamicObject mainBookByOrg = FaUtils.getMainBookByOrg(orgId);
        // 判断主账簿是否存在
        if(mainBookByOrg == null){
            errorInfo.add(ResManager.loadKDString("请先创建核算组织对应的主账簿。", "LeaseChangeBillValidator_8", "fi-fa-business"));
            return errorInfo;
        }

        // 主账簿是否启用
        if("B".equals(mainBookByOrg.get("status"))){
            errorInfo.add(ResManager.loadKDString("核算组织对应的主账簿未启用。", "LeaseChangeBillValidator_9", "fi-fa-business"));
            return errorInfo;
        }

        // 未结账为当前期间
        Long periodId = mainBookByOrg.getLong("curperiod");

        // The future-card check runs only when the main book has a current period id above zero.
        if(periodId > 0){
            DynamicObject period = BusinessDataServiceHelper
                    .loadSingleFromCache("bd_period", "enddate", new QFilter("id", "=", periodId).toArray());
            long leaseContractMasterId = aftContract.getLong("masterid");

            // The non-backup real card whose srcbillid is the after-change contract's masterid is
            // required. If it is missing, the whole validation aborts with an exception instead of
            // a message.
            DynamicObject realCard = QueryServiceHelper.queryOne("fa_card_real", "masterid",
                    new QFilter[] { new QFilter("isbak", "in", false),
                            new QFilter("srcbillid", "=", leaseContractMasterId) });
            if(realCard == null){
                throw new KDBizException(ResManager.loadKDString("租赁合同关联的资产卡片丢失，请联系系统管理员。",
                        "LeaseChangeBillValidator_10", "fi-fa-business"));
            }
            Long masterId = realCard.getLong("masterid");
            Date endDate = period.getDate("enddate");

            // 检查合同对应的财务卡片的入账日期是否大于当前期间结束日
            QFilter[] qFinFilter = new QFilter[] { new QFilter("finaccountdate", ">", endDate),
                    new QFilter("realcardmasterid", "=", masterId) };
            boolean exists = QueryServiceHelper.exists("fa_card_fin", qFinFilter);
            if(exists){
               errorInfo.add(String.format(ResManager.loadKDString("单据编号：%s 对应的财务卡片是未来期间入账卡片，不能下推。",
                       "LeaseChangeBillValidator_11", "fi-fa-business"), leaseChangeBillNo));
               return errorInfo;
            }
        }

        // 校验业务日期在存在的后续期间内
        DynamicObject mainBookNext = FaBizUtils.queryNeighborPeriod(periodId, 1);
        if (mainBookNext == null){
            errorInfo.add(ResManager.loadKDString("未找到主账簿的下一期间，请先维护期间数据。", "LeaseChangeBillValidator_12", "fi-fa-business"));
            return errorInfo;
        }

        // 下一期间结束日
        Date mainBookEndDateNext = mainBookNext.getDate("enddate");
        // Date.before is strict, so an effective date equal to the next period's end date still
        // passes; only a later date is rejected.
        if(mainBookEndDateNext.before(effectiveDate)){
            errorInfo.add(String.format(ResManager.loadKDString("单据编号：%s 变更生效日超过主账簿的下期结束日，不能下推。",
                    "LeaseChangeBillValidator_13", "fi-fa-business"), leaseChangeBillNo));
        }

        return errorInfo;
    }

    /**
     * Unaudit is refused when the contract is not in normal status or downstream bills exist. The
     * financial checks run only when financial fields changed, and later lease business on the
     * same contract is always checked.
     */
    public static List<String> validate4UnAudit(DynamicObject bill) {
        String name = bill.getDataEntityType().getName();
        boolean isPartTer = "fa_lease_part_ter".equals(name);
        List<String> errorInfo = new ArrayList<>(4);

        // 业务状态
        if(!checkContractBizStatus(bill)){
            errorInfo.add(ResManager.loadKDString("合同业务状态不是“正常”，不允许反审核。",
                    "LeaseChangeBillValidator_14", "fi-fa-business"));
        }

        // 是否下推
        if(checkLeaseChangeBillIsPush(bill, isPartTer)){
            errorInfo.add(ResManager.loadKDString("存在下游单据，不允许反审核。", "LeaseChangeBillValidator_15", "fi-fa-business"));
        }

        // 校验财务信息修改是否合理
        if (isEffectiveFinInfo(bill)) {
            // 检查摊销日期后是否已生成凭证
            if(checkRentSettleHasVoucherAfterAmortizationDate(bill)){
                errorInfo.add(ResManager.loadKDString("变更生效日后摊销与计息已经生成凭证，不允许反审核。", "LeaseChangeBillValidator_16", "fi-fa-business"));
            }
            errorInfo.addAll(checkPayPlanIsPushOrPaid(bill));
        }
        // Appends directly into errorInfo instead of returning a list like the other checks.
        checkFutureLeaseBiz(bill, errorInfo, isPartTer);
        return errorInfo;
    }


    /**
     * 存在后续租赁业务，则不允许反审核
     * @param bill 租赁变更单
     * @param errorInfo 是否允许，及错误信息
     * @param isPartTer 是否为部分终止
     */
    private static void checkFutureLeaseBiz(DynamicObject bill,  List<String> errorInfo, boolean isPartTer){
        DynamicObject leaseContract = bill.getDynamicObject("leasecontract");
        Object leaseContractId = leaseContract.getPkValue();
        Date effectiveDate = bill.getDate("effectivedate");
        Object billId = bill.getPkValue();
        // On unaudit, a part-termination bill checks only for later change bills. A change bill
        // checks both kinds and passes its own id only to the query for its own type.
        if (isPartTer) {
            // 校验是否存在未来生效的租赁变更单
            FaLeasePartTerUtil.addErrorInfo(errorInfo, () -> checkFutureLeaseChg(null, leaseContractId, effectiveDate, false));
        } else {
            // 校验是否存在未来生效的部分终止单
            FaLeasePartTerUtil.addErrorInfo(errorInfo, () -> checkFutureLeasePartTer(null, leaseContractId, effectiveDate, false, false));
            // 校验是否存在未来生效的租赁变更单
            FaLeasePartTerUtil.addErrorInfo(errorInfo, () -> checkFutureLeaseChg(billId, leaseContractId, effectiveDate, false));
        }
    }

    /**
     * 校验是否存在未来生效的租赁变更单
     */
    private static String checkFutureLeaseChg(Object billPk, Object leaseContractId, Date date, boolean isSubmit) {
        if (LeaseFutureBizChecker.existFutureLeaseChangeBill(billPk, leaseContractId, date)) {
            if (isSubmit) {
                return ResManager.loadKDString("已存在当天或未来生效的租赁变更单，不允许变更。", "LeaseChangeBillValidator_18", "fi-fa-business");
            }
            return ResManager.loadKDString("存在后续租赁变更单业务，不允许反审核。", "LeaseChangeBillValidator_62", "fi-fa-business");
        }
        return null;
    }

    /**
     * 校验是否存在未来生效的部分终止单
     */
    private static String checkFutureLeasePartTer(Object billPk, Object leaseContractId, Date date, boolean isSubmit, boolean isPartTer) {
        if (LeaseFutureBizChecker.existFutureLeasePartTer(billPk, leaseContractId, date)) {
            if (isSubmit) {
                if (isPartTer) {
                    return ResManager.loadKDString("已存在当天或未来生效的租赁部分终止单，不允许部分终止。",
                            "LeaseChangeBillValidator_52", "fi-fa-business");
                }
                return ResManager.loadKDString("已存在当天或未来生效的租赁部分终止单，不允许变更。",
                        "LeaseChangeBillValidator_69", "fi-fa-business");
            }
            return ResManager.loadKDString("存在后续租赁部分终止单业务，不允许反审核。", "LeaseChangeBillValidator_63", "fi-fa-business");
        }
        return null;
    }

    /**
     * 校验合同是否允许变更
     * @param bill 租赁变更单
     * @return errMsg
     */
    private static List<String> checkLeaseContactAllowsChange(DynamicObject bill) {
        List<String> errorInfo = new ArrayList<>(8);

        // 变更生效日范围检查
        errorInfo.addAll(checkEffectiveDateRange(bill));

        // 检查是否为豁免合同，豁免合同不能变更年折现率
        errorInfo.addAll(checkChangeItems(bill));

        // Checks for same-day or later bills of either type, appending straight into errorInfo.
        checkFutureLeaseBiz4Submit(bill, errorInfo);

        // 检查合同是否已下推，下推财务卡片已审核
        errorInfo.addAll(checkContractIsPushAndCardStatus(bill));

        return errorInfo;
    }

    /**
     * On submit, both bill types check for future part-termination bills and future change bills.
     * The bill's own id is passed only to the query for its own type, and null to the other.
     */
    private static void checkFutureLeaseBiz4Submit(DynamicObject bill, List<String> errorInfo) {
        String entityType = bill.getDataEntityType().getName();
        boolean isPartTer = "fa_lease_part_ter".equals(entityType);
        DynamicObject leaseContract = bill.getDynamicObject("leasecontract");
        Object leaseContractId = leaseContract.getPkValue();
        Date effectiveDate = bill.getDate("effectivedate");
        Object billId = bill.getPkValue();
        if (isPartTer) {
            // 校验是否存在未来生效的部分终止单
            FaLeasePartTerUtil.addErrorInfo(errorInfo, () -> checkFutureLeasePartTer(billId, leaseContractId, effectiveDate, true, true));
            // 校验是否存在未来生效的租赁变更单
            FaLeasePartTerUtil.addErrorInfo(errorInfo, () -> checkFutureLeaseChg(null, leaseContractId, effectiveDate, true));
        } else {
            // 校验是否存在未来生效的部分终止单
            FaLeasePartTerUtil.addErrorInfo(errorInfo, () -> checkFutureLeasePartTer(null, leaseContractId, effectiveDate, true, false));
            // 校验是否存在未来生效的租赁变更单
            FaLeasePartTerUtil.addErrorInfo(errorInfo, () -> checkFutureLeaseChg(billId, leaseContractId, effectiveDate, true));
        }
    }


    /**
     * Compares the original contract with aftContract. The exempt flag must not flip, and
     * aftContract must pass the contract submit rules before the interest, pay-rule and
     * changed-field checks run.
     */
    private static List<String> checkContractChangeInfo(DynamicObject bill, DynamicObject aftContract, DynamicObject oriLeaseContract) {
        String entityType = bill.getDataEntityType().getName();
        boolean isPartTer = "fa_lease_part_ter".equals(entityType);
        List<String> errorInfo = new ArrayList<>(8);
        // 校验是否发生变化
        if(checkIsExemptChanged(bill, aftContract)){
            String msg = ResManager.loadKDString("合同是否豁免发生变化，不允许变更。", "LeaseChangeBillValidator_19", "fi-fa-business");
            if(isPartTer) {
                msg = ResManager.loadKDString("合同是否豁免发生变化，不允许部分终止。", "LeaseChangeBillValidator_45", "fi-fa-business");
            }
            errorInfo.add(msg);
        }

        // 检查变更后数据的完整性
        List<String> contractSubmitValidateResult = LeaseContractValidator.validateContractForSubmit(aftContract);
        if(!contractSubmitValidateResult.isEmpty()){
            errorInfo.add(String.format(ResManager.loadKDString("变更后的合同信息存在以下问题，请修改：%s", "LeaseChangeBillValidator_20", "fi-fa-business"), String.join("", contractSubmitValidateResult)));
        }else {
            DynamicObject leaseContract = bill.getDynamicObject("leasecontract");
            // 租赁合同已计息检查
            String rentStatus =  leaseContract.getString("rentsettlestatus");
            // A rentsettlestatus of A blocks the change, with the message saying interest has not
            // yet been calculated.
            if(LeaseContractRentSettleStatus.A.name().equals(rentStatus)){
                String msg = ResManager.loadKDString("合同未计息，不允许变更。", "LeaseChangeBillValidator_21", "fi-fa-business");
                if(isPartTer){
                    msg = ResManager.loadKDString("合同未计息，不允许部分终止。", "LeaseChangeBillValidator_46", "fi-fa-business");
                }
                errorInfo.add(msg);
            }

            //  检查是否有付款计划生效的变更项目
            if (LeaseChangeUtil.isEffectPayPlan(bill)) {
                // 生成付款计划
                LeaseUtil.generatePayPlan4Chg(aftContract, oriLeaseContract);
                // 计算合同金额
                LeaseUtil.calLeaseContractAmount4Submit(aftContract);

                // 生效日前付款规则检查
                errorInfo.addAll(isPayRuleChangedBeforeEffectiveDate(bill, aftContract, oriLeaseContract));
                // 计息状态变更检查
                errorInfo.addAll(checkRentSettleStatusChanged(bill, aftContract));
            }
            // 检查变更项是否实际发生变更
            errorInfo.addAll(checkHasChanged(bill, aftContract));
        }

        return errorInfo;
    }

    /**
     * 校验财务信息修改合理性
     *
     * @param bill 单据
     */
    private static List<String> checkForFinChanged(DynamicObject bill){
        List<String> errorInfo = new ArrayList<>(4);

        // 不涉及有效的财务字段不需要处理
        if(!isEffectiveFinInfo(bill)){
            return errorInfo;
        }

        // 检查计息与摊销是否已生成凭证
        errorInfo.addAll(checkRentSettleHasVoucher4Submit(bill));

        // 检查生效日后的付款计划是否下推或已支出
        errorInfo.addAll(checkPayPlanIsPushOrPaid(bill));

        return errorInfo;
    }

    /**
     * 检查变更单中的是否有涉及财务字段的变更项
     * @param bill 租赁变更单
     */
    private static boolean isEffectiveFinInfo(DynamicObject bill){
        // 变更项
        Set<String> changeFields =  LeaseChangeUtil.getChangeFields(bill);

        // 判断是否有涉及财务字段的变更
        changeFields.retainAll(EFFECTIVE_FIN_ITEMS);
        return !changeFields.isEmpty();
    }

    /**
     * 校验变更生效日前的付款计划是否摊销到变更生效日之后
     * @param bill 变更单
     * @return 错误信息
     */
    private static List<String> checkAmortizeDateAftEffectiveDate(DynamicObject bill){
        List<String> errorInfo = new ArrayList<>(1);

        Date effectiveDate = bill.getDate("effectivedate");
        // 合同基础数据
        DynamicObject leaseContract = bill.getDynamicObject("leasecontract");
        // The contract is reloaded from cache because the check needs its org and pay plan
        // entries.
        leaseContract = BusinessDataServiceHelper.loadSingleFromCache(leaseContract.getPkValue(), "fa_lease_contract");
        // 计息摊销方案
        DynamicObject org = leaseContract.getDynamicObject("org");
        // The org's interest_amortize_schema parameter defaults to A when unset, so unconfigured
        // orgs skip this check.
        String interestAmortizeSchema = SystemParamHelper.getStringParam("interest_amortize_schema", (Long)org.getPkValue(), InterestAmortizeSchema.A.name());

        // 摊销方案为A时不校验
        if(InterestAmortizeSchema.A.name().equals(interestAmortizeSchema)){
            return errorInfo;
        }

        List<Date> payDateList = new ArrayList<>();

        // 获取变更日前付款计划
        DynamicObjectCollection payPlanEntry = leaseContract.getDynamicObjectCollection("payplanentryentity");
        for (DynamicObject row : payPlanEntry) {
            Date planPayDate = row.getDate("planpaydate");
            // Rows planned for payment on or after the effective date are not relevant here; only
            // earlier rows can amortize across it.
            if (DateUtil.compareDate(planPayDate, effectiveDate) >= 0) {
                continue;
            }

            // 付款项目
            DynamicObject payItem = row.getDynamicObject("plan_payitem");
            String acctClass = payItem.getString("accountingclass");
            // Only pay items whose accountingclass is A are examined.
            if (!"A".equals(acctClass)) {
                continue;
            }

            Date planStartDate = row.getDate("plan_startdate");
            Date planEndDate = row.getDate("plan_enddate");

            // 获取付款规则
            DynamicObject payRuleRow = LeaseUtil.getPayRuleRow(leaseContract, payItem.getLong("id"), planStartDate);
            // 跳过付款频率为F的规则
            String frequency = payRuleRow.getString("frequency");
            if (PayFrequency.F.name().equals(frequency)) {
                continue;
            }

            // 付款时点、相对付款日
            String payPoint = payRuleRow.getString("paypoint");
            int relativePayDate = payRuleRow.getInt("relativepaydate");

            Date startDate = planStartDate;

            // 按自然月拆分计划期间
            while (DateUtil.compareDate(startDate, planEndDate) <= 0) {
                // 所属期下第一天
                Date endDate = DateUtil.addNaturalMonth(startDate, 1);
                // 所属期最后一天
                endDate = DateUtil.addDay(endDate, -1);
                if (DateUtil.compareDate(endDate, planEndDate) > 0) {
                    endDate = planEndDate;
                }
                // 付款日
                Date payDate = LeaseUtil.calPlanPayDate(startDate, endDate, payPoint, relativePayDate);

                // startDate must advance before the continue below; otherwise a slice paid before
                // the effective date would repeat forever.
                startDate = DateUtil.addDay(endDate, 1);

                // Pay dates before the effective date are ignored; those on or after it are
                // collected.
                if (DateUtil.compareDate(payDate, effectiveDate) < 0) {
                    continue;
                }

                payDateList.add(payDate);
            }
        }

        if(!payDateList.isEmpty()){
            // Only the latest collected pay date is reported, formatted as a short date.
            Date lastAmortizeDate = payDateList.stream().max(DateUtil::compareDate).get();
            errorInfo.add(String.format(ResManager.loadKDString("存在计划付款日在变更生效日之前，但摊销到变更生效日之后的付款计划，请调整变更生效日到[%s]之后。", "LeaseChangeBillValidator_22", "fi-fa-business"), DateUtil.getShortDate().format(lastAmortizeDate)));
        }

        return errorInfo;
    }

    /**
     * 检查启用状态
     * @param bill 租赁变更单
     * @return 错误信息
     */
    private static List<String> checkLeaseInitEnable(DynamicObject bill) {
        // A missing lease initialization for the contract's org returns at once; otherwise the
        // record must have status C and be enabled.
        List<String> errorInfo = new ArrayList<>(1);
        DynamicObject leaseInit = getLeaseInitFromCache(bill);
        if(leaseInit == null){
            errorInfo.add(ResManager.loadKDString("请先创建核算组织对应的租赁初始化。", "LeaseChangeBillValidator_23", "fi-fa-business"));
            return errorInfo;
        }
        String status = leaseInit.getString("status");
        boolean enable = leaseInit.getBoolean("enable");
        // Both conditions are required: an enabled record that is not in status C still fails.
        if(!BillStatus.C.name().equals(status) || !enable){
            errorInfo.add(ResManager.loadKDString("请先启用核算组织的租赁初始化。", "LeaseChangeBillValidator_24", "fi-fa-business"));
        }

        return errorInfo;
    }

    /**
     * 检查生效日的合理性
     * @param bill 租赁变更单
     * @return 校验成功，返回空
     */
    private static List<String> checkEffectiveDateRange(DynamicObject bill){
        // The allowed range depends on sourcetype. Contracts of type A use the initial
        // confirmation date as the lower bound, all others use the system switch date, and both
        // ranges include their end days.
        List<String> errorInfo = new ArrayList<>(1);
        // 租赁合同数据
        DynamicObject leaseContract = bill.getDynamicObject("leasecontract");
        String sourceType = leaseContract.getString("sourcetype");

        Date sysSwitchDate = leaseContract.getDate("sysswitchdate");
        Date initConfirmDate = leaseContract.getDate("initconfirmdate");
        Date leaseEndDate = leaseContract.getDate("leaseenddate");
        Date effectiveDate = bill.getDate("effectivedate");
        // For a type A contract whose initconfirmdate is the first day of a year and whose
        // leaseenddate is the last, any effective date in between, including both ends, passes.
        if(LeaseContractSourceType.A.name().equals(sourceType)){
            if(effectiveDate.compareTo(initConfirmDate) < 0 || effectiveDate.compareTo(leaseEndDate) > 0){
                errorInfo.add(ResManager.loadKDString("“变更生效日”需在“原合同初始确认日”和“原合同租赁结束日”之间（包括“原合同初始确认日”及“原合同租赁结束日”当天）。", "LeaseChangeBillValidator_25", "fi-fa-business"));
            }
        }else {
            // 变更生效日必须大于等于系统切换日 且小于等于合同结束日
            if(effectiveDate.compareTo(sysSwitchDate) < 0 || effectiveDate.compareTo(leaseEndDate) > 0){
                errorInfo.add(ResManager.loadKDString("“变更生效日”必须大于等于原合同“系统切换日”且小于等于原合同“租赁结束日”。", "LeaseChangeBillValidator_26", "fi-fa-business"));
            }
        }
        String entityType = bill.getDataEntityType().getName();
        boolean isPartTer = "fa_lease_part_ter".equals(entityType);
        // Part-termination bills also may not take effect before the contract's accountdate.
        if (isPartTer) {
            // 部分终止单变更生效日校验
            Date accountDate = leaseContract.getDate("accountdate");
            if(effectiveDate.compareTo(accountDate) < 0){
                errorInfo.add(ResManager.loadKDString("租赁部分终止单变更生效日不能小于租赁合同的记账日期。", "LeaseChangeBillValidator_70", "fi-fa-business"));
            }
        }
        return errorInfo;
    }

    /**
     * 检查变更项目的合理性
     * @param bill 租赁变更单
     * @return 校验成功返回空
     */
    private static List<String> checkChangeItems(DynamicObject bill){
        // Exempt contracts may not include discountrate among their change fields. No other item
        // is restricted here.
        List<String> errorInfo = new ArrayList<>(1);
        // 租赁合同
        DynamicObject leaseContract = bill.getDynamicObject("leasecontract");
        boolean isExempt = leaseContract.getBoolean("isexempt");
        // 变更项
        Set<String> changeFields = LeaseChangeUtil.getChangeFields(bill);
        // 豁免合同不能变更年折现率
        if(isExempt && changeFields.contains("discountrate")){
            errorInfo.add(ResManager.loadKDString("豁免合同不允许变更年折现率。", "LeaseChangeBillValidator_27", "fi-fa-business"));
        }
        return errorInfo;
    }

    /**
     *  校验合同是否已下推，下推财务卡片已审核
     * @param bill 租赁变更单
     * @return 检查是否有错误信息
     */
    private static List<String> checkContractIsPushAndCardStatus(DynamicObject bill){
        // Non-exempt contracts must have a non-backup real card pushed from them, and the latest
        // financial card of that real card must have billstatus C. Each missing step returns its
        // own message.
        List<String> errorInfo = new ArrayList<>(1);
        // 租赁合同
        DynamicObject leaseContract = bill.getDynamicObject("leasecontract");
        boolean isExempt = leaseContract.getBoolean("isexempt");
        if(isExempt){
            // 豁免合同不需要检查此项
            return errorInfo;
        }
        String entityType = bill.getDataEntityType().getName();
        boolean isPartTer = "fa_lease_part_ter".equals(entityType);
        // 检查是否下推卡片、是否存在审核过的财务卡片
        QFilter[] realCardFilters = new QFilter[]{
                new QFilter("srcbillid", "=", leaseContract.getPkValue()),
                new QFilter("isbak", "=", Boolean.FALSE)
        };
        // org and number are selected because the latest financial card is looked up by them
        // below.
        String realCardSelectFields = Fa.comma("masterid", "org", "number");
        DynamicObject realCard = QueryServiceHelper.queryOne("fa_card_real", realCardSelectFields, realCardFilters);

        if(realCard == null){
            String msg = ResManager.loadKDString("合同未下推生成卡片，不允许变更。", "LeaseChangeBillValidator_28", "fi-fa-business");
            if(isPartTer) {
                msg = ResManager.loadKDString("合同未下推生成卡片，不允许部分终止。", "LeaseChangeBillValidator_47", "fi-fa-business");
            }
            errorInfo.add(msg);
            return errorInfo;
        }

        // 获取最新的财务卡片
        DynamicObject finCard = FaFinCardUtil.getLatestFinCard(realCard.getLong("org"), realCard.getString("number"),"billstatus");

        // The latest financial card is found by the real card's org and number, loading only its
        // billstatus.
        if(finCard == null){
            String msg = ResManager.loadKDString("合同下推的实物卡片未生成财务卡片，不允许变更。", "LeaseChangeBillValidator_29", "fi-fa-business");
            if(isPartTer) {
                msg = ResManager.loadKDString("合同下推的实物卡片未生成财务卡片，不允许部分终止。", "LeaseChangeBillValidator_48", "fi-fa-business");
            }
            errorInfo.add(msg);
            return errorInfo;
        }

        // 检查财务卡片单据状态，必须为已审核
        String billStatus = finCard.getString("billstatus");
        // Any status other than C, including null, blocks the change.
        if(!BillStatus.C.name().equals(billStatus)){
            String msg = ResManager.loadKDString("合同下推的财务卡片未审核，不允许变更。", "LeaseChangeBillValidator_30", "fi-fa-business");
            if(isPartTer) {
                msg = ResManager.loadKDString("合同下推的财务卡片未审核，不允许部分终止。", "LeaseChangeBillValidator_49", "fi-fa-business");
            }
            errorInfo.add(msg);
        }
        return errorInfo;
    }

    /**
     * 检查变更前后，是否豁免发生变化，若发生变化，不允许变更
     * @param bill 租赁变更单
     * @param aftContract 参照 {@link LeaseChangeBillValidator#validate4Submit}
     * @return 是否豁免变化
     */
    private static boolean checkIsExemptChanged(DynamicObject bill, DynamicObject aftContract){
        DynamicObject leaseContract = bill.getDynamicObject("leasecontract");
        boolean isExempt = leaseContract.getBoolean("isexempt");
        boolean aftIsExempt = aftContract.getBoolean("isexempt");
        // XOR is true when exactly one of the two contracts is exempt.
        return isExempt ^ aftIsExempt;
    }

    /**
     * 检查变更后数据和原合同比较，是否有变化
     * @param bill 租赁变更单
     * @return 检查结果
     */
    private static List<String> checkHasChanged(DynamicObject bill, DynamicObject aftContract){
        // Lists change fields whose value is the same before and after the change. It compares the
        // cached original contract with aftContract field by field according to the metadata
        // property type, and compares pay rules by their effect.
        List<String> errorInfo = new ArrayList<>(1);
        // 租赁合同
        DynamicObject leaseContract = bill.getDynamicObject("leasecontract");

        // 重新从缓存里取数据
        leaseContract = reloadContractFromCache(leaseContract.getPkValue());

        // 变更字段
        Set<String> changeFields = LeaseChangeUtil.getChangeFields(bill);

        // 租赁合同metadata
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("fa_lease_contract");
        // Collects display names of fields that did not change; all of them are reported in one
        // message.
        List<String> noChangedFields = new ArrayList<>(changeFields.size());
        for (String field : changeFields){
            DynamicProperty property = entityType.getProperty(field);
            // 对于所有的entry分录，不检查。
            if(property instanceof EntryProp){
                continue;
            }
            // isDiff ends up true when the two values are equal, and a true value marks the field
            // as unchanged.
            boolean isDiff = false;
            if(property instanceof DateProp){
                Date befDate = leaseContract.getDate(field);
                Date aftDate = aftContract.getDate(field);

                // Dates count as equal when DateUtil.compareDate returns zero.
                isDiff = DateUtil.compareDate(befDate, aftDate) == 0;
            }else if (property instanceof BasedataProp){
                // 基础资料类型
                long befPropId = leaseContract.getLong(field + "_id");
                // Base data fields are compared by the id stored under the field name plus _id.
                long aftPropId = aftContract.getLong(field + "_id");
                isDiff = befPropId == aftPropId;
            }else if(property instanceof TextProp){
                // 文本类型
                String befString = leaseContract.getString(field);
                String aftString = aftContract.getString(field);
                isDiff = Objects.equals(befString, aftString);
            }else if(property instanceof DecimalProp){
                // 数字类型
                BigDecimal befDecimal = leaseContract.getBigDecimal(field);
                // Null decimals are treated as zero, so null against 0 counts as unchanged.
                // compareTo also treats 0.05 and 0.050 as equal.
                befDecimal = befDecimal == null ? BigDecimal.ZERO : befDecimal;
                BigDecimal aftDecimal = aftContract.getBigDecimal(field);
                aftDecimal = aftDecimal == null ? BigDecimal.ZERO: aftDecimal;

                isDiff = befDecimal.compareTo(aftDecimal) == 0;
            }else if(property instanceof LongProp){
                // 整数类型
                long bef = leaseContract.getLong(field);
                long aft = aftContract.getLong(field);
                isDiff = bef == aft;
            }

            // Properties of other types, or fields not found in the metadata, leave isDiff false
            // and are never reported.
            if (isDiff){
                noChangedFields.add(property.getDisplayName().getLocaleValue());
            }
        }

        // 如果有付款规则变更项，严格比较它的变化，必须有实质性的付款变化
        if (changeFields.contains("payruleentryentity")){
            Date effectiveDate = bill.getDate("effectivedate");
            PayRuleCompareResult compareResult = LeaseChangeUtil.comparePayRule(leaseContract, aftContract, effectiveDate);

            // 检查是否有改变的付款项
            if(compareResult.getChangedPayItemIds().isEmpty()){
                noChangedFields.add(ResManager.loadKDString("付款规则", "LeaseChangeBillValidator_31", "fi-fa-business"));
            }
        }

        // All unchanged fields are joined with ", " into a single message.
        if(!noChangedFields.isEmpty()){
            errorInfo.add(String.format(ResManager.loadKDString("以下变更项没有发生变更，请修改对应的字段或移除该变更项：%s。", "LeaseChangeBillValidator_32", "fi-fa-business"), String.join(", ", noChangedFields)));
        }
        return errorInfo;
    }

    /**
     * 检查变更生效日前付款规则
     * @param bill 租赁变更单
     * @param aftContract 变更后的租赁合同
     * @return isChanged
     */
    private static List<String> isPayRuleChangedBeforeEffectiveDate(DynamicObject bill, DynamicObject aftContract, DynamicObject oriLeaseContract){
        // Uses the oriLeaseContract passed in, not the cached contract. Any pay plan changed
        // before the effective date is reported by its plan number.
        List<String> errorInfo = new ArrayList<>(1);
        // 变更生效日
        Date effectiveDate = bill.getDate("effectivedate");
        PayRuleCompareResult compareResult = LeaseChangeUtil.comparePayRule(oriLeaseContract, aftContract, effectiveDate);

        // 变更日前是否有变更
        if(compareResult.isChangedBeforeEffective()){
            Set<String> planNumberSet = compareResult.getChangedPlanNumberBeforeEffective();
            // Plan numbers are sorted in natural string order so the message lists them in a
            // stable order.
            String planNumbers = planNumberSet.stream().sorted(Comparator.naturalOrder()).collect(Collectors.joining(", "));

            errorInfo.add(String.format(ResManager.loadKDString("变更生效日之前的付款规则发生变化，不允许变更，请核对具体的付款计划：%s。", "LeaseChangeBillValidator_33", "fi-fa-business"), planNumbers));
        }
        return errorInfo;
    }

    /**
     * 检查计息状态是否发生变更，若需计息的合同变更为无需计息，不允许变更
     * @param bill 租赁变更单
     * @param aftContract 参照 {@link LeaseChangeBillValidator#validate4Submit}
     * @return 是否发生变更
     */
    private static List<String> checkRentSettleStatusChanged(DynamicObject bill, DynamicObject aftContract){
        // Only the move from needing interest calculation to not needing it is rejected; the
        // reverse is allowed.
        List<String> errorInfo = new ArrayList<>(1);
        DynamicObject leaseContract = bill.getDynamicObject("leasecontract");

        leaseContract = reloadContractFromCache(leaseContract.getPkValue());

        boolean befNeedRentSettle = LeaseUtil.isNeedRentSettle(leaseContract);
        boolean aftNeedRentSettle = LeaseUtil.isNeedRentSettle(aftContract);

        if(befNeedRentSettle && !aftNeedRentSettle){
            errorInfo.add(ResManager.loadKDString("变更前合同需要计息，不能变更为无需计息的合同。", "LeaseChangeBillValidator_34", "fi-fa-business"));
        }
        return errorInfo;
    }

    /**
     * 检查是否已生成凭证
     * @param bill 租赁变更单
     * @return 是否已计息摊销
     */
    private static List<String> checkRentSettleHasVoucher4Submit(DynamicObject bill){
        // The check starts from the current lease period's begin date when the effective date is
        // inside or before that period, and from the effective date itself when it is later. The
        // message wording follows which start was used.
        List<String> errorInfo = new ArrayList<>(1);

        // 查询租赁初始化
        DynamicObject leaseInit = getLeaseInitFromCache(bill);
        if (leaseInit == null) {
            // 缺少租赁初始化已由 checkLeaseInitEnable 提示
            return errorInfo;
        }

        // 当前期间的结束日期
        Date endDate = leaseInit.getDate("curperiod.enddate");
        // 当前期间的开始日期
        Date beginDate = leaseInit.getDate("curperiod.begindate");


        // 变更生效日
        Date effectiveDate = bill.getDate("effectivedate");

        // 当前期间内生效，检查当前期间起的计息和摊销
        // 当前期间之后生效，检查生效日起的计息与摊销
        boolean isFutureEffective = DateUtil.compareShortDate(effectiveDate, endDate) > 0;

        // For example, with a current period ending on the 31st and an effective date on the 10th
        // of the next month, the check starts at the 10th. An effective date on the 20th of the
        // current month starts it at the period's first day.
        Date checkStartDate = isFutureEffective ? effectiveDate : beginDate;

        // 合同ID
        long leaseContractId = bill.getLong(Fa.id("leasecontract"));

        // 查询这个日期后的计息单是否已生成凭证
        boolean hasVoucher = checkRentSettleHasVoucherAfterDate(leaseContractId, checkStartDate);

        // The wording depends on whether the effective date lies after the current period and on
        // the bill type.
        if(hasVoucher){
            String entityType = bill.getDataEntityType().getName();
            boolean isPartTer = "fa_lease_part_ter".equals(entityType);
            if(isFutureEffective){
                String msg = ResManager.loadKDString("变更生效日所在期间及后续期间的计息与摊销已生成凭证，不允许变更。", "LeaseChangeBillValidator_36", "fi-fa-business");
                if (isPartTer) {
                    msg = ResManager.loadKDString("变更生效日所在期间及后续期间的计息与摊销已生成凭证，不允许部分终止。", "LeaseChangeBillValidator_50", "fi-fa-business");
                }
                errorInfo.add(msg);
            }else {
                String msg = ResManager.loadKDString("主账簿当前期间及后续期间的计息与摊销已生成凭证，不允许变更。", "LeaseChangeBillValidator_37", "fi-fa-business");
                if(isPartTer) {
                    msg = ResManager.loadKDString("主账簿当前期间及后续期间的计息与摊销已生成凭证，不允许部分终止。", "LeaseChangeBillValidator_51", "fi-fa-business");
                }
                errorInfo.add(msg);
            }
        }
        return errorInfo;
    }

    /**
     * 检查是否已生成凭证
     * @return 是否已计息摊销
     */
    private static boolean checkRentSettleHasVoucherAfterDate(long leaseContractId, Date date){
        // 查询有没有计息单
        QFilter[] filters = new QFilter[]{
                new QFilter("leasecontract", "=", leaseContractId),
                new QFilter("settledate", ">=", date)
        };

        // 获取该合同下的所有计息单
        DynamicObjectCollection rentSettle = QueryServiceHelper.query("fa_lease_rent_settle", "id", filters);

        // 计息单ID
        List<Object> rentSettleIds = rentSettle.stream().map(v -> v.get("id")).collect(Collectors.toList());

        // 判断是否有计息和摊销已经生成凭证
        return FaDepreUtil.hashVouncherV2(rentSettleIds, "fa_lease_rent_settle");
    }

    /**
     * 检查变更生效日后的付款计划是否下推、是否有实付金额
     * @param bill 租赁变更单
     * @return 是否下推、是否有实付金额
     */
    private static List<String> checkPayPlanIsPushOrPaid(DynamicObject bill){
        // Looks at pay plan rows of the cached contract due on or after the effective date. The
        // first row with a nonzero realpayamount, or one pushed to a downstream bill, stops the
        // loop and yields one message.
        List<String> errorInfo = new ArrayList<>(1);
        Date effectiveDate = bill.getDate("effectivedate");
        DynamicObject leaseContract = bill.getDynamicObject("leasecontract");
        leaseContract = reloadContractFromCache(leaseContract.getPkValue());
        DynamicObjectCollection planEntry = leaseContract.getDynamicObjectCollection("payplanentryentity");
        boolean findErrData = false;
        for (DynamicObject row: planEntry){
            Date planPayDate = row.getDate("planpaydate");
            // Rows due before the effective date are ignored; a row due on the effective date
            // itself is checked.
            if(DateUtil.compareDate(planPayDate, effectiveDate) < 0){
                continue;
            }
            BigDecimal realPayAmount = row.getBigDecimal("realpayamount");
            // Any nonzero actual payment, positive or negative, counts as paid.
            if(BigDecimal.ZERO.compareTo(realPayAmount) != 0){
                findErrData = true;
                break;
            }
            // Push status is read from the botp tracker for the fa_lease_pay_plan row; the row's
            // primary key is cast to Long.
            boolean isPush = BFTrackerServiceHelper.isPush("fa_lease_pay_plan", (Long)row.getPkValue());
            if(isPush){
                findErrData = true;
                break;
            }
        }

        if(findErrData){
            errorInfo.add(ResManager.loadKDString("变更生效日后付款计划存在下游单据或实际付款金额不为0。", "LeaseChangeBillValidator_38", "fi-fa-business"));
        }

        return errorInfo;
    }

    /**
     * 判断合同业务状态
     * @param bill 单据
     * @return true:正常的合同
     */
    private static boolean checkContractBizStatus(DynamicObject bill){
        // 获取租赁合同信息获取业务状态
        DynamicObject leaseContract = bill.getDynamicObject("leasecontract");
        // Only bizstatus A counts as normal.
        String bizStatus = leaseContract.getString("bizstatus");

        return LeaseContractBizStatus.A.name().equals(bizStatus);
    }

    /**
     * 租赁变更单是否已经下推
     * @param bill 租赁变更单据
     * @return true:已下推
     */
    private static boolean checkLeaseChangeBillIsPush(DynamicObject bill, boolean isPartTer) {
        // For part-termination bills the clearing bill's push status decides; for change bills it
        // is pushstatus. In both cases only C means pushed.
        if (isPartTer) {
            // 清理单下推状态校验
            return "C".equals(bill.getString("clrpushstatus"));
        } else {
            return "C".equals(bill.getString("pushstatus"));
        }
    }

    /**
     * 检查摊销日期后的计息与摊销是否已生成凭证
     * @param bill 单据
     */
    private static boolean checkRentSettleHasVoucherAfterAmortizationDate(DynamicObject bill){
        // 摊销日期
        Date amortizationDate =  bill.getDate("amortizationdate");
        // Unaudit checks from the bill's amortizationdate, through the same settle query that
        // submit uses.
        long leaseContractId = bill.getLong(Fa.id("leasecontract"));
        return checkRentSettleHasVoucherAfterDate(leaseContractId, amortizationDate);
    }

    /**
     * 检查摊销期间是否存在 摊销期间为空的情况，如果存在 不允许变更,并给出提示
     * @param bill 变更单
     * @return 检查结果
     */
    private static List<String> checkAmortizationPeriodIsNull(DynamicObject bill) {
        // Blocks the change when any interest settlement, or any interest detail entry, of the
        // contract has an amortization period id of 0. Only the first kind found is reported.
        List<String> errorInfo = new ArrayList<>(1);
        // 合同id
        long leaseContractId = bill.getLong(Fa.id("leasecontract"));
        // 计息期间
        QFilter[] rentSettleFilters = new QFilter[]{
                new QFilter("leasecontract", "=", leaseContractId),
                new QFilter("amortizationperiod", "=", 0L)
        };

        // Rent settle bills are checked first; if one matches, the interest detail query is not
        // run.
        boolean existsRentSettle = QueryServiceHelper.exists("fa_lease_rent_settle", rentSettleFilters);
        if (existsRentSettle) {
            errorInfo.add(ResManager.loadKDString("存在摊销与计息的“摊销期间”为空，请先维护会计期间并升级数据。", "LeaseChangeBillValidator_39", "fi-fa-business"));
            return errorInfo;
        }

        // 存在计息明细的摊销期间不存在的情况,不允许变更
        QFilter[] interestDetailFilters = new QFilter[]{
                new QFilter("leasecontract", "=", leaseContractId),
                new QFilter(Fa.dot("detailentry", "amortizationperiod"), "=", 0L)
        };
        // 计息明细表
        boolean existsInterestDetail = QueryServiceHelper.exists("fa_interest_detail", interestDetailFilters);
        if (existsInterestDetail) {
            errorInfo.add(ResManager.loadKDString("存在计息明细的“摊销期间”为空，请先维护会计期间并升级数据。", "LeaseChangeBillValidator_40", "fi-fa-business"));
            return errorInfo;
        }
        return errorInfo;
    }

    /**
     * 从缓存中获取核算组织的租赁初始化数据
     * @param bill 租赁变更单
     * @return 租赁初始化
     */
    private static DynamicObject getLeaseInitFromCache(DynamicObject bill){
        // Finds the lease initialization by the contract's org.
        DynamicObject leaseContract = bill.getDynamicObject("leasecontract");
        long orgId = leaseContract.getLong(Fa.id("org"));
        QFilter[] filter = new QFilter[]{new QFilter("org", "=", orgId)};
        // Only these fields are loaded, so callers may read just enable, status and the current
        // period's begin and end dates.
        String fields = Fa.comma("enable", "status", "curperiod.begindate", "curperiod.enddate");
        return BusinessDataServiceHelper.loadSingleFromCache("fa_lease_init", fields, filter);
    }

    /**
     * 从缓存里重新租赁合同
     * @param pk 租赁合同id
     * @return 租赁合同对象
     */
    private static DynamicObject reloadContractFromCache(Object pk){
        // Loads the full fa_lease_contract from cache, so checks read its stored fields and
        // entries instead of the bill's reference object.
        return BusinessDataServiceHelper.loadSingleFromCache(pk, "fa_lease_contract");
    }

    /**
     * 变更前为豁免合同时，变更后不能变更为非豁免合同
     * @param aftContract 变更后租赁合同
     * @param oriLeaseContract 变更前租赁合同
     * @return true：豁免属性异常，报错
     */
    private static boolean checkExemptPropertyError (DynamicObject aftContract, DynamicObject oriLeaseContract) {
        // Returns true only when the original contract is exempt and LeaseContractCal computes
        // aftContract as not exempt.
        boolean oriLeaseIsExempt = oriLeaseContract.getBoolean("isexempt");
        if (oriLeaseIsExempt) {
            DynamicObjectWrapper wrapper = new DynamicObjectWrapper(aftContract);
            // The Boolean result is unboxed in the test below.
            Boolean isExempt4Cal = LeaseContractCal.getIsExempt(wrapper);
            if (!isExempt4Cal) {
                return true;
            }
        }
        return false;
    }

    /**
     * 校验租赁变更单
     */
    private static void validateLeaseChange(DynamicObject bill, List<String> errorInfo) {
        // 租赁合同
        DynamicObject leaseContract = bill.getDynamicObject("leasecontract");
        // A lease change is blocked while a part-termination bill of the same contract still has
        // its clearing bill or change bill waiting to be pushed (status A).
        if (leaseContract != null) {
            QFilter filter = new QFilter("leasecontract", "=", leaseContract.getLong("id"));
            // FaLeasePartTerUtil picks the part-termination bill that matches the filter; when
            // none is found, nothing is checked.
            DynamicObject leasePartTer = FaLeasePartTerUtil.getLeasePartTer(filter);
            if (leasePartTer == null) {
                return;
            }
            String billNo = leasePartTer.getString("billno");
            // 清理单下推状态校验
            FaLeasePartTerUtil.addErrorInfo(errorInfo, () -> checkLeasePartTerClrPushStatus(leasePartTer.getString("clrpushstatus"), billNo));
            // 变更单下推状态校验
            FaLeasePartTerUtil.addErrorInfo(errorInfo, () -> checkLeasePartTerChgPushStatus(leasePartTer.getString("pushstatus"), billNo));
        }
    }

    /**
     * 校验部分终止
     */
    private static void validateLeasePartTer(DynamicObject bill, List<String> errorInfo) {
        // Runs the part-termination rules in order, each adding at most one message.
        BigDecimal proportion = bill.getBigDecimal("proportion");
        // 终止比例
        FaLeasePartTerUtil.addErrorInfo(errorInfo, () -> checkProportion(proportion));
        // 租赁合同
        DynamicObject leaseContract = bill.getDynamicObject("leasecontract");
        if (leaseContract != null) {
            DynamicObject org = leaseContract.getDynamicObject("org");
            // 租赁初始化-当前期间
            DynamicObject leaseInit = FaUtils.loadLeaseInitByOrgId(org.getLong("id"));
            // 校验租赁初始化
            FaLeasePartTerUtil.addErrorInfo(errorInfo, () -> checkLeaseInit(leaseInit));
            // Returns once the missing lease initialization has been reported, because the later
            // checks need its current period end date.
            if (leaseInit == null) {
                return;
            }

            // The current lease period's end date bounds both the effective date and the
            // contract's accountdate.
            Date endDate = leaseInit.getDate(Fa.dot("curperiod", "enddate"));
            Date effectiveDate = bill.getDate("effectivedate");
            // 变更生效日校验
            FaLeasePartTerUtil.addErrorInfo(errorInfo, () -> checkEffectiveDate(effectiveDate, endDate));
            // 核算组织关账校验
            FaLeasePartTerUtil.addErrorInfo(errorInfo, () -> checkCloseBook(bill));

            Date accountDate = leaseContract.getDate("accountdate");
            // 记账日期校验
            FaLeasePartTerUtil.addErrorInfo(errorInfo, () -> checkLeaseContractAccountDate(accountDate, endDate));

            boolean isExempt = leaseContract.getBoolean("isexempt");
            // 是否豁免校验
            FaLeasePartTerUtil.addErrorInfo(errorInfo, () -> checkIsExempt(isExempt));

            String rentSettleStatus = leaseContract.getString("rentsettlestatus");
            // 计息状态校验
            FaLeasePartTerUtil.addErrorInfo(errorInfo, () -> checkRentSettleStatus(rentSettleStatus));

            // The contract id is used both for the pending change bill query and for finding other
            // part-termination bills.
            long leaseContractId = leaseContract.getLong("id");

            // 校验租赁变更单是否待下推
            FaLeasePartTerUtil.addErrorInfo(errorInfo, () -> checkLeaseChangePushStatus(leaseContractId));

            // 清理数量校验
            BigDecimal oriAssetAmount = leaseContract.getBigDecimal("assetamount");
            BigDecimal clearQty = bill.getBigDecimal("clearqty");
            // The values are captured in locals first so the lambda sees them unchanged.
            FaLeasePartTerUtil.addErrorInfo(errorInfo, () -> getClearQtyCheckMsg(oriAssetAmount, clearQty));

            // 查询租赁部分终止单
            long partTerId = bill.getLong("id");
            QFilter filter = new QFilter("leasecontract", "=", leaseContractId);
            // A saved bill excludes its own id so it does not match itself. An unsaved bill has id
            // 0 and needs no exclusion.
            if (0L != partTerId) {
                filter = filter.and(new QFilter("id", "!=", partTerId));
            }
            // The pending push checks below apply only when another part-termination bill of the
            // contract is found.
            DynamicObject leasePartTer = FaLeasePartTerUtil.getLeasePartTer(filter);
            if (leasePartTer == null) {
                return;
            }
            String billNo = leasePartTer.getString("billno");
            // 清理单下推状态校验
            FaLeasePartTerUtil.addErrorInfo(errorInfo, () -> checkLeasePartTerClrPushStatus(leasePartTer.getString("clrpushstatus"), billNo));
            // 变更单下推状态校验
            FaLeasePartTerUtil.addErrorInfo(errorInfo, () -> checkLeasePartTerChgPushStatus(leasePartTer.getString("pushstatus"), billNo));
        }
    }

    /**
     * 终止比例校验
     */
    private static String checkProportion(final BigDecimal proportion) {
        // The proportion must lie strictly between 0 and 1: 0.3 passes, while 0, 1 and null fail.
        if (proportion == null || proportion.compareTo(BigDecimal.ZERO) <= 0 || proportion.compareTo(BigDecimal.ONE) >= 0) {
            return ResManager.loadKDString("请按要求填写“终止比例”。",
                    "LeaseChangeBillValidator_67", "fi-fa-business");
        }
        return null;
    }

    /**
     * 租赁初始化校验
     */
    private static String checkLeaseInit(final DynamicObject leaseInit) {
        // A null lease initialization yields the message; any record passes.
        if (leaseInit == null) {
            return ResManager.loadKDString("选择的资产组织不存在租赁初始化，请检查。",
                    "LeaseChangeBillValidator_66", "fi-fa-business");
        }
        return null;
    }

    /**
     * 变更生效日校验
     */
    public static String checkEffectiveDate(final Date effectiveDate, final Date endDate) {
        // Compares by short date, so an effective date equal to the current period's end date
        // passes and a later day fails.
        if (DateUtil.compareShortDate(effectiveDate, endDate) > 0) {
            return ResManager.loadKDString("租赁部分终止单变更生效日不能大于租赁初始化当前期间。",
                    "LeaseChangeBillValidator_53", "fi-fa-business");
        }
        return null;
    }

    /**
     * 记账日期校验
     */
    public static String checkLeaseContractAccountDate(final Date accountDate, final Date endDate) {
        // Same rule as the effective date: an accountdate after the current period's end blocks
        // the partial termination.
        if (DateUtil.compareShortDate(accountDate, endDate) > 0) {
            return ResManager.loadKDString("租赁合同的记账日期大于租赁初始化当前期间，不能做租赁部分终止。",
                    "LeaseChangeBillValidator_54", "fi-fa-business");
        }
        return null;
    }

    /**
     * 是否豁免校验
     */
    public static String checkIsExempt(final Boolean isExempt) {
        // The Boolean is unboxed, so only true blocks the partial termination.
        if (isExempt) {
            return ResManager.loadKDString("合同豁免为是，不允许做租赁部分终止。",
                    "LeaseChangeBillValidator_55", "fi-fa-business");
        }
        return null;
    }

    /**
     * 计息状态校验
     */
    public static String checkRentSettleStatus(final String rentSettleStatus) {
        // Only status C passes; any other value, including null, is reported as pending interest
        // calculation.
        if (!LeaseContractRentSettleStatus.C.name().equals(rentSettleStatus)) {
            return ResManager.loadKDString("合同计息状态为待计息，不允许做租赁部分终止。",
                    "LeaseChangeBillValidator_56", "fi-fa-business");
        }
        return null;
    }

    /**
     * 租赁变更单下推校验
     */
    public static String checkLeaseChangePushStatus(final Long leaseContractId) {
        // Every change bill of the contract with pushstatus A is listed, not just the first one.
        QFilter leaseChangeBillFilter = new QFilter("pushstatus", "=", "A");
        QFilter idFilter = new QFilter("leasecontract", "=", leaseContractId);
        DynamicObjectCollection notPushedChangeBills = QueryServiceHelper.query("fa_lease_change_bill", "billno",
                new QFilter[]{leaseChangeBillFilter, idFilter});
        if (CollectionUtils.isNotEmpty(notPushedChangeBills)) {
            // Bill numbers are joined with a bare comma, so two pending bills appear as "X,Y" in
            // one message.
            String notPushedChangeBillNos = notPushedChangeBills.stream()
                    .map(changebill -> changebill.getString("billno"))
                    .collect(Collectors.joining(","));
            return String.format(ResManager.loadKDString("租赁变更单“%s”下推标识为待下推，请先下推。",
                    "LeaseChangeBillValidator_57", "fi-fa-business"),
                    notPushedChangeBillNos);
        }
        return null;
    }

    /**
     * 清理单下推状态校验
     */
    public static String checkLeasePartTerClrPushStatus(final String clrPushStatus, final String billNo) {
        // Only status A fails; null and any other value pass.
        if ("A".equals(clrPushStatus)) {
            return String.format(ResManager.loadKDString("租赁部分终止单“%s”清理单下推标识为待下推，请先下推。",
                    "LeaseChangeBillValidator_58", "fi-fa-business"), billNo);
        }
        return null;
    }

    /**
     * 变更单下推状态校验
     */
    public static String checkLeasePartTerChgPushStatus(final String changeBillPushStatus, final String billNo) {
        // Only status A fails; null and any other value pass.
        if ("A".equals(changeBillPushStatus)) {
            return String.format(ResManager.loadKDString("租赁部分终止单“%s”变更单下推标识为待下推，请先下推。",
                    "LeaseChangeBillValidator_59", "fi-fa-business"), billNo);
        }
        return null;
    }

    /**
     * 账簿当前期间关账校验
     */
    public static String checkCloseBook(DynamicObject bill) {
        // Uses the bill's own acctorg, not the contract's org, to find the main book whose close
        // status is checked.
        DynamicObject acctOrg = bill.getDynamicObject("acctorg");
        long acctOrgId = acctOrg.getLong("id");
        DynamicObject mainBook = FaBizUtils.loadMainBookByOrgId(acctOrgId);
        // A true result from FaBizUtils.checkOrgBookCloseStatus means the current period is
        // closed, and the message is returned.
        boolean close = FaBizUtils.checkOrgBookCloseStatus(new DynamicObject[]{mainBook});
        if (close) {
            return ResManager.loadKDString("账簿当前期间已关账，不允许新增已关账期间的业务。",
                    "LeaseChangeBillValidator_71", "fi-fa-business");
        }
        return null;
    }

}

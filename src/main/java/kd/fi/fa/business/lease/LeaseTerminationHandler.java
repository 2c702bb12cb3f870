/*
 * Terminates a batch of lease contracts in one transaction while holding a lock taken over the
 * loaded contracts. Each contract is loaded once into contract4Save, and every step reads and
 * changes those same objects. The steps generate clear bills, create renewal contracts for expiry
 * terminations that have a renewal end date, reverse rent settlement for early terminations,
 * compute liability balances and termination fields, copy those balances into clear bill entries,
 * save the contracts, write termination records and blacklist later rent settlements. The order
 * matters: step 4 finds the clear bills made in step 1, step 5 reads the clear bill and balances
 * set in step 4, and step 8 uses the period map from step 7.
 */
package kd.fi.fa.business.lease;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.clear.ClearBillGenerateFacade;
import kd.fi.fa.business.enums.lease.InterestDetailSourceType;
import kd.fi.fa.business.enums.lease.LeaseContractBizStatus;
import kd.fi.fa.business.lease.convert.AbstractLeaseContractConverter;
import kd.fi.fa.business.lease.convert.LeaseContract2LeaseContractConverter;
import kd.fi.fa.business.lease.utils.LeaseUtil;
import kd.fi.fa.business.model.LeaseTerminationParam;
import kd.fi.fa.business.pclock.PcLockUtils;
import kd.fi.fa.business.pclock.inter.PcParentLock;
import kd.fi.fa.business.pclock.po.PcParentLockParameter;
import kd.fi.fa.business.utils.FaCommonUtils;
import kd.fi.fa.common.util.DateUtil;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.common.util.Tuple;
import kd.fi.fa.po.GenInterestDetailParamPo;

public class LeaseTerminationHandler {

    private static final Log logger = LogFactory.getLog(LeaseTerminationHandler.class);

    /**
     * One entry per contract to terminate. Each step looks its contract up in contract4Save and
     * calls methods on the result, so every contract id here must resolve to a loaded contract.
     */
    private final List<LeaseTerminationParam> params;

    /**
     * Contracts keyed by id. Steps 2 and 4 change these instances, and those changes reach the
     * database only through the save in step 6.
     */
    private final Map<Long, DynamicObject> contract4Save = new HashMap<>(16);

    /**
     * 构造器
     *
     * @param params 合同终止参数列表
     */
    public LeaseTerminationHandler(List<LeaseTerminationParam> params) {
        this.params = params;
    }

    /**
     * 处理合同终止逻辑
     */
    public void handle() {
        // Contracts must be loaded before locking, because the lock is built from the
        // contract4Save values.
        this.prepareContractDate();
        Collection<DynamicObject> collection = contract4Save.values();
        PcParentLockParameter parentLockParameter = null;
        try {
            //加锁
            parentLockParameter = LeaseTerminationPcLockServiceUtils.getPcLockTryLock(collection);
            // All the steps below run inside this transaction handle, including the direct SQL
            // batch update and the blacklist insert.
            TXHandle h = TX.required();
            Throwable e = null;
            try {
                try {
                    //1.生成清理单
                    this.generateClearBill();
                    //2.生成续租合同
                    this.generateRenewalContract();
                    //3.倒冲利息
                    this.generateReversalRentSettle();
                    //4.更新主合同基本信息
                    this.updateLeaseContractBaseInfo();
                    //5.更新清理单分录租赁负债原币余额/租赁负债余额/未确认融资费用
                    this.updateClearEntryBalanceInfo();
                    //6.保存主合同
                    OperationResult result = OperationServiceHelper.executeOperate("save",
                            "fa_lease_contract", contract4Save.values().toArray(new DynamicObject[0]), OperateOption.create());
                    // The contracts are saved only after balances, status, clear bill and renewal
                    // id have been set on them. Termination records follow this save.
                    FaCommonUtils.handleOperationResult(result);
                    //7.生成终止记录
                    Map<Long, Long> contractTermPeriodMap = this.generateTerminationRecords();
                    //8.处理拦截黑名单表（fa_lease_rent_settle租金结算记录,摊销期间>合同终止期间）
                    new LeaseRentSettleDapListService().addToBlacklist(contractTermPeriodMap);
                } catch (Throwable e1) {
                    // Marking rollback before rethrowing makes closing the handle undo every step,
                    // including the raw SQL updates.
                    h.markRollback();
                    logger.error("handle", e1);
                    throw e1;
                }
            } catch (Throwable e1) {
                // The exception is kept so that the finally block can tell whether closing the
                // handle is happening during a failure.
                e = e1;
                throw e1;
            } finally {
                if (h != null) {
                    if (e != null) {
                        try {
                            h.close();
                        } catch (Throwable e1) {
                            // A failure while closing is attached to the original exception as
                            // suppressed, so the original cause is not lost.
                            e.addSuppressed(e1);
                        }
                    } else {
                        // With no earlier failure, an exception from close propagates to the
                        // caller.
                        h.close();
                    }
                }
            }

        } catch (Exception e) {
            logger.error("PcLockOperationServiceHelper", e);
            // The exception is logged and rethrown unchanged; the finally block below still
            // releases the lock.
            throw e;
        } finally {
            // parentLockParameter is still null if getPcLockTryLock threw, so no unlock is
            // attempted for a lock that was never obtained.
            if (parentLockParameter != null) {
                // The unlock parameters are derived from the lock parameters, so the lock released
                // is the same one acquired above.
                PcParentLockParameter parentunLockParameter = LeaseTerminationPcLockServiceUtils.getPcParentUnLockParameter(parentLockParameter);
                PcParentLock pcParentUnLock = PcLockUtils.createParentLock(parentunLockParameter);
                pcParentUnLock.unlock();
            }
        }
    }

    /**
     * 更新清理单分录的 租赁负债原币余额/租赁负债余额/未确认融资费用
     */
    private void updateClearEntryBalanceInfo() {
        if ((contract4Save == null) || (contract4Save.isEmpty())) {
            return;
        }

        // Builds one parameter row per contract from the balances that step 4 set on it. Example:
        // original balance 1000 and balance 940 give an unconfirmed finance cost of 60.
        List<Object[]> paramList = new ArrayList<>(contract4Save.size());
        for (DynamicObject contract : contract4Save.values()) {
            // The clear bill reference is set on the contract in step 4, so this method must run
            // after updateLeaseContractBaseInfo.
            Long clearBillId = contract.getLong(Fa.id("clearbill"));

            BigDecimal leaseLiabOriBalance = contract.getBigDecimal("leaseliaboribalance");
            // Null balances are treated as zero, so the subtraction below cannot fail on a null.
            if (leaseLiabOriBalance == null) {
                leaseLiabOriBalance = new BigDecimal("0");
            }

            BigDecimal leaseLiabBalance = contract.getBigDecimal("leaseliabbalance");
            if (leaseLiabBalance == null) {
                leaseLiabBalance = new BigDecimal("0");
            }
            //未确认融资费用 = 租赁负债原币余额 - 租赁负债余额
            BigDecimal unConfirmBalance = leaseLiabOriBalance.subtract(leaseLiabBalance);

            //创建更新参数列表
            paramList.add(new Object[]{leaseLiabOriBalance, leaseLiabBalance, unConfirmBalance, clearBillId});
        }

        // Parameter order matches the placeholders, with the clear bill id last for the WHERE fid
        // condition. Every entry row with that fid gets the same three values, written directly to
        // the table rather than through the contract save.
        DB.executeBatch(DBRoute.of("fa"),
                "update t_fa_clrbillentry_d set fleasedebtorigin = ?,fleasedebtpresent = ?,fnoconfirmfincost = ? where fid = ?;",
                paramList);
    }

    /**
     * 预备合同基本数据
     */
    private void prepareContractDate() {
        // Contract ids are collected in params order. Any id that loads no contract is simply
        // missing from contract4Save.
        Object[] contractIds = params.stream().map(LeaseTerminationParam::getContractId).toArray();
        DynamicObject[] contracts = BusinessDataServiceHelper.load(contractIds,
                EntityMetadataCache.getDataEntityType("fa_lease_contract"));
        //合同放入contract4Save中
        Stream.of(contracts).forEach(v -> {
            // Keyed by id, so a contract id repeated in params leaves a single shared entry.
            DynamicObject previous = contract4Save.put(v.getLong("id"), v);
        });
    }

    /**
     * 1.生成清理单
     */
    private void generateClearBill() {
        for (LeaseTerminationParam param : params) {
            long contractId = param.getContractId();
            DynamicObject leaseContract = contract4Save.get(contractId);
            // 豁免合同不生成清理单
            boolean isExempt = leaseContract.getBoolean("isexempt");
            // Exempt contracts get no clear bill, and later steps find no clear bill for them.
            if (isExempt) {
                continue;
            }

            Date leaseTerminationDate = param.getTerminationDate();
            long changeModeId = param.getChangeModeId();
            // One clear bill is generated per non-exempt contract, using that contract's change
            // mode and termination date.
            new ClearBillGenerateFacade().generateClearBillByLease(contractId, changeModeId, leaseTerminationDate);
        }
    }

    /**
     * 2.生成续租合同
     */
    private void generateRenewalContract() {
        // Maps each source contract id to its renewal end date; the converter reads this to build
        // the renewal contracts.
        Map<Object, Date> contractDateMap = new HashMap<>(params.size());
        for (LeaseTerminationParam param : params) {
            long contractId = param.getContractId();
            DynamicObject leaseContract = contract4Save.get(contractId);
            Date leaseEndDate = leaseContract.getDate("leaseenddate");
            Date leaseTerminationDate = param.getTerminationDate();
            boolean isExpiration = LeaseUtil.isExpirationTermination(leaseEndDate, leaseTerminationDate);
            // 若不是到期终止则进行下一轮循环
            if (!isExpiration) {
                continue;
            }

            // 若是到期终止且续租结束日期不为空则生成续租合同
            Date renewalEndDate = param.getRenewalEndDate();
            // An expiry termination without a renewal end date produces no renewal contract.
            if (renewalEndDate != null) {
                contractDateMap.put(contractId, renewalEndDate);
            }
        }

        if (contractDateMap.isEmpty()) {
            return;
        }

        AbstractLeaseContractConverter converter = new LeaseContract2LeaseContractConverter(contractDateMap);
        LeaseContractGenerator generator = new LeaseContractGenerator(converter);
        // 生成续租合同
        List<DynamicObject> newContractList = generator.generate(true);
        // 回写源合同
        writeBackSrcContract(newContractList);
        // The save4Renewal variable is attached only to this save of the new renewal contracts,
        // not to the main contract save in step 6.
        OperateOption option = OperateOption.create();
        option.setVariableValue("save4Renewal", "true");
        OperationResult result = OperationServiceHelper.executeOperate("save",
                "fa_lease_contract", newContractList.toArray(new DynamicObject[0]), option);
        FaCommonUtils.handleOperationResult(result);
    }

    /**
     * 3.倒冲利息
     */
    private void generateReversalRentSettle() {
        Set<Object> contractIds = params.stream().map(LeaseTerminationParam::getContractId).collect(Collectors.toSet());
        QFilter rentSettleFilter = new QFilter("leasecontract", "in", contractIds);
        // Only the contract column is queried, just to learn which contracts have at least one
        // rent settlement record.
        DataSet rentSettleDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "fa_lease_rent_settle", "leasecontract", rentSettleFilter.toArray(), null);
        Set<Long> hasRentSettleContractIds = new HashSet<>(contractIds.size());
        try {
            for (Row row : rentSettleDataSet) {
                Long contractId = row.getLong("leasecontract");
                hasRentSettleContractIds.add(contractId);
            }
        } finally {
            rentSettleDataSet.close();
        }

        List<GenInterestDetailParamPo> paramPos = new ArrayList<>(params.size());
        for (LeaseTerminationParam param : params) {
            long contractId = param.getContractId();
            // 没有租金结算记录的合同无需倒冲
            if (!hasRentSettleContractIds.contains(contractId)) {
                continue;
            }

            DynamicObject leaseContract = contract4Save.get(contractId);
            Date leaseEndDate = leaseContract.getDate("leaseenddate");

            Date leaseTerminationDate = param.getTerminationDate();
            boolean isExpiration = LeaseUtil.isExpirationTermination(leaseEndDate, leaseTerminationDate);
            // 仅非到期终止需要倒冲
            if (!isExpiration) {
                // Only early terminations (not expiry) of contracts with rent settlement are
                // reversed, each using its own termination date.
                paramPos.add(new GenInterestDetailParamPo(contractId).buildTerminationDate(leaseTerminationDate));
            }
        }

        if (!paramPos.isEmpty()) {
            // A single reverse call handles all the selected contracts.
            new RentSettleGenerator(paramPos).reverse();
        }
    }

    /**
     * 4.更新主合同基本信息
     */
    private void updateLeaseContractBaseInfo() {
        // Balances come from interest details only for early, non-exempt contracts; others are
        // absent from the map.
        Map<Long, Tuple<BigDecimal, BigDecimal>> balanceMap = this.getLeaseLiabBalance();
        Set<Object> contractIds = params.stream().map(LeaseTerminationParam::getContractId).collect(Collectors.toSet());
        QFilter clearBillFilter = new QFilter("srcbill", "in", contractIds);
        // Clear bills whose source bill is one of these contracts, keyed by primary key, with only
        // srcbill loaded.
        Map<Object, DynamicObject> clearBillMap = BusinessDataServiceHelper.loadFromCache("fa_clearbill",
                "srcbill", clearBillFilter.toArray());
        // Re-keyed by source contract id. Collectors.toMap throws IllegalStateException if two
        // clear bills share one srcbill, so each contract may have at most one.
        Map<Long, DynamicObject> contractClearMap = clearBillMap.values().stream()
                .collect(Collectors.toMap(v -> v.getLong("srcbill"), v -> v));
        for (LeaseTerminationParam param : params) {
            long contractId = param.getContractId();
            DynamicObject leaseContract = contract4Save.get(contractId);
            Date leaseTerminationDate = param.getTerminationDate();
            leaseContract.set("bizstatus", LeaseContractBizStatus.B.name());
            leaseContract.set("leaseterminationdate", leaseTerminationDate);
            // Exempt contracts have no clear bill here, so their clearbill is set to null.
            leaseContract.set("clearbill", contractClearMap.get(contractId));
            // Expiry and exempt contracts keep the balances already on the contract.
            if (balanceMap.containsKey(contractId)) {
                Tuple<BigDecimal, BigDecimal> tuple = balanceMap.get(contractId);
                leaseContract.set("leaseliaboribalance", tuple.item1);
                leaseContract.set("leaseliabbalance", tuple.item2);
            }
        }
    }

    /**
     * 回写源合同
     *
     * @param newContract 续租合同
     */
    private void writeBackSrcContract(List<DynamicObject> newContract) {
        for (DynamicObject dyn : newContract) {
            DynamicObject srcContract = dyn.getDynamicObject("srccontract");
            // A renewal contract without a source reference is logged and skipped.
            if (srcContract == null) {
                logger.info(String.format("renewal contract【%s】: srcContract is null。", dyn.getPkValue()));
                continue;
            }
            long srcContractId = srcContract.getLong("id");
            // Switched to the instance held in contract4Save so that renewalcontractid is set on
            // the object that step 6 saves. The source must be among the contracts being
            // terminated.
            srcContract = contract4Save.get(srcContractId);
            srcContract.set("renewalcontractid", dyn.getPkValue());
        }
    }

    /**
     * 获取租赁负债余额
     *
     * @return 合同ID 与 租赁负债原币余额/租赁负债余额映射
     */
    private Map<Long, Tuple<BigDecimal, BigDecimal>> getLeaseLiabBalance() {
        // 到期终止或豁免合同不计算，沿用合同上的余额
        // 其余按照利息明细表计算
        Map<Long, Date> terminationDateMap = new HashMap<>(params.size());
        for (LeaseTerminationParam param : params) {
            long contractId = param.getContractId();
            DynamicObject leaseContract = contract4Save.get(contractId);
            Date leaseEndDate = leaseContract.getDate("leaseenddate");
            Date terminationDate = param.getTerminationDate();
            boolean isExpiration = LeaseUtil.isExpirationTermination(leaseEndDate, terminationDate);
            boolean isExempt = leaseContract.getBoolean("isexempt");
            // Early, non-exempt contracts are the only ones recomputed, keyed by contract id with
            // their termination date.
            if ((!isExpiration) && (!isExempt)) {
                // 只有非到期且非豁免的合同才需查询利息明细表
                terminationDateMap.put(contractId, terminationDate);
            }
        }

        Map<Long, Tuple<BigDecimal, BigDecimal>> balanceMap = new HashMap<>(terminationDateMap.size());
        if (terminationDateMap.isEmpty()) {
            return balanceMap;
        }

        QFilter interestDetailFilter = new QFilter("leasecontract", "in", terminationDateMap.keySet());
        String selectFields = Fa.comma("leasecontract",
                Fa.dot("detailentry", "date"),
                Fa.dot("detailentry", "leaseliabint"),
                Fa.dot("detailentry", "endbalance"),
                Fa.dot("detailentry", "beginbalance"),
                Fa.dot("detailentry", "sourcetype"),
                Fa.dot("detailentry", "latestdata"));
        // If one contract has several interest detail documents, the last one processed overwrites
        // its entry in balanceMap.
        DynamicObject[] interestDetails = BusinessDataServiceHelper.load("fa_interest_detail",
                selectFields, interestDetailFilter.toArray());
        for (DynamicObject detail : interestDetails) {
            DynamicObject leaseContract = detail.getDynamicObject("leasecontract");
            Date terminationDate = terminationDateMap.get(leaseContract.getLong("id"));

            // Both balances start at zero, so a contract with no qualifying entry rows ends up
            // with zero balances.
            BigDecimal leaseLiabOriBalance = BigDecimal.ZERO;
            BigDecimal leaseLiabBalance = BigDecimal.ZERO;
            DynamicObjectCollection detailEntry = detail.getDynamicObjectCollection("detailentry");
            // Rows dated before termination, rows with source type B and rows not flagged
            // latestdata are skipped. The same-day row overwrites both totals while later rows add
            // interest, so the sum is correct only if the same-day row comes first in entry order.
            // Example: termination-day row with begin balance 1000 and interest 5, followed by
            // later rows with interest 4 and 3, gives original balance 1012 and balance 1000.
            for (DynamicObject row : detailEntry) {
                Date date = row.getDate("date");
                // 早于合同终止日期的明细跳过
                if (DateUtil.compareDate(date, terminationDate) < 0) {
                    continue;
                }

                String sourceType = row.getString("sourcetype");
                if (InterestDetailSourceType.B.name().equals(sourceType)) {
                    // 跳过来源类型为B的明细
                    continue;
                }

                // 非最新一条数据不需要
                boolean latestData = row.getBoolean("latestdata");
                if (!latestData) {
                    continue;
                }

                if (DateUtil.isSameDay(date, terminationDate)) {
                    // 等于合同终止日期的明细：余额取期初余额，原币余额取期初余额加当期利息
                    BigDecimal beginBalance = row.getBigDecimal("beginbalance");
                    // The same-day row sets the original balance to its begin balance plus that
                    // period's interest, discarding anything added before it.
                    leaseLiabOriBalance = beginBalance.add(row.getBigDecimal("leaseliabint"));
                    leaseLiabBalance = beginBalance;
                } else {
                    // 晚于合同终止日期的明细：累加租赁负债利息到原币余额
                    BigDecimal leaseLiabInt = row.getBigDecimal("leaseliabint");
                    leaseLiabOriBalance = leaseLiabOriBalance.add(leaseLiabInt);
                }
            }

            // 将计算完成的租赁负债原币余额/余额放入返回值
            balanceMap.put(leaseContract.getLong("id"),
                    new Tuple<>(leaseLiabOriBalance, leaseLiabBalance));
        }
        return balanceMap;
    }

    /**
     * 生成合同终止记录
     *
     * @return 合同ID 与 摊销期间ID映射
     */
    private Map<Long, Long> generateTerminationRecords() {
        List<DynamicObject> termRecordsList = new ArrayList<>(params.size());
        Collection<DynamicObject> contracts = contract4Save.values();
        // Collects each contract's org id to look up that org's lease init record.
        Set<Long> orgIdSet = contracts.stream().map(v -> v.getLong(Fa.id("org"))).collect(Collectors.toSet());

        QFilter leaseInitFilter = new QFilter("org", "in", orgIdSet);
        String selectFields = Fa.comma("org", "curperiod", "periodtype");
        Map<Object, DynamicObject> leaseInitMap = BusinessDataServiceHelper.loadFromCache("fa_lease_init",
                selectFields, leaseInitFilter.toArray());
        // Re-keyed by org id; toMap throws if one org has two init records, and every contract's
        // org must have one with a current period.
        leaseInitMap = leaseInitMap.values().stream().collect(Collectors.toMap(v -> v.getLong(Fa.id("org")),
                v -> v));

        // 当前操作人员
        Long curUserId = RequestContext.get().getCurrUserId();
        // 终止操作时间
        Date termOperationDate = new Date();
        for (LeaseTerminationParam param : params) {
            long contractId = param.getContractId();
            DynamicObject contract = contract4Save.get(contractId);
            long orgId = contract.getLong(Fa.id("org"));
            DynamicObject leaseInit = leaseInitMap.get(orgId);
            DynamicObject curPeriod = leaseInit.getDynamicObject("curperiod");
            Date beginDate = curPeriod.getDate("begindate");
            Date endDate = curPeriod.getDate("enddate");
            Date terminationDate = param.getTerminationDate();
            Date amortizationDate;
            // Example: with a current period running from its first to its last day, a termination
            // date inside that range becomes the amortization date; a date before or after it
            // falls back to the period's begin date.
            if ((DateUtil.compareShortDate(terminationDate, beginDate) >= 0 && DateUtil.compareShortDate(terminationDate, endDate) <= 0)) {
                amortizationDate = terminationDate;
            } else {
                amortizationDate = beginDate;
            }

            DynamicObject termRecord = BusinessDataServiceHelper.newDynamicObject("fa_lease_term_records");
            termRecord.set(Fa.id("leasecontract"), contractId);
            termRecord.set("leaseterminationdate", terminationDate);
            termRecord.set(Fa.id("changemode"), param.getChangeModeId());
            termRecord.set("renewalenddate", param.getRenewalEndDate());
            termRecord.set("amortizationdate", amortizationDate);
            // The amortization period is always the org's current period, whatever the termination
            // date.
            termRecord.set("amortizationperiod", curPeriod);
            termRecord.set(Fa.id("termoperuser"), curUserId);
            termRecord.set("termoperdate", termOperationDate);
            // A new record starts as not undone, with the undo user and undo date cleared.
            termRecord.set("undotermination", Boolean.FALSE);
            termRecord.set("undotermoperuser", null);
            termRecord.set("undotermoperdate", null);
            termRecordsList.add(termRecord);
        }

        // Records are saved first, then mapped by contract id to the current period id.
        // Collectors.toMap throws on a contract id repeated in params, and the rent settlement
        // bill status is set to D for the mapped contracts.
        SaveServiceHelper.save(termRecordsList.toArray(new DynamicObject[0]));
        //1.记录 合同ID -> 摊销期间ID
        Map<Long, Long> termRecordsMap = termRecordsList.stream().collect(Collectors.toMap(
                v -> v.getLong(Fa.id("leasecontract")),
                v -> v.getLong(Fa.id("amortizationperiod"))));
        //2.更新租金结算单状态为D
        LeaseUtil.updateRentSettleBillStatus(termRecordsMap, "D");
        // The caller passes this map to the blacklist service, which keeps rent settlements whose
        // amortization period id is greater than the current period id mapped to their contract.
        return termRecordsMap;
    }
}

/*
 * Computes the figures for a partial termination of a lease contract. checkTerInfo is the entry
 * point and fills a termination bill in place. It calls calcTerCardInfo, which turns the contract
 * into clear-bill detail data, builds an in-memory fa_clearbill per detail through buildClearBill,
 * setHead and setEntry with amounts scaled by the proportion, and reads back the rounded amounts.
 * It also calls calcTerLeaseInfo, which sums interest-detail rows from the effective date onward
 * and scales the totals. getTerClearBaseInfo separately derives the clear quantity, and
 * transPrecisionProcessing picks its rounding mode from the unit.
 */
package kd.fi.fa.business.lease.partter;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.clear.ClearBillGenerateFacade;
import kd.fi.fa.business.clear.convertor.LeaseContract2ClearBillConvertor;
import kd.fi.fa.business.clear.data.ClearBillDetailData;
import kd.fi.fa.business.constants.FaClearSourceEnum;
import kd.fi.fa.business.dao.factory.FaBillDaoFactory;
import kd.fi.fa.common.util.DateUtil;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.common.util.FaCurrencyUtil;

public class LeasePartTerCalculator {

    /**
     * Returns null when the convertor yields no detail data. One shared result object is
     * overwritten for each detail row. With several asset books or rows, only the last row's
     * quantity, real quantity and unit remain.
     */
    public static TerClearBaseInfo getTerClearBaseInfo(DynamicObject leaseContract, BigDecimal proportion){
        LeaseContract2ClearBillConvertor convertor = new LeaseContract2ClearBillConvertor(0L,null);
        Map<Object, List<ClearBillDetailData>> detailData = convertor.getDetailData(leaseContract);
        if(detailData.size() == 0){
            // 单据源数据为空
            return null;
        }
        TerClearBaseInfo terClearBaseInfo = new TerClearBaseInfo();
        for(Map.Entry<Object, List<ClearBillDetailData>> entry:detailData.entrySet()) {
            List<ClearBillDetailData> details = entry.getValue();
            for (ClearBillDetailData clearBillDetailData : details) {
                //获取单据详情数据
                //计算清理数量
                BigDecimal clearQty;
                // A detail quantity of exactly 1 always gives a clear quantity of 1, whatever the
                // proportion.
                if(clearBillDetailData.getClearQty().compareTo(BigDecimal.ONE)==0){
                    // 如果固定资产卡片的处置数量为1 ，则清理数量尊崇与卡片处置数量结果
                    clearQty=BigDecimal.ONE;
                }else{
                    DynamicObject unit = leaseContract.getDynamicObject("unit");
                    int precision = unit.getInt("precision");
                    String precisionAccount = unit.getString("precisionaccount");
                    // Any other quantity is scaled and rounded to the unit's precision, using the
                    // mode chosen from precisionaccount. For example, quantity 10 with proportion
                    // 0.25 at precision 0 gives 2.5. That becomes 3 under half-up (codes "1", "4"
                    // or unknown) and 2 under round-down (code "2"). The contract's unit must be
                    // set.
                    clearQty = clearBillDetailData.getClearQty().multiply(proportion).setScale(precision,transPrecisionProcessing(precisionAccount));
                    // A result that rounds to zero is raised to 1, so this branch never yields 0.
                    // For example, 3 × 0.1 = 0.3 at precision 0 with half-up rounds to 0 and
                    // becomes 1.
                    if(clearQty.compareTo(BigDecimal.ZERO)==0){
                        clearQty=BigDecimal.ONE;
                    }
                }
                terClearBaseInfo.setClearQty(clearQty);

                // realQty keeps the unscaled quantity from the detail data, next to the scaled
                // clearQty.
                terClearBaseInfo.setRealQty(clearBillDetailData.getClearQty());
                //单位
                terClearBaseInfo.setUnit(clearBillDetailData.getMeasureunit());
            }
        }
        return terClearBaseInfo;
    }
    /**
     * 计算卡片金额信息
     * @param proportion        本次终止占比
     * @param leaseContract     租赁合同
     * @param amortizationPeriodId 摊销会计期间Id
     * @param effectiveDate     开始生效日期（实际终止日）
     * @return
     */
    public static TerClearAmountInfo calcTerCardInfo(BigDecimal proportion, DynamicObject leaseContract, long amortizationPeriodId,
                                                      Date effectiveDate) {
        LeaseContract2ClearBillConvertor convertor = new LeaseContract2ClearBillConvertor(0L,null);
        Map<Object, List<ClearBillDetailData>> detailData = convertor.getDetailData(leaseContract);
        if(detailData.size() == 0){
            // 单据源数据为空
            return null;
        }

        // One result object is overwritten for every detail, so only the last detail row's amounts
        // are returned.
        TerClearAmountInfo terClearAmountInfo = new TerClearAmountInfo();
        DynamicObject currency = leaseContract.getDynamicObject("currency");
        // The contract's org must be set, because its id becomes the clear bill's org.
        long orgId = leaseContract.getDynamicObject("org").getLong("id");
        for(Map.Entry<Object, List<ClearBillDetailData>> entry:detailData.entrySet()){
            Object assetBookId = entry.getKey();
            List<ClearBillDetailData> details = entry.getValue();
            for(ClearBillDetailData clearBillDetailData:details){
                //构造清理单
                DynamicObject clearBill = buildClearBill(clearBillDetailData, orgId, amortizationPeriodId, assetBookId, currency, proportion, effectiveDate);
                ClearBillGenerateFacade facade = new ClearBillGenerateFacade();
                // resetBeforeSave runs on the built bill, with false, before any amount is read.
                // setEntry never sets addupdepre or netamount, so the values read for those two
                // come from this call or from the new entry row.
                facade.resetBeforeSave(clearBill,false);
                //判断字段 需要基准币的
                DynamicObjectCollection detailEntry = clearBill.getDynamicObjectCollection("detail_entry");
                // setEntry adds exactly one row, so index 0 is that row.
                DynamicObject detailEntryRow = detailEntry.get(0);

                // Each amount is rounded again to the contract currency's amount precision before
                // it is stored in the result.
                BigDecimal clrAssetValue = FaCurrencyUtil.parseByCurAmtPrecision(currency,detailEntryRow.getBigDecimal("assetvalue"));
                terClearAmountInfo.setClrAssetValue(clrAssetValue);

                BigDecimal clrAddUpDepre = FaCurrencyUtil.parseByCurAmtPrecision(currency,detailEntryRow.getBigDecimal("addupdepre"));
                terClearAmountInfo.setClrAddUpDepre(clrAddUpDepre);

                BigDecimal clrDecVal = FaCurrencyUtil.parseByCurAmtPrecision(currency,detailEntryRow.getBigDecimal("decval"));
                terClearAmountInfo.setClrDecVal(clrDecVal);

                BigDecimal clrNetAmount = FaCurrencyUtil.parseByCurAmtPrecision(currency,detailEntryRow.getBigDecimal("netamount"));
                terClearAmountInfo.setClrNetAmount(clrNetAmount);

                BigDecimal clrPreresidualval = FaCurrencyUtil.parseByCurAmtPrecision(currency,detailEntryRow.getBigDecimal("preresidualval"));
                terClearAmountInfo.setClrPreresidualval(clrPreresidualval);
            }

        }


        return terClearAmountInfo;
    }

    /**
     * 根据数据源足记输出清理单
     * @param clearBillDetailData
     * @param orgId
     * @param periodId
     * @param assetBookId
     * @param currency
     * @param proportion
     * @param effectiveDate
     * @return
     */
    private static DynamicObject buildClearBill(ClearBillDetailData clearBillDetailData, long orgId, long periodId, Object assetBookId,
                                                 DynamicObject currency, BigDecimal proportion, Date effectiveDate) {
        // Creates an empty fa_clearbill object. Within this class the bill is only filled and
        // read, never saved.
        DynamicObject clearBill = BusinessDataServiceHelper.newDynamicObject("fa_clearbill");
        // 构造清理单抬头
        setHead(clearBill, orgId, periodId);
        // 构造清理单单据体
        setEntry(clearBill, clearBillDetailData, assetBookId, currency, proportion, effectiveDate);
        return clearBill;
    }

    private static void setHead(DynamicObject clearBill, long orgId, long periodId) {
        // The clear source is set to lease partial termination. Org and period are loaded by id
        // through FaBillDaoFactory, and the bill number is a fixed literal.
        clearBill.set("clearsource", FaClearSourceEnum.LEASE_PARTTERMINATION.name());
        clearBill.set("org", FaBillDaoFactory.getInstance("bos_org").queryOne(orgId));
        clearBill.set("clearperiod", FaBillDaoFactory.getInstance("bd_period").queryOne(periodId));
        clearBill.set("billno", "LeasePartTerCalcClrInfo");
    }

    private static void setEntry(DynamicObject clearBill, ClearBillDetailData clearBillDetailData,
                                 Object assetBookId, DynamicObject currency, BigDecimal proportion, Date effectiveDate) {
        DynamicObjectCollection clearEntry = clearBill.getDynamicObjectCollection("detail_entry");

        // 构造动态对象类型
        MainEntityType leaseContractType = EntityMetadataCache.getDataEntityType("fa_clearbill");
        // The row type comes from the detail_entry property of the fa_clearbill metadata, so the
        // new row matches the collection's item type.
        DynamicObjectType clearEntryType = ((EntryProp) leaseContractType.getProperty("detail_entry"))
                .getDynamicCollectionItemPropertyType();
        DynamicObject clearEntryRow = new DynamicObject(clearEntryType);

        //财务卡片
        String finSelectFields = Fa.comma("assetbook", "id", "depreuse", "number",
                "originalval", "decval", "preresidualval", "netamount");
        QFilter[] finFilters = new QFilter[]{new QFilter("id", "=", clearBillDetailData.getFinCardID())};
        // The financial card is loaded from cache with only the listed fields, filtered by the
        // detail's financial card id.
        DynamicObject finCard = BusinessDataServiceHelper.loadSingleFromCache("fa_card_fin_base", finSelectFields, finFilters);
        clearEntryRow.set("fincard", finCard);

        //基准货币
        clearEntryRow.set("basecurrency", currency);

        //处置比例
        clearEntryRow.set("clearrate", proportion);

        //实物卡片
        QFilter realCardFilter = new QFilter("id", "=", clearBillDetailData.getRealCardID());
        // Only the number field of the real card is loaded.
        DynamicObject realCard = BusinessDataServiceHelper.loadSingleFromCache("fa_card_real_base", "number", new QFilter[]{realCardFilter});
        clearEntryRow.set("realcard", realCard);

        //资产原值
        BigDecimal originalVal = clearBillDetailData.getOriginalVal();
        // Each amount is the detail value times the proportion, rounded to the currency's amount
        // precision. For example, an original value of 12000 with proportion 0.25 gives 3000.
        // getOriginalVal, getDecVal and getPreresidualval must be non-null, or the multiply call
        // throws.
        clearEntryRow.set("assetvalue", FaCurrencyUtil.parseByCurAmtPrecision(currency, originalVal.multiply(proportion)));

        //累计减值
        BigDecimal decVal = clearBillDetailData.getDecVal();
        clearEntryRow.set("decval", FaCurrencyUtil.parseByCurAmtPrecision(currency, decVal.multiply(proportion)));
        //是否全部清理、清理时间
        clearEntryRow.set("isclearall", Boolean.FALSE);
        // isclearall is false to mark a partial clear, and the business date is the effective
        // date.
        clearEntryRow.set("bizdate", effectiveDate);
        //预计净残值
        BigDecimal preresidualval = clearBillDetailData.getPreresidualval();
        clearEntryRow.set("preresidualval", FaCurrencyUtil.parseByCurAmtPrecision(currency, preresidualval.multiply(proportion)));

        //返回动态对象
        clearEntry.add(clearEntryRow);
    }

    /**
     * Maps a precisionaccount code to a BigDecimal rounding constant. "2" gives round-down, "3"
     * gives round-up, and "1", "4" or any other code gives half-up. A null code throws
     * NullPointerException in the string switch.
     */
    public static int transPrecisionProcessing(String precisionAccount) {
        switch (precisionAccount) {
            case "2":
                return BigDecimal.ROUND_DOWN;
            case "3":
                return BigDecimal.ROUND_UP;
            case "1":
            case "4":
            default:
                return BigDecimal.ROUND_HALF_UP;
        }
    }

    /**
     * Returns null when no interest rows match. The query returns flat rows, one per entry row,
     * for this contract's interest details dated on or after the effective date and flagged
     * latestdata. Fields are addressed by their dotted names.
     */
    public static TerLeaseInfo calcTerLeaseInfo(BigDecimal proportion, DynamicObject leaseContract, Date effectiveDate) {
        //查找利息单合同维度中的有效（最新版本）数据
        String detailEntryDate = Fa.dot("detailentry", "date");
        String detailEntryBeginBalance = Fa.dot("detailentry", "beginbalance");
        String detailEntryLeaseLiabPay = Fa.dot("detailentry", "leaseliabpay");
        String detailEntryLeaseLiabInt = Fa.dot("detailentry", "leaseliabint");
        String selectFields = Fa.comma(
                "currency",
                detailEntryDate,
                detailEntryBeginBalance,
                detailEntryLeaseLiabPay,
                detailEntryLeaseLiabInt
        );
        QFilter leaseContractIdFilter = new QFilter("leasecontract", "=", leaseContract.getLong("id"));
        QFilter effectiveDateFilter  = new QFilter(detailEntryDate, ">=", effectiveDate);
        String latestData = Fa.dot("detailentry", "latestdata");
        QFilter latestDataFilter = new QFilter(latestData, "=", true);
        // 查询利息单明细
        DynamicObjectCollection interestDetails = QueryServiceHelper.query("fa_interest_detail", selectFields,
                new QFilter[]{leaseContractIdFilter, effectiveDateFilter, latestDataFilter});
        if(CollectionUtils.isEmpty(interestDetails)){
            return null;
        }
        // The currency of the first returned row is used to round all three scaled amounts.
        Long currencyId = interestDetails.get(0).getLong("currency");
        DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache(currencyId, "bd_currency");

        // 原币币种金额
        BigDecimal beginBalance = null;
        BigDecimal leaseDebtOriginBal = BigDecimal.ZERO;
        BigDecimal noConfirmFinCostBal = BigDecimal.ZERO;
        for (DynamicObject row : interestDetails) {
            Date date = row.getDate(detailEntryDate);
            // 租赁负债期初余额 取当日期初余额
            if (beginBalance == null && DateUtil.compareDate(date, effectiveDate) == 0) {
                beginBalance = row.getBigDecimal(detailEntryBeginBalance);
            }
            // 早于生效日期的跳过
            if (DateUtil.compareDate(date, effectiveDate) < 0) {
                continue;
            }
            // Payments and interest are summed over every row from the effective date on. For
            // example, rows paying 500 and 500 with interest 30 and 20 give balances of 1000 and
            // 50. Proportion 0.4 then yields 400 and 20.
            leaseDebtOriginBal = leaseDebtOriginBal.add(row.getBigDecimal(detailEntryLeaseLiabPay));
            noConfirmFinCostBal = noConfirmFinCostBal.add(row.getBigDecimal(detailEntryLeaseLiabInt));
        }
        // 计算租赁个别信息
        TerLeaseInfo terLeaseInfo = new TerLeaseInfo();
        // 本次终止支付租赁款项（原币）
        terLeaseInfo.setLeaseDebtOriginBal(leaseDebtOriginBal);
        // Each *Bal field holds the unscaled total. Its companion field holds the
        // proportion-scaled amount, rounded to the currency precision.
        BigDecimal leaseDebtOrigin = FaCurrencyUtil.parseByCurAmtPrecision(currency, leaseDebtOriginBal.multiply(proportion));
        terLeaseInfo.setLeaseDebtOrigin(leaseDebtOrigin);
        // 本次终止租赁负债成本金额（原币）租赁负债期初余额
        beginBalance = beginBalance == null ? BigDecimal.ZERO : beginBalance;
        terLeaseInfo.setLeaseDebtPresentBal(beginBalance);
        BigDecimal leaseDebtPresent = FaCurrencyUtil.parseByCurAmtPrecision(currency, beginBalance.multiply(proportion));
        terLeaseInfo.setLeaseDebtPresent(leaseDebtPresent);
        // 本次终止未确认融资费用金额(原币）
        terLeaseInfo.setNoConfirmFinCostBal(noConfirmFinCostBal);
        BigDecimal noConfirmFinCost = FaCurrencyUtil.parseByCurAmtPrecision(currency, noConfirmFinCostBal.multiply(proportion));
        terLeaseInfo.setNoConfirmFinCost(noConfirmFinCost);

        return terLeaseInfo;
    }

    /**
     * Fills the bill's amounts in place. A missing proportion is treated as zero, and a zero
     * proportion skips both calculations.
     */
    public static void checkTerInfo(DynamicObject bill) {
        DynamicObject leaseContract = bill.getDynamicObject("leasecontract");
        BigDecimal proportion = bill.getBigDecimal("proportion");
        if (proportion == null) {
            proportion = BigDecimal.ZERO;
        }
        boolean proportionValid = proportion.compareTo(BigDecimal.ZERO) != 0;
        Date effectiveDate = bill.getDate("effectivedate");

        if (leaseContract != null && proportionValid) {
            // 计算卡片金额
            Object amortizationPeriodObj = bill.get("amortizationperiod");
            long amortizationPeriod ;
            // amortizationperiod may hold either the loaded period object or a bare id, so both
            // forms are read.
            if(amortizationPeriodObj!=null && amortizationPeriodObj instanceof DynamicObject){
                amortizationPeriod =((DynamicObject) amortizationPeriodObj).getLong("id");
            }else{
                amortizationPeriod = bill.getLong("amortizationperiod");
            }

            TerClearAmountInfo terClearAmountInfo = calcTerCardInfo(proportion, leaseContract,amortizationPeriod , effectiveDate);
            // The card amounts are overwritten on every call in which calcTerCardInfo returns a
            // result.
            if(terClearAmountInfo != null){
                bill.set("clrassetvalue", terClearAmountInfo.getClrAssetValue());
                bill.set("clraddupdepre", terClearAmountInfo.getClrAddUpDepre());
                bill.set("clrdecval", terClearAmountInfo.getClrDecVal());
                bill.set("clrnetamount", terClearAmountInfo.getClrNetAmount());
                bill.set("clrpreresidualval", terClearAmountInfo.getClrPreresidualval());
            }

        }
        // 计算租赁负债金额
        BigDecimal leaseDebtOrigin = bill.getBigDecimal("leasedebtorigin");
        boolean leaseDebtOriginEmpty = leaseDebtOrigin == null || leaseDebtOrigin.compareTo(BigDecimal.ZERO) == 0;
        BigDecimal leaseDebtPresent = bill.getBigDecimal("leasedebtpresent");
        boolean leaseDebtPresentEmpty = leaseDebtPresent == null || leaseDebtPresent.compareTo(BigDecimal.ZERO) == 0;
        BigDecimal leaseDebtNoConfirmFinCost = bill.getBigDecimal("noconfirmfincost");
        boolean leaseDebtNoConfirmFinCostEmpty = leaseDebtNoConfirmFinCost == null || leaseDebtNoConfirmFinCost.compareTo(BigDecimal.ZERO) == 0;
        boolean allLeaseDebtEmpty = leaseDebtOriginEmpty && leaseDebtPresentEmpty && leaseDebtNoConfirmFinCostEmpty;
        // Lease debt amounts are recalculated only when leasedebtorigin, leasedebtpresent and
        // noconfirmfincost are all null or zero, so values already on the bill are kept. For
        // example, if leasedebtorigin already holds 400, nothing is recalculated. This step also
        // needs an effective date.
        if (proportionValid && leaseContract != null  && effectiveDate !=null && allLeaseDebtEmpty) {
            TerLeaseInfo terLeaseInfo = calcTerLeaseInfo(proportion, leaseContract, effectiveDate);
            if(terLeaseInfo != null){
                bill.set("leasedebtorigin", terLeaseInfo.getLeaseDebtOrigin());
                bill.set("leasedebtpresent", terLeaseInfo.getLeaseDebtPresent());
                bill.set("noconfirmfincost", terLeaseInfo.getNoConfirmFinCost());
                bill.set("leasedebtoriginbal", terLeaseInfo.getLeaseDebtOriginBal());
                bill.set("leasedebtpresentbal", terLeaseInfo.getLeaseDebtPresentBal());
                bill.set("noconfirmfincostbal", terLeaseInfo.getNoConfirmFinCostBal());
            }

        }
    }

}

/*
 * Builds the disposal record for a partial termination of a lease contract, always for the single
 * real card created from that contract. The head takes its org, change mode and dates from the
 * termination bill, with the amortization date and period as the clear date and period. For
 * details, the real card is found by the contract id, and its valid finance cards come from
 * queryFinCards and are grouped by asset book. Each finance card becomes one detail line. The
 * amounts on that line come from the termination bill, not from the card. The card's own
 * lease-debt figures are kept only in a JSON snapshot next to the bill's balances.
 */
package kd.fi.fa.business.clear.convertor;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.BillStatus;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.business.clear.data.ClearBillData;
import kd.fi.fa.business.clear.data.ClearBillDetailData;
import kd.fi.fa.business.clear.data.ClearBillHeadData;
import kd.fi.fa.business.constants.FaClearSourceEnum;
import kd.fi.fa.business.dao.impl.FaDaoOrmImpl;
import kd.fi.fa.common.util.ContextUtil;
import kd.fi.fa.common.util.DateUtil;
import kd.fi.fa.common.util.Fa;

/**
 * 租赁合同部分终止 --> 处置单转换器
 * 部分终止转核算处置单时，只针对单张实物卡片进行处置。
 */
public class FaPartTermination2ClearBillConvertor extends AbstractBill2ClearBillConvertor implements IClearBillConvertor {
    /**
     * The source entity name comes from the bill's own type, so it follows whatever entity the
     * bill is loaded as.
     */
    @Override
    protected void setHeadData(DynamicObject bill, ClearBillData data) {
        data.setSrcEntityName(bill.getDataEntityType().getName());
        // Replaces the org that convert set from "org" with "acctorg"; this works only because
        // setHeadData runs after setAssetOrg.
        data.setAssetOrgID(bill.getDynamicObject("acctorg").getPkValue());
        ClearBillHeadData headData = new ClearBillHeadData();

        // The effective date is formatted as a short date and put into the localized reason text.
        String effectiveDate = DateUtil.getShortDate().format(bill.getDate("effectivedate"));
        headData.setReason(String.format(ResManager.loadKDString("%1$s租赁合同部分终止。", "FaPartTermination2ClearBillConvertor_0", "fi-fa-business", new Object[0]), effectiveDate));
        headData.setOrgID(pk(bill.getDynamicObject("acctorg")));
        headData.setChangeModeID(bill.getLong(Fa.id("changemode")));
        headData.setSourceBillID(bill.getPkValue());
        headData.setBillStatus(BillStatus.A);
        headData.setClearSource(FaClearSourceEnum.LEASE_PARTTERMINATION);
        // Clear date and period both come from the bill's amortization fields, not from the book's
        // current period.
        headData.setClearDate(bill.getDate("amortizationdate"));
        headData.setClearPeriod(bill.getLong("amortizationperiod_id"));

        headData.setCreatorId(ContextUtil.getUserId());
        headData.setCreateTime(Calendar.getInstance().getTime());

        data.setHeadData(headData);
    }

    @Override
    protected void setDetailData(DynamicObject bill, ClearBillData data) {
        // Maps each asset book id to its detail lines; it is stored on data even when no finance
        // card is found.
        Map<Object, List<ClearBillDetailData>> detailDataMap = new HashMap<>(8);

        // The real card is the non-backup card whose srcbillid equals the lease contract's id.
        DynamicObject contract = bill.getDynamicObject("leasecontract");
        // 对应的实物卡片
        DynamicObject realCard = BusinessDataServiceHelper.loadSingleFromCache("fa_card_real",
                FaDaoOrmImpl.comma("masterid", "assetamount", "unit"),
                new QFilter[]{
                        new QFilter("srcbillid", "=", contract.getLong("id")),
                        new QFilter("isbak", "=", false)});

        Set<Object> cardIds = new HashSet<>(1);
        cardIds.add(realCard.getPkValue());
        // 实物卡片对应的有效财务卡片
        DynamicObject[] finCards = this.queryFinCards(cardIds);
        // An empty array leaves the record with an empty detail map and no lines.
        if (finCards.length == 0) {
            data.setDetailDataMap(detailDataMap);
            return;
        }

        // Grouped by asset book id so that each book gets its own list of detail lines.
        Map<Object, List<DynamicObject>> group = Stream.of(finCards).collect(Collectors.groupingBy((v) -> v.get("assetbook_id")));
        Set<Map.Entry<Object, List<DynamicObject>>> entrySet = group.entrySet();
        for (Map.Entry<Object, List<DynamicObject>> entry : entrySet) {
            // Every call returns a map keyed only by its own book id, so putAll never overwrites
            // another book's lines.
            detailDataMap.putAll(setDetailDataByBook(entry.getKey(), entry.getValue(), realCard, bill));
        }

        data.setDetailDataMap(detailDataMap);
    }

    /**
     * 每个卡片对应一个分录
     */
    private Map<Object, List<ClearBillDetailData>> setDetailDataByBook(Object bookPk
            , List<DynamicObject> finCards
            , DynamicObject realCard
            , DynamicObject partTerminationBill) {

        Map<Object, List<ClearBillDetailData>> detailDataMap = new HashMap<>(8);
        for (DynamicObject finCard : finCards) {
            ClearBillDetailData detailData = new ClearBillDetailData();

            // Quantity, rate and every value field come from the termination bill, so each book's
            // line gets the same disposed amounts whatever that book's card holds.
            detailData.setClearQty(partTerminationBill.getBigDecimal("clearqty"));
            detailData.setClearRate(partTerminationBill.getBigDecimal("proportion"));
            detailData.setOriginalVal(partTerminationBill.getBigDecimal("clrassetvalue"));
            detailData.setAddupDepre(partTerminationBill.getBigDecimal("clraddupdepre"));
            detailData.setDecVal(partTerminationBill.getBigDecimal("clrdecval"));
            detailData.setNetAmount(partTerminationBill.getBigDecimal("clrnetamount"));
            detailData.setPreresidualval(partTerminationBill.getBigDecimal("clrpreresidualval"));
            detailData.setBizDate(partTerminationBill.getDate("effectivedate"));
            detailData.setLeaseDebtOrigin(partTerminationBill.getBigDecimal("leasedebtorigin"));
            detailData.setLeaseDebtPresent(partTerminationBill.getBigDecimal("leasedebtpresent"));
            detailData.setNoConfirmFinCost(partTerminationBill.getBigDecimal("noconfirmfincost"));

            // Remaining lease-debt balances after termination, taken from the bill for the
            // snapshot below.
            BigDecimal originRest = partTerminationBill.getBigDecimal("leasedebtoriginbal");
            BigDecimal presentRest = partTerminationBill.getBigDecimal("leasedebtpresentbal");
            BigDecimal noConfirmFinCostRest = partTerminationBill.getBigDecimal("noconfirmfincostbal");

            // Snapshot keys: o0, p0 and n0 hold the bill's remaining origin, present and
            // unconfirmed finance cost balances; o, p and n hold this finance card's current
            // values of the same three fields.
            JSONObject json = new JSONObject();
            json.put("o0", originRest);
            json.put("p0", presentRest);
            json.put("n0", noConfirmFinCostRest);

            json.put("o", finCard.getBigDecimal("leasedebtorigin"));
            json.put("p", finCard.getBigDecimal("leasedebtpresent"));
            json.put("n", finCard.getBigDecimal("noconfirmfincost"));
            detailData.setCompfieldsv(json.toJSONString());

            detailData.setRealCardID(realCard.getPkValue());
            detailData.setFinCardID(finCard.getPkValue());
            detailData.setDepreuseID(pk(finCard.getDynamicObject("depreuse")));
            detailData.setMeasureunit(realCard.getDynamicObject("unit"));
            detailData.setClearIncome(BigDecimal.ZERO);
            detailData.setClearFare(BigDecimal.ZERO);
            // Base currency is read from the card's asset book, so lines from different books can
            // carry different currencies.
            detailData.setBaseCurrencyID(pk(finCard.getDynamicObject(FaDaoOrmImpl.dot("assetbook", "basecurrency"))));

            // All cards passed in share bookPk, so after the first card each later card is added
            // to the same list.
            if (detailDataMap.containsKey(bookPk)) {
                detailDataMap.get(bookPk).add(detailData);
            } else {
                List<ClearBillDetailData> detailDetailList = new ArrayList<>(8);
                detailDetailList.add(detailData);
                detailDataMap.put(bookPk, detailDetailList);
            }
        }

        return detailDataMap;
    }
}

/*
 * Builds the disposal record for terminating a whole lease contract. The change mode and
 * termination date come from the constructor rather than from the bill. The head is dated to the
 * termination date, or to the main book's begin date when the termination comes earlier. The clear
 * period is the main book's current period, and an org without a main book stops the conversion.
 * The details dispose each valid finance card of the contract's real card in full: card values and
 * the real card's whole quantity are copied per asset book.
 */
package kd.fi.fa.business.clear.convertor;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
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
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.business.clear.data.ClearBillData;
import kd.fi.fa.business.clear.data.ClearBillDetailData;
import kd.fi.fa.business.clear.data.ClearBillHeadData;
import kd.fi.fa.business.constants.FaClearSourceEnum;
import kd.fi.fa.business.dao.impl.FaDaoOrmImpl;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.common.util.ContextUtil;
import kd.fi.fa.common.util.DateUtil;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 租赁合同 --> 处置单转换器
 *
 */
public class LeaseContract2ClearBillConvertor extends AbstractBill2ClearBillConvertor implements IClearBillConvertor {

    /**
     * Fixed at construction and used for every bill this instance converts.
     */
    private final long changeModeId;

    /**
     * Used both for the reason text and as the business date of every detail line.
     */
    private final Date leaseTerminationDate;

    /**
     * @param changeModeId         单据变动方式Id
     * @param leaseTerminationDate 租赁终止日期
     */
    @SdkDeprecated
    public LeaseContract2ClearBillConvertor(long changeModeId, Date leaseTerminationDate) {
        this.changeModeId = changeModeId;
        this.leaseTerminationDate = leaseTerminationDate;
    }

    @Override
    protected void setHeadData(DynamicObject bill, ClearBillData data) {
        // The entity name is fixed here instead of being read from the bill's type.
        data.setSrcEntityName("fa_lease_contract");
        ClearBillHeadData headData = new ClearBillHeadData();

        String leaseTerminationDateStr = DateUtil.getShortDate().format(leaseTerminationDate);
        headData.setReason(String.format(ResManager.loadKDString("%s租赁合同终止。", "LeaseContract2ClearBillConvertor_0", "fi-fa-business", new Object[0]), leaseTerminationDateStr));
        headData.setOrgID(pk(bill.getDynamicObject("org")));
        headData.setChangeModeID(changeModeId);
        headData.setSourceBillID(bill.getPkValue());
        headData.setBillStatus(BillStatus.A);
        headData.setClearSource(FaClearSourceEnum.LEASE_TERMINATION);

        // The head's org id is cast to Long, so the bill's "org" primary key must be a Long value.
        DynamicObject mainBook = FaBizUtils.getAsstBookByOrg((Long) headData.getOrgID());
        if (mainBook != null) {
            Date beginDate = (Date) mainBook.get("begindate");
            Date clearDate;
            // Example: termination on the 10th of a month but book begins on the 1st of the next
            // month gives the book's begin date; a termination on or after the begin date is used
            // unchanged.
            if (DateUtil.compareShortDate(leaseTerminationDate, beginDate) < 0) {
                clearDate = beginDate;
            } else {
                clearDate = leaseTerminationDate;
            }

            headData.setClearDate(clearDate);
            // The clear period is always the book's current period, even when the clear date is
            // moved to the begin date.
            headData.setClearPeriod(mainBook.getLong("curperiod"));
            headData.setCreatorId(ContextUtil.getUserId());
            headData.setCreateTime(Calendar.getInstance().getTime());
        } else {
            // Without a main book there is no begin date or period to use, so conversion stops
            // with a business error.
            throw new KDBizException(ResManager.loadKDString("核算组织未设置主账簿。", "LeaseContract2ClearBillConvertor_1", "fi-fa-business", new Object[0]));
        }

        data.setHeadData(headData);
    }

    @Override
    protected void setDetailData(DynamicObject bill, ClearBillData data) {
        Map<Object, List<ClearBillDetailData>> detailDataMap = getDetailData(bill);
        data.setDetailDataMap(detailDataMap);
    }

    /**
     * Public so callers can get the detail lines without building a full ClearBillData; the real
     * card is found by the contract's own id.
     */
    public Map<Object, List<ClearBillDetailData>> getDetailData(DynamicObject bill) {
        Map<Object, List<ClearBillDetailData>> detailDataMap = new HashMap<>(8);

        // 对应的实物卡片
        DynamicObject realCard = BusinessDataServiceHelper.loadSingleFromCache("fa_card_real",
                FaDaoOrmImpl.comma("masterid", "assetamount", "unit"),
                new QFilter[]{
                        new QFilter("srcbillid", "=", bill.getLong("id")),
                        new QFilter("isbak", "=", false)});
        // A contract with no non-backup real card yields an empty map instead of an error.
        if (realCard == null) {
            return detailDataMap;
        }
        Set<Object> cardIds = new HashSet<>(1);
        cardIds.add(realCard.getPkValue());
        // 实物卡片对应的有效财务卡片
        DynamicObject[] finCards = this.queryFinCards(cardIds);
        // No valid finance card also yields an empty map.
        if (finCards.length == 0) {
            return detailDataMap;
        }

        // Grouping by asset book id gives one list per book; each list is keyed by its book, so
        // merging with putAll keeps every book's lines.
        Map<Object, List<DynamicObject>> group = Stream.of(finCards).collect(Collectors.groupingBy((v) -> v.get("assetbook_id")));
        Set<Map.Entry<Object, List<DynamicObject>>> entrySet = group.entrySet();
        for (Map.Entry<Object, List<DynamicObject>> entry : entrySet) {
            detailDataMap.putAll(setDetailDataByBook(entry.getKey(), entry.getValue(), realCard));
        }

        return detailDataMap;
    }

    private Map<Object, List<ClearBillDetailData>> setDetailDataByBook(Object bookPk, List<DynamicObject> finCards, DynamicObject realCard) {
        Map<Object, List<ClearBillDetailData>> detailDataMap = new HashMap<>(8);

        for (DynamicObject finCard : finCards) {
            ClearBillDetailData detailData = new ClearBillDetailData();

            detailData.setRealCardID(realCard.getPkValue());
            detailData.setFinCardID(finCard.getPkValue());

            detailData.setDepreuseID(pk(finCard.getDynamicObject("depreuse")));
            // The whole asset amount of the real card is disposed, unlike a partial termination,
            // which takes its quantity from the bill.
            detailData.setClearQty(realCard.getBigDecimal("assetamount"));
            detailData.setMeasureunit(realCard.getDynamicObject("unit"));
            detailData.setClearIncome(BigDecimal.ZERO);
            detailData.setClearFare(BigDecimal.ZERO);

            // Value fields are copied from the finance card as they stand, so each book's line
            // matches that book's balances.
            detailData.setOriginalVal(finCard.getBigDecimal("originalval"));
            detailData.setAddupDepre(finCard.getBigDecimal("accumdepre"));
            detailData.setDecVal(finCard.getBigDecimal("decval"));
            detailData.setNetAmount(finCard.getBigDecimal("netamount"));
            detailData.setPreresidualval(finCard.getBigDecimal("preresidualval"));
            detailData.setBaseCurrencyID(pk(finCard.getDynamicObject(FaDaoOrmImpl.dot("assetbook", "basecurrency"))));
            // The business date is the constructor's termination date, even when the head's clear
            // date was moved to the book's begin date.
            detailData.setBizDate(leaseTerminationDate);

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

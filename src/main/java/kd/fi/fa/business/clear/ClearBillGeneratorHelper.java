/*
 * Builds fixed-asset clear bills from ClearBillData and checks the cards on a clear bill against
 * depreciation adjustment bills. getAssetBookEntriesByAssetOrg turns an org's asset books into
 * blank clear entries, which getClearBillHDByClearBillDataAndBookEntries then walks in order,
 * adding one detail row per card from the detail data keyed by book id. getCardDepReAdjust returns
 * the latest adjustment audit date per key "depreuseId_realCardId", and
 * checkDepAdjustAfterFinCardClear takes that map as input. It and getAdjustClearCard both return a
 * message built by processData, which is empty when no card conflicts.
 */
package kd.fi.fa.business.clear;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.fa.business.busypluginswitch.FinSwitchConstants;
import kd.fi.fa.business.clear.data.ClearBillData;
import kd.fi.fa.business.clear.data.ClearBillDetailData;
import kd.fi.fa.business.clear.data.ClearBillHeadData;
import kd.fi.fa.business.constants.FaClearSourceEnum;
import kd.fi.fa.business.dao.factory.FaAssetBookDaoFactory;
import kd.fi.fa.business.dao.factory.FaBaseDaoFactory;
import kd.fi.fa.business.dao.factory.FaBillDaoFactory;
import kd.fi.fa.business.dao.factory.FaClearBillDaoFactory;
import kd.fi.fa.business.dao.impl.FaDaoOrmImpl;
import kd.fi.fa.business.enums.ClearBizStatus;
import kd.fi.fa.business.errorcode.ClearErrorCode;
import kd.fi.fa.business.utils.FaUtils;
import kd.fi.fa.common.util.DateUtil;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.common.util.FaCurrencyUtil;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 清理单生成工具类
 */
public class ClearBillGeneratorHelper {

    /**
     * Used only by processData, to log long lists of conflicting cards in batches.
     */
    private static Log logger = LogFactory.getLog(ClearBillGeneratorHelper.class);

    /**
     * Select list for the fa_depreadjustbill query: aliasing entryentity.realcard as realcard lets
     * the groupBy on "depreuse" and "realcard" and the row.getLong calls find the column by that
     * short name.
     */
    public static final String ADJUST_FILED = new StringBuilder()
            .append("depreuse, ")
            .append(Fa.dot("entryentity", "realcard")).append(" AS ").append("realcard").append(", ")
            .append("auditdate").toString();

    /**
     * Same column names as ADJUST_FILED but read from fa_clearbill's detail_entry, so both grouped
     * results yield keys of the same "depreuse_realcard" form.
     */
    public static final String CLEAR_FILED = new StringBuilder()
            .append(Fa.dot("detail_entry", "depreuse")).append(" AS ").append("depreuse").append(", ")
            .append(Fa.dot("detail_entry", "realcard")).append(" AS ").append("realcard").append(", ")
            .append("auditdate").toString();

    /**
     * 获得财务组织所有账簿分录
     * @param assetOrgID 财务组织id
     * @return DynamicObject[]
     */
    @SdkDeprecated
    public DynamicObject[] getAssetBookEntriesByAssetOrg(Object assetOrgID) {
        // Keeps only this org's books whose status is not "D" and whose depreUseTaxdepre switch
        // field is false.
        List<QFilter> qFilters = new ArrayList<>(3);
        qFilters.add(new QFilter("org", "=", assetOrgID));
        qFilters.add(new QFilter("status", "!=", "D"));
        qFilters.add(new QFilter(FinSwitchConstants.depreUseTaxdepre, "=", false));

        // Sorted by ismainbook DESC so the main book comes first; the returned array keeps this
        // order, and the bill generator walks books in exactly this order.
        DynamicObject[] books = FaAssetBookDaoFactory.getInstance().query(
                FaDaoOrmImpl.comma("id", "curperiod", "org"), qFilters.toArray(new QFilter[0]), "ismainbook DESC"
        );
        // An org with no matching book is a business error, not an empty result.
        if (books == null || books.length == 0) {
            throw new KDBizException(ClearErrorCode.NO_ASSETBOOK, new Object[0]);
        }
        DynamicObject[] bookEntries = new DynamicObject[books.length];
        for (int idx = 0; idx < books.length; idx++) {
            DynamicObject book = books[idx];
            Object currPeriod = book.get("curperiod");
            // One unsaved fa_clearentry_entity per book, at the same index, with fid 0 and the
            // book's current period as the clear period of that entry.
            DynamicObject entry = FaBaseDaoFactory.getInstance("fa_clearentry_entity").getEmptyDynamicObject();
            entry.set("fid", 0);
            entry.set("assetbook", book);
            entry.set("period", currPeriod);
            bookEntries[idx] = entry;
        }
        return bookEntries;
    }
    
    /**
     * 根据清理数据和账簿分录生成清理单
     * @param data 数据
     * @param bookEntries 账簿分录
     * @return 清理单
     */
    @SdkDeprecated
    public DynamicObject getClearBillHDByClearBillDataAndBookEntries(ClearBillData data, DynamicObject[] bookEntries) {
        DynamicObject clearBill = FaClearBillDaoFactory.getInstance().getEmptyDynamicObject();
        ClearBillHeadData headData = data.getHeadData();
        clearBill.set("reason", headData.getReason());
        // org is stored as the full bos_org object loaded by id, while changemode is set through
        // its id field only.
        clearBill.set("org", FaBillDaoFactory.getInstance("bos_org").queryOne(headData.getOrgID()));
        clearBill.set(FaDaoOrmImpl.id("changemode"), headData.getChangeModeID());
        clearBill.set("srcbill", headData.getSourceBillID());
        clearBill.set("billstatus", headData.getBillStatus());

        // Split and merge sources get hasvoucher set to true and return before the source-bill
        // link row is added at the end.
        boolean isFromSplitOrMergeBill = "fa_assetsplitbill".equals(data.getSrcEntityName())
                || "fa_mergebill".equals(data.getSrcEntityName());

        if (isFromSplitOrMergeBill) {
            clearBill.set("hasvoucher", true);
        }
        clearBill.set("clearsource", headData.getClearSource());
        clearBill.set("cleardate", headData.getClearDate());
        clearBill.set("createtime", headData.getCreateTime());
        clearBill.set("creator", headData.getCreatorId());
        // The clear period id is read back from bd_period rather than copied straight from the
        // head data.
        DynamicObject periodDy = QueryServiceHelper.queryOne("bd_period", "id",
                new QFilter[]{new QFilter("id", "=", headData.getClearPeriod())});
        clearBill.set("clearperiod_id", periodDy.getLong("id"));

        Map<Object, List<ClearBillDetailData>> detailDataMap = data.getDetailDataMap();
        Collection<List<ClearBillDetailData>> detailDatas = detailDataMap.values();
        // Ids are gathered across all books into sets, so a card listed under several books is
        // loaded only once.
        Set realIdSet = new HashSet();
        Set finIdSet = new HashSet();
        for (List<ClearBillDetailData> detailDataLst : detailDatas) {
            for (ClearBillDetailData detailData : detailDataLst) {
                realIdSet.add(detailData.getRealCardID());
                finIdSet.add(detailData.getFinCardID());
            }
        }
        DynamicObject[] realCards = BusinessDataServiceHelper
                .load(realIdSet.toArray(), EntityMetadataCache.getDataEntityType("fa_card_real"));
        DynamicObject[] finCards = BusinessDataServiceHelper.load(finIdSet.toArray(),
                EntityMetadataCache.getDataEntityType("fa_card_fin"));

        // Cards are indexed by primary key; each detail row later finds its real and fin card
        // through getRealCardID and getFinCardID.
        Map<Object, DynamicObject> realMap = Stream.of(realCards)
                .collect(Collectors.toMap(v -> v.getPkValue(), v -> v));
        Map<Object, DynamicObject> finMap = Stream.of(finCards).collect(Collectors.toMap(v -> v.getPkValue(), v -> v));
        // Rows for every book go into this one detail_entry collection.
        DynamicObjectCollection clearDetailCol = clearBill.getDynamicObjectCollection("detail_entry");
        String srcEntityName = data.getSrcEntityName();
        //生成清理单表头表体
        boolean isLease = false;
        if ("fa_lease_contract".equals(srcEntityName)
                || "fa_lease_part_ter".equals(srcEntityName)) {
            isLease = true;
        }
        // Detail data is looked up by the book's primary key, so the order of bookEntries decides
        // row order.
        for (DynamicObject bookEntry : bookEntries) {
            List<ClearBillDetailData> detailDataList = detailDataMap
                    .get(bookEntry.getDynamicObject("assetbook").getPkValue());
            // For non-lease sources the break also stops every later book, so a book without data
            // ends generation for all books after it.
            if (detailDataList == null) { // 账簿没有要清理的卡片时，租赁来源跳过该账簿，其他来源结束处理
                if (isLease) {
                    continue;
                }
                break;
            }
            // seq restarts at 1 for each book, so Seq is unique only among one book's rows.
            int seq = 1;
            Set<Object> currencyIdSet = new HashSet<>(detailDataList.size());
            currencyIdSet = detailDataList.stream().map(v -> v.getBaseCurrencyID()).collect(Collectors.toSet());
            // Amount precision of each base currency used by this book, loaded once per book and
            // keyed by Long id.
            DynamicObjectCollection currencys = QueryServiceHelper.query("bd_currency", "id,amtprecision",
                    new QFilter[]{new QFilter("id", "in", currencyIdSet)});
            Map<Long, DynamicObject> currencyMap = new HashMap<>(currencys.size());
            for (DynamicObject currency : currencys) {
                currencyMap.put(currency.getLong("id"), currency);
            }
            for (ClearBillDetailData detailData : detailDataList) {
                DynamicObject basecurrency = currencyMap.get(detailData.getBaseCurrencyID());
                DynamicObject clearDetail = new DynamicObject(clearDetailCol.getDynamicObjectType());
                DynamicObject realCardDy = realMap.get(detailData.getRealCardID());
                DynamicObject finCardDy = finMap.get(detailData.getFinCardID());
                BigDecimal assetQty = realCardDy.getBigDecimal("assetamount");
                BigDecimal rate;
                // Partial termination uses the rate given in the detail data. Otherwise the rate
                // is clearQty / assetamount to 10 decimals, HALF_UP, and a quantity of 1 always
                // gives rate 1; for example clearing 3 of 8 units gives 0.3750000000.
                boolean isPartialTermination = FaClearSourceEnum.LEASE_PARTTERMINATION == headData.getClearSource();
                if (isPartialTermination) {
                    // 租赁部分终止
                    rate = detailData.getClearRate();
                } else {
                    rate = assetQty.compareTo(BigDecimal.ONE) == 0 ?
                            BigDecimal.ONE : detailData.getClearQty().divide(assetQty, 10, RoundingMode.HALF_UP);
                }
                BigDecimal originalVal = detailData.getOriginalVal();
                BigDecimal addupDepre = detailData.getAddupDepre();
                BigDecimal decVal = detailData.getDecVal();
                BigDecimal netAmount = detailData.getNetAmount();
                BigDecimal preresidualval = detailData.getPreresidualval();
                Date bizDate = detailData.getBizDate();
                BigDecimal leaseDebtOrigin = detailData.getLeaseDebtOrigin();
                BigDecimal leaseDebtPresent = detailData.getLeaseDebtPresent();
                BigDecimal noConfirmFinCost = detailData.getNoConfirmFinCost();
                // Only a quantity-derived rate other than 1 scales the amounts;
                // partial-termination amounts are taken as given. Example: original value 1000 at
                // rate 0.375 becomes 375 before rounding.
                if (rate.compareTo(BigDecimal.ONE) != 0 && !isPartialTermination) { // 通过数量算出来的处置比例
                    originalVal = originalVal.multiply(rate);
                    addupDepre = addupDepre.multiply(rate);
                    decVal = decVal.multiply(rate);
                    netAmount = netAmount.multiply(rate);
                    preresidualval = preresidualval.multiply(rate);
                }
                // Rounding to the base currency's amtprecision comes after scaling, so the
                // 10-decimal rate does not carry into stored amounts.
                originalVal = FaCurrencyUtil.parseByCurAmtPrecision(basecurrency, originalVal);
                addupDepre = FaCurrencyUtil.parseByCurAmtPrecision(basecurrency, addupDepre);
                decVal = FaCurrencyUtil.parseByCurAmtPrecision(basecurrency, decVal);
                netAmount = FaCurrencyUtil.parseByCurAmtPrecision(basecurrency, netAmount);
                preresidualval = FaCurrencyUtil.parseByCurAmtPrecision(basecurrency, preresidualval);

                clearDetail.set("Seq", seq);
                // 计算卡片的原值、累计折旧、清理减值、清理净额
                clearDetail.set("assetvalue", originalVal);
                clearDetail.set("addupdepre", addupDepre);
                clearDetail.set("decval", decVal);
                clearDetail.set("netamount", netAmount);
                clearDetail.set("preresidualval", preresidualval);
                clearDetail.set("clearrate", rate);
                // 是否资产完全清理 1-是 0-否 2-部分清理
                String isclearAll = "1";
                if (isPartialTermination) {
                    if (assetQty.compareTo(BigDecimal.ONE) == 0) {
                        isclearAll = "0";
                    } else {
                        isclearAll = "2";
                    }
                } else if (rate.compareTo(BigDecimal.ONE) != 0) {
                    isclearAll = "2";
                }
                clearDetail.set("isclearall", isclearAll);
                clearDetail.set("number", realCardDy.getString("number"));
                clearDetail.set("basecurrency_id", detailData.getBaseCurrencyID());
                clearDetail.set("fincard", finCardDy);
                clearDetail.set("clearincome", detailData.getClearIncome());
                clearDetail.set("measureunit", detailData.getMeasureunit());
                // Links the row to its book entry by primary key.
                clearDetail.set("entry", bookEntry.getPkValue());
                clearDetail.set("realcard", realCardDy);
                clearDetail.set("assetqty", assetQty);
                clearDetail.set("clearqty", detailData.getClearQty());
                clearDetail.set("clearfare", detailData.getClearFare());
                clearDetail.set("remark", detailData.getRemark());
                clearDetail.set("depreuse_id", detailData.getDepreuseID());
                if (bizDate == null) {
                    // 清理处理日期默认=清理日期
                    bizDate = headData.getClearDate();
                }
                // The business date is stored as the start of its day.
                clearDetail.set("bizdate", DateUtil.getCurrentDayStart(bizDate));

                // 清理处理状态
                clearDetail.set("bizstatus", ClearBizStatus.READY.name());
                // 租赁负债相关的明细字段
                clearDetail.set("leasedebtorigin", leaseDebtOrigin);
                clearDetail.set("leasedebtpresent", leaseDebtPresent);
                clearDetail.set("noconfirmfincost", noConfirmFinCost);
                clearDetail.set("compfieldsv", detailData.getCompfieldsv());
                clearDetailCol.add(clearDetail);
                seq++;
            }
        }

        // Split and merge bills carry no source link row.
        if (isFromSplitOrMergeBill) {
            return clearBill;
        }
        DynamicObjectCollection billHeads = clearBill.getDynamicObjectCollection("billhead_lk");
        DynamicObject billHead = billHeads.addNew();
        // fa_dispatch_in sources are linked through the fa_dispatch table definition.
        if("fa_dispatch_in".equals(srcEntityName)) {
            srcEntityName = "fa_dispatch";
        }
        // A single link row, seq 1, points at the source table id and uses srcbill as both source
        // bill id and source id.
        Long srcTableId = EntityMetadataCache.loadTableDefine(srcEntityName, srcEntityName).getTableId();
        billHead.set("seq", 1);
        billHead.set("billhead_lk_stableid", srcTableId);
        billHead.set("billhead_lk_sbillid", clearBill.get("srcbill"));
        billHead.set("billhead_lk_sid", clearBill.get("srcbill"));
        return clearBill;
    }

    /**
     * 查询本次要清理的卡片在清理期间内已审核的折旧调整单
     * 按调整卡片指定的折旧用途 以及 卡片 取最晚审核时间
     */
    public static Map<String, Date> getCardDepReAdjust(DynamicObject bill){
        // Groups the bill's card ids by depreciation use, so adjustment rows can be matched on
        // both ids.
        DynamicObjectCollection clearEntries = bill.getDynamicObjectCollection("detail_entry");
        Map<Long, Set<Long>> clearMap = new HashMap<>(8);
        for(DynamicObject clearEntry:clearEntries) {
            Long depReUseId = clearEntry.getLong(Fa.join("_", "depreuse", "id"));
            Long realCardId = clearEntry.getLong(Fa.dot("realcard","id"));
            Set<Long> realCardIdSet = clearMap.get(depReUseId);
            // A new set is made when the use is not yet mapped, sized by
            // FaUtils.getInitialCapacity43 from the total row count.
            if (realCardIdSet == null || realCardIdSet.isEmpty()) {
                realCardIdSet = new HashSet<>(FaUtils.getInitialCapacity43(clearEntries.size()));
                clearMap.put(depReUseId, realCardIdSet);
            }
            realCardIdSet.add(realCardId);
        }
        Object orgId = bill.get(Fa.dot("org", "id"));
        long clearPeriod = bill.getLong(Fa.dot("clearperiod", "id"));
        Set<Long> realCardIds = clearEntries.stream()
                .map(v -> v.getLong(Fa.dot("realcard", "id")))
                .collect(Collectors.toSet());
        //调整单
        QFilter[] filters = {
                new QFilter("billstatus", "=", "C"),
                new QFilter("org", "=", orgId),
                new QFilter("period", "=", clearPeriod),
                new QFilter(Fa.dot("entryentity", "realcard"), "in", realCardIds)};
        // Filters on billstatus "C", the same org, the bill's clear period and any card on the
        // bill, regardless of depreciation use.
        DataSet dataSet = QueryServiceHelper.queryDataSet("FaClearBillSaveValidator.checkCardDepReAdjust"
                , "fa_depreadjustbill", ADJUST_FILED, filters, null);
        Map<String, Date> map = new HashMap<>(16);
        // No adjustment bill gives an empty map, which checkDepAdjustAfterFinCardClear treats as
        // no conflict.
        if (dataSet.isEmpty()) {
            dataSet.close();
            return map;
        }
        // Keeps only the latest auditdate for each depreuse and card pair.
        DataSet processData = dataSet.groupBy(new String[]{"depreuse", "realcard"}).max("auditdate").finish();
        for (Row row : processData) {
            Long depReUse = row.getLong("depreuse");
            Set<Long> realCardSet = clearMap.get(depReUse);
            Long realCard = row.getLong("realcard");
            // The query matched cards under any use, so only pairs present on this bill are kept.
            // Example: the bill has card 7 under use 2; adjustment row (3, 7) is dropped, while
            // (2, 7) yields key "2_7".
            if (realCardSet != null && !realCardSet.isEmpty() && realCardSet.contains(realCard)) {
                map.put(depReUse + "_" + realCard, row.getDate("auditdate"));
            }
        }
        processData.close();
        dataSet.close();
        return map;
    }

    /**
     * 检查卡片在折旧调整后是否已做清理单
     * 比较规则 调整卡片指定的折旧用途 以及 审核时间
     */
    public static String checkDepAdjustAfterFinCardClear(DynamicObject bill, Map<String, Date> checkResult) {
        // Expects the map returned by getCardDepReAdjust, whose keys are "depreuseId_realCardId".
        DynamicObjectCollection clearDetailEntry = bill.getDynamicObjectCollection("detail_entry");
        Set<String> keySet = checkResult.keySet();
        Set<Long> realCardIdSet = new HashSet<>(16);
        // Only the card part of each key filters the query; the use is compared later through the
        // full key.
        for (String s : keySet) {
            String[] split = s.split("_");
            realCardIdSet.add(Long.valueOf(split[1]));
        }
        long clearPeriodId = bill.getLong(Fa.dot("clearperiod", "id"));
        Object orgId = bill.get("org_id");
        //查询调整卡片指定的折旧用途清理的清理单
        QFilter[] filters = {
                new QFilter("org", "=", orgId),
                new QFilter("billstatus", "=", "C"),
                new QFilter("clearperiod", "=", clearPeriodId),
                new QFilter(Fa.dot("detail_entry", "realcard"), "in", realCardIdSet)
        };
        // Looks for other clear bills with billstatus "C" in the same org and clear period that
        // contain any of the adjusted cards.
        DataSet clearDataSet = QueryServiceHelper.queryDataSet("FaClearBillSaveValidator.checkDepAdjustAfterFinCardClear"
                , "fa_clearbill", CLEAR_FILED, filters, "auditdate DESC");
        Map<String, Date> map = new HashMap<>(16);
        if (clearDataSet.isEmpty()) {
            clearDataSet.close();
            return "";
        }
        // Latest clear auditdate per pair, keyed in the same "_" form so it lines up with
        // checkResult keys.
        DataSet groupedDataSet = clearDataSet.groupBy(new String[]{"depreuse", "realcard"}).max("auditdate").finish();
        for (Row row : groupedDataSet) {
            map.put(row.get("depreuse") + "_" + row.get("realcard"), row.getDate("auditdate"));
        }
        groupedDataSet.close();
        clearDataSet.close();
        Map<Long, Set<Long>> adjustAfterClear = new HashMap<>(16);
        if (map.isEmpty()) {
            return "";
        }
        //校验清理是否产生在折旧调整之后
        Set<Map.Entry<String, Date>> clearEntries = map.entrySet();
        for (Map.Entry<String, Date> clearEntry : clearEntries) {
            Date adjustDate = checkResult.get(clearEntry.getKey());
            // A pair conflicts only when the clear was audited strictly after its adjustment;
            // equal times pass. Example: adjustment audited on day 5 and clear on day 6 flags
            // "2_7".
            if (adjustDate != null && clearEntry.getValue().after(adjustDate)) {
                String[] split = clearEntry.getKey().split("_");
                Long depReUseId = Long.parseLong(split[0]);
                Long realCardId = Long.parseLong(split[1]);
                Set<Long> realCardSet = adjustAfterClear.get(depReUseId);
                if (realCardSet == null || realCardSet.isEmpty()) {
                    realCardSet = new HashSet<>();
                    adjustAfterClear.put(depReUseId, realCardSet);
                }
                realCardSet.add(realCardId);
            }
        }
        if (adjustAfterClear.isEmpty()) {
            return "";
        }
        Set<String> msgSet = new HashSet<>(16);
        // Messages are built only for this bill's rows whose pair was flagged, as "number:
        // depreuse name".
        for (DynamicObject detailEntry : clearDetailEntry) {
            Long realCardId = detailEntry.getLong(Fa.dot("realcard", "id"));
            Long depReUseId = detailEntry.getLong(Fa.dot("depreuse", "id"));
            if (adjustAfterClear.get(depReUseId) != null
                    && adjustAfterClear.get(depReUseId).contains(realCardId)) {
                msgSet.add(detailEntry.getString("number") + ": " + detailEntry.get("depreuse.name"));
            }
        }
        return processData(msgSet);
    }

    /**
     * 为避免日志和提示信息过长，分批输出日志并截断提示信息
     *
     * @param msgSet 卡片编号集合
     * @return 提示信息
     */
    private static String processData(Set<String> msgSet) {
        // Returns an empty string for an empty set, so callers can treat empty as no conflict.
        String msg = "";
        int msgTotalNumber = msgSet.size();
        if (msgTotalNumber > 0) {
            // 每条日志输出100个卡片编号
            int logBatchNumber = 100;
            // Over 100 entries, all are logged in batches of 100; for 250 that is ceil(2.5) = 3
            // batches, covering 0-100, 100-200 and 200-250.
            if (msgTotalNumber > logBatchNumber) {
                int number = (int) Math.ceil((float) msgTotalNumber / logBatchNumber);
                ArrayList<String> msgList = new ArrayList<>(msgSet);
                for (int i = 0; i < number; i++) {
                    int fromIndex = i * logBatchNumber;
                    int toIndex = Math.min((i + 1) * logBatchNumber, msgTotalNumber);
                    logger.info(String.format("以下的卡片在折旧调整后已做清理单，不允许再做操作：%s",
                            Arrays.toString(msgList.subList(fromIndex, toIndex).toArray())));
                }
                // The returned message keeps the first 100 entries plus "......"; the add goes
                // through the sublist into msgList, and the rebuilt HashSet does not keep any
                // order, so "......" may land anywhere.
                List<String> returnMsgList = msgList.subList(0, logBatchNumber);
                returnMsgList.add("......");
                msgSet = new HashSet<>(returnMsgList);
            }
            // Entries are joined with ";" and placed into the localized message template.
            Optional<String> msgOptional = Optional.of(String.join(";", msgSet));
            msg = String.format(ResManager.loadKDString(
                    "卡片“%s”在折旧调整后已做清理单，不允许操作。",
                    "ClearBillGeneratorHelper_0", "fi-fa-business", new Object[0]), msgOptional.get());
        }
        return msg;
    }

    /**
     * 查询要清理卡片的折旧用途在本期是否已有做过折旧调整的已审核清理单
     */
    public static String getAdjustClearCard(DynamicObject bill) {
        // Looks for bills with billstatus "C" in the same org and clear period whose detail rows
        // have isadjustdepre "1" and share a card with this bill.
        DynamicObjectCollection clearEntries = bill.getDynamicObjectCollection("detail_entry");
        Set<Long> clearRealCardIds = clearEntries.stream()
                .map(v -> v.getLong(Fa.dot("realcard", "id")))
                .collect(Collectors.toSet());
        long orgId = bill.getLong(Fa.id("org"));
        long clearPeriodId = bill.getLong(Fa.id("clearperiod"));
        QFilter[] filters = {
                new QFilter("org", "=", orgId),
                new QFilter("billstatus", "=", "C"),
                new QFilter(Fa.dot("detail_entry", "isadjustdepre"), "=", "1"),
                new QFilter("clearperiod", "=", clearPeriodId),
                new QFilter(Fa.dot("detail_entry", "realcard"), "in", clearRealCardIds),
        };
        // Same aliases as CLEAR_FILED but without auditdate, since only the existence of a pair
        // matters here.
        String clearFiled = new StringBuilder().append(Fa.dot("detail_entry", "depreuse")).append(" AS ").append("depreuse").append(", ")
                .append(Fa.dot("detail_entry", "realcard")).append(" AS ").append("realcard")
                .toString();
        Set<String> existsData = new HashSet<>(16);
        // Try-with-resources closes the DataSet on every path, including the early empty returns.
        try(DataSet clearDataSet = QueryServiceHelper.queryDataSet("ClearBillGeneratorHelper.getAdjustClearCard"
                , "fa_clearbill", clearFiled, filters, null)) {
            if (clearDataSet.isEmpty()) {
                return StringUtils.getEmpty();
            }
            for (Row row : clearDataSet) {
                existsData.add(row.getLong("depreuse") + "_" + row.getLong("realcard"));
            }
            if (existsData.isEmpty()) {
                return StringUtils.getEmpty();
            }
        }
        Set<String> msgSet = new HashSet<>(16);
        // A row is reported only when its exact depreuse and card pair was found, not the card
        // alone.
        for(DynamicObject clearEntry:clearEntries) {
            long realCardId = clearEntry.getLong(Fa.dot("realcard","id"));
            long depReUseId = clearEntry.getLong(Fa.dot("depreuse","id"));
            String key = depReUseId + "_" + realCardId;
            if(existsData.contains(key)){
                msgSet.add(clearEntry.getString("number") + ": " + clearEntry.getString(Fa.dot("depreuse", "name")));
            }
        }
        return processData(msgSet);
    }
}

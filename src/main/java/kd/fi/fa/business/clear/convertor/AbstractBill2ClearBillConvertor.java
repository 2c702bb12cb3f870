/*
 * Converts a source bill into a ClearBillData disposal record and gives subclasses shared helpers
 * for finance cards. convert fixes the order of work: the asset org is set first, then the
 * subclass fills the head, then the details. Because the head runs after the org, a subclass can
 * replace the org there. Subclasses then call queryFinCards to turn real cards into the finance
 * cards that are valid in the asset book's current period. That call fails with a business error
 * when any real card has no such finance card. The other helpers decide whether a card should be
 * depreciated or filtered out.
 */
package kd.fi.fa.business.clear.convertor;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.busypluginswitch.FinSwitchConstants;
import kd.fi.fa.business.clear.data.ClearBillData;
import kd.fi.fa.business.dao.factory.FaBillDaoFactory;
import kd.fi.fa.business.dao.impl.FaDaoOrmImpl;
import kd.fi.fa.business.utils.AssetPolicyUtil;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.common.util.Tuple;

/**
 * 来源单据 --> 处置单转换器
 *
 */
public abstract class AbstractBill2ClearBillConvertor implements IClearBillConvertor {

    /**
     * Written to only by filterFinCards, to record each finance card it rejects.
     */
    private static final Log log = LogFactory.getLog(AbstractBill2ClearBillConvertor.class);

    /**
     * The order matters: a subclass's setHeadData may overwrite the org set by setAssetOrg, and
     * detail building may rely on head data that is already set.
     */
    @Override
    public ClearBillData convert(DynamicObject bill) {
        ClearBillData data = new ClearBillData();
        // 当前组织
        setAssetOrg(bill, data);
        // 来源单据信息
        setHeadData(bill, data);
        // 分录信息
        setDetailData(bill, data);

        return data;
    }

    /**
     * Null-safe primary key read, so callers can pass optional references such as depreuse without
     * their own null check.
     */
    public Object pk(DynamicObject dobj){
        if(dobj != null){
            return dobj.getPkValue();
        }
        return null;
    }

    /**
     * Requires the bill to have an "org" reference; a bill without one fails here before any head
     * or detail data is built.
     */
    protected void setAssetOrg(DynamicObject bill, ClearBillData data) {
        data.setAssetOrgID(bill.getDynamicObject("org").getPkValue());
    }

    /**
     * 处理核算处置单头实体的数据
     */
    protected abstract void setHeadData(DynamicObject bill, ClearBillData data);

    /**
     * 处理核算处置单分录实体的数据
     */
    protected abstract void setDetailData(DynamicObject bill, ClearBillData data);

    /**
     * 是否需要对该卡片折旧
     */
    public boolean isNeedDepre(DynamicObject finCard, long curPeriodId) {
        // 首先判断进入期间，如果进入期间早于资产账簿当前期间，则执行折旧逻辑
        // 如果进入期间等于账簿当前期间，那么判断本期间是否执行过折旧
        return finCard.getLong("bizperiod_id") < curPeriodId
                || finCard.getBoolean("isneeddepre");
    }

    /**
     * 判断处置时是否需要补提折旧。
     * 1、原值为0的资产，补提折旧没有意义
     * 2、不折旧资产政策，补提折旧没有意义
     * 3、否则按使用状态决定
     */
    public boolean isDepreWhenClear(DynamicObject finCard, List<Tuple<String, DynamicObject>> assetPolicyInfo, Map<Object, Boolean> useStatusMap) {
        // compareTo is used, not equals, so a scale-different zero such as 0.00 also counts as
        // zero and skips catch-up depreciation.
        if (finCard.getBigDecimal("originalval").compareTo(BigDecimal.ZERO) == 0) {
            return false;
        }

        // The policy is found by the card category's long number within the given policy list; a
        // nodepre policy ends the check before the use status is read.
        String catLNumber = finCard.get("assetcat.longnumber").toString();
        DynamicObject policy = AssetPolicyUtil.getByAssetPolicyInfoAndCateLongNumber(catLNumber, assetPolicyInfo);
        if (policy.getBoolean("nodepre")) {
            return false;
        }

        // The Boolean is unboxed on return, so useStatusMap must hold an entry for every use
        // status id that reaches this line.
        return useStatusMap.get(finCard.get("realcard.usestatus.id"));
    }

    /**
     * Keeps a card only when bizPeriodId <= curPeriodId < endPeriodId, so the current period of
     * the card's own book must fall in the card's active range.
     */
    protected boolean filterFinCards(DynamicObject finCard) {
        long curPeriodId = finCard.getDynamicObject("assetbook").getDynamicObject("curperiod").getLong("id");

        DynamicObject bizPeriodDyn = finCard.getDynamicObject("bizperiod");

        // A card without a bizperiod is treated as period 0, so it always passes the lower-bound
        // test.
        long bizPeriodId = 0;
        if (bizPeriodDyn != null) {
            bizPeriodId = finCard.getDynamicObject("bizperiod").getLong("id");
        }

        // 结束期间为空，默认卡片的结束日期超出了核算期间的长度。
        long endPeriodId = 99999999999L;
        DynamicObject endPeriod = finCard.getDynamicObject("endperiod");
        if (endPeriod != null) {
            endPeriodId = endPeriod.getLong("id");
        }

        // 判断财务卡片是生效的
        boolean isCanFiltered = (bizPeriodId <= curPeriodId) && (curPeriodId < endPeriodId);
        if (!isCanFiltered) {
            log.info(String.format("被过滤的财务卡片ID为：%s,bizPeriodId:%s,curPeriodId:%s", finCard.getPkValue(), bizPeriodId, curPeriodId));
        }

        return isCanFiltered;
    }

    /**
     * 查询实物卡片对应的当前期间有效的财务卡片
     */
    public DynamicObject[] queryFinCards(Set<Object> realCardSet) {
        // Only number, masterid and org are read: masterid links to finance cards, number is used
        // in the error text, and org selects the book.
        String comma = Fa.comma("number", "masterid", "org");
        DynamicObjectCollection realCards = QueryServiceHelper.query("fa_card_real", comma, new QFilter("id", "in", realCardSet).toArray());


        Set<Object> masterIds = (Set<Object>) realCards.stream().map(v -> v.get("masterid")).collect(Collectors.toSet());

        // No matching real cards returns null rather than an empty array.
        if (realCards.isEmpty()) {
            return null;
        }

        // The org of the first real card picks the asset book, so every real card passed in is
        // expected to belong to that one org and period.
        long orgId = ((DynamicObject) realCards.get(0)).getLong("org");
        DynamicObject book = FaBizUtils.getAsstBookByOrg(orgId, "curperiod");
        Long curPeriodId = book.getLong("curperiod");

        // Performs the same period-range test as filterFinCards in the query itself, and also
        // leaves out books with status "D" and rows where the depreUseTaxdepre switch field is
        // true.
        QFilter[] filters = new QFilter[]{
                new QFilter("realcardmasterid", "in", masterIds),
                new QFilter("bizperiod", "<=", curPeriodId),
                new QFilter("endperiod", ">", curPeriodId),
                new QFilter(Fa.dot("assetbook", "status"), "!=", "D"),
                new QFilter(FinSwitchConstants.depreUseTaxdepre, "=", false)
        };

        DynamicObject[] finCards = FaBillDaoFactory.getInstance("fa_card_fin").query(
                FaDaoOrmImpl.comma("id",
                        "realcard",
                        "realcardmasterid",
                        FaDaoOrmImpl.dot("realcard", "usestatus", "isdepre"),
                        "originalval",
                        "accumdepre",
                        "assetcat",
                        "decval",
                        "netamount",
                        "preresidualval",
                        FaDaoOrmImpl.dot("assetbook", "basecurrency"),
                        FaDaoOrmImpl.dot("assetbook", "curperiod", "id"),
                        "depreuse",
                        "isneeddepre",
                        "bizperiod",
                        "endperiod",
                        "monthdepre",
                        "leasedebtorigin",
                        "leasedebtpresent",
                        "noconfirmfincost"),
                filters);

        Set<Object> finRealCards = Arrays.stream(finCards).map(v -> v.get("realcardmasterid")).collect(Collectors.toSet());
        // A size difference means at least one master id found no valid finance card; the missing
        // ones are collected and reported together.
        if (masterIds.size() != finRealCards.size()) {
            // <masterid, number>
            Map<Object, String> masterAndNumber =
                    realCards.stream().collect(Collectors.toMap(v -> v.get("masterid"), v -> v.getString("number")));
            Set<String> lessNumber = new HashSet<>(masterIds.size() - finRealCards.size());
            for (Map.Entry<Object, String> entry : masterAndNumber.entrySet()) {
                // add returns true only for a master id that is not yet in finRealCards, so this
                // both tests for a missing card and records the id.
                if (finRealCards.add(entry.getKey())) {
                    lessNumber.add(entry.getValue());
                }
            }
            String cardNumber = String.join("、", lessNumber);
            // Example: master ids {A, B} with finance cards only for A gives the number of B's
            // real card in the message.
            throw new KDBizException(String.format(ResManager.loadKDString(
                    "资产编码：%s对应的记账日期晚于账簿当前期间", "AbstractBill2ClearBillConvertor_0", "fi-fa-business", new Object[0]), cardNumber));
        }

        return finCards;
    }

}

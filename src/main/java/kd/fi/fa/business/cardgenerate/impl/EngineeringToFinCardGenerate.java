/*
 * Builds financial asset cards from real cards whose source is an engineering bill, then fills
 * each card's values from the linked engineering bill entry. generate first creates the cards
 * through the inherited getFinCardDynamicObject. getOriginalVal then finds the engineering entry
 * behind each real card. setOriginalValue converts that entry's original value into the card's
 * base currency, recomputes the derived amounts and copies the profit center. Exchange rates are
 * kept in an instance cache shared by all calls on the same generator.
 */
package kd.fi.fa.business.cardgenerate.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.fa.business.calc.DynamicObjectWrapper;
import kd.fi.fa.business.calc.FinCardCalc;
import kd.fi.fa.business.calc.IObjWrapper;
import kd.fi.fa.business.utils.FaProfitCenterUtils;
import kd.fi.fa.common.util.Fa;

public class EngineeringToFinCardGenerate extends AbstractFinCardGenerate {

    /**
     * Keyed by the formatted account date joined with the exchange table, source currency and
     * target currency ids. A null rate is cached too, so later cards with the same key fail
     * without a new lookup.
     */
    private Map<String, BigDecimal> exchangeRateMapCache = new HashMap<>();

    @Override
    protected List<DynamicObject> generate(List<DynamicObject> dynamicInventory, Map<Object, DynamicObject[]> orgAssetbooksMap,
        MainEntityType finCardType, DynamicObjectType billHeadType, Long realCardTableId, Map<Object, Object> finCardAndrealCard) {

        // Cards must exist and reference their real card before setOriginalValue, which looks each
        // one up by its realcard id.
        List<DynamicObject> finCards = getFinCardDynamicObject(dynamicInventory, orgAssetbooksMap, finCardType, billHeadType, realCardTableId,finCardAndrealCard);

        Map<Long, DynamicObject> map = getOriginalVal(dynamicInventory);
        setOriginalValue(finCards, map);
        return finCards;
    }

    private Map<Long, DynamicObject> getOriginalVal(List<DynamicObject> realCards) {
        Map<Long, DynamicObject> map = new HashMap<Long, DynamicObject>(realCards.size());
        List<Long> sourceBills = new ArrayList<Long>(16);
        Map<String, DynamicObject> engineerMap = new HashMap<String, DynamicObject>(16);
        DynamicObject engineer = null;
        for (DynamicObject realCard : realCards) {
            // srcbillnumber is treated as an assetsentryadd entry id, since the filter below
            // matches it against assetsentryadd.id.
            sourceBills.add(realCard.getLong("srcbillnumber"));
        }
        //区别表头、表体查询字段--单据头不需要指定表头id字段
        QFilter sourceBill = new QFilter("assetsentryadd.id", "in", sourceBills);
        DynamicObjectCollection engineeringbillList = QueryServiceHelper.query("fa_engineeringbill", "assetsentryadd.originalval,assetsentryadd.id,basecurrency, assetsentryadd.profitcenter" ,
            new QFilter[] {sourceBill});
        for (DynamicObject dy : engineeringbillList) {
            // Keyed by the string form of the entry id so it can be matched with getString of
            // srcbillnumber. If two rows share an id, the later row wins.
            engineerMap.put(dy.getString("assetsentryadd.id"), dy);
        }
        for (DynamicObject realCard : realCards) {
            if (engineerMap.containsKey(realCard.getString("srcbillnumber"))) {
                engineer = engineerMap.get(realCard.getString("srcbillnumber"));
                // Real cards without a matching entry are left out, and their fin cards are then
                // skipped in setOriginalValue.
                map.put((Long)realCard.getPkValue(), engineer);//把源单添加到map中去
            }
        }
        return map;
    }

    private void setOriginalValue(List<DynamicObject> finCards, Map<Long, DynamicObject> map) {
        // Falls back to 2 decimals only until a card with a base currency is seen. The value is
        // not reset per card, so a card without a base currency keeps the previous card's
        // precision.
        int amtprecision = 2;
        String dateKey = "";
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // Profit centers for all entries are loaded in one batch instead of once per card.
        List<Long> profitCenterIds = map.values().stream().map(v -> v.getLong("assetsentryadd.profitcenter")).distinct().collect(Collectors.toList());
        Map<Object, DynamicObject> profitCenterLoadMap = new HashMap<Object, DynamicObject>(8);
        if (!profitCenterIds.isEmpty()) {
            profitCenterLoadMap = FaProfitCenterUtils.loadProfitCenter4Ids(profitCenterIds);
        }
        for (DynamicObject finCard : finCards) {
            DynamicObject engineer = map.get(finCard.getDynamicObject("realcard").get("id"));
            if (null == engineer) {
                continue;
            }
            DynamicObject assetBook = finCard.getDynamicObject("assetbook");
            DynamicObject exchangetable = null;
            long exchangetableId = 0L;
            long inBaseCurrencyId = 0L;
            BigDecimal exchangeRate = BigDecimal.ONE;

            if (assetBook != null) {
                exchangetable = assetBook.getDynamicObject("exchangetable");
            }
            if (exchangetable != null) {
                exchangetableId = exchangetable.getLong("id");
            }
            DynamicObject inBaseCurrency = finCard.getDynamicObject("basecurrency");
            if (inBaseCurrency != null) {
                amtprecision = inBaseCurrency.getInt("amtprecision");
            }
            if (inBaseCurrency != null) {
                inBaseCurrencyId = inBaseCurrency.getLong("id");
            }
            Long realcardId = finCard.getDynamicObject("realcard").getLong("id");;
            if (map.containsKey(realcardId)) {
                BigDecimal originalVal = engineer.getBigDecimal("assetsentryadd.originalval");
                long currencyId = engineer.getLong("basecurrency");
                String finaccountdate = sdf.format((finCard.getDate("finaccountdate")));
                String key = finaccountdate + "_" + exchangetableId + "_" + currencyId + "_" + inBaseCurrencyId;
                // When both currencies are the same, the rate stays 1 and the value is copied
                // without rescaling.
                if (currencyId != inBaseCurrencyId) {
                    if (!exchangeRateMapCache.containsKey(key)) {
                        exchangeRate = (BigDecimal)getExchangeRate(exchangetableId, currencyId, inBaseCurrencyId, finCard.getDate("finaccountdate"));
                        exchangeRateMapCache.put(key, exchangeRate);
                    }
                    // Read back from the cache even right after a fresh lookup, so both paths see
                    // the same value, including a cached null.
                    exchangeRate = exchangeRateMapCache.get(key);
                    if (exchangeRate == null) {
                        //异常提示：未找到原币与本位币之间的汇率，请先在系统云->基础资料->汇率列表维护对应的数据。
                        throw new KDBizException(ResManager.loadKDString("未找到原币与本位币之间的汇率，请先在系统云->基础资料->汇率列表维护对应的数据。",
                            "EngineeringToFinCardGenerate_0", "fi-fa-business"));
                    }
                    // Example: an original value of 33.335 at rate 3 gives 100.005. At precision 2
                    // with HALF_UP rounding, that becomes 100.01.
                    setValToCard(finCard, "originalval", originalVal.multiply(exchangeRate).setScale(amtprecision, RoundingMode.HALF_UP));
                } else {
                    setValToCard(finCard, "originalval", originalVal);
                }
                // originalamount keeps the unconverted amount in the engineering bill's currency.
                setValToCard(finCard, "originalamount", originalVal);
                // The wrapper reads the card's current fields, so networth, netamount and
                // preresidualval must be computed after originalval is set.
                IObjWrapper objWrapper = new DynamicObjectWrapper(finCard);
                setValToCard(finCard, "networth", FinCardCalc.setNetWorth(objWrapper));
                setValToCard(finCard, "netamount", FinCardCalc.setNetAmount(objWrapper));
                BigDecimal preresidualval = FinCardCalc.setPreResidualVal(objWrapper, false, inBaseCurrency);
                //预计净残值
                setValToCard(finCard, "preresidualval", preresidualval);

                //利润中心
                long profitCenterId = engineer.getLong("assetsentryadd.profitcenter");
                // If the profit center was not loaded, the card's existing profit center is left
                // unchanged.
                if (profitCenterLoadMap.containsKey(profitCenterId)) {
                    finCard.set("profitcenter", profitCenterLoadMap.get(profitCenterId));
                    // Both the object reference and its id field are set, so the two stay
                    // consistent.
                    finCard.set(Fa.id("profitcenter"), profitCenterId);
                }
            }
        }
    }

    private Object getExchangeRate(Long exchangeTableID, Long sourceCurrencyID, Long targetCurrencyID, Date date) {
        // The result is returned as Object. The caller casts it to BigDecimal, and a null result
        // leads to the missing-rate error above.
        return BaseDataServiceHelper.getExchangeRate(exchangeTableID, sourceCurrencyID, targetCurrencyID, date);
    }
}

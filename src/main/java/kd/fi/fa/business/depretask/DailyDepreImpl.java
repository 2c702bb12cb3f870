/*
 * Runs DepreBook for callers outside the depreciation bill: the period-close check (which cards
 * still need depreciation) and the prediction of one period's values for a report. updateDB tells
 * whether the run writes its results; fromEntityName goes into the operation log.
 */
package kd.fi.fa.business.depretask;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.depreciation.DepreAlgoInter;
import kd.fi.fa.business.depreciation.DepreBook;

public class DailyDepreImpl {

    /**
     * Taken from a Boolean parameter; a null argument fails with NullPointerException on unboxing
     * in the constructor.
     */
    private final boolean updateDB;
    private final String fromEntityName;

    public DailyDepreImpl(Boolean updateDB, String fromEntityName) {
        this.updateDB = updateDB;
        this.fromEntityName = fromEntityName;
    }

    /**
     * 关账检查：返回仍需计提折旧的卡片编码
     */
    public Set<String> isNeedDeprePeriodClose(long bookId, Set<Long> finCardIds) {
        DynamicObject assetBook = BusinessDataServiceHelper.loadSingle(bookId, "fa_assetbook");
        // The same updateDB value fills both boolean flags of the run. The returned cards are then
        // checked one by one.
        List<DepreAlgoInter> cards = new DepreBook(assetBook).depreFinCardsAndRecordLog(fromEntityName, finCardIds,
                updateDB, updateDB, false);
        // Numbers are collected in a set, so a card number reported twice appears once.
        Set<String> numbers = new HashSet<>();
        for (DepreAlgoInter card : cards) {
            if (card.isNeedDepre()) {
                numbers.add(card.getCardNumber());
            }
        }
        return numbers;
    }

    /**
     * 预测组织、折旧用途下给定资产编码的卡片在期间 period 的折旧。
     *
     * @param clearPreDepre 清空开始折旧日期以前的累计折旧
     * @param onlyDepred 只返回本期有折旧的卡片
     * @return key "组织id_折旧用途id_期间id" → 资产编码 → number, netamount, monthdepre, addupyeardepre, accumdepre
     */
    public Map<String, Map<String, Map<String, Object>>> predictPeriodDepe(long orgId, long depreUseId, DynamicObject period,
            boolean clearPreDepre, boolean onlyDepred, Set<String> assetNumbers) {
        // Holds exactly one key, the org, use and period triple built below.
        Map<String, Map<String, Map<String, Object>>> result = new HashMap<>(1);
        DynamicObject assetBook = BusinessDataServiceHelper.loadSingle("fa_assetbook",
                new QFilter[] {new QFilter("org", "=", orgId), new QFilter("depreuse", "=", depreUseId)});
        DynamicObjectCollection finCards = QueryServiceHelper.query("fa_card_fin", "id", new QFilter[] {
                new QFilter("org", "=", orgId), new QFilter("depreuse", "=", depreUseId),
                new QFilter("number", "in", assetNumbers), new QFilter("endperiod", "=", 99999999999L)});
        Set<Long> finCardIds = new HashSet<>(finCards.size());
        for (DynamicObject finCard : finCards) {
            finCardIds.add(finCard.getLong("id"));
        }
        Map<String, Map<String, Object>> number2Values = new HashMap<>(finCardIds.size());
        // The key is stored before any early return, so callers always find it, with an empty
        // inner map when nothing is computed. Example: org 1, use 2, period 3 gives "1_2_3".
        result.put(orgId + "_" + depreUseId + "_" + period.getLong("id"), number2Values);
        if (assetBook == null || finCardIds.isEmpty()) {
            return result;
        }
        // The book is built for the requested period, not only its current one; the third argument
        // is null.
        DepreBook depreBook = new DepreBook(assetBook, period, null);
        for (DepreAlgoInter card : depreBook.depreFinCards(finCardIds, false, false, clearPreDepre)) {
            // With onlyDepred, cards whose isNeedPredictData is false are left out of the map.
            if (onlyDepred && !card.isNeedPredictData()) {
                continue;
            }
            DynamicObject finCard = card.getFinCard();
            Map<String, Object> values = new HashMap<>(8);
            values.put("number", card.getCardNumber());
            values.put("netamount", finCard.getBigDecimal("netamount"));
            values.put("monthdepre", finCard.getBigDecimal("monthdepre"));
            values.put("addupyeardepre", finCard.getBigDecimal("addupyeardepre"));
            values.put("accumdepre", finCard.getBigDecimal("accumdepre"));
            // Keyed by card number; a later card with the same number replaces the earlier entry.
            number2Values.put(card.getCardNumber(), values);
        }
        return result;
    }
}

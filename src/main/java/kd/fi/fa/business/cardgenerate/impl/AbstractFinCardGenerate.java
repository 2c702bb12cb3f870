/*
 * Base of the generators that build financial cards for new real cards. getFinCardDynamicObject
 * makes one unsaved fa_card_fin per real card and asset book of the real card's org, in the book's
 * current period and open-ended, and records each fin card against its real card id in the map the
 * caller passes. Subclasses then fill in the values their source bill supplies.
 */
package kd.fi.fa.business.cardgenerate.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;

public abstract class AbstractFinCardGenerate {

    /**
     * 结束期间：当前有效的卡片
     */
    private static final long OPEN_END_PERIOD = 99999999999L;

    protected abstract List<DynamicObject> generate(List<DynamicObject> dynamicInventory, Map<Object, DynamicObject[]> orgAssetbooksMap,
        MainEntityType finCardType, DynamicObjectType billHeadType, Long realCardTableId, Map<Object, Object> finCardAndrealCard);

    protected List<DynamicObject> getFinCardDynamicObject(List<DynamicObject> dynamicInventory, Map<Object, DynamicObject[]> orgAssetbooksMap,
        MainEntityType finCardType, DynamicObjectType billHeadType, Long realCardTableId, Map<Object, Object> finCardAndrealCard) {
        List<DynamicObject> finCards = new ArrayList<>(dynamicInventory.size());
        for (DynamicObject realCard : dynamicInventory) {
            DynamicObject[] books = orgAssetbooksMap.get(realCard.getDynamicObject("org").getPkValue());
            if (books == null) {
                continue;
            }
            for (DynamicObject book : books) {
                DynamicObject finCard = new DynamicObject(finCardType);
                finCard.set("realcard", realCard);
                finCard.set("realcardmasterid", realCard.getLong("masterid"));
                finCard.set("number", realCard.getString("number"));
                finCard.set("assetcat", realCard.getDynamicObject("assetcat"));
                finCard.set("org", realCard.getDynamicObject("org"));
                finCard.set("assetbook", book);
                finCard.set("depreuse", book.getDynamicObject("depreuse"));
                finCard.set("basecurrency", book.getDynamicObject("basecurrency"));
                finCard.set("period", book.getDynamicObject("curperiod"));
                finCard.set("bizperiod", book.getDynamicObject("curperiod"));
                finCard.set("endperiod_id", OPEN_END_PERIOD);
                finCard.set("finaccountdate", realCard.getDate("realaccountdate"));
                finCard.set("billstatus", "A");
                finCards.add(finCard);
                finCardAndrealCard.put(finCard, realCard.getPkValue());
            }
        }
        return finCards;
    }

    protected void setValToCard(DynamicObject card, String field, Object value) {
        card.set(field, value);
    }
}

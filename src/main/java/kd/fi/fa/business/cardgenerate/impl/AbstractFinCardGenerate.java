/*
 * Base of the generators that build financial cards for new real cards. generateFinCards loads the
 * asset books of the real cards' orgs, runs generate and saves the cards. getFinCardDynamicObject
 * makes one unsaved fa_card_fin per real card and asset book of the real card's org, in the book's
 * current period and open-ended, filled from the book's asset-policy row for the card's category,
 * and records each fin card against its real card id in the map the caller passes. Subclasses then
 * fill in the values their source bill supplies.
 */
package kd.fi.fa.business.cardgenerate.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.finbd.policy.AssetPolicyEntryModel;
import kd.fi.fa.business.finbd.policy.AssetPolicyHelper;
import kd.fi.fa.common.util.Fa;

public abstract class AbstractFinCardGenerate {

    /**
     * 结束期间：当前有效的卡片
     */
    private static final long OPEN_END_PERIOD = 99999999999L;

    /**
     * 为实物卡片生成财务卡片并保存：每张实物卡片在其核算组织的每个未禁用账簿下各一张
     */
    public List<DynamicObject> generateFinCards(List<DynamicObject> realCards) {
        // Books per org id, loaded once per org even when many real cards share it.
        Map<Object, DynamicObject[]> orgAssetbooksMap = new HashMap<>();
        for (DynamicObject realCard : realCards) {
            Object orgId = realCard.getDynamicObject("org").getPkValue();
            if (!orgAssetbooksMap.containsKey(orgId)) {
                // Loads the book fields getFinCardDynamicObject reads, plus exchangetable. Books
                // with status D are left out, so an org whose books all have that status gets no
                // fin cards.
                orgAssetbooksMap.put(orgId, BusinessDataServiceHelper.load("fa_assetbook", "id,org,depreuse,curperiod,basecurrency,exchangetable",
                    new QFilter[]{new QFilter("org", "=", orgId), new QFilter("status", "!=", "D")}));
            }
        }
        // No bill head type or real card table id is passed from here, and the real card map is a
        // new one this method discards.
        List<DynamicObject> finCards = generate(realCards, orgAssetbooksMap, EntityMetadataCache.getDataEntityType("fa_card_fin"), null, null,
            new HashMap<>());
        // All cards are saved in one call after generate returns.
        SaveServiceHelper.save(finCards.toArray(new DynamicObject[0]));
        return finCards;
    }

    protected abstract List<DynamicObject> generate(List<DynamicObject> dynamicInventory, Map<Object, DynamicObject[]> orgAssetbooksMap,
        MainEntityType finCardType, DynamicObjectType billHeadType, Long realCardTableId, Map<Object, Object> finCardAndrealCard);

    /**
     * Real cards whose org has no entry in orgAssetbooksMap are skipped. Every other real card
     * yields one fin card per book, so two books give two fin cards.
     */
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
                // Period and business period both start at the book's current period.
                finCard.set("period", book.getDynamicObject("curperiod"));
                finCard.set("bizperiod", book.getDynamicObject("curperiod"));
                finCard.set("endperiod_id", OPEN_END_PERIOD);
                // Both dates come from the real card's account date.
                finCard.set("finaccountdate", realCard.getDate("realaccountdate"));
                finCard.set("capitdate", realCard.getDate("realaccountdate"));
                finCard.set("currency", book.getDynamicObject("basecurrency"));
                // The policy row is found by book id and the real card's category id.
                AssetPolicyEntryModel policy = AssetPolicyHelper.getAssetPolicyEntryModelByBook((Long) book.getPkValue(),
                    realCard.getLong(Fa.id("assetcat")));
                // Without a policy row, method, useful life, rule, depreciation flag and workload
                // unit stay unset.
                if (policy != null) {
                    finCard.set("depremethod", policy.getDepreMethod());
                    finCard.set("preusingamount", policy.getPreUsingAmount());
                    finCard.set("adddeprerule", policy.getAddDepreRule());
                    // isdepre is the inverse of the policy's no-depreciation flag.
                    finCard.set("isdepre", !policy.getNoDepre());
                    finCard.set("workloadunit", policy.getWorkloadUnit());
                }
                finCard.set("billstatus", "A");
                finCards.add(finCard);
                // The fin card object itself is the key, mapped to its real card's primary key.
                finCardAndrealCard.put(finCard, realCard.getPkValue());
            }
        }
        return finCards;
    }

    /**
     * A plain set with no conversion, unlike DynamicObjectWrapper.setValue, which turns text into
     * numbers.
     */
    protected void setValToCard(DynamicObject card, String field, Object value) {
        card.set(field, value);
    }
}

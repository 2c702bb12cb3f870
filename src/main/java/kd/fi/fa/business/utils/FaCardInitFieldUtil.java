/*
 * Keeps the system-initialized depreciation fields (FaChangeItemUtil.getAllInitFields) of initial
 * fin cards (realcard.initialcard) as they are stored: restoreInitFields reads the stored values
 * again and puts them back on the cards in memory.
 */
package kd.fi.fa.business.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.common.util.FaChangeItemUtil;

/**
 * Undoes in-memory changes to the system-initialized depreciation fields of initial cards by
 * reloading their stored values.
 */
public class FaCardInitFieldUtil {

    /**
     * Changes the given objects in place. Each card must have realcard.initialcard readable.
     */
    public static void restoreInitFields(DynamicObject[] finCards) {
        List<Object> initCardIds = new ArrayList<>(finCards.length);
        for (DynamicObject finCard : finCards) {
            // Only cards whose real card is an initial card are restored. The others are left as
            // they are.
            if (finCard.getBoolean(Fa.dot("realcard", "initialcard"))) {
                initCardIds.add(finCard.getPkValue());
            }
        }
        // With no initial card, there is no query.
        if (initCardIds.isEmpty()) {
            return;
        }
        Collection<String> initFields = FaChangeItemUtil.getAllInitFields("fa_card_fin");
        // Loads only the init fields of the initial cards, by primary key, so the values read are
        // those currently stored.
        DynamicObject[] storedCards = BusinessDataServiceHelper.load("fa_card_fin", Fa.join(",", initFields.toArray(new String[0])),
                new QFilter[]{new QFilter("id", "in", initCardIds)});
        Map<Object, DynamicObject> storedMap = new HashMap<>(storedCards.length);
        for (DynamicObject storedCard : storedCards) {
            storedMap.put(storedCard.getPkValue(), storedCard);
        }
        for (DynamicObject finCard : finCards) {
            DynamicObject storedCard = storedMap.get(finCard.getPkValue());
            // An initial card with no stored row keeps its in-memory values.
            if (storedCard == null) {
                continue;
            }
            for (String field : initFields) {
                // Overwrites every init field with the stored value, discarding any change made in
                // memory.
                finCard.set(field, storedCard.get(field));
            }
        }
    }
}

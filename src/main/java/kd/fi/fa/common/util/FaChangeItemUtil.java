/*
 * Look-ups over the change items that the module presets.
 */
package kd.fi.fa.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.fi.fa.business.constants.FaChangeItem;

public class FaChangeItemUtil {

    /**
     * The system-initialized depreciation fields of an entity (FaChangeItem.SYS_INIT_DEPRE_ITEM,
     * held as entity.field), as bare field names, e.g. "originalval" and "accumdepre" for
     * fa_card_fin.
     */
    public static Collection<String> getAllInitFields(String entityName) {
        String prefix = entityName + ".";
        List<String> fields = new ArrayList<>(FaChangeItem.SYS_INIT_DEPRE_ITEM.size());
        for (String item : FaChangeItem.SYS_INIT_DEPRE_ITEM) {
            if (item.startsWith(prefix)) {
                fields.add(item.substring(prefix.length()));
            }
        }
        return fields;
    }
}

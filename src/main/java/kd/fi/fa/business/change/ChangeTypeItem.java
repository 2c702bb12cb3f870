/*
 * One change item as a change bill's main-book or other-book entry shows it: the item key and
 * name, its before and after column names, and the form (entity) the item belongs to.
 */
package kd.fi.fa.business.change;

import java.util.List;

public class ChangeTypeItem {
    private String itemKey;
    private String itemName;
    /**
     * Before column first, then after column.
     */
    private List<String> mapFields;
    private String formMeta;

    public void setItemKey(String itemKey) {
        this.itemKey = itemKey;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public void setMapFields(List<String> mapFields) {
        this.mapFields = mapFields;
    }

    public void setFormMeta(String formMeta) {
        this.formMeta = formMeta;
    }

    public String getItemKey() {
        return itemKey;
    }

    public String getItemName() {
        return itemName;
    }

    public List<String> getMapFields() {
        return mapFields;
    }

    public String getFormMeta() {
        return formMeta;
    }
}

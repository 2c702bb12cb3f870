/*
 * Holds the entity key fa_change_map and the field keys pairing a lease change item with an asset
 * change item.
 */
package kd.fi.fa.business.constants;

public class FaChangeMap extends FaBase {
    /**
     * 变动映射实体标识
     */
    public static final String ENTITY_NAME = "fa_change_map";
    /**
     * 租赁变动项
     */
    public static final String LEASE_CHG_ITEM = "leasechgitem";
    /**
     * 资产变动项
     */
    public static final String CARD_CHG_ITEM = "cardchgitem";
}

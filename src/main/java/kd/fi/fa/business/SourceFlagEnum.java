/*
 * Source of a real card (fa_card_real.sourceflag); the name is the stored code.
 */
package kd.fi.fa.business;

public enum SourceFlagEnum {
    /** 调拨 */
    DISPATCH,
    /** 数据资产 */
    DATAASSET
}

/*
 * Types of an asset dispatch bill (fa_dispatch.dispatchtype), compared by name.
 */
package kd.fi.fa.business;

/**
 * 调拨类型
 */
public enum DispatchtypeEnum {
    B
}

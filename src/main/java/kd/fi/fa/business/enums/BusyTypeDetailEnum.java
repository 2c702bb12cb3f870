/*
 * Which cards a change bill changes (fa_change_dept.chtypedetail): real card fields only, fin
 * card fields only, or both.
 */
package kd.fi.fa.business.enums;

public enum BusyTypeDetailEnum {
    /** 实物变更 */
    REAL_CHG("1"),
    /** 财务变更 */
    FIN_CHG("2"),
    /** 实物和财务变更 */
    REAL_FIN_CHG("3");

    private final String value;

    BusyTypeDetailEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

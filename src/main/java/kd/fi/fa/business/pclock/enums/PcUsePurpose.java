/*
 * Use purpose of a lock row; locks of different purposes on the same data do not meet.
 */
package kd.fi.fa.business.pclock.enums;

public enum PcUsePurpose {
    DEFAULT("default"),
    DEPRESPLIT("depresplit");

    private final String value;

    PcUsePurpose(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

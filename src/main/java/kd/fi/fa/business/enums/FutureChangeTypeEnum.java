/*
 * Values of the future-change parameter (futurechangesystemparameter, FUTURE_CHANG_TYPE), each
 * paired with the string code that getValue returns.
 */
package kd.fi.fa.business.enums;

/**
 * 未来期间变动类型
 */
public enum FutureChangeTypeEnum {
    ONE("1"),
    TWO("2"),
    THREE("3");

    private final String value;

    FutureChangeTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

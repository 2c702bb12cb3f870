/*
 * Asynchronous submit states, each paired with a fixed string code that getValue returns.
 */
package kd.fi.fa.business.enums;

/**
 * 异步提交状态
 *
 */
public enum AsynStatus {
    UNDO("0"),
    DOING("1"),
    DONE("2"),
    NOTDO("7");

    private final String value;

    AsynStatus(String value){
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

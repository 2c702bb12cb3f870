/*
 * Operation status of a book's close/open record (fa_closeopenbooks): the period is open, or it
 * has been closed.
 */
package kd.fi.fa.business.closebook.enums;

/**
 * 关账/反关账状态
 */
public enum FaOptStatusEnum {
    OPEN("0"),
    CLOSE("1");

    private final String type;

    FaOptStatusEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}

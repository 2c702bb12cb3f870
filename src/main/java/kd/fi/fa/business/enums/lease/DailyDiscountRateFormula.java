/*
 * Formulas for the daily discount rate, each with the code stored in the system parameter
 * dailydiscountrateformula.
 */
package kd.fi.fa.business.enums.lease;

/**
 * 日折现率计算公式
 */
public enum DailyDiscountRateFormula {
    /**
     * 复利
     */
    COMPOUND_INTEREST("A"),
    /**
     * 单利
     */
    SIMPLE_INTEREST("B");

    private final String value;

    DailyDiscountRateFormula(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

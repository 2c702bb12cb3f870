/*
 * Pay frequencies of a pay rule with the months one plan period covers; the constant names are the
 * codes stored in frequency. F makes one period of the whole rule.
 */
package kd.fi.fa.business.enums.lease;

/**
 * 付款频率
 */
public enum PayFrequency {
    /**
     * 月
     */
    A(1),
    /**
     * 季
     */
    B(3),
    /**
     * 半年
     */
    C(6),
    /**
     * 年
     */
    D(12),
    /**
     * 一次性
     */
    F(0);

    private final int intervalMonth;

    PayFrequency(int intervalMonth) {
        this.intervalMonth = intervalMonth;
    }

    public int getIntervalMonth() {
        return intervalMonth;
    }
}

/*
 * Exact rational number over BigDecimal numerator and denominator. Depreciation rates such as
 * 2/5 or 4/15 are kept as fractions and rounded only once, in toBigDecimal.
 */
package kd.fi.fa.business.depreciation;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Immutable and never reduced: each operation returns a new Fraction, so toString can show "4/10"
 * where "2/5" is meant.
 */
public class Fraction {

    public static final Fraction ONE = new Fraction(BigDecimal.ONE);

    private final BigDecimal numerator;
    private final BigDecimal denominator;

    public Fraction(BigDecimal value) {
        this(value, BigDecimal.ONE);
    }

    public Fraction(BigDecimal numerator, BigDecimal denominator) {
        this.numerator = numerator;
        this.denominator = denominator;
    }

    /** numerator / (den.numerator / den.denominator) */
    public Fraction(BigDecimal numerator, Fraction denominator) {
        // Dividing by a fraction multiplies by its inverse: 3 over 2/5 becomes (3*5)/2 = 15/2.
        this(numerator.multiply(denominator.denominator), denominator.numerator);
    }

    public Fraction multiply(BigDecimal value) {
        return new Fraction(numerator.multiply(value), denominator);
    }

    public Fraction multiply(Fraction other) {
        return new Fraction(numerator.multiply(other.numerator), denominator.multiply(other.denominator));
    }

    /**
     * Only the denominator grows: (2/5) divided by 3 is 2/15.
     */
    public Fraction divide(BigDecimal value) {
        return new Fraction(numerator, denominator.multiply(value));
    }

    public BigDecimal toBigDecimal(int scale, RoundingMode roundingMode) {
        // This is the only real division. A zero denominator makes BigDecimal.divide throw
        // ArithmeticException.
        return numerator.divide(denominator, scale, roundingMode);
    }

    @Override
    public String toString() {
        // Trailing zeros are stripped, so a split rate 40.00 over 100 prints as "40/100".
        return numerator.stripTrailingZeros().toPlainString() + "/" + denominator.stripTrailingZeros().toPlainString();
    }
}

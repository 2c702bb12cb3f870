package kd.fi.fa.business.utils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

/**
 * BigDecimal helpers for rate calculations.
 */
public class FaBigDecimalUtil {

    public static final BigDecimal HUNDRED = BigDecimal.valueOf(100);

    /**
     * The n-th root of x at the given scale, by Newton's iteration r = ((n-1)r + x/r^(n-1)) / n,
     * started from the double root and computed with ten extra digits. For example the 365th root
     * of 1.05 at scale 10 (HALF_UP) is 1.0001336806.
     */
    public static BigDecimal rooting(BigDecimal x, int n, int scale, int roundingMode) {
        if (x.signum() == 0) {
            return BigDecimal.ZERO.setScale(scale, roundingMode);
        }
        int workScale = scale + 10;
        MathContext mc = new MathContext(workScale + x.precision() + 10, RoundingMode.HALF_UP);
        BigDecimal bn = BigDecimal.valueOf(n);
        BigDecimal bn1 = BigDecimal.valueOf(n - 1L);
        BigDecimal tolerance = BigDecimal.ONE.movePointLeft(workScale);
        BigDecimal root = new BigDecimal(Math.pow(x.doubleValue(), 1.0 / n));
        for (int i = 0; i < 100; i++) {
            BigDecimal next = root.multiply(bn1).add(x.divide(root.pow(n - 1, mc), mc)).divide(bn, workScale, RoundingMode.HALF_UP);
            boolean done = next.subtract(root).abs().compareTo(tolerance) <= 0;
            root = next;
            if (done) {
                break;
            }
        }
        return root.setScale(scale, roundingMode);
    }
}

package kd.fi.fa.business.operate.support;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

/**
 * Compares a stored amount with the expected one by value, whatever its scale.
 */
public class Amounts {

    public static void amount(String expected, Object actual) {
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), expected + " <> " + actual);
    }
}

/*
 * Rounding of amounts to a currency's precision.
 */
package kd.fi.fa.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;

public class FaCurrencyUtil {

    /**
     * Rounds half up to the currency's amount precision (bd_currency.amtprecision), e.g. 375.125
     * at precision 2 gives 375.13.
     */
    public static BigDecimal parseByCurAmtPrecision(DynamicObject currency, BigDecimal amount) {
        return amount.setScale(currency.getInt("amtprecision"), RoundingMode.HALF_UP);
    }
}

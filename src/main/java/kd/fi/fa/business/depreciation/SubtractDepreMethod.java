/*
 * Declining balance (type "3"): the year rate is times (a multiple, already divided by 100) over
 * the expected years, so a period takes base * times / preusingamount. base codes: "1" original
 * value, "2" net worth (originalval - accumdepre), any other code net amount (net worth - decval).
 * When the method deducts the residual value, preresidualval comes off the base.
 */
package kd.fi.fa.business.depreciation;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;

public class SubtractDepreMethod extends DepreMethod {

    private final String base;
    private final boolean deductresidualval;
    private final BigDecimal times;

    public SubtractDepreMethod(String base, boolean deductresidualval, BigDecimal times, String type, DepreBook book) {
        super(book, type);
        this.base = base;
        this.deductresidualval = deductresidualval;
        this.times = times;
    }

    @Override
    public BigDecimal compute(DepreAlgoInter depreCard, DepreSegment seg) {
        DynamicObject finCard = depreCard.getFinCard();
        BigDecimal amount = finCard.getBigDecimal("originalval");
        if (!"1".equals(base)) {
            amount = amount.subtract(finCard.getBigDecimal("accumdepre"));
            if (!"2".equals(base)) {
                amount = amount.subtract(finCard.getBigDecimal("decval"));
            }
        }
        if (deductresidualval) {
            amount = amount.subtract(finCard.getBigDecimal("preresidualval"));
        }
        BigDecimal preUsingAmount = finCard.getBigDecimal("preusingamount");
        if (preUsingAmount.compareTo(BigDecimal.ZERO) == 0) {
            return FinCardUtil.getLeftAmount(finCard);
        }
        return amount.multiply(times).divide(preUsingAmount, book.calcPrecision, RoundingMode.HALF_UP);
    }
}

/*
 * Depreciation table (type "1"): the period amount is the base times the rate of the next period,
 * picked by the periods already depreciated. The base is originalval, less preresidualval when the
 * method deducts the residual value. Past the end of the table the amount is zero.
 */
package kd.fi.fa.business.depreciation;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class RateDepreMethod extends DepreMethod {

    /** 各期间折旧率，已除以100 */
    private final List<BigDecimal> rates;
    private final boolean deductresidualval;

    public RateDepreMethod(List<BigDecimal> rates, boolean deductresidualval, String type, DepreBook book) {
        super(book, type);
        this.rates = rates;
        this.deductresidualval = deductresidualval;
    }

    @Override
    public BigDecimal compute(DepreAlgoInter depreCard, DepreSegment seg) {
        DynamicObject finCard = depreCard.getFinCard();
        int index = finCard.getBigDecimal("depredamount").intValue();
        if (index >= rates.size()) {
            return BigDecimal.ZERO;
        }
        BigDecimal base = finCard.getBigDecimal("originalval");
        if (deductresidualval) {
            base = base.subtract(finCard.getBigDecimal("preresidualval"));
        }
        BigDecimal monthDepre = base.multiply(rates.get(index)).setScale(book.calcPrecision, RoundingMode.HALF_UP);
        depreCard.getLogger().log("rateDepreMethod", rates, deductresidualval, depreCard, monthDepre);
        return monthDepre;
    }
}

/*
 * Running total of one split summary: the amounts of its entries, written to the header's
 * totaldepreamount.
 */
package kd.fi.fa.business.depretask;

import java.math.BigDecimal;

public class DepreSplitResult {

    private BigDecimal amount = BigDecimal.ZERO;

    public void resetAmount() {
        amount = BigDecimal.ZERO;
    }

    public void addAmount(BigDecimal value) {
        amount = amount.add(value);
    }

    public BigDecimal getAmount() {
        return amount;
    }
}

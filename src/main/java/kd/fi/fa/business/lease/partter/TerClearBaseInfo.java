/*
 * Holds the quantity result of getTerClearBaseInfo. clearQty is the proportion-scaled quantity,
 * realQty is the unscaled detail quantity, and unit is the detail's measure unit, kept as a plain
 * Object.
 */
package kd.fi.fa.business.lease.partter;

import java.math.BigDecimal;

/**
 * 清理基本信息
 */
public class TerClearBaseInfo {
    /**
     * 清理数量
     */
    private BigDecimal clearQty;

    /**
     * 实际清理数量
     */
    private BigDecimal realQty;

    /**
     * 单位
     */
    private Object unit;

    public BigDecimal getClearQty() {
        return clearQty;
    }

    public void setClearQty(BigDecimal clearQty) {
        this.clearQty = clearQty;
    }

    public BigDecimal getRealQty() {
        return realQty;
    }

    public void setRealQty(BigDecimal realQty) {
        this.realQty = realQty;
    }

    public Object getUnit() {
        return unit;
    }

    public void setUnit(Object unit) {
        this.unit = unit;
    }
}

/*
 * Static arithmetic on a fin card's amount fields: each getLeftAmount variant subtracts a
 * different mix of accumdepre, decval and preresidualval from originalval, and the two
 * remaining-usage helpers subtract depredamount from preusingamount.
 */
package kd.fi.fa.business.depreciation;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

public class FinCardUtil {
    /**
     * 期末余额
     */
    public static BigDecimal getLeftAmount(DynamicObject finCard) {

        // Example: originalval 1000, accumdepre 300, decval 50 and preresidualval 40 give 610.
        return finCard.getBigDecimal("originalval").subtract(finCard.getBigDecimal("accumdepre")).subtract(finCard.getBigDecimal("decval")).subtract(finCard.getBigDecimal("preresidualval"));
    }
    
    /**
     * 期末余额（原值扣除预计残值）
     */
    public static BigDecimal getLeftAmount2(DynamicObject finCard) {

        // Only preresidualval is removed: 1000 and 40 give 960.
        return finCard.getBigDecimal("originalval").subtract(finCard.getBigDecimal("preresidualval"));
    }
    
    /**
     * 期末余额（不扣除残值）
     */
    public static BigDecimal getLeftAmount3(DynamicObject finCard) {

        // The same as getLeftAmount but keeps preresidualval: 1000, 300 and 50 give 650.
        return finCard.getBigDecimal("originalval").subtract(finCard.getBigDecimal("accumdepre")).subtract(finCard.getBigDecimal("decval"));
    }
    
    /**
     * 期末余额（原值扣除累计折旧，再加上本年累计折旧）
     */
    public static BigDecimal getLeftAmount4(DynamicObject finCard) {

        // This year's depreciation is added back: 1000 - 300 + 100 gives 800.
        return finCard.getBigDecimal("originalval").subtract(finCard.getBigDecimal("accumdepre")).add(finCard.getBigDecimal("addupyeardepre"));
    }
    
    /**
     * 期末余额（扣除减值和残值）
     */
    public static BigDecimal getLeftAmount5(DynamicObject finCard) {

        return finCard.getBigDecimal("originalval").subtract(finCard.getBigDecimal("decval")).subtract(finCard.getBigDecimal("preresidualval"));
    }

    /**
     * 期间法剩余期数
     */
    public static BigDecimal getLeftPeriod(DynamicObject finCard) {

        // Example: preusingamount 60 and depredamount 24 leave 36.
        return finCard.getBigDecimal("preusingamount").subtract(finCard.getBigDecimal("depredamount"));
    }

    /**
     * 工作量法剩余工作量
     */
    public static BigDecimal getLeftWorkLoad(DynamicObject finCard) {

        // Same two fields as getLeftPeriod, so the result is in whatever units preusingamount
        // holds.
        return finCard.getBigDecimal("preusingamount").subtract(finCard.getBigDecimal("depredamount"));
    }
}

/*
 * Carries the five cleared-card amounts that calcTerCardInfo derives from an in-memory clear bill.
 * checkTerInfo then copies them one-to-one into the bill's clrassetvalue, clraddupdepre,
 * clrdecval, clrnetamount and clrpreresidualval fields.
 */
package kd.fi.fa.business.lease.partter;

import java.math.BigDecimal;

/**
 * When filled by calcTerCardInfo, every value is already rounded to the contract currency's amount
 * precision. Fields stay null until set.
 */
public class TerClearAmountInfo {
    // 清理后的卡片信息
    /**
    * 清理后-资产原值
    */
    private BigDecimal clrAssetValue;
    /**
    * 清理后-累计折旧
    */
    private BigDecimal clrAddUpDepre;
    /**
    * 清理后-累计减值
    */
    private BigDecimal clrDecVal;
    /**
    * 清理后-固定资产净额
    */
    private BigDecimal clrNetAmount;
    /**
    * 清理后-预计净残值
    */
    private BigDecimal clrPreresidualval;

    public BigDecimal getClrAssetValue() {
        return clrAssetValue;
    }

    public void setClrAssetValue(BigDecimal clrAssetValue) {
        this.clrAssetValue = clrAssetValue;
    }

    public BigDecimal getClrAddUpDepre() {
        return clrAddUpDepre;
    }

    public void setClrAddUpDepre(BigDecimal clrAddUpDepre) {
        this.clrAddUpDepre = clrAddUpDepre;
    }

    public BigDecimal getClrDecVal() {
        return clrDecVal;
    }

    public void setClrDecVal(BigDecimal clrDecVal) {
        this.clrDecVal = clrDecVal;
    }

    public BigDecimal getClrNetAmount() {
        return clrNetAmount;
    }

    public void setClrNetAmount(BigDecimal clrNetAmount) {
        this.clrNetAmount = clrNetAmount;
    }

    public BigDecimal getClrPreresidualval() {
        return clrPreresidualval;
    }

    public void setClrPreresidualval(BigDecimal clrPreresidualval) {
        this.clrPreresidualval = clrPreresidualval;
    }
}

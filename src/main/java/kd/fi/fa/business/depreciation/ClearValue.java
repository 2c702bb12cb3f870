/*
 * Carries the amounts that one clearing bill entry removes from a card, for use in depreciation.
 * It is a plain mutable bean: setters store values unchecked, and nothing here derives one value
 * from another.
 */
package kd.fi.fa.business.depreciation;

import java.math.BigDecimal;

/**
 * No equals or hashCode is defined, so two instances holding the same values still compare as
 * different objects.
 */
public class ClearValue {
    private Long clearBillEntryPk; // 清理单分录主键id
    private Long realCardMasterId;//清理的卡片id
    private BigDecimal clearAssetvalue;//资产原值
    private BigDecimal clearAddupdepre;//累计折旧
    private BigDecimal clearDecval;//减值准备
    private BigDecimal clearPreresidualval;//预计残值
    /**
     * Held as BigDecimal rather than as a count type, so a fractional value is stored as given.
     */
    private BigDecimal clearDepredAmount;// 已计提期间
    /**
     * A primitive, so a rule that was never set reads as 0, while the boxed fields read as null.
     */
    private long clearDepreRuleId;//折旧方法

    public BigDecimal getClearDepredAmount() {
        return clearDepredAmount;
    }

    public void setClearDepredAmount(BigDecimal clearDepredAmount) {
        this.clearDepredAmount = clearDepredAmount;
    }

    public long getClearDepreRuleId() {
        return clearDepreRuleId;
    }

    public void setClearDepreRuleId(long clearDepreRuleId) {
        this.clearDepreRuleId = clearDepreRuleId;
    }

    public Long getClearBillEntryPk() {
        return clearBillEntryPk;
    }

    public void setClearBillEntryPk(Long clearBillEntryPk) {
        this.clearBillEntryPk = clearBillEntryPk;
    }

    public Long getRealCardMasterId() {
        return realCardMasterId;
    }

    public void setRealCardMasterId(Long realCardMasterId) {
        this.realCardMasterId = realCardMasterId;
    }

    public BigDecimal getClearAssetvalue() {
        return clearAssetvalue;
    }

    public void setClearAssetvalue(BigDecimal clearAssetvalue) {
        this.clearAssetvalue = clearAssetvalue;
    }

    public BigDecimal getClearAddupdepre() {
        return clearAddupdepre;
    }

    public void setClearAddupdepre(BigDecimal clearAddupdepre) {
        this.clearAddupdepre = clearAddupdepre;
    }

    public BigDecimal getClearDecval() {
        return clearDecval;
    }

    public void setClearDecval(BigDecimal clearDecval) {
        this.clearDecval = clearDecval;
    }

    public BigDecimal getClearPreresidualval() {
        return clearPreresidualval;
    }

    public void setClearPreresidualval(BigDecimal clearPreresidualval) {
        this.clearPreresidualval = clearPreresidualval;
    }

    /**
     * Prints all eight fields, the rule id included; unset boxed fields appear as null.
     */
    @Override
    public String toString() {
        return "ClearValue{" +
                "clearBillEntryPk=" + clearBillEntryPk +
                ", realCardMasterId=" + realCardMasterId +
                ", clearAssetvalue=" + clearAssetvalue +
                ", clearAddupdepre=" + clearAddupdepre +
                ", clearDecval=" + clearDecval +
                ", clearPreresidualval=" + clearPreresidualval +
                ", clearDepredAmount=" + clearDepredAmount +
                ", clearDepreRuleId=" + clearDepreRuleId +
                '}';
    }

}

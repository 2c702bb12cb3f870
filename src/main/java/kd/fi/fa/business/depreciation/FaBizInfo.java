/*
 * One business bill event for one real card, as a FaBizStrategy reads it from an audited bill.
 * type: 1 dynamic (prospective) change, 2 static (trace) change, 3 clear bill, 4 split or merge
 * record that is not replayed (a split only scales the card through getSplitRate).
 * A change carries a field with a new and old value, or a difference (getDiffValue) that is added
 * to the field; a clear carries the all-clear flag or the part-clear amounts.
 */
package kd.fi.fa.business.depreciation;

import java.math.BigDecimal;
import java.util.Date;

public class FaBizInfo {

    private final String bizName;
    public final Long realcardMasterId;
    public final Date billDate;
    public final Date auditDate;
    public Date bizDate;
    public final int type;

    /** 单据日期、业务日期所在期间，null 或 0 表示尚未查找 */
    private Long billDatePeriodId;
    private Long bizDatePeriodId;

    private String field;
    private boolean realCardField;
    private Object newValue;
    private Object oldValue;
    private Object diffValue;

    private boolean allClear;
    private boolean partClear;
    private BigDecimal partClearAccumDepre;
    private BigDecimal partClearOriginalVal;
    private BigDecimal partClearDecVal;
    private BigDecimal partClearResidualVal;

    private Fraction splitRate;

    public FaBizInfo(String bizName, Long realcardMasterId, Date billDate, Date auditDate, Date bizDate, int type) {
        this.bizName = bizName;
        this.realcardMasterId = realcardMasterId;
        this.billDate = billDate;
        this.auditDate = auditDate;
        this.bizDate = bizDate;
        this.type = type;
    }

    public Date getBizDate() {
        return bizDate;
    }

    public void setBizDate(Date bizDate) {
        this.bizDate = bizDate;
    }

    public Long getBillDatePeriodId() {
        return billDatePeriodId;
    }

    public void setBillDatePeriodId(Long billDatePeriodId) {
        this.billDatePeriodId = billDatePeriodId;
    }

    public Long getBizDatePeriodId() {
        return bizDatePeriodId;
    }

    public void setBizDatePeriodId(Long bizDatePeriodId) {
        this.bizDatePeriodId = bizDatePeriodId;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public boolean isRealCardField() {
        return realCardField;
    }

    public void setRealCardField(boolean realCardField) {
        this.realCardField = realCardField;
    }

    public Object getNewValue() {
        return newValue;
    }

    public void setNewValue(Object newValue) {
        this.newValue = newValue;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public void setOldValue(Object oldValue) {
        this.oldValue = oldValue;
    }

    public Object getDiffValue() {
        return diffValue;
    }

    /** 差额类业务：field 加上 diffValue */
    public void setDiffValue(String field, BigDecimal diffValue) {
        this.field = field;
        this.diffValue = diffValue;
    }

    public boolean isAllClear() {
        return allClear;
    }

    public void setAllClear() {
        this.allClear = true;
    }

    public boolean isPartClear() {
        return partClear;
    }

    /** 部分清理：清理的累计折旧、原值、减值准备、预计净残值 */
    public void setPartClear(BigDecimal accumDepre, BigDecimal originalVal, BigDecimal decVal, BigDecimal residualVal) {
        this.partClear = true;
        this.partClearAccumDepre = accumDepre;
        this.partClearOriginalVal = originalVal;
        this.partClearDecVal = decVal;
        this.partClearResidualVal = residualVal;
    }

    public BigDecimal getPartClearAccumDepre() {
        return partClearAccumDepre;
    }

    public BigDecimal getPartClearOriginalVal() {
        return partClearOriginalVal;
    }

    public BigDecimal getPartClearDecVal() {
        return partClearDecVal;
    }

    public BigDecimal getPartClearResidualVal() {
        return partClearResidualVal;
    }

    public boolean isSplitCard() {
        return splitRate != null;
    }

    public Fraction getSplitRate() {
        return splitRate;
    }

    public void setSplitRate(Fraction splitRate) {
        this.splitRate = splitRate;
    }

    public String getAlias() {
        return bizName;
    }
}

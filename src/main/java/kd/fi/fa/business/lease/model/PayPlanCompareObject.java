/*
 * One pay plan row reduced to the values a lease change compares. Two objects are equal when
 * number, pay item, class, the three dates (day precision), invoice type, deductible and the five
 * amounts (by compareTo) agree; equalsExcludeEndDate ignores the end date. beforeEffectiveDate is
 * derived and takes no part in equality. hashCode uses number and pay item only, so it stays
 * consistent with both comparisons.
 */
package kd.fi.fa.business.lease.model;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;

/**
 * 付款计划比较对象
 */
public class PayPlanCompareObject {
    /**
     * Set by callers from the plan row; nothing in this class reads it, so two rows that differ
     * only here still compare equal.
     */
    private boolean beforeEffectiveDate;
    private String number;
    private long payItemId;
    private String payItemClass;
    private Date startDate;
    private Date endDate;
    private Date planPayDate;
    private String invoiceType;
    private boolean deductible;
    /**
     * The five amounts from taxRate down are compared through sameAmount, so a null matches only
     * another null.
     */
    private BigDecimal taxRate;
    private BigDecimal rentNoTax;
    private BigDecimal tax;
    private BigDecimal rent;
    private BigDecimal unPaidRent;

    public boolean isBeforeEffectiveDate() {
        return beforeEffectiveDate;
    }

    public void setBeforeEffectiveDate(boolean beforeEffectiveDate) {
        this.beforeEffectiveDate = beforeEffectiveDate;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public long getPayItemId() {
        return payItemId;
    }

    public void setPayItemId(long payItemId) {
        this.payItemId = payItemId;
    }

    public String getPayItemClass() {
        return payItemClass;
    }

    public void setPayItemClass(String payItemClass) {
        this.payItemClass = payItemClass;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public void setPlanPayDate(Date planPayDate) {
        this.planPayDate = planPayDate;
    }

    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
    }

    public void setDeductible(boolean deductible) {
        this.deductible = deductible;
    }

    public void setTaxRate(BigDecimal taxRate) {
        this.taxRate = taxRate;
    }

    public void setRentNoTax(BigDecimal rentNoTax) {
        this.rentNoTax = rentNoTax;
    }

    public void setTax(BigDecimal tax) {
        this.tax = tax;
    }

    public void setRent(BigDecimal rent) {
        this.rent = rent;
    }

    public void setUnPaidRent(BigDecimal unPaidRent) {
        this.unPaidRent = unPaidRent;
    }

    /**
     * 除结束日期外都相同
     */
    public boolean equalsExcludeEndDate(PayPlanCompareObject other) {
        // A null other gives false; every other field must match, and a null field matches only a
        // null on the other side, because sameDay, sameAmount and Objects.equals all treat two
        // nulls as equal.
        return other != null && Objects.equals(number, other.number) && payItemId == other.payItemId
                && Objects.equals(payItemClass, other.payItemClass) && sameDay(startDate, other.startDate)
                && sameDay(planPayDate, other.planPayDate) && Objects.equals(invoiceType, other.invoiceType)
                && deductible == other.deductible && sameAmount(taxRate, other.taxRate)
                && sameAmount(rentNoTax, other.rentNoTax) && sameAmount(tax, other.tax)
                && sameAmount(rent, other.rent) && sameAmount(unPaidRent, other.unPaidRent);
    }

    @Override
    public boolean equals(Object o) {
        // instanceof is false for null, so equals(null) returns false before the cast.
        if (!(o instanceof PayPlanCompareObject)) {
            return false;
        }
        PayPlanCompareObject other = (PayPlanCompareObject) o;
        // Equality is the end-date-free comparison plus one more day-level check of endDate, so
        // any pair equal here is also equal under equalsExcludeEndDate.
        return equalsExcludeEndDate(other) && sameDay(endDate, other.endDate);
    }

    @Override
    public int hashCode() {
        // Two rows that differ only in end date or amounts share this hash, so they collide in a
        // hash set but are still kept apart by equals.
        return Objects.hash(number, payItemId);
    }

    private static boolean sameDay(Date a, Date b) {
        // Both null counts as the same day; exactly one null does not.
        if (a == null || b == null) {
            return a == b;
        }
        // A new formatter per call avoids sharing SimpleDateFormat, which is not thread-safe;
        // formatting uses the default time zone, so 09:00 and 18:30 on one local day match.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        return format.format(a).equals(format.format(b));
    }

    private static boolean sameAmount(BigDecimal a, BigDecimal b) {
        if (a == null || b == null) {
            return a == b;
        }
        // compareTo ignores scale, so 2.50 and 2.5 match, where BigDecimal.equals would report
        // them different.
        return a.compareTo(b) == 0;
    }
}

/*
 * Holds one row of a depreciation policy's asset-category list: the category by id and long
 * number, the no-depreciation flag, the depreciation method, the add and clear rules, the residual
 * rate, expected use, workload unit and devaluation policy. Each reference is kept twice, as an id
 * and as a loaded DynamicObject. AssetPolicyHelper fills both when it loads from the entity, but
 * fills only the ids when it reads from SQL, so the object fields can be null.
 */
package kd.fi.fa.business.finbd.policy;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/** 资产原值折旧政策列表行 */
public class AssetPolicyEntryModel {
  private Long assetCatId;
  /**
   * Dot-separated long number of the category. AssetPolicyHelper sorts and matches rows by it, and
   * the sort comparator throws a NullPointerException if this is null.
   */
  private String assetCatLongNumber;
  private Boolean noDepre;
  private Long depreMethodId;
  private DynamicObject depreMethod;
  /**
   * Type code of the depreciation method. Only the entity-based loader fills it.
   */
  private String depreMethodType;
  private Long addDepreRuleId;
  private DynamicObject addDepreRule;
  private Long clearDepreRuleId;
  private DynamicObject clearDepreRule;
  private BigDecimal residualValueRate;
  private BigDecimal preUsingAmount;
  private Long workloadUnitId;
  private DynamicObject workloadUnit;
  /**
   * The SQL loader stores the fdecpolicyid column here as text, while the entity loader stores the
   * decpolicy field.
   */
  private String devaluePolicy;

  public Long getAssetCatId() {
    return assetCatId;
  }

  public void setAssetCatId(Long assetCatId) {
    this.assetCatId = assetCatId;
  }

  public String getAssetCatLongNumber() {
    return assetCatLongNumber;
  }

  public void setAssetCatLongNumber(String assetCatLongNumber) {
    this.assetCatLongNumber = assetCatLongNumber;
  }

  /**
   * A null flag reads as false, so callers get a primitive boolean without having to check for
   * null.
   */
  public boolean getNoDepre() {
    return noDepre != null && noDepre;
  }

  public void setNoDepre(Boolean noDepre) {
    this.noDepre = noDepre;
  }

  public Long getDepreMethodId() {
    return depreMethodId;
  }

  public void setDepreMethodId(Long depreMethodId) {
    this.depreMethodId = depreMethodId;
  }

  public Long getAddDepreRuleId() {
    return addDepreRuleId;
  }

  public void setAddDepreRuleId(Long addDepreRuleId) {
    this.addDepreRuleId = addDepreRuleId;
  }

  public Long getClearDepreRuleId() {
    return clearDepreRuleId;
  }

  public void setClearDepreRuleId(Long clearDepreRuleId) {
    this.clearDepreRuleId = clearDepreRuleId;
  }

  /**
   * An unset rate reads as zero, so arithmetic on it never meets null.
   */
  public BigDecimal getResidualValueRate() {
    return residualValueRate == null ? BigDecimal.ZERO : residualValueRate;
  }

  public void setResidualValueRate(BigDecimal residualValueRate) {
    this.residualValueRate = residualValueRate;
  }

  /**
   * An unset expected use reads as zero.
   */
  public BigDecimal getPreUsingAmount() {
    return preUsingAmount == null ? BigDecimal.ZERO : preUsingAmount;
  }

  public void setPreUsingAmount(BigDecimal preUsingAmount) {
    this.preUsingAmount = preUsingAmount;
  }

  public Long getWorkloadUnitId() {
    return workloadUnitId;
  }

  public void setWorkloadUnitId(Long workloadUnitId) {
    this.workloadUnitId = workloadUnitId;
  }

  public String getDepreMethodType() {
    return depreMethodType;
  }

  public void setDepreMethodType(String depreMethodType) {
    this.depreMethodType = depreMethodType;
  }

  public String getDevaluePolicy() {
    return devaluePolicy;
  }

  public void setDevaluePolicy(String devaluePolicy) {
    this.devaluePolicy = devaluePolicy;
  }

  public DynamicObject getDepreMethod() {
    return depreMethod;
  }

  public void setDepreMethod(DynamicObject depreMethod) {
    this.depreMethod = depreMethod;
  }

  public DynamicObject getAddDepreRule() {
    return addDepreRule;
  }

  public void setAddDepreRule(DynamicObject addDepreRule) {
    this.addDepreRule = addDepreRule;
  }

  public DynamicObject getWorkloadUnit() {
    return workloadUnit;
  }

  public void setWorkloadUnit(DynamicObject workloadUnit) {
    this.workloadUnit = workloadUnit;
  }

  public DynamicObject getClearDepreRule() {
    return clearDepreRule;
  }

  public void setClearDepreRule(DynamicObject clearDepreRule) {
    this.clearDepreRule = clearDepreRule;
  }
}

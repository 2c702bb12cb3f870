/*
 * Checked parameters of the amortised-cost report, built by FaAmortisedCostRptHelper.checkParam.
 * The range and extra-field lists start empty and both flags start false.
 */
package kd.fi.fa.business.lease.rpt;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * 摊余成本报表查询参数
 */
public class FaAmortisedCostParam {
    /**
     * 核算组织
     */
    private List<Object> orgIds;

    /**
     * 查询期间
     */
    private DynamicObject queryPeriod;

    /**
     * 包含已终止
     */
    private boolean includeTermination;

    /**
     * 包含已届满
     */
    private boolean includeExpiration;

    /**
     * 通用过滤
     */
    private QFilter commFilter;

    /**
     * 账龄区间
     */
    private List<String> overdueRange = new ArrayList<>();

    /**
     * 其他合同字段
     */
    private List<String> otherContractFields = new ArrayList<>();

    /**
     * Null until setOrgIds is called, because this field, unlike the two lists below, has no
     * initial value.
     */
    public List<Object> getOrgIds() {
        return orgIds;
    }

    /**
     * Stores the caller's list as given, so later changes the caller makes to it show through this
     * getter.
     */
    public void setOrgIds(List<Object> orgIds) {
        this.orgIds = orgIds;
    }

    /**
     * Null until setQueryPeriod is called.
     */
    public DynamicObject getQueryPeriod() {
        return queryPeriod;
    }

    public void setQueryPeriod(DynamicObject queryPeriod) {
        this.queryPeriod = queryPeriod;
    }

    /**
     * False unless setIncludeTermination(true) is called.
     */
    public boolean isIncludeTermination() {
        return includeTermination;
    }

    public void setIncludeTermination(boolean includeTermination) {
        this.includeTermination = includeTermination;
    }

    public boolean isIncludeExpiration() {
        return includeExpiration;
    }

    public void setIncludeExpiration(boolean includeExpiration) {
        this.includeExpiration = includeExpiration;
    }

    /**
     * Null until setCommFilter is called.
     */
    public QFilter getCommFilter() {
        return commFilter;
    }

    public void setCommFilter(QFilter commFilter) {
        this.commFilter = commFilter;
    }

    /**
     * Returns the live list, so callers can append ranges without calling the setter.
     */
    public List<String> getOverdueRange() {
        return overdueRange;
    }

    /**
     * Replaces the empty default list; passing null makes the getter return null instead of an
     * empty list.
     */
    public void setOverdueRange(List<String> overdueRange) {
        this.overdueRange = overdueRange;
    }

    public List<String> getOtherContractFields() {
        return otherContractFields;
    }

    /**
     * Replaces the empty default list; with null the getter returns null, not an empty list.
     */
    public void setOtherContractFields(List<String> otherContractFields) {
        this.otherContractFields = otherContractFields;
    }
}

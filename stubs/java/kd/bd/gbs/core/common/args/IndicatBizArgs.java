// Stand-in for the host platform type kd.bd.gbs.core.common.args.IndicatBizArgs (the host cannot be had here).
package kd.bd.gbs.core.common.args;

/** One indicator value of an org for a period. */
public class IndicatBizArgs {
    private final String indicatCode;
    private final String period;
    private final IndicatBizOrgArgs org;
    private final String value;

    public IndicatBizArgs(String indicatCode, String period, IndicatBizOrgArgs org, String value) {
        this.indicatCode = indicatCode;
        this.period = period;
        this.org = org;
        this.value = value;
    }

    public String getIndicatCode() {
        return indicatCode;
    }

    public String getPeriod() {
        return period;
    }

    public IndicatBizOrgArgs getOrg() {
        return org;
    }

    public String getValue() {
        return value;
    }
}

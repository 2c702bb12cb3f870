// Stand-in for the host platform type kd.bd.gbs.core.common.args.IndicatBizOrgArgs (the host cannot be had here).
package kd.bd.gbs.core.common.args;

/** The org an indicator value belongs to. */
public class IndicatBizOrgArgs {
    private final String number;

    public IndicatBizOrgArgs(String number, String name, boolean isRoot) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}

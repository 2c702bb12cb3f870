// Stand-in for the host platform type kd.bd.gbs.core.common.args.IndicatBizOrgArgs (the host cannot be had here).
package kd.bd.gbs.core.common.args;

/** The org an indicator value belongs to. */
public class IndicatBizOrgArgs {
    private final String number;
    private final String name;
    private final boolean isRoot;

    public IndicatBizOrgArgs(String number, String name, boolean isRoot) {
        this.number = number;
        this.name = name;
        this.isRoot = isRoot;
    }

    public String getNumber() {
        return number;
    }

    public boolean isRoot() {
        return isRoot;
    }
}

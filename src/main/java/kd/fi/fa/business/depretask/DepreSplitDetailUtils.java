/*
 * Helpers for the depreciation split detail table (T_FA_DEPRESPLITDETAIL); DepreSplitSumUtils
 * summarises the same rows.
 */
package kd.fi.fa.business.depretask;

import java.util.Map;
import java.util.stream.Collectors;

public class DepreSplitDetailUtils {

    /**
     * Select list of the extra dimension columns, e.g. {assetcat=fassetcatid} with alias "T1" gives
     * "T1.fassetcatid fassetcatid", so each result column is named as the map's value; "" when
     * there are none.
     */
    public static String getDimSql(Map<String, String> dimFieldMap, String tableAlias) {
        return dimFieldMap.values().stream().map(column -> tableAlias + "." + column + " " + column)
                .collect(Collectors.joining(","));
    }
}

/*
 * Decides whether bills belong to national-standard (tax) depreciation business.
 */
package kd.fi.fa.business.busypluginswitch;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;

public class FinSwitchUtils {

    /**
     * True when the operation's bills are tax depreciation business (bill field taxbusy); no busy
     * period records or report data are written for them.
     */
    public static boolean isTaxDepre4Busy(DynamicObject[] bills) {
        return Arrays.stream(bills).anyMatch(bill -> bill.getBoolean("taxbusy"));
    }
}

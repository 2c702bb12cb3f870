/*
 * Decides whether bills belong to national-standard (tax) depreciation business.
 */
package kd.fi.fa.business.busypluginswitch;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;

public class FinSwitchUtils {

    /**
     * True when any of the operation's bills is tax depreciation business (bill field taxbusy); the
     * busy-record plug-in then writes no busy period records or report data.
     */
    public static boolean isTaxDepre4Busy(DynamicObject[] bills) {
        return Arrays.stream(bills).anyMatch(bill -> bill.getBoolean("taxbusy"));
    }
}

/*
 * Contains only a deprecated method with an empty body, so calling it has no effect.
 */
package kd.fi.fa.business.busyrecord.utils;

import kd.bos.dataentity.entity.DynamicObject;

public class PeriodBusyChgUtils {
    @Deprecated
    public static void genPeriodBusyChgRecord(String entityName, DynamicObject[] bills) {
    }
}

// Stand-in for the host platform type kd.bos.servicehelper.TimeServiceHelper (the host cannot be had here).
package kd.bos.servicehelper;

import java.util.Date;

public class TimeServiceHelper {
    /** The server's current time. */
    public static Date now() {
        return new Date();
    }
}

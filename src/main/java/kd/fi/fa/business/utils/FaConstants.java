package kd.fi.fa.business.utils;

import kd.bos.db.DBRoute;

/**
 * Constants shared by the fixed-asset utilities.
 */
public class FaConstants {

    /** Route of the fixed-asset tables (t_fa_*). */
    public static final DBRoute faDBRoute = DBRoute.of("fa");
}

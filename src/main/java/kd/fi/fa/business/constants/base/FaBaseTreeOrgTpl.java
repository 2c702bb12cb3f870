/*
 * Adds to the keys inherited from FaBase the field keys that the shown constants name: master id,
 * number, long number, name, full name, leaf flag and parent.
 */
package kd.fi.fa.business.constants.base;

import kd.fi.fa.business.constants.FaBase;

public class FaBaseTreeOrgTpl extends FaBase {

    public static final String MASTERID = "masterid";

    public static final String NUMBER = "number";

    public static final String LONG_NUMBER = "longnumber";
    
    public static final String NAME = "name";
    
    /**
     * The constant name is LONG_NAME, but the field key it holds is fullname.
     */
    public static final String LONG_NAME = "fullname";

    public static final String IS_LEAF = "isleaf";

    public static final String PARENT = "parent";
}

/*
 * Gives the ORM DAO of the clearing bill (fa_clearbill).
 */
package kd.fi.fa.business.dao.factory;

import kd.fi.fa.business.dao.impl.FaDaoOrmImpl;

public class FaClearBillDaoFactory {

    private static final FaDaoOrmImpl INSTANCE = new FaDaoOrmImpl("fa_clearbill");

    public static FaDaoOrmImpl getInstance() {
        return INSTANCE;
    }
}

/*
 * Gives the real card DAO.
 */
package kd.fi.fa.business.dao.factory;

import kd.fi.fa.business.dao.IFaRealCardDao;
import kd.fi.fa.business.dao.impl.FaRealCardDaoImpl;

public class FaRealCardDaoFactory {

    /**
     * One shared instance serves all callers, since FaRealCardDaoImpl keeps nothing but its entity
     * name between calls.
     */
    private static final IFaRealCardDao INSTANCE = new FaRealCardDaoImpl();

    public static IFaRealCardDao getInstance() {
        return INSTANCE;
    }
}

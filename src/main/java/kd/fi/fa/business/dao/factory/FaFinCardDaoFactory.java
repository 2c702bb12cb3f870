/*
 * Gives the fin card DAO.
 */
package kd.fi.fa.business.dao.factory;

import kd.fi.fa.business.dao.IFaFinCardDao;
import kd.fi.fa.business.dao.impl.FaFinCardDaoImpl;

public class FaFinCardDaoFactory {

    /**
     * One shared instance serves all callers, since FaFinCardDaoImpl keeps nothing but its entity
     * name between calls.
     */
    private static final IFaFinCardDao INSTANCE = new FaFinCardDaoImpl();

    public static IFaFinCardDao getInstance() {
        return INSTANCE;
    }
}

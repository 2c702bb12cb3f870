/*
 * Gives the ORM DAO of a base entity.
 */
package kd.fi.fa.business.dao.factory;

import kd.fi.fa.business.dao.impl.FaDaoOrmImpl;

public class FaBaseDaoFactory {

    public static FaDaoOrmImpl getInstance(String entityName) {
        return new FaDaoOrmImpl(entityName);
    }
}

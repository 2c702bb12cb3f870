/*
 * Gives the ORM DAO of a bill (or any other) entity.
 */
package kd.fi.fa.business.dao.factory;

import kd.fi.fa.business.dao.impl.FaDaoOrmImpl;

public class FaBillDaoFactory {

    public static FaDaoOrmImpl getInstance(String entityName) {
        return new FaDaoOrmImpl(entityName);
    }
}

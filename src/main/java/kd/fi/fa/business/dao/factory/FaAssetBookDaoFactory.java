/*
 * Gives the asset book DAO (fa_assetbook).
 */
package kd.fi.fa.business.dao.factory;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.business.dao.impl.FaDaoOrmImpl;

public class FaAssetBookDaoFactory {

    /**
     * One shared DAO serves every caller. It holds only the fixed entity name and keeps no state
     * between calls.
     */
    private static final FaAssetBookDao INSTANCE = new FaAssetBookDao();

    public static FaAssetBookDao getInstance() {
        return INSTANCE;
    }

    public static class FaAssetBookDao extends FaDaoOrmImpl {

        /**
         * The constructor is package-private, so code outside this package reaches the DAO only
         * through getInstance.
         */
        FaAssetBookDao() {
            super("fa_assetbook");
        }

        /**
         * The base currency of the book.
         */
        public DynamicObject queryCurrencyByBook(Object bookPk) {
            // Loads the book with only the basecurrency property and returns the referenced
            // currency object itself rather than its id.
            return BusinessDataServiceHelper.loadSingle(bookPk, entityName, "basecurrency").getDynamicObject("basecurrency");
        }
    }
}

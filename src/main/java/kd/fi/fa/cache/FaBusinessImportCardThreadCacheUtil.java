/*
 * Per-thread cache of asset book facts read while cards are processed in bulk.
 */
package kd.fi.fa.cache;

import kd.bos.cache.ThreadCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class FaBusinessImportCardThreadCacheUtil {

    /**
     * Whether the asset book is its org's main book (fa_assetbook.ismainbook), read once per
     * thread and book.
     */
    public static boolean getIsMainBook(long assetBookId) {
        Boolean isMainBook = ThreadCache.get("fa_assetbook_ismainbook_" + assetBookId,
                () -> QueryServiceHelper.queryOne("fa_assetbook", "ismainbook",
                        new QFilter("id", "=", assetBookId).toArray()).getBoolean("ismainbook"));
        return isMainBook;
    }
}

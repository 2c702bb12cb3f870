/*
 * Builds the unsaved close/open record (fa_closeopenbooks) of one book and period that the
 * close-book check fills with one entry row per check item.
 */
package kd.fi.fa.business.closebook;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;

/**
 * 关账记录
 */
public class CloseBookHelper {

    /**
     * A new record in the given operation status, closing status "F" (not closed) until the check
     * passes, stamped with the current user and time, with no entry rows.
     */
    public static DynamicObject buildLogInfo(Long bookId, Long periodId, Object orgId, Object depreUseId, String optStatus) {
        DynamicObject log = new DynamicObject(EntityMetadataCache.getDataEntityType("fa_closeopenbooks"));
        log.set("assetbook", bookId);
        log.set("period", periodId);
        log.set("org", orgId);
        log.set("depreuse", depreUseId);
        log.set("optstatus", optStatus);
        log.set("closingstatus", "F");
        log.set("creator_id", RequestContext.get().getCurrUserId());
        log.set("createtime", new Date());
        return log;
    }
}

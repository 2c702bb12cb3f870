/*
 * Values of the current request context.
 */
package kd.fi.fa.common.util;

import kd.bos.context.RequestContext;

public class ContextUtil {

    /**
     * 当前用户id
     */
    public static Long getUserId() {
        return RequestContext.get().getCurrUserId();
    }
}

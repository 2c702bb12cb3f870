// Stand-in for the host platform type kd.bos.context.RequestContext (the host cannot be had here).
package kd.bos.context;

import kd.bos.lang.Lang;

/** The request's user, account and language: one fixed user here. */
public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();

    private final long userId = 1L;

    public static RequestContext get() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return userId;
    }

    public String getUserId() {
        return String.valueOf(userId);
    }

    public String getAccountId() {
        return "1";
    }

    public Lang getLang() {
        return Lang.zh_CN;
    }
}

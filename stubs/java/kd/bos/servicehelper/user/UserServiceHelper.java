// Stand-in for the host platform type kd.bos.servicehelper.user.UserServiceHelper (the host cannot be had here).
package kd.bos.servicehelper.user;

import kd.bos.context.RequestContext;

public class UserServiceHelper {
    public static long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }
}

// Stand-in of the host platform's user service: the current user from the request context, a user's default
// (main) org from the store's bos_user "org" field, or for the current user the request context's org.
package kd.bos.servicehelper.user;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;
import standin.Values;

public class UserServiceHelper {
    public static long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }

    public static long getUserDefaultOrgID(long userId) {
        DynamicObject user = Store.get("bos_user", userId);
        if (user != null && user.get("org") != null) {
            return Values.toLong(user.get("org"));
        }
        return userId == RequestContext.get().getCurrUserId() ? RequestContext.get().getOrgId() : 0L;
    }

    public static long getUserMainOrgId(long userId) {
        return getUserDefaultOrgID(userId);
    }
}

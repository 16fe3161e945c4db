// Stand-in of the host platform's RequestContextCreator: puts a new request context for the given tenant,
// account, user and org on the current thread.
package kd.bos.context;

import kd.bos.lang.Lang;

public class RequestContextCreator {
    private RequestContextCreator() {
    }

    public static RequestContext createBatch(String tenantId, String accountId, String userId, long orgId, Lang lang, boolean useCache) {
        // tenantId, accountId, lang and useCache are ignored here, so tenant and account still
        // come from the system properties, unlike the host, which takes them from the arguments.
        RequestContext context = new RequestContext();
        context.setCurrUserId(Long.parseLong(userId));
        context.setOrgId(orgId);
        RequestContext.set(context);
        return context;
    }
}

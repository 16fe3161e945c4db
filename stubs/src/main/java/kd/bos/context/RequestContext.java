// Stand-in of the host platform's request context: user, org and tenant from system properties.
package kd.bos.context;

public class RequestContext {
    private static final ThreadLocal<RequestContext> CURRENT = ThreadLocal.withInitial(RequestContext::new);

    private long currUserId = Long.getLong("standin.userId", 1L);
    private long orgId = Long.getLong("standin.orgId", 1L);
    private String tenantId = System.getProperty("standin.tenantId", "standin");
    private String accountId = System.getProperty("standin.accountId", "standin-account");
    private String userName = System.getProperty("standin.userName", "standin");
    private String traceId = java.util.UUID.randomUUID().toString();

    public static RequestContext get() {
        return CURRENT.get();
    }

    public static RequestContext getOrCreate() {
        return CURRENT.get();
    }

    public static void set(RequestContext context) {
        CURRENT.set(context);
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public String getUserId() {
        return String.valueOf(currUserId);
    }

    public void setCurrUserId(long id) {
        this.currUserId = id;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getUserName() {
        return userName;
    }

    public String getTraceId() {
        return traceId;
    }

    public String getTenantCode() {
        return tenantId;
    }

    /** The address the client reaches the host at, ending with "/". */
    public String getClientFullContextPath() {
        return kd.bos.url.UrlService.getDomainContextUrl() + "/";
    }

    public kd.bos.lang.Lang getLang() {
        // Always simplified Chinese in this stub, where the host gives the language of the current
        // request's user.
        return kd.bos.lang.Lang.zh_CN;
    }
}

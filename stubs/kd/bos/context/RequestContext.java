package kd.bos.context;

/**
 * Stand-in for the host platform's request context: the current thread's user, tenant and
 * account, which the host's login fills.
 */
public class RequestContext {
    private static final ThreadLocal<RequestContext> current = ThreadLocal.withInitial(RequestContext::new);

    private long currUserId;
    private String tenantId;
    private String accountId;

    public static RequestContext get() {
        return current.get();
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }
}

// Stand-in for the platform's class kd.bos.context.RequestContext: the thread's request context.
package kd.bos.context;

import kd.bos.lang.Lang;

public class RequestContext {

    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    String tenantId;
    String accountId;
    long currUserId;
    long orgId;
    Lang lang = Lang.defaultLang();
    private String userAgent;
    private String client;
    private String traceId;
    private String globalSessionId;
    private String userName;
    private String userOpenId;

    public static RequestContext get() {
        return CURRENT.get();
    }

    static void set(RequestContext rc) {
        CURRENT.set(rc);
    }

    public static RequestContext copy(RequestContext rc) {
        RequestContext copy = new RequestContext();
        copy.tenantId = rc.tenantId;
        copy.accountId = rc.accountId;
        copy.currUserId = rc.currUserId;
        copy.orgId = rc.orgId;
        copy.lang = rc.lang;
        copy.userAgent = rc.userAgent;
        copy.client = rc.client;
        copy.traceId = rc.traceId;
        copy.globalSessionId = rc.globalSessionId;
        copy.userName = rc.userName;
        copy.userOpenId = rc.userOpenId;
        return copy;
    }

    public static RequestContext copyAndSet(RequestContext rc) {
        RequestContext copy = copy(rc);
        CURRENT.set(copy);
        return copy;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public Lang getLang() {
        return lang;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public void setClient(String client) {
        this.client = client;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public String getGlobalSessionId() {
        return globalSessionId;
    }

    public void setGlobalSessionId(String globalSessionId) {
        this.globalSessionId = globalSessionId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setUserOpenId(String userOpenId) {
        this.userOpenId = userOpenId;
    }
}

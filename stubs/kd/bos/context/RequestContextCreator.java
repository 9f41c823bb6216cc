// Stand-in for the platform's class kd.bos.context.RequestContextCreator: binds a batch context to the thread.
package kd.bos.context;

import kd.bos.lang.Lang;

public class RequestContextCreator {

    public static RequestContext createBatch(String tenantId, String accountId, String userId) {
        return createBatch(tenantId, accountId, userId, 0L, Lang.defaultLang(), false);
    }

    public static RequestContext createBatch(String tenantId, String accountId, String userId, long orgId, Lang lang,
            boolean keepTraceId) {
        RequestContext rc = new RequestContext();
        rc.tenantId = tenantId;
        rc.accountId = accountId;
        rc.currUserId = Long.parseLong(userId);
        rc.orgId = orgId;
        rc.lang = lang;
        RequestContext.set(rc);
        return rc;
    }
}

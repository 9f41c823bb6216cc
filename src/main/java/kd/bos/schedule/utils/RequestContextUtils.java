/*
 * Builds the thread's request context for schedule work. fillContext runs on the sending side and
 * attaches a copy of the caller's context to real-time jobs and to jobs flagged to use the current
 * context. createRequestContext(MessageInfo) runs on the executing side. It either installs the
 * carried context, or builds a batch context from the job's run-by user, language and organization
 * and fills in the user name and open id. Workflow jobs also get a global session id, reused per
 * tenant, account, user, org and language until it nears the session timeout.
 */
package kd.bos.schedule.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.MessageInfo;
import kd.bos.schedule.zk.ZkConfig;
import kd.bos.session.SessionManager;
import kd.bos.trace.util.TraceIdUtil;
import kd.sdk.annotation.ScriptDeprecated;
import kd.sdk.annotation.SdkPublic;

@ScriptDeprecated
@SdkPublic
public class RequestContextUtils {

    private static final Log log = LogFactory.getLog(RequestContextUtils.class);
    private static final long DEFAULT_RUN_USERID = 100L;
    /**
     * Records the last session creation time per tenant_account_user_org_lang key and decides when
     * workflow jobs need a new global session. Entries are never removed.
     */
    private static final Map<String, Date> localSessionMap = new ConcurrentHashMap<>(16);
    /** The global session id last created per key of localSessionMap, reused until it is renewed. */
    private static final Map<String, String> localSessionIdMap = new ConcurrentHashMap<>(16);

    public static void createRequestContext(String tenantId, String accountId, String userId) {
        RequestContextCreator.createBatch(tenantId, accountId, userId);
    }


    /**
     * 透传会话信息
     *
     * @param messageInfo
     * @param rc
     */
    public static void fillContext(MessageInfo messageInfo, RequestContext rc) {

        JobInfo jobInfo = messageInfo.fetchJobInfo();
        // Only real-time jobs or jobs flagged to run with the current context are affected, and
        // only when the message has no context yet and the thread has one.
        if (jobInfo.getJobType() == JobType.REALTIME || jobInfo.isInvokeByCurrentContext()) {
            if (messageInfo.getRequestContext() == null && RequestContext.get() != null) {
                // 同一个用户在请求中发起的后台任务调用
                if (jobInfo.getRunByUserId() == rc.getCurrUserId() && jobInfo.getRunByLang() == rc.getLang()) {
                    // 复制当前上下文，供后台任务使用
                    rc = RequestContext.copy(rc);
                    rc.setUserAgent("Schedule");
                    rc.setClient("batch");
                    messageInfo.setRequestContext(rc);
                }
            }

        }

    }

    /**
     * 初始化用户会话信息
     *
     * @param message 从messsage里面获取信息设置到线程私有的上下文环境
     */
    public static void createRequestContext(MessageInfo message) {

        // The operation context is set before the null-job check, so it is in place even when no
        // request context is built.
        OperationContext oc = new OperationContext();
        oc.setAppId("bos");
        OperationContext.set(oc);
        String accountId = message.getAccountId();
        String tenantId = message.getTenantId();
        String userId = null;
        Lang lang = null;
        long orgId = 0L;
        JobInfo jobInfo = message.fetchJobInfo();
        if (null == jobInfo) {
            return;
        }
        RequestContext requestContext = message.getRequestContext();
        if (requestContext != null) {
            // The carried context takes the executor's current trace id before a copy is
            // installed, which ties the job's logs to this trace.
            requestContext.setTraceId(TraceIdUtil.getCurrentTraceIdString());
            RequestContext.copyAndSet(requestContext);
        } else {
            // A run-by user of 0 falls back to user 100, and a null language falls back to the
            // default language.
            userId = jobInfo.getRunByUserId() == 0L ? String.valueOf(RequestContextUtils.DEFAULT_RUN_USERID)
                    : String.valueOf(jobInfo.getRunByUserId());
            lang = jobInfo.getRunByLang() == null ? Lang.defaultLang() : jobInfo.getRunByLang();
            orgId = jobInfo.getRunByOrgId();
            RequestContextCreator.createBatch(tenantId, accountId, userId, orgId, lang, false);

            //设置用户名称
            String userName = "";
            String userOpenId = "";
            // Runs after createBatch, so the query uses the new context. Any failure is logged,
            // and the name and open id stay as empty strings.
            try {
                ORM orm = ORM.create();
                DynamicObject user = orm.queryOne("bos_user",
                        "id,name,useropenid", new QFilter[]{new QFilter("id", "=", Long.valueOf(userId))});
                if (user != null) {
                    String name = user.getString("name");
                    if (name != null) {
                        userName = name;
                    }

                    //设置useropenId
                    String useropenid = user.getString("useropenid");
                    if (useropenid != null) {
                        userOpenId = useropenid;
                    }
                }
            } catch (Exception e) {
                log.error("后台任务登录，设置用户名异常：" + e);
            }

            //设置globalSesionId
            if (JobType.WORKFLOW == jobInfo.getJobType()) {
                RequestContext rc = RequestContext.get();
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String localSessionId = tenantId + "_" + accountId + "_" + userId + "_" + orgId + "_" + lang;
                // A new session is created when none is recorded or the recorded one is older than
                // the timeout minus 60 seconds. With the default of 1800 seconds, a call 1741
                // seconds after the last creation opens a new session. A call at 1700 seconds
                // creates none and reuses the recorded session id.
                if (localSessionMap.get(localSessionId) == null
                        || (new Date().getTime() - localSessionMap.get(localSessionId).getTime()) / 1000
                            > Integer.getInteger("schedule.session.timeout", 1800) - 60) {
                    Map<String, String> sessionInfo = new HashMap<>(16);
                    sessionInfo.put("accountId", accountId);
                    sessionInfo.put("tenantId", tenantId);
                    sessionInfo.put("userId", userId);
                    sessionInfo.put("loginTime", df.format(new Date()));
                    sessionInfo.put("loginIP", ZkConfig.getExecutorServerName());
                    sessionInfo.put("userName", userName);
                    sessionInfo.put("userOpenId", userOpenId);
                    sessionInfo.put("client", "batch");
                    localSessionIdMap.put(localSessionId, SessionManager.newSession(sessionInfo,
                            Integer.getInteger("schedule.session.timeout", 1800)));
                    localSessionMap.put(localSessionId, new Date());
                }
                rc.setGlobalSessionId(localSessionIdMap.get(localSessionId));
                // Installing the updated context means the RequestContext.get() below sees the
                // global session id.
                RequestContext.copyAndSet(rc);
            }

            //设置context属性
            RequestContext rs = RequestContext.get();
            rs.setUserName(userName);
            rs.setUserOpenId(userOpenId);
            RequestContext.copyAndSet(rs);
        }
    }

}

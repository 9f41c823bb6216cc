/*
 * Checks how RequestContextUtils sets up the thread's RequestContext for a job message.
 * createRequestContext builds a context for the job's run-by user, taking the user's name from
 * bos_user, and a second call for the same workflow job keeps the same global session id.
 * fillContext attaches the caller's context only to REALTIME messages, and running such a message
 * installs yet another separate context.
 */
package kd.bos.schedule.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.lang.Lang;
import kd.bos.schedule.TestData;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.MessageInfo;

class RequestContextUtilsTest {

    /**
     * Builds the message by hand rather than through MessageCreator, so tenant9 and account9 are
     * set explicitly and no bound context is needed.
     */
    private MessageInfo message(JobType jobType, long runByUserId) {
        JobInfo job = new JobInfo();
        job.setJobType(jobType);
        job.setRunByUserId(runByUserId);
        job.setRunByLang(Lang.zh_CN);
        MessageInfo message = new MessageInfo();
        message.setTenantId("tenant9");
        message.setAccountId("account9");
        message.setJobInfo(job);
        return message;
    }

    @Test
    void executorContextIsBuiltForTheRunByUserWithAWorkflowSession() {
        // Seeds the user row that supplies the name Alice for id 4711.
        DB.update(DBRoute.basedata, "INSERT INTO bos_user (fid, fname, fuseropenid) VALUES (4711, 'Alice', 'open-alice')", null);
        RequestContextUtils.createRequestContext(message(JobType.WORKFLOW, 4711L));
        RequestContext rc = RequestContext.get();
        assertEquals(4711L, rc.getCurrUserId());
        assertEquals("account9", rc.getAccountId());
        assertEquals("Alice", rc.getUserName());
        assertNotNull(rc.getGlobalSessionId());
        RequestContextUtils.createRequestContext(message(JobType.WORKFLOW, 4711L));
        assertEquals(rc.getGlobalSessionId(), RequestContext.get().getGlobalSessionId());

        RequestContextUtils.createRequestContext(message(JobType.BIZ, 0L));
        // With run-by user 0, the context ends up on user 100, and its user name is empty rather
        // than null.
        assertEquals(100L, RequestContext.get().getCurrUserId());
        assertEquals("", RequestContext.get().getUserName());
    }

    @Test
    void callersContextTravelsWithRealtimeJobsOnly() {
        TestData.context();
        RequestContext caller = RequestContext.get();
        MessageInfo realtime = message(JobType.REALTIME, 100L);
        RequestContextUtils.fillContext(realtime, caller);
        // The message holds a different object from the caller's context.
        assertNotSame(caller, realtime.getRequestContext());
        MessageInfo biz = message(JobType.BIZ, 100L);
        RequestContextUtils.fillContext(biz, caller);
        // A BIZ message gets no context at all.
        assertNull(biz.getRequestContext());

        RequestContextUtils.createRequestContext(realtime);
        // The account is account1, from the caller's context, not account9 from the message.
        assertEquals("account1", RequestContext.get().getAccountId());
        // The context now bound to the thread is again a separate object from the one stored on
        // the message.
        assertNotSame(realtime.getRequestContext(), RequestContext.get());
    }
}

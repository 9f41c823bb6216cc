/*
 * Serializable message bean that carries either a job to run or a task's feedback. A job travels
 * as an untyped jobInfo payload and feedback travels in taskResult, and each is tied to a task by
 * taskId. DbMessageSender writes taskResult's fields and target into the t_sch_task row named by
 * taskId. The running thread is kept out of both JSON and Java serialization.
 */
package kd.bos.schedule.api;

import kd.bos.context.RequestContext;
import com.alibaba.fastjson.annotation.JSONField;

/**
 * A message between the scheduler and its executors: a job to run or a task's feedback.
 */
public class MessageInfo {

    private String id;
    /**
     * Key of the t_sch_task row that the feedback updates; it must equal the stored task's id.
     */
    private String taskId;
    private String tenantId;
    private String accountId;
    /**
     * One of MessageType, for example BIZJOB for a job or BIZ_TASK_FEEDBACK for feedback.
     */
    private MessageType messageType;
    private String messageMQId;
    /**
     * DbMessageSender.udpateStorage stores this in the task's frunat column.
     */
    private String target;
    private String title;
    /**
     * Typed as Object; fetchJobInfo casts it to JobInfo.
     */
    private Object jobInfo;
    /**
     * The feedback itself; DbMessageSender dereferences it without a null check, so a feedback
     * message must carry one.
     */
    private TaskResult taskResult;
    private int timeout;
    private String instanceId;
    private String traceId;
    /**
     * Request context carried with the message, beside the plain tenant and account ids.
     */
    private RequestContext requestContext;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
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

    public MessageType getMessageType() {
        return messageType;
    }

    public void setMessageType(MessageType messageType) {
        this.messageType = messageType;
    }

    public String getMessageMQId() {
        return messageMQId;
    }

    public void setMessageMQId(String messageMQId) {
        this.messageMQId = messageMQId;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Object getJobInfo() {
        return jobInfo;
    }

    public void setJobInfo(Object jobInfo) {
        this.jobInfo = jobInfo;
    }

    public TaskResult getTaskResult() {
        return taskResult;
    }

    public void setTaskResult(TaskResult taskResult) {
        this.taskResult = taskResult;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public RequestContext getRequestContext() {
        return requestContext;
    }

    public void setRequestContext(RequestContext requestContext) {
        this.requestContext = requestContext;
    }

    /** The running thread; not part of the message's data. */
    @JSONField(serialize = false, deserialize = false)
    private transient Thread thread;

    public void setThread(Thread thread) {
        this.thread = thread;
    }

    /** The payload as a job. */
    public JobInfo fetchJobInfo() {
        // Throws ClassCastException when the payload is not a JobInfo, and returns null when there
        // is no payload.
        return (JobInfo) jobInfo;
    }
}

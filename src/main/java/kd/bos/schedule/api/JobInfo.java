/*
 * Mutable bean for a job. It holds the stored definition (number, class to run, parameters, run
 * settings and notification settings). It also holds per-run fields such as scheduleId, taskId and
 * fromScheduler, which the dispatcher fills on a loaded copy before building its message. It has
 * no logic beyond getters and setters, and several notification fields have setters only.
 */
package kd.bos.schedule.api;

import java.util.Map;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.lang.Lang;

/**
 * A job definition together with the data of one run of it.
 */
public class JobInfo {

    private String id;
    private String number;
    /**
     * Localized display name, a LocaleString rather than a plain String.
     */
    private LocaleString lName;
    private String appId;
    /**
     * Set per run rather than by the job definition; the example sets it to the schedule's id
     * before building the message.
     */
    private String scheduleId;
    /**
     * Per-run task id; it must match the TaskInfo row that feedback messages update.
     */
    private String taskId;
    /**
     * Copied onto the TaskInfo, which stores it by its enum name.
     */
    private JobType jobType;
    /**
     * An enum here, while TaskInfo keeps its route mode as a String.
     */
    private RouteMode routeMode;
    /**
     * Fully qualified class name that is loaded and instantiated by reflection to run the job.
     */
    private String taskClassname;
    /**
     * Free-form parameters read by the job's handler; SumJobHandler expects "numbers" to hold a
     * List of Number.
     */
    private Map<String, Object> params;
    /**
     * runByUserId and runByOrgId are long ids that stay zero when unset.
     */
    private long runByUserId;
    private long runByOrgId;
    /**
     * Language the job runs in, a Lang value such as zh_CN.
     */
    private Lang runByLang;
    /**
     * timeout, retryTime and executeTime are plain ints with no bounds checked here; zero is their
     * default.
     */
    private int timeout;
    private int retryTime;
    private int executeTime;
    private int shareIndex;
    /**
     * Holds a T_SCH_JOB.FSTRATEGY value; StrategyType maps "2" to COVERBEFORETASK.
     */
    private String strategy;
    private boolean taskTrace;
    /**
     * The example sets this to true before saving the job.
     */
    private boolean enable;
    private String taskDefineId;
    private boolean runConcurrently;
    /**
     * This and the next several notification fields mirror ScheduleMsgInfo, with overTime matching
     * its timeOut and jobMsgReceiver matching its msgreceiver.
     */
    private boolean failNotify;
    private boolean successNotify;
    private boolean overTime;
    private boolean aborted;
    private String notifyType;
    private long jobPrincipal;
    private String caption;
    private String msgContent;
    private long jobMsgReceiver;
    /**
     * Boxed, so it can be null as well as true or false; TaskInfo keeps the same three-state
     * field.
     */
    private Boolean canStop;
    /**
     * JAVA or SCRIPT; PluginType.getPluginType maps a stored name to it.
     */
    private PluginType pluginType;
    private String ksScriptId;
    /**
     * A long, like TaskInfo.groupId, which t_sch_task stores in fgroupid.
     */
    private long groupId;
    private int retryRecord;
    private int retryCode;
    /**
     * Marks a run started by the dispatcher; the example sets it while creating the task.
     */
    private boolean fromScheduler;
    private boolean invokeByCurrentContext;
    private long scheduleTime;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public LocaleString getlName() {
        return lName;
    }

    public void setlName(LocaleString lName) {
        this.lName = lName;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getScheduleId() {
        return scheduleId;
    }

    public void setScheduleId(String scheduleId) {
        this.scheduleId = scheduleId;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public JobType getJobType() {
        return jobType;
    }

    public void setJobType(JobType jobType) {
        this.jobType = jobType;
    }

    public RouteMode getRouteMode() {
        return routeMode;
    }

    public void setRouteMode(RouteMode routeMode) {
        this.routeMode = routeMode;
    }

    public String getTaskClassname() {
        return taskClassname;
    }

    public void setTaskClassname(String taskClassname) {
        this.taskClassname = taskClassname;
    }

    public Map<String, Object> getParams() {
        // Returns the map itself rather than a copy, so callers share it with this job.
        return params;
    }

    public void setParams(Map<String, Object> params) {
        // Keeps the caller's map, so later changes to that map show through here.
        this.params = params;
    }

    public long getRunByUserId() {
        return runByUserId;
    }

    public void setRunByUserId(long runByUserId) {
        this.runByUserId = runByUserId;
    }

    public long getRunByOrgId() {
        return runByOrgId;
    }

    public void setRunByOrgId(long runByOrgId) {
        this.runByOrgId = runByOrgId;
    }

    public Lang getRunByLang() {
        return runByLang;
    }

    public void setRunByLang(Lang runByLang) {
        this.runByLang = runByLang;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public int getRetryTime() {
        return retryTime;
    }

    public void setRetryTime(int retryTime) {
        this.retryTime = retryTime;
    }

    public int getExecuteTime() {
        return executeTime;
    }

    public void setExecuteTime(int executeTime) {
        this.executeTime = executeTime;
    }

    public int getShareIndex() {
        return shareIndex;
    }

    public void setShareIndex(int shareIndex) {
        this.shareIndex = shareIndex;
    }

    public String getStrategy() {
        return strategy;
    }

    public void setStrategy(String strategy) {
        this.strategy = strategy;
    }

    public boolean isTaskTrace() {
        return taskTrace;
    }

    public void setTaskTrace(boolean taskTrace) {
        this.taskTrace = taskTrace;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public String getTaskDefineId() {
        return taskDefineId;
    }

    public void setTaskDefineId(String taskDefineId) {
        this.taskDefineId = taskDefineId;
    }

    public boolean isRunConcurrently() {
        return runConcurrently;
    }

    public void setRunConcurrently(boolean runConcurrently) {
        this.runConcurrently = runConcurrently;
    }

    public void setFailNotify(boolean failNotify) {
        this.failNotify = failNotify;
    }

    public void setSuccessNotify(boolean successNotify) {
        this.successNotify = successNotify;
    }

    public void setOverTime(boolean overTime) {
        this.overTime = overTime;
    }

    public void setAborted(boolean aborted) {
        this.aborted = aborted;
    }

    public void setNotifyType(String notifyType) {
        this.notifyType = notifyType;
    }

    public void setJobPrincipal(long jobPrincipal) {
        this.jobPrincipal = jobPrincipal;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public void setMsgContent(String msgContent) {
        this.msgContent = msgContent;
    }

    public void setJobMsgReceiver(long jobMsgReceiver) {
        this.jobMsgReceiver = jobMsgReceiver;
    }

    public Boolean getCanStop() {
        return canStop;
    }

    public void setCanStop(Boolean canStop) {
        this.canStop = canStop;
    }

    public void setPluginType(PluginType pluginType) {
        this.pluginType = pluginType;
    }

    public void setKsScriptId(String ksScriptId) {
        this.ksScriptId = ksScriptId;
    }

    public long getGroupId() {
        return groupId;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    public int getRetryRecord() {
        return retryRecord;
    }

    public void setRetryRecord(int retryRecord) {
        this.retryRecord = retryRecord;
    }

    public int getRetryCode() {
        return retryCode;
    }

    public void setRetryCode(int retryCode) {
        this.retryCode = retryCode;
    }

    public boolean isFromScheduler() {
        return fromScheduler;
    }

    public void setFromScheduler(boolean fromScheduler) {
        this.fromScheduler = fromScheduler;
    }

    public boolean isInvokeByCurrentContext() {
        return invokeByCurrentContext;
    }

    public void setInvokeByCurrentContext(boolean invokeByCurrentContext) {
        this.invokeByCurrentContext = invokeByCurrentContext;
    }

    public long getScheduleTime() {
        return scheduleTime;
    }

    public void setScheduleTime(long scheduleTime) {
        this.scheduleTime = scheduleTime;
    }

}

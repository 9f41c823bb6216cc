/*
 * Mutable bean mirroring one t_sch_task row. DbTaskDao maps each field to a column and back, and
 * DbMessageSender changes status, progress, data and end time directly in the row.
 */
package kd.bos.schedule.api;

/**
 * One task, a run of a job, as kept in t_sch_task.
 */
public class TaskInfo {

    private String id;
    private String jobId;
    private String scheduleId;
    /**
     * Status string; the shown code uses SCHEDULED on dispatch, BEGIN when the task is claimed and
     * STOPPING when a stop is requested.
     */
    private String status;
    /**
     * DbMessageSender fills the fdata column with a task result's custom data as JSON.
     */
    private String data;
    /**
     * Milliseconds, stored in fdispatchtime as a SQL timestamp; reading back a null gives 0.
     */
    private long dispachTime;
    /**
     * A long that DbMessageSender sets to the current millis on a final status; it reads as 0 when
     * the column is null.
     */
    private long endTime;
    private int progress;
    /**
     * Where the task runs, taken from the claiming message's target.
     */
    private String runAt;
    private long runTime;
    private int timeOut;
    private int retryTime;
    private long groupId;
    /**
     * A String, unlike JobInfo's RouteMode enum.
     */
    private String routeMode;
    /**
     * Boxed, but saved as "1" only for TRUE and as "0" for null or false, so a reload never gives
     * null.
     */
    private Boolean canStop;
    /**
     * Stored by name; an unknown name in the column makes DbTaskDao.get throw.
     */
    private JobType jobType;
    private String appid;
    private long scheduleTime;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public String getScheduleId() {
        return scheduleId;
    }

    public void setScheduleId(String scheduleId) {
        this.scheduleId = scheduleId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public long getDispachTime() {
        return dispachTime;
    }

    public void setDispachTime(long dispachTime) {
        this.dispachTime = dispachTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String getRunAt() {
        return runAt;
    }

    public void setRunAt(String runAt) {
        this.runAt = runAt;
    }

    public long getRunTime() {
        return runTime;
    }

    public void setRunTime(long runTime) {
        this.runTime = runTime;
    }

    public int getTimeOut() {
        return timeOut;
    }

    public void setTimeOut(int timeOut) {
        this.timeOut = timeOut;
    }

    public int getRetryTime() {
        return retryTime;
    }

    public void setRetryTime(int retryTime) {
        this.retryTime = retryTime;
    }

    public long getGroupId() {
        return groupId;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    public String getRouteMode() {
        return routeMode;
    }

    public void setRouteMode(String routeMode) {
        this.routeMode = routeMode;
    }

    public Boolean getCanStop() {
        return canStop;
    }

    public void setCanStop(Boolean canStop) {
        this.canStop = canStop;
    }

    public JobType getJobType() {
        return jobType;
    }

    public void setJobType(JobType jobType) {
        this.jobType = jobType;
    }

    public String getAppid() {
        return appid;
    }

    public void setAppid(String appid) {
        this.appid = appid;
    }

    public long getScheduleTime() {
        return scheduleTime;
    }

    public void setScheduleTime(long scheduleTime) {
        this.scheduleTime = scheduleTime;
    }

}

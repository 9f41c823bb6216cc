/*
 * Plain holder for one failed run, as passed to JobDao.writeErrorJobInfo: the job and task ids,
 * the retry count, the error reason, where and when it ran, and the job definition itself; it has
 * no logic.
 */
package kd.bos.schedule.api;

import java.util.Date;

/**
 * The record of a failed run, kept in t_sch_errorjob.
 */
public class ErrorJobInfo {

    private String jobId;
    private String taskId;
    /**
     * Whole-number retry count, the same int type as JobInfo.retryTime and TaskInfo.retryTime.
     */
    private int retryTime;
    private String errorReason;
    private String runat;
    private Date executeTime;
    /**
     * The full job kept beside jobId; nothing here keeps the two in step.
     */
    private JobInfo jobInfo;

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public int getRetryTime() {
        return retryTime;
    }

    public void setRetryTime(int retryTime) {
        this.retryTime = retryTime;
    }

    public String getErrorReason() {
        return errorReason;
    }

    public void setErrorReason(String errorReason) {
        this.errorReason = errorReason;
    }

    public String getRunat() {
        return runat;
    }

    public void setRunat(String runat) {
        this.runat = runat;
    }

    public Date getExecuteTime() {
        return executeTime;
    }

    public void setExecuteTime(Date executeTime) {
        this.executeTime = executeTime;
    }

    public JobInfo getJobInfo() {
        return jobInfo;
    }

    public void setJobInfo(JobInfo jobInfo) {
        this.jobInfo = jobInfo;
    }

}

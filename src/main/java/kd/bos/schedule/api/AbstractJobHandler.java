package kd.bos.schedule.api;

/**
 * Base of a job's task class: JobProcessor hands it the job, and handle runs the job's work.
 */
public abstract class AbstractJobHandler implements MessageHandler {

    private JobInfo jobInfo;

    public void setJobInfo(JobInfo jobInfo) {
        this.jobInfo = jobInfo;
    }

    public JobInfo getJobInfo() {
        return jobInfo;
    }

    @Override
    public void handle(MessageInfo message) {
        execute(jobInfo);
    }

    /** The job's work. */
    protected abstract void execute(JobInfo jobInfo);
}

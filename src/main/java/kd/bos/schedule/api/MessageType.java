package kd.bos.schedule.api;

/**
 * The kinds of message the scheduler sends: jobs of each job type, broadcast jobs, and task feedback.
 */
public enum MessageType {
    BIZJOB, WorkFlowJOB, REALTIMEJOB, BROADCASTJOB, BIZ_TASK_FEEDBACK
}

/*
 * Checks ErrorProcessUtils in two ways. Building error info for a job without a task id assigns
 * one, and the same id is used on the job and in the error, whose reason includes the cause chain.
 * The retry counter for a task id goes up by one with each update.
 */
package kd.bos.schedule.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.schedule.api.ErrorJobInfo;
import kd.bos.schedule.api.JobInfo;

class ErrorProcessUtilsTest {

    @Test
    void errorInfoCarriesTheStackTraceUnderAGeneratedTaskId() {
        JobInfo job = new JobInfo();
        job.setId("JOB-1");
        ErrorJobInfo error = ErrorProcessUtils.buildErrorJobInfo(job,
                new RuntimeException("wrapped", new IllegalStateException("disk full")));
        // The job started with no task id; building the error info set one on the job itself.
        assertNotNull(job.getTaskId());
        assertEquals(job.getTaskId(), error.getTaskId());
        assertTrue(error.getErrorReason().contains("taskId: " + job.getTaskId()));
        // The inner cause appears in the "Caused by:" form of a printed stack trace, so the chain
        // below the outer exception is kept.
        assertTrue(error.getErrorReason().contains("Caused by: java.lang.IllegalStateException: disk full"));
        assertEquals("JOB-1", error.getJobId());
    }

    @Test
    void retryCounterCountsUpPerTask() {
        JobInfo job = new JobInfo();
        job.setTaskId("TASK-retry");
        // A task id that has never been seen starts at 0.
        assertEquals(0, ErrorProcessUtils.getJobInfoRetryTime(job));
        // Each update is passed the current count and leaves it one higher: 0 becomes 1, then 1
        // becomes 2.
        ErrorProcessUtils.updateFailRetryTime(job, ErrorProcessUtils.getJobInfoRetryTime(job));
        ErrorProcessUtils.updateFailRetryTime(job, ErrorProcessUtils.getJobInfoRetryTime(job));
        assertEquals(2, ErrorProcessUtils.getJobInfoRetryTime(job));
    }
}

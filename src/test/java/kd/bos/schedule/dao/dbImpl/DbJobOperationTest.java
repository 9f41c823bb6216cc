/*
 * Runs the retry queue in DbJobOperation. A failed job is saved with a retry count and a group.
 * RetrySelectJobInfo returns the due jobs and uses up one retry for each. A saved row is rewritten
 * only under certain group and retry-code conditions, and a job in group 0 is never queued.
 */
package kd.bos.schedule.dao.dbImpl;

import static kd.bos.schedule.TestData.column;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.RouteMode;

class DbJobOperationTest {

    /**
     * Gives the job new job and schedule ids, so each test's retry rows cannot collide, and puts
     * it in the current maximum group.
     */
    private JobInfo failedJob(int retryTime) {
        JobInfo job = new JobInfo();
        job.setId("JOB" + DB.genLongId("T_SCH_JOB"));
        job.setScheduleId("SCH" + DB.genLongId("T_SCH_SCHEDULE"));
        job.setRetryTime(retryTime);
        job.setGroupId(DbJobOperation.getGroupMax());
        return job;
    }

    /**
     * Reports whether this job is among the jobs that RetrySelectJobInfo returns now.
     */
    private boolean due(JobInfo job) {
        return DbJobOperation.RetrySelectJobInfo(0).stream().anyMatch(j -> j.getId().equals(job.getId()));
    }

    @Test
    void dueJobsComeBackUntilTheirRetriesAreUsed() {
        JobInfo job = failedJob(1);
        job.setRouteMode(RouteMode.SHARDINGBROADCAST);
        DbJobOperation.RetrySaveFailureJobInfo(job);
        // The sharding-broadcast route mode is stored as run mode "1".
        assertEquals("1", column("T_SCH_RETRYJOB", "fjobid", job.getId(), "frunmode"));
        assertTrue(due(job));
        // Selecting the job lowered its count from 1 to 0, so it is not returned a second time.
        assertEquals("0", column("T_SCH_RETRYJOB", "fjobid", job.getId(), "fretrytime"));
        assertFalse(due(job));
    }

    @Test
    void aSavedJobIsRewrittenOnlyForANewGroup() {
        JobInfo job = failedJob(3);
        // The group is moved 2^31 above the current maximum, so the group read from getGroupMax
        // further down is a different one.
        job.setGroupId(job.getGroupId() + Integer.MAX_VALUE + 1L);
        DbJobOperation.RetrySaveFailureJobInfo(job);
        job.setRetryTime(1);
        // The row already exists in the same group, so the new count 1 is ignored and 3 remains.
        DbJobOperation.RetrySaveFailureJobInfo(job);
        assertEquals("3", column("T_SCH_RETRYJOB", "fjobid", job.getId(), "fretrytime"));

        long newGroup = DbJobOperation.getGroupMax();
        job.setGroupId(newGroup);
        // With retry code -1, a new group still leaves the row unchanged.
        job.setRetryCode(-1);
        DbJobOperation.RetrySaveFailureJobInfo(job);
        assertEquals("3", column("T_SCH_RETRYJOB", "fjobid", job.getId(), "fretrytime"));
        job.setRetryCode(0);
        // With retry code 0 and a new group, both the count and the group are rewritten.
        DbJobOperation.RetrySaveFailureJobInfo(job);
        assertEquals("1", column("T_SCH_RETRYJOB", "fjobid", job.getId(), "fretrytime"));
        assertEquals(String.valueOf(newGroup), column("T_SCH_RETRYJOB", "fjobid", job.getId(), "fgroupid"));

        DbJobOperation.updateGroupId(job.getScheduleId(), job.getId(), 42L);
        assertEquals("42", column("T_SCH_RETRYJOB", "fjobid", job.getId(), "fgroupid"));

        JobInfo ungrouped = failedJob(3);
        ungrouped.setGroupId(0);
        // Group 0 writes no retry row at all.
        DbJobOperation.RetrySaveFailureJobInfo(ungrouped);
        assertNull(column("T_SCH_RETRYJOB", "fjobid", ungrouped.getId(), "fretrytime"));
    }
}

/*
 * Checks SchTaskJobTypeNumFilter's task counts, kept per job type and per hour of the day. Newly
 * created tasks show up in the counts only after the filter's submitData runs. Starting the
 * observable handler seeds today's counts from the task table, and the accounts to seed are named
 * in schedule.env.accounts.
 */
package kd.bos.schedule.next.observable.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Calendar;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContextCreator;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.schedule.TestData;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.next.observable.ObservableLogHandler;

class SchTaskJobTypeNumFilterTest {

    /**
     * Stops the handler and clears the account list after each test, so neither test's filters nor
     * its settings carry into the next.
     */
    @AfterEach
    void stop() {
        ObservableLogHandler.stop();
        System.clearProperty("schedule.env.accounts");
    }

    private int nowCount(String jobType) {
        // Looks up the map for the job type's name, then the bucket for the current hour of day,
        // from 0 to 23.
        return SchTaskJobTypeNumFilter.getTaskJobTypeNum().get(jobType).get(Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
    }

    private void createTask(JobType jobType) {
        JobInfo job = new JobInfo();
        job.setJobType(jobType);
        // Each task gets a fresh id from the T_SCH_TASK sequence, so each one is its own row.
        job.setTaskId(String.valueOf(DB.genLongId("T_SCH_TASK")));
        TestData.task(job, "SCHEDULED");
    }

    @Test
    void createdTasksCountUnderTheirJobTypeAndHourOnceSubmitted() throws Exception {
        TestData.context();
        ObservableLogHandler.start();
        // Waits for the filters' init before taking the baseline count.
        TestData.joinFilterInits();
        int before = nowCount("WORKFLOW");
        createTask(JobType.WORKFLOW);
        createTask(JobType.WORKFLOW);
        // Creating the two tasks alone leaves the count unchanged; it rises by 2 only after
        // submitData.
        assertEquals(before, nowCount("WORKFLOW"));
        ObservableLogHandler.getFilters(SchTaskJobTypeNumFilter.class.getName()).submitData();
        assertEquals(before + 2, nowCount("WORKFLOW"));
    }

    @Test
    void initSeedsTodaysCountsFromTheTaskTable() throws Exception {
        TestData.context();
        // The task is inserted before start, so that init can find it in the table.
        createTask(JobType.REALTIME);
        System.setProperty("schedule.env.accounts", "tenant2:account2");
        ObservableLogHandler.start();
        TestData.joinFilterInits();
        // Counts the REALTIME tasks dispatched since the start of today directly from the table;
        // this is the total the seeded hour buckets must add up to.
        int stored = DB.query(DBRoute.basedata, "SELECT COUNT(*) FROM t_sch_task WHERE fjobtype = 'REALTIME' AND fdispatchtime > ?",
                new SqlParameter[] {new SqlParameter(":t", java.sql.Types.TIMESTAMP, AbstractObservableDataFilter.getToDayStartTime())},
                rs -> rs.next() ? rs.getInt(1) : 0);
        // The counts are read after switching the thread's context to tenant2 and account2, the
        // account listed in the property.
        RequestContextCreator.createBatch("tenant2", "account2", "100");
        Map<Integer, Integer> hours = SchTaskJobTypeNumFilter.getTaskJobTypeNum().get("REALTIME");
        // Summing every hour bucket keeps the check independent of which hour each task fell into.
        assertEquals(stored, hours.values().stream().mapToInt(Integer::intValue).sum());
    }
}

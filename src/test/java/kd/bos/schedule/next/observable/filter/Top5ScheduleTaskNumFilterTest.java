/*
 * Checks that Top5ScheduleTaskNumFilter ranks schedules by today's BIZ task count, keeps only the
 * five largest in descending order, and returns the same list after the observable handler is
 * stopped and started again.
 */
package kd.bos.schedule.next.observable.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.schedule.TestData;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.next.observable.ObservableLogHandler;
import kd.bos.schedule.next.observable.model.SchTaskNumInfo;

class Top5ScheduleTaskNumFilterTest {

    @AfterEach
    void stop() {
        ObservableLogHandler.stop();
    }

    private void createTask(String scheduleId, JobType jobType) {
        JobInfo job = new JobInfo();
        job.setScheduleId(scheduleId);
        job.setJobType(jobType);
        job.setTaskId(String.valueOf(DB.genLongId("T_SCH_TASK")));
        TestData.task(job, "SCHEDULED");
    }

    private List<String> top5() {
        List<String> top = new ArrayList<>();
        // Renders each entry as scheduleId=num, so a whole ranking can be compared in one
        // assertion.
        for (SchTaskNumInfo info : Top5ScheduleTaskNumFilter.getSchTaskNumList()) {
            top.add(info.getScheduleId() + "=" + info.getNum());
        }
        return top;
    }

    @Test
    void theFiveSchedulesWithMostBizTasksTodaySurviveARestart() throws Exception {
        TestData.context();
        ObservableLogHandler.start();
        TestData.joinFilterInits();
        List<String> expected = new ArrayList<>();
        // Six schedules get 10 to 15 BIZ tasks each, plus one WORKFLOW task that is expected not
        // to count. Inserting at index 0 orders the list from most tasks to fewest.
        for (int tasks = 10; tasks <= 15; tasks++) {
            String scheduleId = TestData.schedule(true);
            for (int i = 0; i < tasks; i++) {
                createTask(scheduleId, JobType.BIZ);
            }
            createTask(scheduleId, JobType.WORKFLOW);
            expected.add(0, scheduleId + "=" + tasks);
        }
        // Removes the last entry, the schedule with 10 tasks, leaving 15, 14, 13, 12 and 11.
        expected.remove(5);
        assertEquals(expected, top5());

        // The ranking has to come back with the same order and counts after a stop and a start.
        ObservableLogHandler.stop();
        ObservableLogHandler.start();
        TestData.joinFilterInits();
        assertEquals(expected, top5());
    }
}

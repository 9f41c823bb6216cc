/*
 * Checks MessageCreator's three builders. Job messages are typed by job type and stamped with the
 * current context's account. Status messages turn a task's JSON data into the result's custom
 * data. ScheduleMsgInfo is read from a stored schedule's notify columns, with zero, false and null
 * values for an unknown id.
 */
package kd.bos.schedule.message;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDException;
import kd.bos.schedule.TestData;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.MessageInfo;
import kd.bos.schedule.api.MessageType;
import kd.bos.schedule.api.ScheduleMsgInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.api.TaskResult;

class MessageCreatorTest {

    @Test
    void jobMessagesTakeTheirTypeFromTheJob() {
        TestData.context();
        // The two arrays pair up by index, so both BIZ and DETECT map to BIZJOB.
        JobType[] jobTypes = {JobType.BIZ, JobType.DETECT, JobType.WORKFLOW, JobType.REALTIME};
        MessageType[] expected = {MessageType.BIZJOB, MessageType.BIZJOB, MessageType.WorkFlowJOB, MessageType.REALTIMEJOB};
        for (int i = 0; i < jobTypes.length; i++) {
            JobInfo job = new JobInfo();
            job.setJobType(jobTypes[i]);
            MessageInfo message = MessageCreator.createJobMessage(job);
            assertEquals(expected[i], message.getMessageType());
            // account1 comes from the context bound by TestData.context(), not from the job, which
            // sets no account.
            assertEquals("account1", message.getAccountId());
            // The same job is expected back from the message, compared with equals.
            assertEquals(job, message.fetchJobInfo());
        }
        // A JobInfo with no job type is rejected with KDException code Schedule_0001.
        KDException unsupported = assertThrows(KDException.class, () -> MessageCreator.createJobMessage(new JobInfo()));
        assertEquals("Schedule_0001", unsupported.getErrorCode().getCode());
    }

    @Test
    void statusMessageOfATaskCarriesItsDataAsCustomData() {
        TestData.context();
        TaskInfo task = new TaskInfo();
        task.setId("T1");
        task.setStatus("BEGIN");
        task.setProgress(40);
        task.setData("{\"rows\":5}");
        TaskResult result = MessageCreator.createStatusMessage(task).getTaskResult();
        assertEquals(TaskResult.ResultTypeEnum.STATUS, result.getResultType());
        assertEquals(40, result.getProgress());
        // The JSON data string is parsed into a map, so rows comes back as the number 5 rather
        // than a string.
        assertEquals(5, result.getCustomData().get("rows"));

        // Blank data, here a single space, gives null custom data rather than an empty map.
        task.setData(" ");
        assertNull(MessageCreator.createStatusMessage(task).getTaskResult().getCustomData());
    }

    @Test
    void scheduleMsgInfoCarriesTheSchedulesNotifySettings() {
        Map<String, Object> schedule = new HashMap<>();
        schedule.put("fstatus", true);
        // The ids are stored as long values, and the same longs are expected back from the
        // getters.
        schedule.put("fschprincipal", 4711L);
        schedule.put("fmsgreceiver", 815L);
        schedule.put("fsfailnotify", true);
        schedule.put("fsnotifytype", "email,sms");
        schedule.put("fsmsgcontent", "run {0} failed");
        schedule.put("fstimeout", true);
        String id = TestData.schedule(schedule);

        ScheduleMsgInfo info = MessageCreator.buildScheduleMsgInfo(id);
        assertEquals(4711L, info.getSchPrincipal());
        assertEquals(815L, info.getMsgreceiver());
        assertTrue(info.isFailNotify());
        assertEquals("email,sms", info.getNotifyType());
        assertEquals("run {0} failed", info.getMsgContent());
        assertTrue(info.isTimeOut());

        // SCH-none has no stored row, yet the builder still returns an object, with zero ids,
        // false and null instead of throwing.
        ScheduleMsgInfo none = MessageCreator.buildScheduleMsgInfo("SCH-none");
        assertEquals(0L, none.getSchPrincipal());
        assertEquals(0L, none.getMsgreceiver());
        assertFalse(none.isFailNotify());
        assertNull(none.getNotifyType());
    }
}

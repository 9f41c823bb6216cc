/*
 * Runs JobProcessor end to end on task rows seeded through TestData. Each test builds a job
 * message, runs a fresh processor with a lambda or AbstractJobHandler as the handler, and reads
 * the task's fstatus, fstatusdesc or other columns back. The cases are: a normal run; cancelled
 * and repeated tasks; deleted or disabled schedules and jobs; handler failures and KDException
 * codes; the serial lock; a strategy under which a second run stops the first; and a broadcast job
 * whose executors are registered in an embedded ZooKeeper.
 */
package kd.bos.schedule.message;

import static kd.bos.schedule.TestData.taskColumn;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.jupiter.api.Test;

import kd.bos.dlock.DLock;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.schedule.TestData;
import kd.bos.schedule.api.AbstractJobHandler;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.MessageHandler;
import kd.bos.schedule.api.MessageInfo;
import kd.bos.schedule.api.MessageType;
import kd.bos.schedule.dao.dbImpl.DbJobDao;
import kd.bos.schedule.dao.dbImpl.DbObjectFactory;
import kd.bos.schedule.dao.dbImpl.DbScheduleDAO;
import kd.bos.schedule.zk.ActiveKeyValueStore;

class JobProcessorTest {

    /**
     * One factory serves every processor built in a test method; JUnit Jupiter creates a new
     * instance per method, so tests do not share it.
     */
    private final DbObjectFactory factory = new DbObjectFactory();

    /**
     * TestData.context() runs before the message is built; MessageCreatorTest shows the created
     * message then carries account1. The task id is copied onto the message by hand because run()
     * reads the outcome back through message.getTaskId().
     */
    private MessageInfo message(JobInfo job) {
        TestData.context();
        MessageInfo message = MessageCreator.createJobMessage(job);
        message.setTaskId(job.getTaskId());
        return message;
    }

    /**
     * A new processor per run, with call() invoked on this thread, so the handler finishes before
     * the status is read. The result is the task row's fstatus, not anything returned by the
     * processor.
     */
    private String run(MessageInfo message, MessageHandler handler) throws Exception {
        JobProcessor processor = new JobProcessor();
        processor.setMessage(message);
        processor.setHandler(handler);
        processor.setObjectFactory(factory);
        processor.call();
        return taskColumn(message.getTaskId(), "fstatus");
    }

    /**
     * Seeds the task row in SCHEDULED state first; tests that need another starting state call
     * run() directly.
     */
    private String dispatchAndRun(JobInfo job, MessageHandler handler) throws Exception {
        TestData.task(job, "SCHEDULED");
        return run(message(job), handler);
    }

    @Test
    void runsTheJobHandlerAndCompletesTheTask() throws Exception {
        JobInfo job = TestData.job(TestData.schedule(true));
        List<JobInfo> seen = new ArrayList<>();
        String status = dispatchAndRun(job, new AbstractJobHandler() {
            @Override
            protected void execute(JobInfo jobInfo) {
                seen.add(jobInfo);
            }
        });
        assertEquals("COMPLETED", status);
        assertEquals(job.getId(), seen.get(0).getId());
        // One call only: the handler saw this single job once.
        assertEquals(1, seen.size());
    }

    @Test
    void dropsCancelledAndAlreadyBegunTasks() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        JobInfo cancelled = TestData.job(TestData.schedule(true));
        // A task already marked CANCEL keeps that status, and the handler is not called for it.
        TestData.task(cancelled, "CANCEL");
        assertEquals("CANCEL", run(message(cancelled), m -> calls.incrementAndGet()));

        JobInfo job = TestData.job(TestData.schedule(true));
        assertEquals("COMPLETED", dispatchAndRun(job, m -> calls.incrementAndGet()));
        // Running the same message again after it completed leaves COMPLETED and skips the
        // handler, so calls ends at 1, from the middle run alone.
        assertEquals("COMPLETED", run(message(job), m -> calls.incrementAndGet()));
        assertEquals(1, calls.get());
    }

    @Test
    void skipsWhenScheduleOrJobWasDeletedOrDisabled() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        // The job points at a schedule id that was never inserted; only fstatusdesc is asserted
        // for this case.
        JobInfo noSchedule = TestData.job("SCH-missing");
        dispatchAndRun(noSchedule, m -> calls.incrementAndGet());
        assertEquals("SKIP_BY_SCH_DEL", taskColumn(noSchedule.getTaskId(), "fstatusdesc"));

        String scheduleId = TestData.schedule(true);
        JobInfo first = TestData.job(scheduleId);
        assertEquals("COMPLETED", dispatchAndRun(first, m -> calls.incrementAndGet()));
        // The first job completed before the disable; a new job for the same schedule, dispatched
        // afterwards, is skipped.
        new DbScheduleDAO().disableSchedule(scheduleId);
        JobInfo afterDisable = TestData.job(scheduleId);
        assertEquals("SKIP", dispatchAndRun(afterDisable, m -> calls.incrementAndGet()));
        assertEquals("SKIP_BY_SCH_DISABLE", taskColumn(afterDisable.getTaskId(), "fstatusdesc"));

        JobInfo disabledJob = TestData.job(TestData.schedule(true));
        new DbJobDao().disableJob(disabledJob.getId());
        dispatchAndRun(disabledJob, m -> calls.incrementAndGet());
        assertEquals("SKIP_BY_JOB_DISABLE", taskColumn(disabledJob.getTaskId(), "fstatusdesc"));

        JobInfo deletedJob = TestData.job(TestData.schedule(true));
        new DbJobDao().delete(deletedJob.getId());
        dispatchAndRun(deletedJob, m -> calls.incrementAndGet());
        assertEquals("SKIP_BY_JOB_DEL", taskColumn(deletedJob.getTaskId(), "fstatusdesc"));
        // Only the run before the disable reached the handler; none of the four skipped tasks
        // called it.
        assertEquals(1, calls.get());
    }

    @Test
    void handlerFailureIsStoredAndRecorded() throws Exception {
        JobInfo job = TestData.job(TestData.schedule(true));
        // The exception's message is expected in fdesc, and a t_sch_errorjob row links the task id
        // back to the job id.
        String status = dispatchAndRun(job, m -> {
            throw new IllegalStateException("numbers missing");
        });
        assertEquals("FAILED", status);
        assertEquals("numbers missing", taskColumn(job.getTaskId(), "fdesc"));
        assertEquals(job.getId(), TestData.column("t_sch_errorjob", "ftaskid", job.getTaskId(), "fjobid"));
    }

    @Test
    void userCodesEndTheTaskAsAbortedSkippedOrTimedOut() throws Exception {
        // Each row holds the error code thrown by the handler, the expected fstatus, and the
        // expected fstatusdesc; the timeout code leaves fstatusdesc null.
        String[][] cases = {{"TASK_STOPED_BY_USER", "ABORTED", "ABORTED_BY_USER"}, {"TASK_SKIP", "SKIP", "SKIP_BY_USER"},
                {"TASK_TIMEOUT", "TIMEOUT", null}};
        for (String[] c : cases) {
            JobInfo job = TestData.job(TestData.schedule(true));
            String status = dispatchAndRun(job, m -> {
                throw new KDException(new ErrorCode(c[0], "by user"));
            });
            // The code is passed as the assertion message, so a failure names its case.
            assertEquals(c[1], status, c[0]);
            assertEquals(c[2], taskColumn(job.getTaskId(), "fstatusdesc"), c[0]);
        }
    }

    @Test
    void serialJobIsSkippedWhileAnotherTaskHoldsItsLock() throws Exception {
        JobInfo job = TestData.job(TestData.schedule(true));
        AtomicInteger calls = new AtomicInteger();
        // Takes the job's lock under another owner before dispatching, so the processor finds it
        // held; tryLock(0L) returns at once instead of waiting, and the assert makes sure it was
        // really acquired.
        try (DLock lock = DLock.create(JobProcessor.getJobLockKey(job), "other task")) {
            assertTrue(lock.tryLock(0L));
            assertEquals("SKIP", dispatchAndRun(job, m -> calls.incrementAndGet()));
        }
        // Checked after the lock is closed, so releasing it does not undo the recorded skip.
        assertEquals("SKIP_RUNORDER_SERIAL", taskColumn(job.getTaskId(), "fstatusdesc"));
        assertEquals(0, calls.get());
    }

    @Test
    void coverStrategyStopsTheEarlierTask() throws Exception {
        String scheduleId = TestData.schedule(true);
        JobInfo first = TestData.job(scheduleId);
        // Strategy "2" is set on both jobs; with it, the test expects the second run of the same
        // job id to put the first task into STOPPING.
        first.setStrategy("2");
        TestData.task(first, "SCHEDULED");
        // The first handler spins for at most 10 seconds until its task row reads STOPPING, then
        // throws the user-stop code, which userCodesEndTheTaskAsAbortedSkippedOrTimedOut shows
        // ending as ABORTED.
        MessageHandler waitsForStop = m -> {
            long end = System.currentTimeMillis() + 10000;
            while (!"STOPPING".equals(taskColumn(first.getTaskId(), "fstatus")) && System.currentTimeMillis() < end) {
                Thread.onSpinWait();
            }
            throw new KDException(new ErrorCode("TASK_STOPED_BY_USER", "stopped"));
        };
        // The first run needs its own thread because its handler blocks until the second run acts;
        // checked exceptions are wrapped because a Runnable cannot throw them.
        Thread running = new Thread(() -> {
            try {
                run(message(first), waitsForStop);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        running.start();
        // Polls every 10 ms, for up to 10 seconds, until the first task reaches BEGIN, so the
        // second dispatch finds it running.
        long end = System.currentTimeMillis() + 10000;
        while (!"BEGIN".equals(taskColumn(first.getTaskId(), "fstatus")) && System.currentTimeMillis() < end) {
            TimeUnit.MILLISECONDS.sleep(10);
        }
        JobInfo second = TestData.job(scheduleId);
        // Giving the second job the first job's id is what ties the two runs together.
        second.setId(first.getId());
        second.setStrategy("2");
        assertEquals("COMPLETED", dispatchAndRun(second, m -> { }));
        // join() makes sure the first thread has written its final status before it is asserted.
        running.join();
        assertEquals("ABORTED", taskColumn(first.getTaskId(), "fstatus"));
    }

    @Test
    void broadcastJobWithRetriesCountsTheRegisteredExecutors() throws Exception {
        // An embedded ZooKeeper server with a temporary data directory, listening on a loopback
        // port the system picks (port 0) and allowing at most 10 client connections. The system
        // property points the scheduler at it.
        File dir = Files.createTempDirectory("zk").toFile();
        ServerCnxnFactory zkServer = ServerCnxnFactory.createFactory(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 10);
        zkServer.startup(new ZooKeeperServer(dir, dir, 2000));
        String address = InetAddress.getLoopbackAddress().getHostAddress() + ":" + zkServer.getLocalPort();
        System.setProperty("schedule.zk.address", address);
        JobInfo job = TestData.job(TestData.schedule(true));
        try (ZooKeeper zk = new ZooKeeper(address, 5000, event -> { })) {
            String path = "";
            // Creates each ancestor node one level at a time, because a ZooKeeper create needs its
            // parent to exist; substring(1) drops the leading slash so split yields no empty first
            // part. For a root /x/y and app id app1, it creates /x, /x/y and /x/y/app1.
            for (String part : (ActiveKeyValueStore.EXE_SERVER_ROOT + "/" + job.getAppId()).substring(1).split("/")) {
                path += "/" + part;
                zk.create(path, new byte[0], ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
            }
            // Three executor nodes are registered under the app's node.
            for (String server : new String[] {"exe1", "exe2", "exe3"}) {
                zk.create(path + "/" + server, "1".getBytes(), ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
            }
            job.setRetryTime(2);
            MessageInfo message = message(job);
            message.setMessageType(MessageType.BROADCASTJOB);
            List<Integer> executeTimes = new ArrayList<>();
            // With the retry time set to 2 and three registered executors, the handler is expected
            // to run once and see an execute time of 3.
            assertEquals("COMPLETED", run(message, m -> executeTimes.add(m.fetchJobInfo().getExecuteTime())));
            assertEquals(List.of(3), executeTimes);
            assertNotNull(taskColumn(job.getTaskId(), "fdispatchtime"));
        } finally {
            // Runs even when an assertion fails, so the server is stopped and the address property
            // does not leak into later tests.
            zkServer.shutdown();
            System.clearProperty("schedule.zk.address");
        }
    }
}

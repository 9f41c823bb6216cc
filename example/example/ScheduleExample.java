/*
 * Runs one scheduled job end to end in a single process. It sets up a request context and the
 * observability handler, then stores a schedule and a job. Next it plays the dispatcher by storing
 * a SCHEDULED task and building that task's message. Finally it runs the message through a
 * JobProcessor and prints the task's stored status and the observability counts. The steps must
 * stay in this order, because saving the task reads the request context and reports to the handler
 * started earlier.
 */
package example;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContextCreator;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dc.api.model.Account;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.MessageHandler;
import kd.bos.schedule.api.MessageInfo;
import kd.bos.schedule.api.ObjectFactory;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.dao.dbImpl.DbJobDao;
import kd.bos.schedule.dao.dbImpl.DbObjectFactory;
import kd.bos.schedule.dao.dbImpl.DbScheduleDAO;
import kd.bos.schedule.message.JobProcessor;
import kd.bos.schedule.message.MessageCreator;
import kd.bos.schedule.next.observable.ObservableLogHandler;
import kd.bos.schedule.next.observable.filter.SchTaskJobTypeNumFilter;
import kd.bos.schedule.next.observable.filter.Top5ScheduleTaskNumFilter;
import kd.bos.lang.Lang;

/**
 * Does the host's part: saves a schedule and its job, dispatches one task of it and runs it.
 */
public class ScheduleExample {

    public static void main(String[] args) throws Exception {
        Account account = Account.getAllAccountsOfCurrentEnv().get(0);
        // This must come before any task is saved, because DbTaskDao.save reads the tenant and
        // account from the current RequestContext.
        RequestContextCreator.createBatch(account.getTenantId(), account.getAccountId(), "100");
        ObservableLogHandler.start();
        // Waits for every live thread whose name starts with this prefix to end, so it has
        // finished before any task is reported.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("BOSSchedule-SchTaskStatusNumFilter.init")) {
                thread.join();
            }
        }

        Map<String, Object> schedule = new HashMap<>();
        schedule.put("fid", "SCH-1");
        schedule.put("fnumber", "daily_sum");
        schedule.put("fstatus", true);
        // The schedule is written as a map of column to value; its fid "SCH-1" is the schedule id
        // reused for the job and the task below.
        new DbScheduleDAO().insert(schedule);

        JobInfo job = new JobInfo();
        job.setNumber("sum_job");
        job.setRunByLang(Lang.zh_CN);
        job.setEnable(true);
        job.setTaskClassname(SumJobHandler.class.getName());
        Map<String, Object> params = new HashMap<>();
        // SumJobHandler adds these as longs, so a run of this job prints sum = 10.
        params.put("numbers", Arrays.asList(1, 2, 3, 4));
        job.setParams(params);
        DbJobDao jobDao = new DbJobDao();
        jobDao.save(job);

        // The dispatcher's part: load the job, give it a task and store the task as SCHEDULED.
        JobInfo jobInfo = jobDao.get(job.getId());
        jobInfo.setScheduleId("SCH-1");
        jobInfo.setFromScheduler(true);
        // The new task id comes from DB.genLongId and is carried as a String on the job, the
        // message and the task.
        jobInfo.setTaskId(String.valueOf(DB.genLongId("T_SCH_TASK")));
        MessageInfo message = MessageCreator.createJobMessage(jobInfo);
        // DbMessageSender finds the row by the message's task id, so it must equal the stored
        // task's id.
        message.setTaskId(jobInfo.getTaskId());
        TaskInfo task = new TaskInfo();
        task.setId(jobInfo.getTaskId());
        task.setJobId(jobInfo.getId());
        task.setScheduleId("SCH-1");
        task.setJobType(jobInfo.getJobType());
        // DbMessageSender.udpateStorage only claims a task whose stored status is SCHEDULED.
        task.setStatus("SCHEDULED");
        task.setDispachTime(System.currentTimeMillis());
        ObjectFactory objectFactory = new DbObjectFactory();
        objectFactory.getTaskDao().save(task);

        JobProcessor processor = new JobProcessor();
        processor.setMessage(message);
        // Reflection needs the class to have a no-argument constructor and to implement
        // MessageHandler, or the cast fails.
        processor.setHandler((MessageHandler) Class.forName(jobInfo.getTaskClassname()).getDeclaredConstructor().newInstance());
        processor.setObjectFactory(objectFactory);
        processor.call();

        // Reads back the status that the run left in t_sch_task.
        String status = DB.query(DBRoute.basedata, "SELECT fstatus FROM t_sch_task WHERE fid = ?",
                new kd.bos.db.SqlParameter[] {new kd.bos.db.SqlParameter(":fid", java.sql.Types.VARCHAR, task.getId())},
                rs -> rs.next() ? rs.getString(1) : null);
        System.out.println("task " + task.getId() + " status = " + status);
        // Pushes the filter's collected data before its counts are read.
        ObservableLogHandler.getFilters(SchTaskJobTypeNumFilter.class.getName()).submitData();
        System.out.println("tasks per job type and hour = " + SchTaskJobTypeNumFilter.getTaskJobTypeNum());
        for (var info : Top5ScheduleTaskNumFilter.getSchTaskNumList()) {
            System.out.println("top schedule " + info.getScheduleId() + " tasks = " + info.getNum());
        }
        ObservableLogHandler.stop();
    }
}

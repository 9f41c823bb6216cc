package kd.bos.schedule;

import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContextCreator;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.lang.Lang;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.dao.dbImpl.DbJobDao;
import kd.bos.schedule.dao.dbImpl.DbScheduleDAO;
import kd.bos.schedule.dao.dbImpl.DbTaskDao;

/** Rows the tests start from, written through the module's own DAOs. */
public final class TestData {

    private TestData() {
    }

    public static void context() {
        RequestContextCreator.createBatch("tenant1", "account1", "100");
    }

    public static String schedule(boolean enabled) {
        Map<String, Object> schedule = new HashMap<>();
        schedule.put("fstatus", enabled);
        return schedule(schedule);
    }

    /** Saves a schedule with the given columns, giving it a new fid and fnumber. */
    public static String schedule(Map<String, Object> columns) {
        context();
        String id = "SCH" + DB.genLongId("T_SCH_SCHEDULE");
        columns.put("fid", id);
        columns.put("fnumber", id);
        new DbScheduleDAO().insert(columns);
        return id;
    }

    /** An enabled BIZ job of the schedule, saved and given a task id. */
    public static JobInfo job(String scheduleId) {
        context();
        JobInfo job = new JobInfo();
        job.setEnable(true);
        job.setRunByLang(Lang.zh_CN);
        job.setAppId("app" + DB.genLongId("app"));
        new DbJobDao().save(job);
        job.setScheduleId(scheduleId);
        job.setFromScheduler(true);
        job.setTaskId(String.valueOf(DB.genLongId("T_SCH_TASK")));
        return job;
    }

    /** Stores the job's task as SCHEDULED, the dispatcher's part. */
    public static TaskInfo task(JobInfo job, String status) {
        TaskInfo task = new TaskInfo();
        task.setId(job.getTaskId());
        task.setJobId(job.getId());
        task.setScheduleId(job.getScheduleId());
        task.setJobType(job.getJobType() == null ? JobType.BIZ : job.getJobType());
        task.setStatus(status);
        task.setDispachTime(System.currentTimeMillis());
        new DbTaskDao().save(task);
        return task;
    }

    /** A column of a table's row, looked up by its fid or ftaskid. */
    public static String column(String table, String keyColumn, String key, String column) {
        return DB.query(DBRoute.basedata, "SELECT " + column + " FROM " + table + " WHERE " + keyColumn + " = ?",
                new SqlParameter[] {new SqlParameter(":key", Types.VARCHAR, key)}, rs -> rs.next() ? rs.getString(1) : null);
    }

    /** Waits for the filters' init threads that ObservableLogHandler.start set off. */
    public static void joinFilterInits() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("BOSSchedule-SchTaskStatusNumFilter.init")) {
                thread.join();
            }
        }
    }

    public static String taskColumn(String taskId, String column) {
        return column("t_sch_task", "fid", taskId, column);
    }
}

/*
 * Maps TaskInfo to and from t_sch_task on the basedata route. One column list drives the select,
 * the update and the insert, and the parameter array in save follows that list, ending with fid.
 * save is an upsert: it runs an update and, when no row matched, an insert. get returns null for
 * an unknown id, and setStop asks a task to stop only while it is BEGIN.
 */
package kd.bos.schedule.dao.dbImpl;

import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskDao;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.next.observable.ObservableLogHandler;
import kd.bos.schedule.next.observable.model.ObservableModel;

/**
 * Keeps tasks in t_sch_task. A task that is saved for the first time is reported to the
 * observability handler as a "taskCreate" event.
 */
public class DbTaskDao implements TaskDao {

    private static final DBRoute Sch_Route = DBRoute.basedata;
    /**
     * Order matters: save's parameters must follow this list, and fid must stay last because the
     * update drops ",fid" and uses fid in its WHERE clause.
     */
    private static final String COLUMNS = "fjobid,fscheduleid,fstatus,fdata,fdispatchtime,fendtime,fprogress,frunat,"
            + "fruntime,ftimeout,fretrytime,fgroupid,froutemode,fcanstop,fjobtype,fappid,fscheduletime,fid";

    @Override
    public TaskInfo get(String taskId) {
        String sql = "SELECT " + COLUMNS + " FROM t_sch_task WHERE fid = ?";
        SqlParameter[] params = new SqlParameter[] {new SqlParameter(":fid", Types.VARCHAR, taskId)};
        return DB.query(Sch_Route, sql, params, (ResultSet rs) -> {
            // No row gives null instead of an empty task.
            if (!rs.next()) {
                return null;
            }
            TaskInfo task = new TaskInfo();
            task.setId(rs.getString("fid"));
            task.setJobId(rs.getString("fjobid"));
            task.setScheduleId(rs.getString("fscheduleid"));
            task.setStatus(rs.getString("fstatus"));
            task.setData(rs.getString("fdata"));
            Timestamp dispatchTime = rs.getTimestamp("fdispatchtime");
            // Converts the stored timestamp to milliseconds, using 0 when the column is null.
            task.setDispachTime(dispatchTime == null ? 0L : dispatchTime.getTime());
            // JDBC getLong and getInt return 0 for a SQL NULL, so unset numbers read back as 0.
            task.setEndTime(rs.getLong("fendtime"));
            task.setProgress(rs.getInt("fprogress"));
            task.setRunAt(rs.getString("frunat"));
            task.setRunTime(rs.getLong("fruntime"));
            task.setTimeOut(rs.getInt("ftimeout"));
            task.setRetryTime(rs.getInt("fretrytime"));
            task.setGroupId(rs.getLong("fgroupid"));
            task.setRouteMode(rs.getString("froutemode"));
            // Reads the "1" or "0" that save writes; a null column gives false.
            task.setCanStop(rs.getBoolean("fcanstop"));
            String jobType = rs.getString("fjobtype");
            // valueOf throws IllegalArgumentException for a name that is not a JobType.
            task.setJobType(jobType == null ? null : JobType.valueOf(jobType));
            task.setAppid(rs.getString("fappid"));
            task.setScheduleTime(rs.getLong("fscheduletime"));
            return task;
        });
    }

    @Override
    public void save(TaskInfo task) {
        // The parameter order matches COLUMNS, so the same array serves both the update and the
        // insert.
        SqlParameter[] params = new SqlParameter[] {
                new SqlParameter(":fjobid", Types.VARCHAR, task.getJobId()),
                new SqlParameter(":fscheduleid", Types.VARCHAR, task.getScheduleId()),
                new SqlParameter(":fstatus", Types.VARCHAR, task.getStatus()),
                new SqlParameter(":fdata", Types.VARCHAR, task.getData()),
                new SqlParameter(":fdispatchtime", Types.TIMESTAMP, new Timestamp(task.getDispachTime())),
                new SqlParameter(":fendtime", Types.BIGINT, task.getEndTime()),
                new SqlParameter(":fprogress", Types.INTEGER, task.getProgress()),
                new SqlParameter(":frunat", Types.VARCHAR, task.getRunAt()),
                new SqlParameter(":fruntime", Types.BIGINT, task.getRunTime()),
                new SqlParameter(":ftimeout", Types.INTEGER, task.getTimeOut()),
                new SqlParameter(":fretrytime", Types.INTEGER, task.getRetryTime()),
                new SqlParameter(":fgroupid", Types.BIGINT, task.getGroupId()),
                new SqlParameter(":froutemode", Types.VARCHAR, task.getRouteMode()),
                new SqlParameter(":fcanstop", Types.VARCHAR, Boolean.TRUE.equals(task.getCanStop()) ? "1" : "0"),
                new SqlParameter(":fjobtype", Types.VARCHAR, task.getJobType() == null ? null : task.getJobType().name()),
                new SqlParameter(":fappid", Types.VARCHAR, task.getAppid()),
                new SqlParameter(":fscheduletime", Types.BIGINT, task.getScheduleTime()),
                new SqlParameter(":fid", Types.VARCHAR, task.getId())};
        // From COLUMNS this builds "fjobid = ?,fscheduleid = ?, ... ,fscheduletime = ? WHERE fid =
        // ?": 17 set placeholders plus the id, 18 in all, one per parameter.
        String update = "UPDATE t_sch_task SET " + COLUMNS.replace(",fid", "").replace(",", " = ?,") + " = ? WHERE fid = ?";
        // A matched row means the task already exists, so it is neither inserted nor reported
        // again.
        if (DB.update(Sch_Route, update, params) > 0) {
            return;
        }
        // "?" plus 17 copies of ",?" gives 18 placeholders for the 18 columns.
        String insert = "INSERT INTO t_sch_task (" + COLUMNS + ") VALUES (?" + ",?".repeat(params.length - 1) + ")";
        DB.update(Sch_Route, insert, params);
        RequestContext rc = RequestContext.get();
        // Reported only on this insert path, with the tenant and account taken from the current
        // request context, which must already be set.
        ObservableLogHandler.collectData(new ObservableModel(rc.getTenantId(), rc.getAccountId(), "Server", "taskCreate", task));
    }

    /** A running task is marked STOPPING; its handler sees that and ends it as aborted. */
    @Override
    public void setStop(String taskId) {
        // Tasks in any other status, such as SCHEDULED, are left unchanged, and the row count is
        // ignored, so the caller cannot tell whether the stop took effect.
        String sql = "UPDATE t_sch_task SET fstatus = 'STOPPING' WHERE fid = ? AND fstatus = 'BEGIN'";
        DB.update(Sch_Route, sql, new SqlParameter[] {new SqlParameter(":fid", Types.VARCHAR, taskId)});
    }
}

/*
 * Turns feedback messages into updates of the task's row in t_sch_task on the basedata route. send
 * writes a task result's values, and udpateStorage claims a SCHEDULED task with a compare-and-set
 * update.
 */
package kd.bos.schedule.dao.dbImpl;

import java.sql.Types;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.schedule.api.MessageInfo;
import kd.bos.schedule.api.MessageSender;
import kd.bos.schedule.api.TaskResult;

/**
 * Applies a task's feedback messages to its row in t_sch_task.
 */
public class DbMessageSender implements MessageSender {

    private static final DBRoute Sch_Route = DBRoute.basedata;
    /**
     * The status of a task that has just started; it never stamps an end time.
     */
    private static final String BEGIN = "BEGIN";

    /** Status, description, progress and custom data; a final status also stamps the end time. */
    @Override
    public void send(MessageInfo message) {
        TaskResult result = message.getTaskResult();
        // Each COALESCE keeps the stored value when its parameter is null; fstatus has no
        // COALESCE, so it is always set to the message's status.
        String sql = "UPDATE t_sch_task SET fstatus = ?, fstatusdesc = COALESCE(?, fstatusdesc), fdesc = COALESCE(?, fdesc),"
                + " fprogress = COALESCE(?, fprogress), fdata = COALESCE(?, fdata), fendtime = COALESCE(?, fendtime) WHERE fid = ?";
        boolean progress = result.getResultType() == TaskResult.ResultTypeEnum.PROGRESS;
        // For example, STATUS with BEGIN gives false, STATUS with any other status gives true, and
        // PROGRESS or CUSTOMDATA gives false.
        boolean finished = result.getResultType() == TaskResult.ResultTypeEnum.STATUS && !BEGIN.equals(result.getStatus());
        SqlParameter[] params = new SqlParameter[] {
                new SqlParameter(":fstatus", Types.VARCHAR, result.getStatus()),
                new SqlParameter(":fstatusdesc", Types.VARCHAR, result.getStatusDesc()),
                new SqlParameter(":fdesc", Types.VARCHAR, result.getDesc()),
                new SqlParameter(":fprogress", Types.INTEGER, progress ? result.getProgress() : null),
                new SqlParameter(":fdata", Types.VARCHAR,
                        result.getCustomData() == null ? null : SerializationUtils.toJsonString(result.getCustomData())),
                new SqlParameter(":fendtime", Types.BIGINT, finished ? System.currentTimeMillis() : null),
                new SqlParameter(":fid", Types.VARCHAR, message.getTaskId())};
        DB.update(Sch_Route, sql, params);
    }

    /** BEGIN takes the task only while it is still SCHEDULED; false when it was already taken. */
    @Override
    public boolean udpateStorage(MessageInfo message) {
        // The fstatus condition makes the update a claim: of two messages for the same task, only
        // the first changes a row.
        String sql = "UPDATE t_sch_task SET fstatus = ?, frunat = ? WHERE fid = ? AND fstatus = 'SCHEDULED'";
        SqlParameter[] params = new SqlParameter[] {
                new SqlParameter(":fstatus", Types.VARCHAR, message.getTaskResult().getStatus()),
                new SqlParameter(":frunat", Types.VARCHAR, message.getTarget()),
                new SqlParameter(":fid", Types.VARCHAR, message.getTaskId())};
        // Zero rows means the task was missing or no longer SCHEDULED.
        return DB.update(Sch_Route, sql, params) > 0;
    }
}

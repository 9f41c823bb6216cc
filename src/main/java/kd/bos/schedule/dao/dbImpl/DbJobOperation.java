/*
 * Persists failed scheduled jobs in the retry table T_SCH_RETRYJOB on the basedata route and hands
 * them back for re-execution. Saving inserts a row keyed by schedule id and job id, or rewrites
 * the existing row when a different group id arrives. The retry query returns rows still due and
 * takes one retry off every row in their groups. A job must carry a non-zero group id to be saved,
 * and a row's group id can be reassigned afterwards.
 */
package kd.bos.schedule.dao.dbImpl;

import com.alibaba.fastjson.JSON;

import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.RouteMode;
import kd.sdk.annotation.ScriptDeprecated;
import kd.sdk.annotation.SdkPublic;

@ScriptDeprecated
@SdkPublic
public class DbJobOperation {

    private static final Log log = LogFactory.getLog(DbJobOperation.class);

    /**
     * 保存失败Task
     */
    public static void RetrySaveFailureJobInfo(final JobInfo jobInfo) {
        // A job with group id zero is never written, so a group id has to be assigned before
        // saving.
        if (jobInfo.getGroupId() == 0){
            return;
        }
        String jobInfoJson = SerializationUtils.toJsonString(jobInfo);
        long groupId = jobInfo.getGroupId();
        RouteMode jobRouteMode = jobInfo.getRouteMode();
        String routeMode;
        // The route mode is stored as a code in FRUNMODE: sharding task gives 2, sharding
        // broadcast gives 1, and every other mode, including null, gives 0.
        if (jobRouteMode == RouteMode.SHARDINGTASK) {
            routeMode = "2";
        } else if (jobRouteMode == RouteMode.SHARDINGBROADCAST) {
            routeMode = "1";
        } else {
            routeMode = "0";
        }
        int retryTimes = jobInfo.getRetryTime();
        final int executeTime = jobInfo.getExecuteTime();
        String scheduleId = jobInfo.getScheduleId();
        String jobId = jobInfo.getId();
        final String selectSql = "SELECT FTASKINFO,FRETRYTIME,FGROUPID  ,FSTATUS FROM T_SCH_RETRYJOB WHERE FSCHEDULEID = ? AND FJOBID = ?   ";
        SqlParameter[] paramsFilter = new SqlParameter[]{
                new SqlParameter(":FSCHEDULEID", java.sql.Types.VARCHAR, scheduleId)
                , new SqlParameter(":FJOBID", java.sql.Types.VARCHAR, jobId)
        };
        List<JobInfo> listData =new ArrayList<>();
        final Map<String, Integer> retryTime = new HashMap<>();
        Map<String, Long> groupIdTemp = new HashMap<>();
        Map<String, String> statusTemp = new HashMap<>();
        // The read only decides between insert and update; each map keeps just the last row's
        // value under a fixed key, so with several matching rows only the last one's group id is
        // compared.
        DB.query(DBRoute.basedata, selectSql, paramsFilter, (ResultSet rs) -> {
            while (rs.next()) {
                JobInfo info = JSON.parseObject(rs.getString("FTASKINFO"), JobInfo.class);
                retryTime.put("retryTime",rs.getInt("FRETRYTIME"));
                groupIdTemp.put("groupIdTemp",rs.getLong("FGROUPID"));
                statusTemp.put("status",rs.getString("FSTATUS"));
                listData.add(info);
            }
            return listData;
        });

        if (listData.size() > 0){
            // An existing row is rewritten only when the retry code is not -1 and the group id
            // differs from the stored one; otherwise nothing is written, and FSTATUS and
            // FFIRSTFAILURETIME always keep their stored values.
            if (jobInfo.getRetryCode() != -1 && jobInfo.getGroupId() != groupIdTemp.get("groupIdTemp").longValue()){
                SqlParameter[] reparams = new SqlParameter[]{

                        new SqlParameter(":FRETRYTIME",java.sql.Types.INTEGER,retryTimes)
                        ,new SqlParameter(":FGROUPID",java.sql.Types.BIGINT, groupId)
                        ,new SqlParameter(":FLATESTEXECUTIONTIME",java.sql.Types.TIMESTAMP, new Timestamp(System.currentTimeMillis()))
                        ,new SqlParameter(":FTASKINFO",java.sql.Types.VARCHAR, jobInfoJson)
                        ,new SqlParameter(":FBATCHTIME",java.sql.Types.VARCHAR, jobInfo.getExecuteTime())
                        ,new SqlParameter(":FSCHEDULEID",java.sql.Types.VARCHAR, scheduleId)
                        ,new SqlParameter(":FJOBID",java.sql.Types.VARCHAR, jobId)
                };
                String resql = "UPDATE T_SCH_RETRYJOB SET FRETRYTIME = ? ,FGROUPID = ?,FLATESTEXECUTIONTIME = ? ,FTASKINFO = ? ,FBATCHTIME = ? WHERE FSCHEDULEID = ? AND FJOBID = ? ";
                DB.update(DBRoute.basedata, resql, reparams);
                return;
            }
            return;
       }else {
            // With no row yet, one is inserted with status 1, which is what the retry query
            // selects, and with the first-failure and latest-execution times both set to now.
            List<Object[]> params = new ArrayList<>();
            SqlParameter[] value = new SqlParameter[]{
                    new SqlParameter(":FGROUPID", java.sql.Types.BIGINT, groupId)
                    , new SqlParameter(":FTASKINFO",java.sql.Types.VARCHAR, jobInfoJson)
                    , new SqlParameter(":FBATCHTIME", java.sql.Types.NVARCHAR, executeTime)
                    , new SqlParameter(":FRETRYTIME", java.sql.Types.INTEGER, retryTimes)
                    , new SqlParameter(":FSTATUS", java.sql.Types.NVARCHAR, "1")
                    , new SqlParameter(":FFIRSTFAILURETIME", java.sql.Types.TIMESTAMP, new Timestamp(System.currentTimeMillis()))
                    , new SqlParameter(":FLATESTEXECUTIONTIME", java.sql.Types.TIMESTAMP, new Timestamp(System.currentTimeMillis()))
                    , new SqlParameter(":FRUNMODE", java.sql.Types.VARCHAR, routeMode)
                    , new SqlParameter(":FSCHEDULEID", java.sql.Types.VARCHAR, scheduleId)
                    , new SqlParameter(":FJOBID", java.sql.Types.VARCHAR, jobId)
            };
            params.add(value);
            String sql = "INSERT INTO T_SCH_RETRYJOB(FGROUPID,FTASKINFO,FBATCHTIME,FRETRYTIME,FSTATUS,FFIRSTFAILURETIME,FLATESTEXECUTIONTIME,FRUNMODE,FSCHEDULEID,FJOBID) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
            DB.executeBatch(DBRoute.basedata, sql, params);
        }
    }

    /**
     * 定时任务失败重试查询
     */
    public static List<JobInfo> RetrySelectJobInfo(int timeCycle) {
        //计划执行时间
        long latestExecutionTime = System.currentTimeMillis() - timeCycle;
        // A row is due when its status is 1, it has retries left and its latest execution lies at
        // least timeCycle milliseconds back; timeCycle 60000 selects rows last run a minute or
        // more ago.
        SqlParameter[] params = new SqlParameter[]{
                new SqlParameter(":FSTATUS", java.sql.Types.VARCHAR, "1")
                , new SqlParameter(":FLATESTEXECUTIONTIME", java.sql.Types.TIMESTAMP, new Timestamp(latestExecutionTime))};
        String sql = "SELECT FTASKINFO,FGROUPID,FRUNMODE,FLATESTEXECUTIONTIME FROM T_SCH_RETRYJOB WHERE FSTATUS = ? AND FRETRYTIME > 0 AND FLATESTEXECUTIONTIME <= ?";
        List<JobInfo> listData =new ArrayList<>();
        final List<Long> groupIds = new ArrayList<>();
        DB.query(DBRoute.basedata, sql, params, (ResultSet rs) -> {
            while (rs.next()) {
                JobInfo info = JSON.parseObject(rs.getString("FTASKINFO"), JobInfo.class);
                listData.add(info);
                groupIds.add(rs.getLong("FGROUPID"));
            }
            return listData;
        });

        // With no due rows the empty list is returned and no update runs, which also keeps the IN
        // list below from being empty.
        if (groupIds.size() == 0) {
            return listData;
        }

        StringBuilder taskSqlBuff = new StringBuilder();
        // Every row sharing a returned group loses one retry; the ids are inlined as quoted
        // literals, so groups 5 and 7 give IN ('5','7'), and rows reaching 0 drop out through
        // FRETRYTIME > 0.
        String taskSql = taskSqlBuff.append("UPDATE T_SCH_RETRYJOB SET FRETRYTIME = FRETRYTIME-1  WHERE FGROUPID IN (").append(listToSqlString(groupIds)).append(")").toString();
        DB.update(DBRoute.basedata, taskSql, null);


        return listData;

    }

    /**
     * 生成新的FGROUPID
     */
    public static long getGroupMax() {
        // The id comes from DB.genLongId keyed by the table name, not from a query on the table's
        // rows.
        return DB.genLongId("t_sch_retryjob");
    }

    /**
     * Reassigns the group id of the rows keyed by schedule id and job id, so later retry
     * decrements count against the new group.
     */
    public static void updateGroupId(String scheduleId,String jobId,long groupId){
        SqlParameter[] taskPrams = new SqlParameter[]{
                new SqlParameter(":FGROUPID", Types.BIGINT, groupId)
                , new SqlParameter(":FSCHEDULEID", Types.VARCHAR, scheduleId)
                , new SqlParameter(":FJOBID", Types.VARCHAR, jobId)
        };

        final String sql = "UPDATE T_SCH_RETRYJOB SET FGROUPID = ? WHERE FSCHEDULEID = ? AND FJOBID = ? ";
        DB.update(DBRoute.basedata,sql,taskPrams);
    }

    /**
     * Joins the ids as comma-separated quoted literals, so [5, 7] becomes '5','7'; null or empty
     * input yields null, which is why the caller checks emptiness first.
     */
    private static String listToSqlString(List<Long> list) {
        if (list == null || list.isEmpty()) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (long l : list) {
            sb.append('\'').append(l).append("',");
        }
        String str = sb.toString();
        if (str.length() > 0) {
            return str.substring(0, str.length() - 1);
        }
        return null;
    }

}

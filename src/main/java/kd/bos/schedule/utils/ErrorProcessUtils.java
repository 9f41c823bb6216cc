/*
 * Helpers for recording schedule job failures. buildErrorJobInfo turns a job and its exception
 * into an ErrorJobInfo with a formatted message. A retry counter per task id is kept as a string
 * in the distributed SCHEDULE cache: getJobInfoRetryTime reads it and updateFailRetryTime writes
 * the next value, so callers read before they update.
 */
package kd.bos.schedule.utils;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.ErrorJobInfo;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.zk.ZkConfig;

public class ErrorProcessUtils {

    private static final Log log = LogFactory.getLog(ErrorProcessUtils.class);
    private static DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache("SCHEDULE", new DistributeCacheHAPolicy(true, true));
    private static final String SCHEDULE_ERROR_TAG = "sch_error_tag:";

    public static ErrorJobInfo buildErrorJobInfo(JobInfo jobInfo, Throwable t) {

        ErrorJobInfo errorJobInfo = new ErrorJobInfo();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // The whole stack trace, causes included, is captured as text. Autoflush on the
        // PrintWriter makes sure it reaches buf before toString is called.
        t.printStackTrace(new PrintWriter(buf, true));
        String errorReason = buf.toString();
        errorJobInfo.setJobId(jobInfo.getId());
        errorJobInfo.setRetryTime(jobInfo.getRetryTime());
        // A missing task id is generated and written back into the caller's jobInfo, so the error
        // record, the message and later cache keys all use the same id.
        if (StringUtils.isBlank(jobInfo.getTaskId())) {
            //没有传taskId的情况，生成一个
            jobInfo.setTaskId(String.valueOf(DB.genLongId("T_SCH_TASK")));
        }
        errorJobInfo.setTaskId(jobInfo.getTaskId());
        errorJobInfo.setErrorReason(buildSchErrMsg(jobInfo.getTaskId(), errorReason));
        if (null == errorJobInfo.getRunat()) {
            errorJobInfo.setRunat(ZkConfig.getHostIpAddress());
        }
        errorJobInfo.setJobInfo(jobInfo);
        return errorJobInfo;
    }

    public static int getJobInfoRetryTime(JobInfo jobInfo) {

        // Blank or non-numeric cached values read as 0 retries.
        String retryTime = cache.get(SCHEDULE_ERROR_TAG + jobInfo.getTaskId());
        if (StringUtils.isBlank(retryTime)) {
            return 0;
        }
        if (StringUtils.isNumeric(retryTime)) {
            return Integer.parseInt(retryTime);
        }

        return 0;
    }

    public static void updateFailRetryTime(JobInfo jobInfo, int curRetryTime) {
        // Stores the passed count plus one, so 2 becomes 3. The cache is not read again here.
        int newRetryTime = ++curRetryTime;

        cache.put(SCHEDULE_ERROR_TAG + jobInfo.getTaskId(), String.valueOf(newRetryTime));
    }

    public static String buildSchErrMsg(String taskId, String errInfo) {

        return String.format("Schedule Task execute failed, AppName: %1$s,InstanceId: %2$s,taskId: %3$s ,errorInfo: %4$s",
                Instance.getAppName(), Instance.getInstanceId(), taskId, errInfo);
    }

}

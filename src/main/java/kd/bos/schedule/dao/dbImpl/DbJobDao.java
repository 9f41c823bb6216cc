/*
 * Persists scheduled job definitions in the schedule database and reads them back as JobInfo
 * objects. Jobs live in T_SCH_JOB, with localized names in T_SCH_JOB_L, notification settings
 * joined in from T_SCH_JOB_N, and task definitions in T_SCH_TASKDEFINE. Each write that targets
 * one job runs in its own new transaction and refreshes the shared job entity cache only when the
 * statement reports success. save fills in defaults on the passed JobInfo objects before inserting
 * them, so callers see the generated ids and numbers afterwards. get runs two queries, one for the
 * job row and one for its names, and merges them.
 */
package kd.bos.schedule.dao.dbImpl;

import java.security.SecureRandom;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.isv.ISVService;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.ErrorJobInfo;
import kd.bos.schedule.api.JobDao;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.PluginType;
import kd.bos.schedule.api.RouteMode;
import kd.bos.schedule.api.SchEntityType;
import kd.bos.schedule.utils.ScheduleDataEntityUtils;

public class DbJobDao implements JobDao {
	
	/**
	 * Job, task definition and error tables are all read and written through the basedata route.
	 */
	private static final DBRoute Sch_Route = DBRoute.basedata;
	/**
	 * Only isBOSApp uses the metadata route, because the application runtime table lives there.
	 */
	private static final DBRoute META_ROUTE = DBRoute.meta;

	private static final Log log = LogFactory.getLog(DbJobDao.class);

	private static final String FFAIL_NOTIFY = "ffailnotify";
	private static final String FSUCCESS_NOTIFY = "fsuccessnotify";
	private static final String FOVERTIME = "fovertime";
	public static final String FABORTED = "faborted";
	public static final String FTASKTRACE = "ftasktrace";

	/**
	 * A null or whitespace-only id returns false without touching the database; otherwise any
	 * returned row means the job exists.
	 */
	@Override
	public boolean isExist(String jobId) {
		if (jobId == null || jobId.trim().length() == 0) {
			return false;
		}
		String strSQL = "SELECT FID FROM T_SCH_JOB WHERE FID= ? ";
		SqlParameter[] params = new SqlParameter[] {new SqlParameter(":FID", Types.VARCHAR, jobId)};
		return DB.query(Sch_Route, strSQL, params, rs -> rs.next());
	}

	/**
	 * Removes the job's localized names and then the job row inside a new transaction. Returns
	 * false for a blank id or on any error, in which case the error is logged and the transaction
	 * rolled back.
	 */
	@Override
	public boolean delete(String jobId) {
		if (jobId == null || jobId.trim().length() == 0) {
			return false;
		}
		// Names are deleted first and in the same transaction, so a failure on the job delete also
		// undoes the name delete.
		String deleteLocaleSql = "delete from T_SCH_JOB_L where FID = ?";
		String strSQL = "DELETE FROM T_SCH_JOB WHERE FID= ? ";
		SqlParameter[] params = new SqlParameter[] {new SqlParameter(":FID", Types.VARCHAR, jobId)};
		try (TXHandle handle = TX.requiresNew()) {
			try {
				DB.execute(Sch_Route, deleteLocaleSql, params);
				boolean result = DB.execute(Sch_Route, strSQL, params);
				// The cache entry for the job is refreshed only when the delete reports success.
				if (result) {
					this.updateDataEntityCache(new Object[] {jobId});
				}
				return result;
			} catch (Exception ex) {
				log.error(ex);
				handle.markRollback();
			}
		}
		return false;
	}

	/**
	 * Delegates to the batch save, so a single job gets the same defaults and the same transaction
	 * handling.
	 */
	@Override
	public boolean save(JobInfo jobInfo) {
		return this.save(new JobInfo[] {jobInfo});
	}

	/**
	 * Loads one job with its task definition and notification columns through left joins, so a job
	 * without a task definition or notification row still loads. An unknown id yields an empty
	 * JobInfo rather than null.
	 */
	public JobInfo get(String jobId) {
		StringBuilder strSQLBuilder = new StringBuilder();
		strSQLBuilder
				.append("SELECT T1.FID,T1.FNUMBER,T1.FJOBTYPE,T1.FTASKCLASSNAME,T2.FCLASSNAME,T1.FRUNBYUSERID,T1.FPARAMS,")
				.append("T2.FAPPID,T2.FPLUGINTYPE,T2.FKSSCRIPTID,T1.FSTATUS,T1.FTIMEOUT,T1.FRETRYTIME,T1.FRUNBYORGID,T1.FRUNBYLANG,T1.FTASKDEFINEID,T1.FCONCURRENT,T1.FRUNMODE, ")
				.append("T1.FSTRATEGY,T1.FCANSTOP,T1.FTASKTRACE,")
				.append("T3.FFAILNOTIFY,T3.FSUCCESSNOTIFY,T3.FABORTED,T3.FMSGCONTENT,T3.FJOBPRINCIPAL,T3.FNOTIFYTYPE,T3.FCAPTION,T3.FOVERTIME,T3.FJOBMSGRECEIVER ")
				.append("FROM T_SCH_JOB T1 LEFT\u3000JOIN T_SCH_TASKDEFINE T2 ON T2.FID = T1.FTASKDEFINEID LEFT JOIN T_SCH_JOB_N T3 ON T1.FID=T3.FID ")
				.append("WHERE T1.FID = ?");
		SqlParameter[] params = new SqlParameter[] {new SqlParameter(":FID", Types.VARCHAR, jobId)};
		JobInfo jobInfo = DB.query(Sch_Route, strSQLBuilder.toString(), params,
				new ResultSetHandler<JobInfo>() {
					public JobInfo handle(ResultSet rs) throws Exception {
						JobInfo jobInfo = new JobInfo();
						String status;
						// Only the first row is read; FID is the job key, so at most one row is
						// expected.
						if (rs.next()) {
							jobInfo.setId(rs.getString("FID"));
							jobInfo.setJobType(JobType.valueOf(rs.getString("FJOBTYPE")));
							jobInfo.setNumber(rs.getString("FNUMBER"));
							// The task definition's class name takes priority, and the job's own
							// class name is used only when no definition class is found.
							String className = rs.getString("FCLASSNAME");
							if (StringUtils.isBlank(className)) {
								className = rs.getString("FTASKCLASSNAME");
							}
							jobInfo.setTaskClassname(className);
							jobInfo.setRunByUserId(rs.getLong("FRUNBYUSERID"));
							if (StringUtils.isNotBlank(rs.getString("fappid"))) {
								jobInfo.setAppId(rs.getString("fappid"));
							}

							jobInfo.setTimeout(rs.getInt("FTIMEOUT"));
							jobInfo.setRetryTime(rs.getInt("FRETRYTIME"));
							if (StringUtils.isNotBlank(rs.getString("FPARAMS"))) {
								Map<String, Object> parammap = SerializationUtils
										.fromJsonString(rs.getString("FPARAMS"), Map.class);
								jobInfo.setParams(parammap);
							}
							status = rs.getString("FSTATUS");
							// The job is enabled only when FSTATUS is exactly "1"; null, blank,
							// "0" or any other value disables it.
							if (!StringUtils.isNotBlank(status) || !status.equals("1")) {
								jobInfo.setEnable(false);
							} else {
								jobInfo.setEnable(true);
							}

							jobInfo.setRunByOrgId(rs.getLong("FRUNBYORGID"));
							String runByLang = rs.getString("FRUNBYLANG");
							if (StringUtils.isNotEmpty(runByLang)) {
								jobInfo.setRunByLang(Lang.from(runByLang));
							}
							jobInfo.setTaskDefineId(rs.getString("FTASKDEFINEID"));
							// Concurrency is off only for an explicit "0", so null or any other
							// value allows concurrent runs.
							String concurrent = rs.getString("FCONCURRENT");
							if ("0".equals(concurrent)) {
								jobInfo.setRunConcurrently(false);
							} else {
								jobInfo.setRunConcurrently(true);
							}

							if (Objects.isNull(rs.getBoolean("ffailnotify"))) {
								jobInfo.setFailNotify(false);
							} else {
								jobInfo.setFailNotify(rs.getBoolean("ffailnotify"));
							}

							if (Objects.isNull(rs.getBoolean("fsuccessnotify"))) {
								jobInfo.setSuccessNotify(false);
							} else {
								jobInfo.setSuccessNotify(rs.getBoolean("fsuccessnotify"));
							}

							if (Objects.isNull(rs.getBoolean("fovertime"))) {
								jobInfo.setOverTime(false);
							} else {
								jobInfo.setOverTime(rs.getBoolean("fovertime"));
							}

							if (Objects.isNull(rs.getBoolean("faborted"))) {
								jobInfo.setAborted(false);
							} else {
								jobInfo.setAborted(rs.getBoolean("faborted"));
							}

							if (Objects.isNull(rs.getBoolean("ftasktrace"))) {
								jobInfo.setTaskTrace(false);
							} else {
								jobInfo.setTaskTrace(rs.getBoolean("ftasktrace"));
							}

							jobInfo.setNotifyType(rs.getString("fnotifytype"));
							jobInfo.setJobPrincipal(rs.getLong("fjobprincipal"));
							jobInfo.setCaption(rs.getString("fcaption"));
							jobInfo.setMsgContent(rs.getString("fmsgcontent"));
							jobInfo.setStrategy(rs.getString("fstrategy"));
							jobInfo.setJobMsgReceiver(rs.getLong("fjobmsgreceiver"));

							// Route mode is decoded from the stored digit by setRouteMode.
							String frunmode = rs.getString("frunmode");
							DbJobDao.this.setRouteMode(jobInfo, frunmode);

							jobInfo.setCanStop(rs.getBoolean("fcanstop"));

							// The plugin type is left unset when the column is blank.
							if (StringUtils.isNotBlank(rs.getString("fplugintype"))) {
								jobInfo.setPluginType(PluginType.getPluginType(rs.getString("fplugintype")));
							}

							jobInfo.setKsScriptId(rs.getString("fksscriptid"));
						}
						return jobInfo;
					}
				});
		// Second query: every locale row for the job is collected into one LocaleString, for
		// example zh_CN and en_US rows give two entries.
		String strSQL = "SELECT FID,FPKID,FLOCALEID,FNAME FROM T_SCH_JOB_L  WHERE FID = ?";
		params = new SqlParameter[] {new SqlParameter(":FID", Types.VARCHAR, jobId)};
		// 提供国际化支持
		LocaleString name = DB.query(Sch_Route, strSQL, params, rs -> {
			LocaleString lName = new LocaleString();
			while (rs.next()) {
				lName.setItem(rs.getString("FLOCALEID"), rs.getString("FNAME"));
			}
			// With no name rows the name stays null instead of an empty LocaleString.
			if (lName.isEmpty()) {
				lName = null;
			}
			return lName;
		});
		// Set after the first query, so an unknown id also gets a null name.
		jobInfo.setlName(name);
		return jobInfo;
	}

	private String getLocale() {
		Locale locale = RequestContext.get().getLang().getLocale();

		return locale.toString();
	}

	/**
	 * Records a failed run in t_sch_errorjob, then may schedule a retry. An insert failure is
	 * logged and rethrown as a KDException, and in that case no retry is attempted.
	 */
	public void writeErrorJobInfo(ErrorJobInfo errorJobInfo) {
		String insertSQL = "INSERT INTO t_sch_errorjob (FTASKID, FJOBID, FEXECUTETIME, FRUNAT, FERRORREASON) "
				+ " VALUES (?, ?, ?, ?, ?)";
		SqlParameter[] params = new SqlParameter[] {new SqlParameter(":FTASKID", Types.VARCHAR, errorJobInfo.getTaskId()),
				new SqlParameter(":FJOBID", Types.VARCHAR, errorJobInfo.getJobId()),
				new SqlParameter(":FEXECUTETIME", Types.DATE, errorJobInfo.getExecuteTime()),
				new SqlParameter(":FRUNAT", Types.VARCHAR, errorJobInfo.getRunat()),
				new SqlParameter(":FERRORREASON", Types.CLOB, errorJobInfo.getErrorReason())};
		// Runs outside any caller transaction, so the error record does not depend on a
		// surrounding transaction committing.
		try (TXHandle handle = TX.notSupported()) {
			try {
				DB.update(Sch_Route, insertSQL, params);
			} catch (Exception ex) {
				log.error(ex);
				handle.markRollback();
				throw new KDException(BosErrorCode.sQL, new Object[] {ex});
			}
		}
		// A retry is requested only when the job allows retries (retry time above zero), the error
		// reason does not mention TimeoutException, and the retry record is not -1. Errors here
		// are only logged, so the error record above is kept either way.
		try {
			if (errorJobInfo.getJobInfo().getRetryTime() > 0
					&& !errorJobInfo.getErrorReason().contains("TimeoutException")
					&& errorJobInfo.getJobInfo().getRetryRecord() != -1) {
				DbJobOperation.RetrySaveFailureJobInfo(errorJobInfo.getJobInfo());
			}
		} catch (Exception ex) {
			log.error(ex);
		}
	}

	/**
	 * Sets FSTATUS to '0' and stamps the current user and time as modifier, in a new transaction.
	 * Returns false on a blank id or on error, and refreshes the cache only on success.
	 */
	public boolean disableJob(String jobId) {
		if (StringUtils.isBlank(jobId) || jobId.trim().length() == 0) {
			return false;
		}
		String strSQL = "UPDATE T_SCH_JOB SET FSTATUS = '0',FMODIFIERID = ?, FMODIFYTIME = ? WHERE FID= ? ";
		RequestContext rc = RequestContext.get();
		Timestamp now = new Timestamp(System.currentTimeMillis());
		SqlParameter[] params = new SqlParameter[] {new SqlParameter(":FMODIFIERID", Types.BIGINT, rc.getCurrUserId()),
				new SqlParameter(":FMODIFYTIME", Types.TIMESTAMP, now), new SqlParameter(":FID", Types.VARCHAR, jobId)};
		try (TXHandle handle = TX.requiresNew()) {
			try {
				boolean result = DB.execute(Sch_Route, strSQL, params);
				if (result) {
					this.updateDataEntityCache(new Object[] {jobId});
				}
				return result;

			} catch (Exception ex) {
				log.error(ex);
				handle.markRollback();
			}
		}
		return false;
	}

	/**
	 * Mirror of disableJob that sets FSTATUS to '1', with the same transaction, error and cache
	 * handling.
	 */
	public boolean enableJob(String jobId) {
		if (StringUtils.isBlank(jobId) || jobId.trim().length() == 0) {
			return false;
		}
		String strSQL = "UPDATE T_SCH_JOB SET FSTATUS = '1',FMODIFIERID = ?, FMODIFYTIME = ? WHERE FID= ? ";
		RequestContext rc = RequestContext.get();
		Timestamp now = new Timestamp(System.currentTimeMillis());
		SqlParameter[] params = new SqlParameter[] {new SqlParameter(":FMODIFIERID", Types.BIGINT, rc.getCurrUserId()),
				new SqlParameter(":FMODIFYTIME", Types.TIMESTAMP, now), new SqlParameter(":FID", Types.VARCHAR, jobId)};
		try (TXHandle handle = TX.requiresNew()) {
			try {
				boolean result = DB.execute(Sch_Route, strSQL, params);
				if (result) {
					this.updateDataEntityCache(new Object[] {jobId});
				}
				return result;
			} catch (Exception ex) {
				log.error(ex);
				handle.markRollback();
			}
		}
		return false;
	}

	/**
	 * Refreshes the cached job entities for the given ids; called after each successful single-job
	 * write.
	 */
	private void updateDataEntityCache(Object[] ids) {

		ScheduleDataEntityUtils.getInvoker().updateDataEntityCache(SchEntityType.Job, ids);
	}

	/**
	 * Returns true when the application id has a runtime row under one of the listed cloud ids.
	 */
	public boolean isBOSApp(String appId) {
		String strSQL = "SELECT FAPPID FROM T_META_APPRUNTIME WHERE FCLOUDID IN ('83bfebc8000008ac','83bfebc800000bac','18Y30L1D2HS4') AND FAPPID = ?";
		SqlParameter[] params = new SqlParameter[] {new SqlParameter(":FAPPID", Types.VARCHAR, appId)};
		return DB.query(META_ROUTE, strSQL, params, rs -> rs.next());
	}

	/**
	 * Maps the stored run mode to a RouteMode. Blank or "0" gives RAMDOM, "1" gives
	 * SHARDINGBROADCAST and "2" gives SHARDINGTASK. Any other value leaves the job's route mode
	 * unchanged.
	 */
	private void setRouteMode(JobInfo jobInfo, String routeMode) {
		if (!StringUtils.isBlank(routeMode) && !routeMode.equalsIgnoreCase("0")) {
			if (routeMode.equalsIgnoreCase("1")) {
				jobInfo.setRouteMode(RouteMode.SHARDINGBROADCAST);
			} else if (routeMode.equalsIgnoreCase("2")) {
				jobInfo.setRouteMode(RouteMode.SHARDINGTASK);
			}
		} else {
			jobInfo.setRouteMode(RouteMode.RAMDOM);
		}

	}

	/**
	 * Returns the subset of the given ids that exist as jobs. A null or empty array returns an
	 * immutable empty set without querying.
	 */
	public Set<String> isExist(String[] jobIds) {
		if (jobIds == null || jobIds.length == 0) {
			return Collections.emptySet();
		}

		List<SqlParameter> params = new ArrayList<>(jobIds.length);
		StringBuilder strSQL = new StringBuilder("SELECT FID FROM T_SCH_JOB WHERE FID in ( ");

		// One placeholder and one parameter are added per id, so duplicate ids become duplicate
		// parameters but still appear only once in the result set.
		for (String jobId : jobIds) {
			strSQL.append("?,");
			params.add(new SqlParameter(":FID", Types.VARCHAR, jobId));
		}

		// Drops the trailing comma; for three ids the clause becomes "in ( ?,?,?)".
		strSQL.setLength(strSQL.length() - 1);
		strSQL.append(")");
		Set<String> ids = new HashSet<>(6);

		try (DataSet rs = DB.queryDataSet("DbJobDao.isExist", Sch_Route, strSQL.toString(),
				params.toArray())) {
			while (rs.hasNext()) {
				Row row = rs.next();
				ids.add(row.getString("fid"));
			}
		}

		return ids;
	}

	/**
	 * Sets FTASKTRACE to '0' with the same modifier stamping, transaction, error and cache
	 * handling as disableJob.
	 */
	public boolean disableTaskTrace(String jobId) {
		if (StringUtils.isBlank(jobId) || jobId.trim().length() == 0) {
			return false;
		}
		String strSQL = "UPDATE T_SCH_JOB SET FTASKTRACE = '0',FMODIFIERID = ?, FMODIFYTIME = ? WHERE FID= ? ";
		RequestContext rc = RequestContext.get();
		Timestamp now = new Timestamp(System.currentTimeMillis());
		SqlParameter[] params = new SqlParameter[] {new SqlParameter(":FMODIFIERID", Types.BIGINT, rc.getCurrUserId()),
				new SqlParameter(":FMODIFYTIME", Types.TIMESTAMP, now), new SqlParameter(":FID", Types.VARCHAR, jobId)};
		try (TXHandle handle = TX.requiresNew()) {
			try {
				boolean result = DB.execute(Sch_Route, strSQL, params);
				if (result) {
					this.updateDataEntityCache(new Object[] {jobId});
				}
				return result;

			} catch (Exception ex) {
				log.error(ex);
				handle.markRollback();
			}
		}
		return false;
	}

	/**
	 * Sets FTASKTRACE to '1'; otherwise identical to disableTaskTrace.
	 */
	public boolean enableTaskTrace(String jobId) {
		if (StringUtils.isBlank(jobId) || jobId.trim().length() == 0) {
			return false;
		}
		String strSQL = "UPDATE T_SCH_JOB SET FTASKTRACE = '1',FMODIFIERID = ?, FMODIFYTIME = ? WHERE FID= ? ";
		RequestContext rc = RequestContext.get();
		Timestamp now = new Timestamp(System.currentTimeMillis());
		SqlParameter[] params = new SqlParameter[] {new SqlParameter(":FMODIFIERID", Types.BIGINT, rc.getCurrUserId()),
				new SqlParameter(":FMODIFYTIME", Types.TIMESTAMP, now), new SqlParameter(":FID", Types.VARCHAR, jobId)};
		try (TXHandle handle = TX.requiresNew()) {
			try {
				boolean result = DB.execute(Sch_Route, strSQL, params);
				if (result) {
					this.updateDataEntityCache(new Object[] {jobId});
				}
				return result;

			} catch (Exception ex) {
				log.error(ex);
				handle.markRollback();
			}
		}
		return false;
	}

	/**
	 * Inserts jobs as a batch and creates a task definition for each business job that has none,
	 * all in one new transaction. Defaults are written back into each JobInfo first. Any database
	 * error rolls back the whole batch and is thrown as a KDException.
	 */
	public boolean save(JobInfo[] jobArray) {
		// 批量插入任务
		String strSQL = "INSERT INTO T_SCH_JOB (FID,FJOBTYPE,FTASKCLASSNAME,FRUNBYUSERID,FPARAMS,FNUMBER,FSTATUS,FTIMEOUT,"
				+ "FRUNBYORGID,FRUNBYLANG,FTASKDEFINEID,FCONCURRENT,FRETRYTIME,FSTRATEGY,FCREATORID,"
				+ "FCREATETIME,FMODIFIERID,FMODIFYTIME,FISV) "
				+ "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ";
		List<Object[]> paramsList = new ArrayList<>(jobArray.length);
		List<Object[]> localeParamsList = new ArrayList<>(jobArray.length);
		List<Object[]> taskDefineParamsList = null;
		boolean isSuccess = true;
		String taskDefineSql = null;
		// A null ISV id is stored as an empty string on both job and task definition rows.
		String currentIsv = ISVService.getISVInfo().getId();
		if (currentIsv == null) {
			currentIsv = "";
		}

		for (JobInfo jobInfo : jobArray) {
			SqlParameter[] params = new SqlParameter[19];
			// Ids are generated only for jobs without one, so preset ids are inserted as given.
			if (jobInfo.getId() == null) {
				long jobId = DB.genLongId("T_SCH_JOB");
				jobInfo.setId(String.valueOf(jobId));
			}

			if (jobInfo.getlName() == null) {
				jobInfo.setlName(ResManager.getLocaleString("自动生成", "DbJobDao_0", "bos-schedule-message"));
			}
			if (jobInfo.getJobType() == null) {
				jobInfo.setJobType(JobType.BIZ);
			}
			// A run-by user of 0 is replaced with 100.
			if (jobInfo.getRunByUserId() == 0L) {
				jobInfo.setRunByUserId(100L);
			}
			if (jobInfo.getNumber() == null) {
				// The default number is "JOB" followed by a random double scaled by 10000, so a
				// draw of 0.1234 gives "JOB1234.0".
				jobInfo.setNumber("JOB" + new SecureRandom().nextDouble() * 10000.0D);
			}
			if (StringUtils.isBlank(jobInfo.getTaskClassname())) {
				jobInfo.setTaskClassname(" ");
			}

			// Non-concurrent jobs get strategy "1" when none is set; concurrent jobs may keep a
			// null strategy, which the insert below still writes as "1".
			if (!jobInfo.isRunConcurrently() && StringUtils.isBlank(jobInfo.getStrategy())) {
				jobInfo.setStrategy("1");
			}

			// The array order must match the column order of the INSERT statement, which has 19
			// placeholders.
			params[0] = new SqlParameter(":FID", Types.VARCHAR, jobInfo.getId());
			params[1] = new SqlParameter(":FJOBTYPE", Types.VARCHAR, jobInfo.getJobType().name());
			params[2] = new SqlParameter(":FTASKCLASSNAME", Types.VARCHAR, jobInfo.getTaskClassname());
			params[3] = new SqlParameter(":FRUNBYUSERID", Types.BIGINT, jobInfo.getRunByUserId());
			if (jobInfo.getParams() != null) {
				String paramStr = SerializationUtils.toJsonString(jobInfo.getParams());
				params[4] = new SqlParameter(":FPARAMS", Types.VARCHAR, paramStr);
			} else {
				params[4] = new SqlParameter(":FPARAMS", Types.VARCHAR, "");
			}

			params[5] = new SqlParameter(":FNUMBER", Types.VARCHAR, jobInfo.getNumber());
			params[6] = new SqlParameter(":FSTATUS", Types.VARCHAR, jobInfo.isEnable() ? "1" : "0");
			params[7] = new SqlParameter(":FTIMEOUT", Types.INTEGER, jobInfo.getTimeout());
			params[8] = new SqlParameter(":FRUNBYORGID", Types.BIGINT, jobInfo.getRunByOrgId());
			// getRunByLang must be non-null here, because toString is called on it directly.
			params[9] = new SqlParameter(":FRUNBYLANG", Types.VARCHAR, jobInfo.getRunByLang().toString());
			params[10] = new SqlParameter(":FTASKDEFINEID", Types.VARCHAR, jobInfo.getTaskDefineId());
			params[11] = new SqlParameter(":FCONCURRENT", Types.VARCHAR, jobInfo.isRunConcurrently() ? "1" : "0");
			params[12] = new SqlParameter(":FRETRYTIME", Types.INTEGER, jobInfo.getRetryTime());
			params[13] = new SqlParameter(":FSTRATEGY", Types.VARCHAR, jobInfo.getStrategy() == null ? "1" : jobInfo.getStrategy());
			RequestContext rc = RequestContext.get();
			Timestamp now = new Timestamp(System.currentTimeMillis());
			params[14] = new SqlParameter(":FCREATORID", Types.BIGINT, rc.getCurrUserId());
			params[15] = new SqlParameter(":FCREATETIME", Types.TIMESTAMP, now);
			// New rows carry modifier 0 while the modify time equals the create time.
			params[16] = new SqlParameter(":FMODIFIERID", Types.BIGINT, 0L);
			params[17] = new SqlParameter(":FMODIFYTIME", Types.TIMESTAMP, now);
			params[18] = new SqlParameter(":FISV", Types.VARCHAR, currentIsv);
			paramsList.add(params);

			// 提供国际化支持
			LocaleString lName = jobInfo.getlName();
			// One T_SCH_JOB_L row is prepared per locale, each with its own generated FPKID.
			if (lName != null) {
				for (Map.Entry<String, String> entry : lName.entrySet()) {
					String locale = entry.getKey();
					String name = entry.getValue();
					localeParamsList.add(new SqlParameter[] {new SqlParameter(":FID", Types.VARCHAR, jobInfo.getId()),
							new SqlParameter(":FPKID", Types.VARCHAR, Uuid16.create().toString()),
							new SqlParameter(":FLOCALEID", Types.VARCHAR, locale),
							new SqlParameter(":FNAME", Types.VARCHAR, name)});
				}
			}
			SqlParameter[] taskDefineParams = new SqlParameter[9];
			// Only BIZ jobs without a task definition id get a new definition. Its generated id
			// also replaces params[10], so the job row points to the new definition.
			if (JobType.BIZ == jobInfo.getJobType() && StringUtils.isBlank(jobInfo.getTaskDefineId())) {
				if (taskDefineParamsList == null) {
					taskDefineParamsList = new ArrayList<>(jobArray.length);
				}
				taskDefineSql = "INSERT INTO T_SCH_TASKDEFINE (FID,FCLASSNAME,FNUMBER,FAPPID,FCREATORID,FCREATETIME,FMODIFIERID,FMODIFYTIME,FISV) VALUES (?, ?, ?, ?,?,?,?,?,?)";
				String taskDefinedId = String.valueOf(DB.genLongId("T_SCH_TASKDEFINE"));
				taskDefineParams[0] = new SqlParameter(":FID", Types.VARCHAR, taskDefinedId);
				params[10] = new SqlParameter(":FTASKDEFINEID", Types.VARCHAR, taskDefinedId);
				taskDefineParams[1] = new SqlParameter(":FCLASSNAME", Types.VARCHAR, jobInfo.getTaskClassname());
				taskDefineParams[2] = new SqlParameter(":FNUMBER", Types.VARCHAR, jobInfo.getNumber());
				String appId = jobInfo.getAppId();
				// A blank application id is stored as "bos".
				taskDefineParams[3] = new SqlParameter(":FAPPID", Types.VARCHAR, StringUtils.isBlank(appId) ? "bos" : appId);
				taskDefineParams[4] = new SqlParameter(":FCREATORID", Types.BIGINT, rc.getCurrUserId());
				taskDefineParams[5] = new SqlParameter(":FCREATETIME", Types.TIMESTAMP, now);
				taskDefineParams[6] = new SqlParameter(":FMODIFIERID", Types.BIGINT, 0L);
				taskDefineParams[7] = new SqlParameter(":FMODIFYTIME", Types.TIMESTAMP, now);
				taskDefineParams[8] = new SqlParameter(":FISV", Types.VARCHAR, currentIsv);
				taskDefineParamsList.add(taskDefineParams);
			}
		}

		String localeSql = "INSERT INTO T_SCH_JOB_L (FID,FPKID,FLOCALEID,FNAME) VALUES (?, ?, ?, ?) ";
		// Task definitions are inserted before the jobs that reference them, then the locale names
		// follow.
		try (TXHandle handle = TX.requiresNew()) {
			try {
				if (StringUtils.isNotBlank(taskDefineSql)) {
					DB.executeBatch(Sch_Route, taskDefineSql, taskDefineParamsList);
				}
				DB.executeBatch(Sch_Route, strSQL, paramsList);
				DB.executeBatch(Sch_Route, localeSql, localeParamsList);
			} catch (Exception ex) {
				log.error(ex);
				handle.markRollback();
				throw new KDException(BosErrorCode.sQL, new Object[] {ex});
			}
		}
		// Reaching this line means no exception occurred, because any failure in the batch was
		// thrown above.
		return isSuccess;
	}

}

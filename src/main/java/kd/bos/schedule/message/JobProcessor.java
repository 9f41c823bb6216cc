/*
 * Runs one scheduled-task message on an executor thread, from the BEGIN status report through the
 * handler to a final status message and an MQ acknowledgement. call() and run() both install an
 * uncaught-exception handler, run process(), and report the elapsed time. process() sets up
 * request, trace, env and operation context, tracks the message in RunningTasks, checks
 * cancellation and plan/job state, reports BEGIN, then executeTask runs the handler, possibly
 * under a distributed lock or the cover strategy. The outcome methods send a status message and
 * set taskFinished, and process()'s finally block reads the shared flags isCancle, taskFinished
 * and isErrorInfoWrited to decide whether a generic failure is still due; these flags are never
 * reset.
 */
package kd.bos.schedule.message;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;

import kd.bos.audit.Audit;
import kd.bos.context.OperationContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.env.EnvContext;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.resource.balancer.Configs;
import kd.bos.schedule.api.AbstractJobHandler;
import kd.bos.schedule.api.ErrorJobInfo;
import kd.bos.schedule.api.JobDao;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.MessageHandler;
import kd.bos.schedule.api.MessageInfo;
import kd.bos.schedule.api.MessageSender;
import kd.bos.schedule.api.MessageType;
import kd.bos.schedule.api.ObjectFactory;
import kd.bos.schedule.api.RouteMode;
import kd.bos.schedule.api.SchEntityType;
import kd.bos.schedule.api.ScheduleInfo;
import kd.bos.schedule.api.ScheduleTypeNextEnums;
import kd.bos.schedule.api.StrategyType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.dao.dbImpl.TaskCache;
import kd.bos.schedule.next.observable.ObservableLogHandler;
import kd.bos.schedule.next.observable.model.ObservableModel;
import kd.bos.schedule.utils.ErrorProcessUtils;
import kd.bos.schedule.utils.RequestContextUtils;
import kd.bos.schedule.utils.ScheduleDataEntityUtils;
import kd.bos.schedule.zk.ActiveKeyValueStore;
import kd.bos.schedule.zk.ZkConfig;
import kd.bos.thread.OutOfMemoryObserver;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.trace.util.TraceIdUtil;
import kd.bos.util.ThreadLocals;

/**
 * JobProcessor processes MessageInfo in the executor server.
 */
public class JobProcessor implements Callable<Boolean>,Runnable {

	private static Log log = LogFactory.getLog("kd.bos.schedule.message.JobProcessor");
	/**
	 * Invoked by executeTask and handlerTaskCover; an AbstractJobHandler is given the JobInfo
	 * before it runs.
	 */
	private MessageHandler handler;
	private MessageInfo message;
	/**
	 * Supplies the MessageSender and the task and job DAOs; process dereferences it, so it must be
	 * set before a run.
	 */
	private ObjectFactory objectFactory  = null;
	/**
	 * Optional: when null, no MQ acknowledgement is sent anywhere in this class.
	 */
	private MessageAcker acker;
	/**
	 * Set by the uncaught-exception handler, by checkJob, by lock contention in executeTask, or
	 * externally through setCancle; when true after the handler, complete is skipped and process's
	 * finally calls failed with exception.
	 */
	private boolean isCancle = false;
	private boolean isTimeOut = false;
	/**
	 * Reason reported by failed in process's finally block when isCancle is set; if it stays null,
	 * failed only marks the task finished.
	 */
	private Throwable exception = null;
	/**
	 * Set by every outcome method; if still false in process's finally block, a generic
	 * KDException failure is reported.
	 */
	private boolean taskFinished = false;
	/**
	 * Makes failed send the FAILED status and write error info at most once per instance.
	 */
	private boolean isErrorInfoWrited = false;
	/**
	 * Prefix of every distributed lock key built by getJobLockKey.
	 */
	private static String lockKey = "schedule-";
	private static final String JOB_PROCESSOR_ERROR = "jobprocessor error:jobprocessor error:";
	private static final String BOS_SCHEDULE_MESSAGE = "bos-schedule-message";

    public Throwable getCancleReason() {
        return exception;
    }

    public void setCancleReason(Throwable exception) {
        this.exception = exception;
    }

    public boolean isCancle() {
        return isCancle;
    }

    public void setCancle(boolean isCancle) {
        this.isCancle = isCancle;
    }

    public boolean isTimeOut() {
        return isTimeOut;
    }

    public void setTimeOut(boolean timeOut) {
        isTimeOut = timeOut;
    }

    public MessageAcker getAcker() {
    	return acker;
    }
    
    public void setAcker(MessageAcker acker) {
    	this.acker = acker;
    }

	public MessageHandler getHandler() {
		return handler;
	}

	public void setHandler(MessageHandler handler) {
		this.handler = handler;
	}

	public MessageInfo getMessage() {
		return message;
	}

	public void setMessage(MessageInfo message) {
		this.message = message;

	}

	public ObjectFactory getObjectFactory() {
		return objectFactory;
	}

	public void setObjectFactory(ObjectFactory objectFactory) {
		this.objectFactory = objectFactory;
	}
	/**
	 * Fails fast with IllegalArgumentException when the factory or its sender is missing, so a
	 * status report never proceeds without a sender.
	 */
	private MessageSender getMessageSender()
	{
		if(getObjectFactory() == null) {
			throw new IllegalArgumentException(" Schedule: Object Factory is null");
		}
		MessageSender sender =  getObjectFactory().getMessageSender();
		if(sender == null) {
			throw new IllegalArgumentException(" Schedule: MessageSender is null");
		}
		return sender;

	}
	
	private void caughtException() {
        // Replaces the current thread's handler, so it applies to whatever escapes this thread
        // after installation; it marks the run cancelled and reports failure.
        Thread.currentThread().setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
        	@Override
        	public void uncaughtException(Thread t, Throwable e) {
        		StringBuilder errInfo = new StringBuilder();
        		errInfo.append("Schedule***");
        		// Four placeholders, filled in order by app name, instance id, task id and the
        		// throwable's message.
        		errInfo.append("Background transaction error,AppName: %s,InstanceId: %s,taskId: %s ,errorInfo: %s");
        		String error = String.format(errInfo.toString(),
        				Instance.getAppName(), Instance.getInstanceId(),
        				message.getTaskId(), e.getMessage());
        		log.error(JOB_PROCESSOR_ERROR+error, e);
        		isCancle = true;
        		exception = e;
        		failed(message, e);
        	}
        });
    }
	
	public void process() {
		// Builds the request context from the message before any tenant- or account-scoped call
		// below.
		RequestContextUtils.createRequestContext(message);
		TraceIdUtil.setCurrentTraceId(TraceIdUtil.getCurrentTraceIdString());
		boolean taskIgnore = false;
		JobInfo jobInfo = convertMessage(message);
        // Captured so the outer finally can restore it if the handler leaves a different context
        // class loader behind.
        ClassLoader startClassLoader = Thread.currentThread().getContextClassLoader();
		try {
			// Both resources close only after the inner finally block has sent the final status
			// and disposed the tracked message.
			try(TXHandle handle = TX.notSupported("JobProcessor");
				TraceSpan span = Tracer.create("BOSSchedule", "job.processTask")){
				try {
					// Exposes the running thread through the message; cleared in the finally block
					// once the run ends.
					message.setThread(Thread.currentThread());
					if(message.getMessageType() == MessageType.BROADCASTJOB) {
		             handlerBroadcastMessage();
					}
		            // 记录运行中的任务信息到内存
					if(ZkConfig.isPigeon() 
							|| (MessageType.WorkFlowJOB == message.getMessageType() && Configs.isWorkFlowResourceBalanceEnable())) {
						// In pigeon mode, or for workflow jobs with resource balancing on, every
						// message is tracked; otherwise only non-broadcast messages without an MQ
						// id are, and all are disposed in the finally block either way.
						RunningTasks.getInstance(message.getMessageType()).put(message);
					}else {
						// 非广播任务且没有消息id时存入内存
						if(message.getMessageMQId() == null && message.getMessageType() != MessageType.BROADCASTJOB) {
							RunningTasks.getInstance(message.getMessageType()).put(message);
						}
					}
					span.addTag("taskId",message.getTaskId());
					if(handler instanceof AbstractJobHandler) {
						AbstractJobHandler jobHandler = (AbstractJobHandler)handler;
						jobHandler.setJobInfo(jobInfo);
					}
					// The same three values go into the thread env and the OperationContext: app
					// id, job number as formId, task class name as formname.
					EnvContext.thread().set("appId",jobInfo.getAppId());
					EnvContext.thread().set("formId",jobInfo.getNumber());
					EnvContext.thread().set("formname",jobInfo.getTaskClassname());
					OperationContext oc = new OperationContext();
					oc.setAppId(jobInfo.getAppId());
					oc.setFormId(jobInfo.getNumber());
					oc.setFormName(jobInfo.getTaskClassname());
					OperationContext.set(oc);
				    // A task whose stored status is exactly CANCEL is dropped: taskIgnore stops
				    // the finally block from reporting or acking, though the message is still
				    // disposed.
				    if(checkTask(message.getTaskId())){
		                taskIgnore = true;
				    	return;
		            }
					ObservableModel model = new ObservableModel(message.getTenantId(), message.getAccountId(), "Client", "taskSuccess", message.getMessageType());
					ObservableLogHandler.collectData(model);
					// When checkJob returns false it has already sent SKIP and acked, and set
					// isCancle; failed in the finally block then gets a null reason and only marks
					// the task finished.
					if(!checkJob(jobInfo)){
						return;
					}
					// A false storage update means the task was already handled elsewhere, so it
					// is dropped like a cancelled task.
					boolean ret = begin(message);
					if (!ret) {
						log.warn("Schedule*** readyTask in updateStatus DB return false,this task has been done and task will drop ,messageInfo={}", message);
						taskIgnore = true;
						return;
					}
					executeTask(jobInfo);
					// Built only for the DETECT observability events below.
					ScheduleInfo scheduleInfo = new ScheduleInfo();
					scheduleInfo.setId(jobInfo.getScheduleId());
					scheduleInfo.setScheduleType(ScheduleTypeNextEnums.Detect);
					scheduleInfo.setTenantId(message.getTenantId());
					scheduleInfo.setAccountId(message.getAccountId());
					scheduleInfo.setJobInfo(jobInfo);
					if(jobInfo.getJobType() == JobType.DETECT) {
						ObservableModel obsModel = new ObservableModel(message.getTenantId(), message.getAccountId(), "Client", "executeTask", scheduleInfo);
						ObservableLogHandler.collectData(obsModel);
					}
					// isCancle may have been set during executeTask by lock contention, the
					// uncaught handler or setCancle, so COMPLETED is sent only if none of these
					// occurred.
					if (!isCancle){
						complete(message);
						if(jobInfo.getJobType() == JobType.DETECT) {
							ObservableModel obsModel = new ObservableModel(message.getTenantId(), message.getAccountId(), "Client", "completeTask", scheduleInfo);
							ObservableLogHandler.collectData(obsModel);
						}
					}

					taskFinished = true;

					if (jobInfo.isTaskTrace()){
						log.info("Schedule***executor task complete. taskId={} ", message.getTaskId());
					}else {
						log.debug("Schedule***executor task complete. taskId={} ", message.getTaskId());
					}
				}catch(KDException exp) {
					if (log.isDebugEnabled()) {
						log.debug(JOB_PROCESSOR_ERROR+ErrorProcessUtils.buildSchErrMsg(message.getTaskId(), exp.getMessage()), exp);
					}
					if(exp.getErrorCode().getCode().equals("TASK_STOPED_BY_USER")) {
						abort(message);
						return;
					}
					else if(exp.getErrorCode().getCode().equals("TASK_SKIP")) {
						skip(message, "SKIP_BY_USER");
						return;
					}
					else if(exp.getErrorCode().getCode().equals("TASK_TIMEOUT")) {
						timeout(message);
						return;
					}
					failed(message, exp);
				}catch(Exception exp) {
					if (log.isDebugEnabled()) {
						log.debug(JOB_PROCESSOR_ERROR+ErrorProcessUtils.buildSchErrMsg(message.getTaskId(), exp.getMessage()), exp);
					}
					failed(message, exp);
				}catch(Throwable exp) {
					if (log.isDebugEnabled()) {
						log.debug(JOB_PROCESSOR_ERROR+ErrorProcessUtils.buildSchErrMsg(message.getTaskId(), exp.getMessage()), exp);
					}
					failed(message, exp);
				}finally {
					// Ignored tasks get neither a failure report nor an ack; for others, a
					// cancellation reason is reported, then an unfinished task gets a generic
					// failure, and failed's once-only guard keeps this to one FAILED message.
					if (!taskIgnore) {
						if (isCancle) {
							failed(message, exception);
						}
						if (!taskFinished) {
							failed(message,
									new KDException(BosErrorCode.bOS, new Object[] {
											ResManager.loadKDString("线程或服务器异常停止", "JobProcessor_0",
													BOS_SCHEDULE_MESSAGE) }));
						}

						if (acker != null) {
							acker.ack(message.getMessageMQId());
						}
					}
					//一次任务执行结束之后，处理掉内存中的任务
					RunningTasks.getInstance(message.getMessageType()).dispose(message);

					message.setThread(null);
				}
			}
		} finally {
			// Restores the captured loader only if both loaders are non-null and differ, logging
			// the class of the loader left behind.
			ClassLoader currentClassLoader = Thread.currentThread().getContextClassLoader();
			if (startClassLoader != null) {
				if (currentClassLoader != null && currentClassLoader != startClassLoader) {
					log.error("contextclassloader is dirty, current is :"
							+ (currentClassLoader.getClass() == null ? "null"
									: currentClassLoader.getClass().getName()));
					Thread.currentThread().setContextClassLoader(startClassLoader);
				}
			}
			// Nested so ThreadLocals.release runs even if the audit call throws.
			try {
				Audit.finallyAudit();
			} finally {
				ThreadLocals.release();
			}
		}
	}


	
	/**
	 * Reads the task record through the task DAO; true only when its status equals CANCEL.
	 */
	private boolean checkTask(String taskId)
	{
		TaskInfo taskInfo = objectFactory.getTaskDao().get(taskId);
		return StringUtils.equals(taskInfo.getStatus(), "CANCEL");
	}

	/**
	 * Applies only to scheduler-originated jobs with a schedule id. The schedule is checked first
	 * (missing gives SKIP_BY_SCH_DEL, status false gives SKIP_BY_SCH_DISABLE), and the job only if
	 * the schedule passed. Example: enabled schedule, disabled job gives SKIP_BY_JOB_DISABLE. If
	 * isCancle was already true on entry, the job check is skipped and false is returned without
	 * sending a skip status.
	 */
	private boolean checkJob(JobInfo jobInfo){
		if (jobInfo.isFromScheduler() && StringUtils.isNotBlank(jobInfo.getScheduleId())) {
			DynamicObject schObj = ScheduleDataEntityUtils.getInvoker().loadSingleFromCache(SchEntityType.Schedule, jobInfo.getScheduleId(), "status");
			String skipMsg = null;
			if (schObj == null) {
				isCancle = true;
				skipMsg = String.format("The current plan has been deleted,history task skipped execution,scheduleId=%s,jobId=%s", jobInfo.getScheduleId(),
						jobInfo.getId());
				skip(message, "SKIP_BY_SCH_DEL");
			} else if (!schObj.getBoolean("status")) {
				isCancle = true;
				skipMsg = String.format("The current plan has been disabled,history task skipped execution,scheduleId=%s,jobId=%s", jobInfo.getScheduleId(),
						jobInfo.getId());
				skip(message, "SKIP_BY_SCH_DISABLE");
			}
			if (!isCancle && StringUtils.isNotBlank(jobInfo.getId())) {
				DynamicObject jobObj = ScheduleDataEntityUtils.getInvoker().loadSingleFromCache(SchEntityType.Job, jobInfo.getId(), "status");
				if (jobObj == null) {
					isCancle = true;
					skipMsg = String.format("The current job has been deleted,history task skipped execution,scheduleId=%s,jobId=%s", jobInfo.getScheduleId(),
							jobInfo.getId());
					skip(message, "SKIP_BY_JOB_DEL");
				} else if (!jobObj.getBoolean("status")) {
					isCancle = true;
					skipMsg = String.format("The current job has been disabled,history task skipped execution,scheduleId=%s,jobId=%s", jobInfo.getScheduleId(),
							jobInfo.getId());
					skip(message, "SKIP_BY_JOB_DISABLE");
				}
			}
			// Any skip is acked here and ends the run before BEGIN is reported.
			if (isCancle) {
				if (acker != null) {
					acker.ack(message.getMessageMQId());
				}
				log.info("Schedule***{},taskId={},jobNumber={}", skipMsg, message.getTaskId(), jobInfo.getNumber());
				return false;
			}
		}
		return true;
	}
	/**
	 * Builds a SCHEDULED task record for the broadcast message's own task id, copies that id into
	 * both job-info views of the message, and saves the record.
	 */
	private void handlerBroadcastMessage() {
		JobInfo jobInfo =this.message.fetchJobInfo();
		String taskId = message.getTaskId();
		TaskInfo taskInfo = createTaskInfo(taskId, jobInfo, message);
		message.fetchJobInfo().setTaskId(taskId);
		JobInfo jobInfos = (JobInfo)message.getJobInfo();
		jobInfos.setTaskId(taskId);
		// With retries enabled, executeTime is set to the number of executor servers registered
		// for the job's app in the ZooKeeper-backed map.
		if(jobInfos.getRetryTime() > 0) {
			ActiveKeyValueStore activeKeyValueStore = ActiveKeyValueStore.create();
			activeKeyValueStore.initAppIdExeServerMap(jobInfo.getAppId());
			TreeMap<String, Integer> exeServerMap = activeKeyValueStore.getExeServerMap();
			jobInfos.setExecuteTime(exeServerMap.size());
		}
		message.setJobInfo(jobInfos);
		objectFactory.getTaskDao().save(taskInfo);

	}
    private String generateTaskId(JobInfo jobInfo){
    	boolean isBroadcast = jobInfo.getRouteMode()==RouteMode.SHARDINGBROADCAST;
    	if(jobInfo.getTaskId() == null || isBroadcast){
			jobInfo.setTaskId(String.valueOf(DB.genLongId("T_SCH_TASK")));
		}
		return jobInfo.getTaskId();
	}
	/**
	 * Returns the message's job info; a payload that is not a JobInfo throws
	 * ClassCastException.
	 */
	public JobInfo convertMessage(MessageInfo message)
	{

		return message.fetchJobInfo();

	}
	private void executeTask(JobInfo jobInfo) {
		// The MQ message is acknowledged before any handler work starts, including for DETECT
		// jobs.
		if (acker!= null) {
			acker.ack(message.getMessageMQId());
		}
		if (jobInfo.getJobType() == JobType.DETECT) {
			return;// 侦测类型任务不在此执行
		}
		//任务类型为biz或real时并且非并发执行时，加分布式锁
		if((JobType.BIZ == jobInfo.getJobType()|| JobType.REALTIME == jobInfo.getJobType())
				&& !jobInfo.isRunConcurrently())
		{
			// Cover strategy runs without the lock, after stopping the task last recorded under
			// the same key.
			boolean isCover = StrategyType.COVERBEFORETASK.getValue().equals(jobInfo.getStrategy());
			String jobLockKey = getJobLockKey(jobInfo);
			if(isCover) {
				handlerTaskCover(jobInfo, jobLockKey);
				return;
			}
			try(DLock lock = DLock.create(jobLockKey, jobInfo.getTaskId())) {
				// A zero wait makes this non-blocking: if another task holds the key, this one is
				// marked cancelled and skipped with SKIP_RUNORDER_SERIAL, and closing the lock
				// releases it.
				if (lock.tryLock(0L)) {
					handler.handle(message);
				} else {
					isCancle = true;
					skip(message, "SKIP_RUNORDER_SERIAL");
				}
			}
			return;
		}

		// Concurrent jobs and other job types run with no lock.
		handler.handle(message);
	}

	/*
	 * 获取锁key
	 */
	public  static String getJobLockKey(JobInfo jobInfo){
		// Example: schedule S1, job J1 gives schedule-S1-J1; a sharding task with share index 2
		// gives schedule-S1-J1_2; a sharding broadcast appends the run server name with no
		// separator, so each server locks separately.
		StringBuilder jobLockKey = new StringBuilder();
		jobLockKey.append(lockKey);
		jobLockKey.append(jobInfo.getScheduleId()).append("-").append(jobInfo.getId());
		boolean isBroadcast = RouteMode.SHARDINGBROADCAST==jobInfo.getRouteMode();
		boolean isSharding = RouteMode.SHARDINGTASK==jobInfo.getRouteMode();
		if(isBroadcast){
			String serverName = AbstractService.getRunServerName();
			jobLockKey.append(serverName);
		}
		if(isSharding){
			jobLockKey.append("_").append(jobInfo.getShareIndex());
		}
		if(log.isDebugEnabled()){
			log.debug("Schedule***{}:{},taskId={},jobNumber={}","jobLockKey",jobLockKey,jobInfo.getTaskId(),jobInfo.getNumber());
		}
		return jobLockKey.toString();
	}

	/*
	 * 覆盖执行策略：先停止之前的任务，再执行当前任务
	 */
	private void handlerTaskCover(JobInfo jobInfo, String jobLockKey) {
		// The task cache maps the lock key to the latest task id; the earlier task is asked to
		// stop through the DAO, but the handler starts without waiting for it to end.
		String jobInfoTaskId = jobInfo.getTaskId();
		String taskIdOld = TaskCache.getTaskId(jobLockKey);
		if(StringUtils.isNotBlank(taskIdOld)) {
			getObjectFactory().getTaskDao().setStop(taskIdOld);
		}
		TaskCache.putTaskId(jobLockKey, jobInfoTaskId);
		handler.handle(message);
	}
	
	private boolean begin(MessageInfo msg) {
		// Reported through udpateStorage rather than send, and its boolean result decides whether
		// process goes on; target, instance id and trace id identify this executor and run.
		MessageInfo message = MessageCreator.createStatusMessage(msg.getTaskId(), "BEGIN", null);
		message.setTarget(ZkConfig.getExecutorServerName());
		message.setInstanceId(Instance.getInstanceId());
		message.setTraceId(TraceIdUtil.getCurrentTraceIdString());

		boolean ret = getMessageSender().udpateStorage(message);
		if(ret) {
			// Logged at info only for jobs with task tracing on, otherwise at debug.
			if (convertMessage(msg).isTaskTrace()) {
				log.info(String.format("Schedule***%s with handler- %s：%s", "begin to process message",
						handler.getClass().getSimpleName(), message));
			}else {
				log.debug(String.format("Schedule***%s with handler- %s：%s", "begin to process message",
						handler.getClass().getSimpleName(), message));
			}
			ObservableModel model = new ObservableModel(msg.getTenantId(), msg.getAccountId(), "Client", "beginExecuteTask", msg);
			ObservableLogHandler.collectData(model);
		}
		return ret;
	}
	
	private void complete(MessageInfo msg) {
		// Sends COMPLETED, then removes the workflow job row, then records the success event.
		MessageInfo message = MessageCreator.createStatusMessage(msg, "COMPLETED", null);
		message.setTarget(ZkConfig.getExecutorServerName());
		getMessageSender().send(message);
		deleteJob(msg);
		ObservableModel model = new ObservableModel(msg.getTenantId(), msg.getAccountId(), "Server", "completeTaskSuccess", msg);
		ObservableLogHandler.collectData(model);
	}
	/**
	 * 工作流任务执行完后删除JOB表数据
	 * @param msg
	 */
	private void deleteJob(MessageInfo msg) {
		// Only workflow messages with a non-empty job id delete a row; any Throwable is logged and
		// swallowed so complete still records its event.
		try {
			if(msg != null && msg.getMessageType() == MessageType.WorkFlowJOB) {
				JobInfo jobInfo = msg.fetchJobInfo();
				if(jobInfo != null && StringUtils.isNotEmpty(jobInfo.getId())) {
					getObjectFactory().getJobDao().delete(jobInfo.getId());
				}
			}
		}catch(Throwable ex) {
			log.error("Schedule**deleteJob error taskid : "+msg.getTaskId(), ex);
		}
	}
	private void abort(MessageInfo msg) {
		// Marks the task finished before sending, so the finally block adds no generic failure;
		// sends ABORTED with ABORTED_BY_USER.
		taskFinished=true;
		MessageInfo message = MessageCreator.createStatusMessage(msg.getTaskId(), "ABORTED", "ABORTED_BY_USER", null);
		message.setTarget(ZkConfig.getExecutorServerName());
		getMessageSender().send(message);
		ObservableModel model = new ObservableModel(msg.getTenantId(), msg.getAccountId(), "Client", "abortTaskByUser", msg);
		ObservableLogHandler.collectData(model);
	}

	private void skip(MessageInfo msg, String statusDesc) {
		// statusDesc carries the skip reason code, such as SKIP_BY_USER or SKIP_RUNORDER_SERIAL.
		taskFinished=true;
		MessageInfo message = MessageCreator.createStatusMessage(msg.getTaskId(), "SKIP", statusDesc, null);
		message.setTarget(ZkConfig.getExecutorServerName());
		getMessageSender().send(message);
		ObservableModel model = new ObservableModel(msg.getTenantId(), msg.getAccountId(), "Client", "skipTask", msg);
		ObservableLogHandler.collectData(model);
	}

	public void timeout(MessageInfo msg) {
		// Unlike abort and skip, the status is built from the whole message rather than the task
		// id alone.
		taskFinished=true;
		MessageInfo message = MessageCreator.createStatusMessage(msg, "TIMEOUT", null);
		message.setTarget(ZkConfig.getExecutorServerName());
		getMessageSender().send(message);
		ObservableModel model = new ObservableModel(msg.getTenantId(), msg.getAccountId(), "Client", "timeoutTask", msg);
		ObservableLogHandler.collectData(model);
	}
	private void failed(MessageInfo msg, Throwable exp) {
		//失败后先通知OOM
		sendOutOfMemoryObserver(exp);
		// Out-of-memory notification and taskFinished happen even when the error is already
		// written or exp is null.
		this.taskFinished=true;
		if(isErrorInfoWrited) {
			return;
		}
		if(exp == null) {
			return;
		}
		MessageInfo message =MessageCreator.createStatusMessage(msg, "FAILED", exp.getMessage());
		message.setTarget(ZkConfig.getExecutorServerName());
		getMessageSender().send(message);
		JobInfo jobInfo = msg.fetchJobInfo();		
		ErrorJobInfo errorJobInfo = ErrorProcessUtils.buildErrorJobInfo(jobInfo, exp);
		JobDao jobDao = objectFactory.getJobDao();
		// Set before the write so a second call never sends another FAILED status, even if this
		// write throws.
		isErrorInfoWrited = true;
		jobDao.writeErrorJobInfo(errorJobInfo);
		ObservableModel model = new ObservableModel(message.getTenantId(), message.getAccountId(), "Client", "threadPoolError", msg);
		ObservableLogHandler.collectData(model);
		try {
			//非BIZ类型的任务在失败后保存到job表中
			if(JobType.BIZ != jobInfo.getJobType() &&
					!jobDao.isExist(jobInfo.getId())){
				jobDao.save(jobInfo);
			}
		} catch (Exception e) {
			log.error(JOB_PROCESSOR_ERROR+ErrorProcessUtils.buildSchErrMsg(message.getTaskId(), exp.getMessage()), exp);
			log.error("Schedule***save errjobinfo error: {},taskId={},jobNumber={}", jobInfo, message.getTaskId(), jobInfo.getNumber(), e);
		}

	}

	private void sendOutOfMemoryObserver(Throwable e) {
		if (e == null)
			return;
		// Example: a RuntimeException caused by an InvocationTargetException wrapping an
		// OutOfMemoryError recurses into the cause, unwraps the target, and notifies the observer.
		if (e instanceof InvocationTargetException) {
			e = ((InvocationTargetException) e).getTargetException();
		}
		if (e instanceof OutOfMemoryError) {
			log.error("Schedule***job processor fail and notify oom error", e);
			OutOfMemoryObserver.onOutOfMemory((OutOfMemoryError)e);
		}else {
			// Walks the cause chain one level per call; a self-referencing cause stops the
			// recursion.
			if(e.getCause()!=null && e.getCause() != e){ //防止异常死循环
				sendOutOfMemoryObserver(e.getCause());
			}
		}
	}
	/**
	 * Installs the uncaught-exception handler on the pool thread, runs process, and reports
	 * wall-clock milliseconds with the message type; process handles its own errors, so this
	 * returns true.
	 */
	@Override
	public Boolean call() throws Exception {

		// 统计任务执行时长time
		long beginJobTime = System.currentTimeMillis();
		caughtException();
		process();
		long endJobTime = System.currentTimeMillis();
		long taskSuccessTime = endJobTime - beginJobTime;
		Map<String, Object> taskSuccessMap = new HashMap<>(2);
		taskSuccessMap.put("time", taskSuccessTime);
		taskSuccessMap.put("messageType", message.getMessageType());
		ObservableModel model = new ObservableModel(message.getTenantId(), message.getAccountId(), "Client", "taskSuccessTime", taskSuccessMap);
		ObservableLogHandler.collectData(model);
		return true;
	}

	/**
	 * Same flow as call, for executors that take a Runnable.
	 */
	@Override
	public void run() {
		// 统计任务执行时长time
		long beginJobTime = System.currentTimeMillis();
		caughtException();
		process();
		long endJobTime = System.currentTimeMillis();
		long taskSuccessTime = endJobTime - beginJobTime;
		Map<String, Object> taskSuccessMap = new HashMap<>(2);
		taskSuccessMap.put("time", taskSuccessTime);
		taskSuccessMap.put("messageType", message.getMessageType());
		ObservableModel model = new ObservableModel(message.getTenantId(), message.getAccountId(), "Client", "taskSuccessTime", taskSuccessMap);
		ObservableLogHandler.collectData(model);
	}
	/**
	 * Fresh record: status SCHEDULED, dispatch time now, zero progress, run time and end time,
	 * runAt taken from the message target, and a blank canStop replaced by Boolean.FALSE.
	 */
	private TaskInfo createTaskInfo(String taskId, JobInfo jobInfo, MessageInfo message) {
		TaskInfo taskInfo=new TaskInfo();
		taskInfo.setId(taskId);
		taskInfo.setData(null);
		taskInfo.setDispachTime(System.currentTimeMillis());
		taskInfo.setEndTime(0L);
		taskInfo.setJobId(jobInfo.getId());
		taskInfo.setScheduleId(jobInfo.getScheduleId());
		taskInfo.setProgress(0);
		taskInfo.setRunAt(message.getTarget());
		taskInfo.setRunTime(0L);
		taskInfo.setStatus("SCHEDULED");
		taskInfo.setTimeOut(jobInfo.getTimeout());
		taskInfo.setRetryTime(jobInfo.getRetryTime());
		taskInfo.setGroupId(jobInfo.getGroupId());
		taskInfo.setRouteMode(String.valueOf(jobInfo.getRouteMode()));
		taskInfo.setCanStop(StringUtils.isBlank(jobInfo.getCanStop())? Boolean.FALSE:jobInfo.getCanStop());
		taskInfo.setJobType(jobInfo.getJobType());
		taskInfo.setAppid(jobInfo.getAppId());
		taskInfo.setScheduleTime(jobInfo.getScheduleTime());
		return taskInfo;
	}
}

/*
 * Builds the MessageInfo objects the scheduler exchanges for tasks and jobs, plus the
 * ScheduleMsgInfo holding a schedule's notification settings. Task feedback messages (status,
 * progress, custom data) all share one header: tenant and account from the current RequestContext,
 * a fresh id, the task id, type BIZ_TASK_FEEDBACK, and a title. A TaskResult then carries the
 * payload, and its result type says which kind it is. Job messages take their message type from
 * the job's type. Every builder except buildScheduleMsgInfo reads RequestContext.get(), so a
 * request context must be bound to the calling thread first.
 */
package kd.bos.schedule.message;

import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.MessageInfo;
import kd.bos.schedule.api.MessageType;
import kd.bos.schedule.api.SchEntityType;
import kd.bos.schedule.api.ScheduleMsgInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.api.TaskResult;
import kd.bos.schedule.utils.ScheduleDataEntityUtils;
import kd.sdk.annotation.ScriptDeprecated;
import kd.sdk.annotation.SdkPublic;

@ScriptDeprecated
/**
 *
 * 用于构建任务、作业相关的MessageInfo
 *
 */
@SdkPublic
public class MessageCreator {

	/**
	 * Passes a null status description to the four-argument form, so only status and desc reach
	 * the TaskResult.
	 */
	public static MessageInfo createStatusMessage(final String taskId, final String status, final String desc) {
		return createStatusMessage(taskId, status, null, desc);
	}

	/**
	 * statusDesc is stored as given, null included, but desc is only set when non-null, so a null
	 * desc leaves the TaskResult's own default in place.
	 */
	public static MessageInfo createStatusMessage(final String taskId, final String status, final String statusDesc,
			final String desc) {
		final MessageInfo message = new MessageInfo();
		message.setTenantId(RequestContext.get().getTenantId());
		message.setAccountId(RequestContext.get().getAccountId());
		// A random UUID per call gives every feedback message a distinct id, even when many
		// messages describe the same task.
		message.setId(UUID.randomUUID().toString());
		message.setTaskId(taskId);
		message.setMessageType(MessageType.BIZ_TASK_FEEDBACK);
		message.setTitle("TASK_STATUS");
		final TaskResult taskResult = new TaskResult();
		taskResult.setResultType(TaskResult.ResultTypeEnum.STATUS);
		taskResult.setStatus(status);
		taskResult.setStatusDesc(statusDesc);
		if (desc != null) {
			taskResult.setDesc(desc);
		}
		message.setTaskResult(taskResult);
		return message;
	}

	/**
	 * Takes the task id and job info from an earlier message, so the reply stays tied to the same
	 * task and job. No status description is set on this path.
	 */
	public static MessageInfo createStatusMessage(final MessageInfo msg, final String status, final String desc) {
		final MessageInfo message = new MessageInfo();
		message.setTenantId(RequestContext.get().getTenantId());
		message.setAccountId(RequestContext.get().getAccountId());
		message.setId(UUID.randomUUID().toString());
		message.setTaskId(msg.getTaskId());
		message.setMessageType(MessageType.BIZ_TASK_FEEDBACK);
		message.setTitle("TASK_STATUS");
		message.setJobInfo(msg.fetchJobInfo());
		final TaskResult taskResult = new TaskResult();
		taskResult.setResultType(TaskResult.ResultTypeEnum.STATUS);
		taskResult.setStatus(status);
		if (desc != null) {
			taskResult.setDesc(desc);
		}
		message.setTaskResult(taskResult);
		return message;
	}

	/**
	 * Snapshots a whole TaskInfo, copying its status and progress and, when present, its data as
	 * custom data.
	 */
	public static MessageInfo createStatusMessage(final TaskInfo task) {
		final MessageInfo message = new MessageInfo();
		message.setTenantId(RequestContext.get().getTenantId());
		message.setAccountId(RequestContext.get().getAccountId());
		message.setId(UUID.randomUUID().toString());
		message.setTaskId(task.getId());
		message.setMessageType(MessageType.BIZ_TASK_FEEDBACK);
		message.setTitle("TASK_STATUS");
		final TaskResult taskResult = new TaskResult();
		taskResult.setResultType(TaskResult.ResultTypeEnum.STATUS);
		taskResult.setStatus(task.getStatus());
		// Task data is JSON text. It is parsed into a Map only when not blank, so null, empty or
		// whitespace-only data leaves custom data unset.
		if (StringUtils.isNotBlank(task.getData())) {
			taskResult.setCustomData(SerializationUtils.fromJsonString(task.getData(), Map.class));
		}
		taskResult.setProgress(task.getProgress());
		message.setTaskResult(taskResult);
		return message;
	}
	
	/**
	 * Progress messages always carry status "BEGIN" with result type PROGRESS. The progress value
	 * is passed through unchanged, with no range check here.
	 */
	public static MessageInfo createProgressMessage(final String taskId, final int progress) {
		final MessageInfo message = new MessageInfo();
		message.setTenantId(RequestContext.get().getTenantId());
		message.setAccountId(RequestContext.get().getAccountId());
		message.setId(UUID.randomUUID().toString());
		message.setTaskId(taskId);
		message.setMessageType(MessageType.BIZ_TASK_FEEDBACK);
		message.setTitle("TASK_PROGRESS");
		final TaskResult taskResult = new TaskResult();
		taskResult.setResultType(TaskResult.ResultTypeEnum.PROGRESS);
		taskResult.setStatus("BEGIN");
		taskResult.setProgress(progress);
		message.setTaskResult(taskResult);
		return message;
	}
	
	/**
	 * Unlike the status builders, desc and customData are assigned unconditionally here, so nulls
	 * overwrite any TaskResult defaults.
	 */
	public static MessageInfo createProgressMessage(final String taskId, final int progress, final String desc,
			final Map<String, Object> customData) {
		final MessageInfo message = new MessageInfo();
		message.setTenantId(RequestContext.get().getTenantId());
		message.setAccountId(RequestContext.get().getAccountId());
		message.setId(UUID.randomUUID().toString());
		message.setTaskId(taskId);
		message.setMessageType(MessageType.BIZ_TASK_FEEDBACK);
		message.setTitle("TASK_PROGRESS");
		final TaskResult taskResult = new TaskResult();
		taskResult.setResultType(TaskResult.ResultTypeEnum.PROGRESS);
		taskResult.setStatus("BEGIN");
		taskResult.setProgress(progress);
		taskResult.setDesc(desc);
		taskResult.setCustomData(customData);
		message.setTaskResult(taskResult);
		return message;
	}
	
	/**
	 * Uses Uuid16 rather than UUID.randomUUID for the message id. Status stays "BEGIN", and only
	 * custom data is carried.
	 */
	public static MessageInfo createCustomdataMessage(final String taskId, final Map<String, Object> customData) {
		final MessageInfo message = new MessageInfo();
		message.setTenantId(RequestContext.get().getTenantId());
		message.setAccountId(RequestContext.get().getAccountId());
		message.setId(Uuid16.create().toString());
		message.setTaskId(taskId);
		message.setMessageType(MessageType.BIZ_TASK_FEEDBACK);
		message.setTitle("TASK_CUSTOMDATA");
		final TaskResult taskResult = new TaskResult();
		taskResult.setResultType(TaskResult.ResultTypeEnum.CUSTOMDATA);
		taskResult.setStatus("BEGIN");
		taskResult.setCustomData(customData);
		message.setTaskResult(taskResult);
		return message;
	}

	/**
	 * Job messages carry neither a task id nor a TaskResult. BIZ and DETECT both map to BIZJOB,
	 * WORKFLOW to WorkFlowJOB and REALTIME to REALTIMEJOB. Any other job type throws KDException
	 * "Schedule_0001" before the tenant or job info is set.
	 */
	public static MessageInfo createJobMessage(final JobInfo jobInfo) {
		final MessageInfo message = new MessageInfo();
		message.setId(UUID.randomUUID().toString());
		message.setTitle("JOB");
		if (jobInfo.getJobType() == JobType.BIZ || jobInfo.getJobType() == JobType.DETECT) {
			message.setMessageType(MessageType.BIZJOB);
		} else if (jobInfo.getJobType() == JobType.WORKFLOW) {
			message.setMessageType(MessageType.WorkFlowJOB);
		} else if (jobInfo.getJobType() == JobType.REALTIME) {
			message.setMessageType(MessageType.REALTIMEJOB);
		} else {
			final ErrorCode ec = new ErrorCode("Schedule_0001", "not support job type.");
			throw new KDException(ec, new Object[0]);
		}
		message.setTenantId(RequestContext.get().getTenantId());
		message.setAccountId(RequestContext.get().getAccountId());
		message.setJobInfo(jobInfo);
		message.setTimeout(jobInfo.getTimeout());
		return message;
	}

	/**
	 * Reads only the listed notification fields of the schedule through the cache-backed loader.
	 * When nothing is found, an empty ScheduleMsgInfo with its default values is returned rather
	 * than null.
	 */
	public static ScheduleMsgInfo buildScheduleMsgInfo(final String scheduleId) {
		final DynamicObject dynamicObject = ScheduleDataEntityUtils.getInvoker().loadSingleFromCache(SchEntityType.Schedule, scheduleId,
				"schprincipal,sfailnotify,ssuccessnotify,snotifytype,msgreceiver,smsgcontent,stimeout,saborted");
		final ScheduleMsgInfo msgInfo = new ScheduleMsgInfo();
		if (dynamicObject != null) {
			final Object schprincipal = dynamicObject.get("schprincipal");
			// Principal and receiver are reference objects. A missing one becomes 0L, and
			// otherwise its primary key is cast to Long, so a non-Long key would raise
			// ClassCastException.
			if (schprincipal == null) {
				msgInfo.setSchPrincipal(0L);
			} else {
				final DynamicObject schp = (DynamicObject) schprincipal;
				msgInfo.setSchPrincipal((Long) schp.getPkValue());
			}

			final Object msgreceiver = dynamicObject.get("msgreceiver");
			if (msgreceiver == null) {
				msgInfo.setMsgreceiver(0L);
			} else {
				final DynamicObject msgr = (DynamicObject) msgreceiver;
				msgInfo.setMsgreceiver((Long) msgr.getPkValue());
			}

			msgInfo.setFailNotify(dynamicObject.getBoolean("sfailnotify"));
			msgInfo.setSuccessNotify(dynamicObject.getBoolean("ssuccessnotify"));
			msgInfo.setNotifyType(dynamicObject.getString("snotifytype"));
			msgInfo.setMsgContent(dynamicObject.getString("smsgcontent"));
			msgInfo.setTimeOut(dynamicObject.getBoolean("stimeout"));
			msgInfo.setAborted(dynamicObject.getBoolean("saborted"));
		}
		return msgInfo;
	}
}

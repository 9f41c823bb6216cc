/*
 * Maps a scheduled task's message type to the name of the thread pool it runs in, choosing between
 * a resource-balancer pool and a fixed per-type name.
 */
package kd.bos.schedule;

import java.util.Locale;

import kd.bos.resource.balancer.Configs;
import kd.bos.resource.balancer.allocator.threadpool.KDThreadPoolEnum;
import kd.bos.schedule.api.MessageType;
import kd.bos.schedule.zk.ZkConfig;

public class ScheduleConst {
	
	public static final String WFJOBHANDLER="kd.bos.workflow.engine.impl.asyncexecutor.schedule.WfJobHandler";

	public static String getThreadPoolName(MessageType messageType) {
		// Both balancer branches build the enum constant as SCH_ plus the upper-cased type name,
		// so WorkFlowJOB gives SCH_WORKFLOWJOB; valueOf throws when no such constant exists, and
		// Locale.ENGLISH keeps the casing independent of the default locale.
		if (ZkConfig.isPigeon() && Configs.isScheduleResourceBalanceEnable()) {
			// 取当前类型定时任务的资源池.
			KDThreadPoolEnum kdThreadPoolEnum = KDThreadPoolEnum
					.valueOf("SCH_" + messageType.name().toUpperCase(Locale.ENGLISH));
			return kdThreadPoolEnum.getResourceName();
		} else if (MessageType.WorkFlowJOB == messageType && Configs.isWorkFlowResourceBalanceEnable()) {
			// 取当前类型定时任务的资源池.
			KDThreadPoolEnum kdThreadPoolEnum = KDThreadPoolEnum
					.valueOf("SCH_" + messageType.name().toUpperCase(Locale.ENGLISH));
			return kdThreadPoolEnum.getResourceName();
		} else {
			// 使用定时任务目前的公共核心资源池.
			return "BOSSchedule-scheduleTask-" + messageType.name();
		}
	}
}

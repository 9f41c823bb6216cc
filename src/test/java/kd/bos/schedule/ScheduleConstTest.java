/*
 * Checks which thread pool name ScheduleConst gives to a job type, with and without the workflow
 * balancer setting.
 */
package kd.bos.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.resource.balancer.allocator.threadpool.KDThreadPoolEnum;
import kd.bos.schedule.api.MessageType;

class ScheduleConstTest {

    @Test
    void workflowJobsUseTheBalancerPoolOnlyWhenItIsOn() {
        assertEquals("BOSSchedule-scheduleTask-WorkFlowJOB", ScheduleConst.getThreadPoolName(MessageType.WorkFlowJOB));
        // Only WorkFlowJOB switches pools; the finally block clears the property so other tests
        // see the default.
        System.setProperty("workflow.resource.balance.enable", "true");
        try {
            assertEquals(KDThreadPoolEnum.SCH_WORKFLOWJOB.getResourceName(), ScheduleConst.getThreadPoolName(MessageType.WorkFlowJOB));
            assertEquals("BOSSchedule-scheduleTask-BIZJOB", ScheduleConst.getThreadPoolName(MessageType.BIZJOB));
        } finally {
            System.clearProperty("workflow.resource.balance.enable");
        }
    }
}

// Stand-in for the platform's enum KDThreadPoolEnum: the balancer's scheduler pools.
package kd.bos.resource.balancer.allocator.threadpool;

public enum KDThreadPoolEnum {
    SCH_BIZJOB, SCH_WORKFLOWJOB, SCH_REALTIMEJOB, SCH_BROADCASTJOB;

    public String getResourceName() {
        return "balancer-" + name().toLowerCase();
    }
}

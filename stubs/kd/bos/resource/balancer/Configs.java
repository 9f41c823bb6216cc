// Stand-in for the platform's class kd.bos.resource.balancer.Configs: balancer flags from settings, default off.
package kd.bos.resource.balancer;

public class Configs {

    public static boolean isScheduleResourceBalanceEnable() {
        return Boolean.getBoolean("schedule.resource.balance.enable");
    }

    public static boolean isWorkFlowResourceBalanceEnable() {
        return Boolean.getBoolean("workflow.resource.balance.enable");
    }
}

package kd.bos.schedule.zk;

import kd.bos.schedule.message.AbstractService;

/**
 * The scheduler's run settings, read from system properties.
 */
public class ZkConfig {

    /** Whether the scheduler runs in pigeon mode; setting "schedule.pigeon", default false. */
    public static boolean isPigeon() {
        return Boolean.getBoolean("schedule.pigeon");
    }

    /** Setting "schedule.runmode" (Dev or Prod), default Prod. */
    public static AbstractService.RunMode getRunMode() {
        return AbstractService.RunMode.valueOf(System.getProperty("schedule.runmode", "Prod"));
    }

    /** Setting "schedule.executor.name", default this host's address. */
    public static String getExecutorServerName() {
        return System.getProperty("schedule.executor.name", getHostIpAddress());
    }

    public static String getHostIpAddress() {
        return AbstractService.getHostIpAddress();
    }

    /** Setting "schedule.zk.address", default localhost:2181. */
    public static String getZkAddress() {
        return System.getProperty("schedule.zk.address", "localhost:2181");
    }
}

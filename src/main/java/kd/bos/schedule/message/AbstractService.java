package kd.bos.schedule.message;

import java.net.InetAddress;
import java.net.UnknownHostException;

import kd.bos.schedule.zk.ZkConfig;

/**
 * Base of the scheduler's services: their run modes and where this node runs.
 */
public abstract class AbstractService {

    /** Dev keeps each developer host's schedules and counters apart. */
    public enum RunMode {
        Dev, Prod
    }

    public static String getHostIpAddress() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            return InetAddress.getLoopbackAddress().getHostAddress();
        }
    }

    public static String getRunServerName() {
        return ZkConfig.getExecutorServerName();
    }
}

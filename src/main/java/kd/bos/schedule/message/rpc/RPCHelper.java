package kd.bos.schedule.message.rpc;

import kd.bos.schedule.message.AbstractService;

/**
 * Where the scheduler's RPC calls go.
 */
public class RPCHelper {

    /** Setting "schedule.master.rpc", default this host's address. */
    public static String getMasterRpcIp() {
        return System.getProperty("schedule.master.rpc", AbstractService.getHostIpAddress());
    }
}

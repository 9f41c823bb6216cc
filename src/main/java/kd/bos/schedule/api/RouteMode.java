package kd.bos.schedule.api;

/**
 * How a job's tasks are routed to executors: to any one, to every one, or split into shards.
 */
public enum RouteMode {
    RAMDOM, SHARDINGBROADCAST, SHARDINGTASK
}

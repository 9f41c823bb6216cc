// Stand-in for the platform's class kd.bos.cache.DistributeCacheHAPolicy: the cache's availability flags.
package kd.bos.cache;

public class DistributeCacheHAPolicy {

    private final boolean autoRetry;
    private final boolean failover;

    public DistributeCacheHAPolicy(boolean autoRetry, boolean failover) {
        this.autoRetry = autoRetry;
        this.failover = failover;
    }
}

// Stand-in for the platform's class kd.bos.cache.DistributeSessionlessCache: an in-memory string
// cache with expiry.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class DistributeSessionlessCache {

    private static final class Entry {
        final String value;
        final long expireAt;

        Entry(String value, long expireAt) {
            this.value = value;
            this.expireAt = expireAt;
        }

        boolean alive() {
            return expireAt == 0 || System.currentTimeMillis() < expireAt;
        }
    }

    private final Map<String, Entry> entries = new ConcurrentHashMap<>();

    public String get(String key) {
        Entry entry = entries.get(key);
        if (entry != null && !entry.alive()) {
            entries.remove(key, entry);
            return null;
        }
        return entry == null ? null : entry.value;
    }

    public void put(String key, String value) {
        entries.put(key, new Entry(value, 0));
    }

    public void put(String key, String value, int timeout, TimeUnit unit) {
        entries.put(key, new Entry(value, System.currentTimeMillis() + unit.toMillis(timeout)));
    }

    public synchronized long incrBy(String key, int delta) {
        String current = get(key);
        long value = (current == null ? 0 : Long.parseLong(current)) + delta;
        Entry old = entries.get(key);
        entries.put(key, new Entry(String.valueOf(value), old == null ? 0 : old.expireAt));
        return value;
    }

    public synchronized void expireAfter(String key, int timeout, TimeUnit unit) {
        String current = get(key);
        if (current != null) {
            put(key, current, timeout, unit);
        }
    }

    public void remove(String... keys) {
        for (String key : keys) {
            entries.remove(key);
        }
    }
}

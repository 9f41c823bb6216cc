// Stand-in for the platform's class kd.bos.dlock.DLock: a lock per key, held inside this JVM.
package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DLock implements AutoCloseable {

    private static final Map<String, DLock> HOLDERS = new ConcurrentHashMap<>();

    private final String key;
    private final String description;

    private DLock(String key, String description) {
        this.key = key;
        this.description = description;
    }

    public static DLock create(String key, String description) {
        return new DLock(key, description);
    }

    /** Takes the key when no other lock holds it; the wait is not used, as in a zero wait. */
    public boolean tryLock(long waitMillis) {
        return HOLDERS.putIfAbsent(key, this) == null || HOLDERS.get(key) == this;
    }

    @Override
    public void close() {
        HOLDERS.remove(key, this);
    }
}

package kd.bos.schedule.dao.dbImpl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The task last started under each job lock key, for the cover strategy.
 */
public class TaskCache {

    private static final Map<String, String> TASK_IDS = new ConcurrentHashMap<>();

    public static String getTaskId(String lockKey) {
        return TASK_IDS.get(lockKey);
    }

    public static void putTaskId(String lockKey, String taskId) {
        TASK_IDS.put(lockKey, taskId);
    }
}

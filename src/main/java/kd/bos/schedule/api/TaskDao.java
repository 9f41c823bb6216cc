package kd.bos.schedule.api;

/**
 * Storage of tasks, the runs of jobs.
 */
public interface TaskDao {

    /** The stored task, or null when there is none. */
    TaskInfo get(String taskId);

    /** Inserts a new task or updates the stored one. */
    void save(TaskInfo taskInfo);

    /** Asks a running task to stop. */
    void setStop(String taskId);
}

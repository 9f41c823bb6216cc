package kd.bos.schedule.api;

/**
 * Storage of job definitions and of failed runs.
 */
public interface JobDao {

    boolean isExist(String jobId);

    boolean delete(String jobId);

    boolean save(JobInfo jobInfo);

    void writeErrorJobInfo(ErrorJobInfo errorJobInfo);
}

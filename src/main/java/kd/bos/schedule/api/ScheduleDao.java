package kd.bos.schedule.api;

import java.util.List;
import java.util.Map;

/**
 * Storage of schedule definitions, written from a map of column to value.
 */
public interface ScheduleDao {

    void insert(Map<String, Object> scheduleMap);

    boolean delete(String id);

    void update(Map<String, Object> scheduleMap);

    boolean existed(String id);

    boolean existedByNumber(String number);

    String getIdByNumber(String number);

    Map<String, String> querySchTypeAndPlanById(String id);

    boolean enableSchedule(String id);

    boolean disableSchedule(String id);

    List<String> getJobIdByScheduleId(String scheduleId);
}

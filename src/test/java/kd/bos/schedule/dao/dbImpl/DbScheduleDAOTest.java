/*
 * Runs DbScheduleDAO against the database. The first test follows one schedule through insert and
 * lookups, then partial updates, its localized name rows and the data-entity cache. It then covers
 * job numbers, the status switch and delete. The second shows that in Dev run mode number lookups
 * find only schedules whose host is this machine.
 */
package kd.bos.schedule.dao.dbImpl;

import static kd.bos.schedule.TestData.column;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.schedule.TestData;
import kd.bos.schedule.api.SchEntityType;
import kd.bos.schedule.message.AbstractService;
import kd.bos.schedule.utils.ScheduleDataEntityUtils;

class DbScheduleDAOTest {

    private final DbScheduleDAO dao = new DbScheduleDAO();

    /**
     * A minimal enabled schedule row; the number is "N" plus the id, so a test can look it up by
     * number.
     */
    private Map<String, Object> schedule(String id, String host) {
        Map<String, Object> schedule = new HashMap<>();
        schedule.put("fid", id);
        schedule.put("fnumber", "N" + id);
        schedule.put("fstatus", true);
        schedule.put("fhost", host);
        return schedule;
    }

    @Test
    void insertsUpdatesSwitchesAndDeletesSchedules() {
        TestData.context();
        String id = "SCH" + DB.genLongId("T_SCH_SCHEDULE");
        Map<String, Object> schedule = schedule(id, "h1");
        schedule.put("fplan", "daily");
        schedule.put("fjobid", "JOB-A");
        LocaleString name = new LocaleString();
        name.setItem("zh_CN", "日报");
        schedule.put("flname", name);
        dao.insert(schedule);
        assertTrue(dao.existed(id));
        assertEquals(id, dao.getIdByNumber("N" + id));
        assertEquals("daily", dao.querySchTypeAndPlanById(id).get("fplan"));

        Map<String, Object> change = new HashMap<>();
        change.put("fid", id);
        change.put("fplan", "hourly");
        LocaleString names = new LocaleString();
        names.setItem("zh_CN", "时报");
        names.setItem("en_US", "Hourly");
        change.put("flname", names);
        dao.update(change);
        assertEquals("hourly", dao.querySchTypeAndPlanById(id).get("fplan"));
        // The update replaced the localized names, so there is one row for each locale given, here
        // two.
        assertEquals("2", column("T_SCH_SCHEDULE_L", "fid", id, "COUNT(*)"));
        assertEquals("时报", DB.query(DBRoute.basedata, "SELECT FNAME FROM T_SCH_SCHEDULE_L WHERE FID = ? AND FLOCALEID = 'zh_CN'",
                new SqlParameter[] {new SqlParameter(":fid", java.sql.Types.VARCHAR, id)}, rs -> rs.next() ? rs.getString(1) : null));
        // A second insert with the same id fails and does not overwrite the stored host.
        assertThrows(RuntimeException.class, () -> dao.insert(schedule(id, "h2")));
        assertEquals("h1", column("T_SCH_SCHEDULE", "fid", id, "fhost"));

        ScheduleDataEntityUtils cache = ScheduleDataEntityUtils.getInvoker();
        // This load fills the cache; the read after the next update returns the new plan, so
        // update must clear the schedule's cache entry.
        assertEquals("hourly", cache.loadSingleFromCache(SchEntityType.Schedule, id, "plan").getString("plan"));
        Map<String, Object> withoutName = new HashMap<>();
        withoutName.put("fid", id);
        withoutName.put("fplan", "weekly");
        withoutName.put("fhost", null);
        dao.update(withoutName);
        // A null column in the update map leaves the stored host as it was.
        assertEquals("h1", column("T_SCH_SCHEDULE", "fid", id, "fhost"));
        assertEquals("weekly", cache.loadSingleFromCache(SchEntityType.Schedule, id, "plan").getString("plan"));

        DB.update(DBRoute.basedata, "INSERT INTO T_SCH_SCHEDULE_ENTRY (FID, FJOBNUMBER) VALUES (?, 'JOB-B'), (?, NULL)",
                new SqlParameter[] {new SqlParameter(":fid", java.sql.Types.VARCHAR, id), new SqlParameter(":fid", java.sql.Types.VARCHAR, id)});
        // The entry job numbers come first and the schedule's own job id last, and the entry with
        // a null number is skipped.
        assertEquals(List.of("JOB-B", "JOB-A"), dao.getJobIdByScheduleId(id));

        assertTrue(dao.disableSchedule(id));
        assertEquals("0", column("T_SCH_SCHEDULE", "fid", id, "fstatus"));
        assertTrue(dao.enableSchedule(id));
        assertEquals("1", column("T_SCH_SCHEDULE", "fid", id, "fstatus"));

        assertTrue(dao.delete(id));
        assertFalse(dao.existed(id));
        // Delete also removes the schedule's localized name rows.
        assertEquals("0", column("T_SCH_SCHEDULE_L", "fid", id, "COUNT(*)"));
    }

    @Test
    void devModeOnlyFindsSchedulesOfThisHost() {
        TestData.context();
        String mine = "SCH" + DB.genLongId("T_SCH_SCHEDULE");
        String other = "SCH" + DB.genLongId("T_SCH_SCHEDULE");
        dao.insert(schedule(mine, AbstractService.getHostIpAddress()));
        dao.insert(schedule(other, "other-host"));
        // The run mode is read from the property on each call, so this takes effect at once, and
        // the finally block restores Prod for later tests.
        System.setProperty("schedule.runmode", "Dev");
        try {
            assertTrue(dao.existedByNumber("N" + mine));
            assertFalse(dao.existedByNumber("N" + other));
        } finally {
            System.clearProperty("schedule.runmode");
        }
        // Back in Prod mode, the other host's schedule is found again.
        assertTrue(dao.existedByNumber("N" + other));
    }
}

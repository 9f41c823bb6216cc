/*
 * Runs DbJobDao against the database. The first test checks a saved job's fields, the defaults it
 * loads with, the enable and trace switches and deletion. The second checks which apps count as
 * BOS apps. The third checks that a failure writes an error row and adds a retry row unless the
 * failure was a timeout.
 */
package kd.bos.schedule.dao.dbImpl;

import static kd.bos.schedule.TestData.column;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeoutException;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.lang.Lang;
import kd.bos.schedule.TestData;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.RouteMode;
import kd.bos.schedule.utils.ErrorProcessUtils;

class DbJobDaoTest {

    private final DbJobDao dao = new DbJobDao();

    @Test
    void savesLoadsSwitchesAndDeletesJobs() {
        // The DAO calls below need a request context, so one is set up first.
        TestData.context();
        JobInfo job = new JobInfo();
        job.setEnable(true);
        job.setRunByLang(Lang.en_US);
        job.setTaskClassname("demo.ReportTask");
        job.setAppId("fi");
        job.setParams(Map.of("rows", 5));
        LocaleString name = new LocaleString();
        name.setItem("zh_CN", "报表");
        name.setItem("en_US", "Report");
        job.setlName(name);
        // save assigns the id that the rest of the test reads back.
        dao.save(job);
        String id = job.getId();

        JobInfo loaded = dao.get(id);
        assertEquals("demo.ReportTask", loaded.getTaskClassname());
        assertEquals("fi", loaded.getAppId());
        assertEquals(5, loaded.getParams().get("rows"));
        assertEquals("Report", loaded.getlName().get("en_US"));
        assertEquals(Lang.en_US, loaded.getRunByLang());
        // Route mode, strategy and run-concurrently were never set, so these values are the
        // defaults a loaded job gets.
        assertEquals(RouteMode.RAMDOM, loaded.getRouteMode());
        assertEquals("1", loaded.getStrategy());
        assertTrue(loaded.isEnable());
        assertFalse(loaded.isRunConcurrently());
        // isExist on an array returns only the ids that exist, so the unknown id is left out.
        assertEquals(Set.of(id), dao.isExist(new String[] {id, "no-such-job"}));

        assertTrue(dao.disableJob(id));
        assertFalse(dao.get(id).isEnable());
        assertTrue(dao.enableJob(id));
        assertTrue(dao.get(id).isEnable());
        assertTrue(dao.enableTaskTrace(id));
        assertTrue(dao.get(id).isTaskTrace());
        assertTrue(dao.disableTaskTrace(id));
        assertFalse(dao.get(id).isTaskTrace());

        assertTrue(dao.delete(id));
        assertFalse(dao.isExist(id));
        // After delete, get still returns a job, but one without the localized name.
        assertNull(dao.get(id).getlName());
    }

    @Test
    void isBOSAppOnlyForTheListedClouds() {
        // Only the first cloud id is among those isBOSApp accepts, so the same lookup gives
        // opposite answers for the two apps.
        DB.update(DBRoute.meta, "INSERT INTO T_META_APPRUNTIME (FAPPID, FCLOUDID) VALUES ('bos_app', '83bfebc8000008ac'), ('isv_app', 'isvcloud')", null);
        assertTrue(dao.isBOSApp("bos_app"));
        assertFalse(dao.isBOSApp("isv_app"));
    }

    @Test
    void errorInfoIsRecordedAndQueuedForRetryUnlessItTimedOut() {
        JobInfo job = TestData.job("SCH-err");
        job.setRetryTime(2);
        job.setGroupId(DbJobOperation.getGroupMax());
        // A retry row is written with the job's own retry count, here 2.
        dao.writeErrorJobInfo(ErrorProcessUtils.buildErrorJobInfo(job, new IllegalStateException("disk full")));
        assertNotNull(column("t_sch_errorjob", "ftaskid", job.getTaskId(), "ferrorreason"));
        assertEquals("2", column("T_SCH_RETRYJOB", "fjobid", job.getId(), "fretrytime"));

        JobInfo timedOut = TestData.job("SCH-err");
        timedOut.setRetryTime(2);
        timedOut.setGroupId(DbJobOperation.getGroupMax());
        // The error row is still written for a TimeoutException, but no retry row is.
        dao.writeErrorJobInfo(ErrorProcessUtils.buildErrorJobInfo(timedOut, new TimeoutException("slow")));
        assertNotNull(column("t_sch_errorjob", "ftaskid", timedOut.getTaskId(), "ferrorreason"));
        assertNull(column("T_SCH_RETRYJOB", "fjobid", timedOut.getId(), "fretrytime"));
    }
}

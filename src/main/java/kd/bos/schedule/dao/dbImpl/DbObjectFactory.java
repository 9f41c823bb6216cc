/*
 * Builds one database-backed sender, one task storage and one job storage per factory, and returns
 * those same instances on every call.
 */
package kd.bos.schedule.dao.dbImpl;

import kd.bos.schedule.api.JobDao;
import kd.bos.schedule.api.MessageSender;
import kd.bos.schedule.api.ObjectFactory;
import kd.bos.schedule.api.TaskDao;

/**
 * The database-backed sender, task storage and job storage.
 */
public class DbObjectFactory implements ObjectFactory {

    private final MessageSender messageSender = new DbMessageSender();
    /**
     * The example passes this factory to a JobProcessor, so these are the storage objects the run
     * writes through.
     */
    private final TaskDao taskDao = new DbTaskDao();
    private final JobDao jobDao = new DbJobDao();

    @Override
    public MessageSender getMessageSender() {
        return messageSender;
    }

    @Override
    public TaskDao getTaskDao() {
        return taskDao;
    }

    @Override
    public JobDao getJobDao() {
        return jobDao;
    }
}

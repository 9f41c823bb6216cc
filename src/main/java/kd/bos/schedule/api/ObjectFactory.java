package kd.bos.schedule.api;

/**
 * Hands out the sender and the storage that a JobProcessor runs through.
 */
public interface ObjectFactory {

    MessageSender getMessageSender();

    TaskDao getTaskDao();

    JobDao getJobDao();
}

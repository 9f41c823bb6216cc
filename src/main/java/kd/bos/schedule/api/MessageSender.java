package kd.bos.schedule.api;

/**
 * Delivers a task's feedback messages.
 */
public interface MessageSender {

    void send(MessageInfo message);

    /** Applies the message to the stored task; false when the task can no longer take it. */
    boolean udpateStorage(MessageInfo message);
}

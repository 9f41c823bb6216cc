package kd.bos.schedule.api;

/**
 * Runs the work of a message.
 */
public interface MessageHandler {

    void handle(MessageInfo message);
}

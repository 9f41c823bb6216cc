/*
 * Tracks the messages running on this node, one shared set per message type. The instance is
 * created on first use, put adds a started message and dispose removes it, both matched by
 * MessageInfo equality.
 */
package kd.bos.schedule.message;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.schedule.api.MessageInfo;
import kd.bos.schedule.api.MessageType;

/**
 * The messages now running on this node, per message type.
 */
public class RunningTasks {

    private static final Map<MessageType, RunningTasks> INSTANCES = new ConcurrentHashMap<>();

    private final Set<MessageInfo> messages = ConcurrentHashMap.newKeySet();

    public static RunningTasks getInstance(MessageType messageType) {
        // computeIfAbsent gives concurrent first callers for one type the same instance.
        return INSTANCES.computeIfAbsent(messageType, type -> new RunningTasks());
    }

    public void put(MessageInfo message) {
        messages.add(message);
    }

    public void dispose(MessageInfo message) {
        messages.remove(message);
    }
}

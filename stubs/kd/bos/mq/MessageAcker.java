// Stand-in for the platform's interface kd.bos.mq.MessageAcker: acknowledges a queue message.
package kd.bos.mq;

public interface MessageAcker {
    void ack(String messageId);
}

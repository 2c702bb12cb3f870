// Stand-in for the host platform type kd.bos.mq.MessagePublisher (the host cannot be had here).
package kd.bos.mq;

public interface MessagePublisher {
    /** Sends the message when the current transaction commits (at once here). */
    void publishInDbTranscation(Object ctx, Object message);

    /** Releases the publisher; the in-memory queue holds nothing to release. */
    default void close() {
    }
}

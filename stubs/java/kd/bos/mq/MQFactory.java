// Stand-in for the host platform type kd.bos.mq.MQFactory (the host cannot be had here).
package kd.bos.mq;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A message queue kept in memory: every published message is recorded in {@link #published()}. */
public class MQFactory {
    private static final MQFactory INSTANCE = new MQFactory();
    private static final List<Message> PUBLISHED = Collections.synchronizedList(new ArrayList<>());

    /** A message as sent: the queue's region and name and the message itself. */
    public static final class Message {
        public final String region;
        public final String queue;
        public final Object body;

        Message(String region, String queue, Object body) {
            this.region = region;
            this.queue = queue;
            this.body = body;
        }
    }

    public static MQFactory get() {
        return INSTANCE;
    }

    /** Every message published so far, in order (a test may clear it). */
    public static List<Message> published() {
        return PUBLISHED;
    }

    public MessagePublisher createSimplePublisher(String region, String queue) {
        // A map is copied as sent, since a caller may change its map after publishing it.
        return (ctx, message) -> PUBLISHED.add(new Message(region, queue,
                message instanceof Map ? new HashMap<>((Map<?, ?>) message) : message));
    }
}

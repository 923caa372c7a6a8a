/*
 * Stand-in for the platform: the message queue. Published messages wait per queue (FIFO) until the
 * host part calls deliverAll, which hands each to a fresh instance of the consumer that
 * mq-consumers.properties names for its queue, and records the ids acked or denied.
 */
package kd.bos.mq;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Queue;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import kd.hr.hbp.business.service.message.HRMessageConsumer;

public final class MessageQueue {

    private static final Logger LOG = LoggerFactory.getLogger(MessageQueue.class);

    private static final Map<String, Queue<Object>> WAITING = new LinkedHashMap<>();

    private static final List<String> ACKED = new ArrayList<>();

    private static final List<String> DENIED = new ArrayList<>();

    private static final MessageAcker ACKER = new MessageAcker() {
        @Override
        public void ack(String messageId) {
            ACKED.add(messageId);
        }

        @Override
        public void deny(String messageId) {
            DENIED.add(messageId);
        }
    };

    private MessageQueue() {
    }

    public static void publish(String queue, Object message) {
        WAITING.computeIfAbsent(queue, k -> new LinkedList<>()).add(message);
    }

    /** Delivers every waiting message, including those published meanwhile; returns how many. */
    public static int deliverAll() {
        Properties consumers = loadConsumers();
        int count = 0;
        for (String queue = nextQueue(); queue != null; queue = nextQueue()) {
            Object message = WAITING.get(queue).poll();
            String messageId = UUID.randomUUID().toString();
            HRMessageConsumer consumer = newConsumer(consumers.getProperty(queue));
            count++;
            try {
                // The resend flag is always false, and nothing is delivered twice here, even after
                // deny or an exception, whereas the platform delivers such messages again with
                // resend set to true.
                consumer.consumeMessage(message, messageId, false, ACKER);
            } catch (RuntimeException e) {
                LOG.error("Consumer of queue {} failed on message {}", queue, messageId, e);
            }
        }
        return count;
    }

    public static List<String> acked() {
        return List.copyOf(ACKED);
    }

    public static List<String> denied() {
        return List.copyOf(DENIED);
    }

    public static void clear() {
        WAITING.clear();
        ACKED.clear();
        DENIED.clear();
    }

    private static String nextQueue() {
        for (Map.Entry<String, Queue<Object>> entry : WAITING.entrySet()) {
            if (!entry.getValue().isEmpty()) {
                return entry.getKey();
            }
        }
        return null;
    }

    private static HRMessageConsumer newConsumer(String className) {
        try {
            return (HRMessageConsumer) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Properties loadConsumers() {
        Properties consumers = new Properties();
        try (InputStream in = MessageQueue.class.getClassLoader().getResourceAsStream("mq-consumers.properties")) {
            consumers.load(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return consumers;
    }
}

/*
 * Keeps outgoing QueuedMessages in a bounded in-memory queue mirrored to the QueuedMessage table.
 * The constructor reloads every stored row, enqueue writes to the database before adding, and
 * remove deletes from both. Every method except the constructors synchronizes on this object.
 */
package ai.pop.talk.mqtt.sender;

import android.content.Context;

import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;

public class MessageQueue {
    private final MsgQueueDatabase database;
    private final Queue<QueuedMessage> queue;
    /**
     * Ids of every message loaded or enqueued, used to reject duplicates. Ids are content hashes,
     * so an identical message is refused.
     */
    private final Set<String> sentIds = new HashSet<>();

    public MessageQueue(MsgQueueDatabase database) {
        this.database = database;
        List<QueuedMessage> all = database.queuedMessageDao().getAll();
        // Capacity is 200, or the stored row count if that is larger, so reloading all rows never
        // exceeds the bound.
        queue = new ArrayBlockingQueue<>(Math.max(200, all.size()));
        queue.addAll(all);
        for (QueuedMessage stored : all) {
            sentIds.add(stored.getId());
        }
    }

    MessageQueue(Context context) {
        this(MsgQueueDatabase.getInstance(context));
    }

    synchronized boolean enqueue(QueuedMessage message) {
        if (sentIds.contains(message.getId())) {
            return false;
        }
        database.queuedMessageDao().insert(message);
        sentIds.add(message.getId());
        return queue.offer(message);
    }

    public synchronized boolean remove(QueuedMessage message) {
        database.queuedMessageDao().delete(message);
        return queue.remove(message);
    }

    /**
     * Clears every in-flight flag so that all queued messages count as pending again.
     */
    synchronized void resetInFlight() {
        for (QueuedMessage queuedMessage : queue) {
            queuedMessage.setInFlight(false);
        }
    }

    /**
     * Returns the first message in queue order that is not in flight, or null when the queue is
     * empty or every message is in flight.
     */
    synchronized QueuedMessage nextPending() {
        for (QueuedMessage queuedMessage : queue) {
            if (!queuedMessage.isInFlight()) {
                return queuedMessage;
            }
        }
        return null;
    }

    synchronized boolean hasPending() {
        return nextPending() != null;
    }

    public synchronized int size() {
        return queue.size();
    }
}

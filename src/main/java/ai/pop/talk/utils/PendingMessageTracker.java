/*
 * Holds outgoing messages for a five-second confirmation wait. track records the id and schedules
 * a delayed task. When that task fires, or when confirm is called first, the id leaves the pending
 * set and the message is emitted once on confirmations. cancel only drops the id, so the later
 * timeout finds nothing pending and emits nothing. Per-id tokens make a timeout from an earlier
 * tracking do nothing once the same id is tracked again.
 */
package ai.pop.talk.utils;

import ai.pop.talk.app2.TaskRunner;
import ai.pop.talk.statemachine.sender.SenderMessage;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;

public class PendingMessageTracker {

    private static final PendingMessageTracker instance = new PendingMessageTracker();

    public static PendingMessageTracker getInstance() {
        return instance;
    }

    /**
     * Emits each message whose confirmation wait has ended.
     */
    public static final io.reactivex.subjects.PublishSubject<SenderMessage> confirmations = io.reactivex.subjects.PublishSubject.create();

    private Set<String> pendingMessageIds = new ConcurrentSkipListSet<>();

    /**
     * Holds, per id, the token of the latest tracking, so only its own timeout acts on it.
     */
    private final Map<String, Object> timeoutTokens = new ConcurrentHashMap<>();

    PendingMessageTracker() {}

    public void track(final SenderMessage message) {
        timber.log.Timber.i("add message waiting for confirmation: %s", message.getMessageId());

        final String messageId = message.getMessageId();

        // Tracking an id that is still pending throws IllegalStateException.
        if (isPending(messageId)) {
            throw new IllegalStateException();
        }

        pendingMessageIds.add(messageId);
        final Object token = new Object();
        timeoutTokens.put(messageId, token);
        TaskRunner.runDelayed("confirmer", () -> {
            // The two-argument remove succeeds only while the token stored by this call is still
            // the current one for the id.
            if (timeoutTokens.remove(messageId, token)) {
                handleTimeout(message);
            }
        }, 5000L);
    }

    private void handleTimeout(SenderMessage message) {
        onTimeout(message);
    }

    /**
     * Called when the wait of five seconds has ended.
     */
    protected void onTimeout(SenderMessage message) {
        confirm(message);
    }

    private void removePending(String messageId) {
        pendingMessageIds.remove(messageId);
    }

    public synchronized void cancel(final SenderMessage message) {
        timber.log.Timber.i("cancel send: %s", message.getMessageId());
        removePending(message.getMessageId());
    }

    public synchronized boolean isPending(String messageId) {
        return pendingMessageIds.contains(messageId);
    }

    public synchronized void confirm(final SenderMessage message) {
        final String messageId = message.getMessageId();

        // confirm emits only while the id is pending, so a timeout after an explicit confirm or
        // cancel emits nothing.
        if (isPending(messageId)) {
            removePending(messageId);
            confirmations.onNext(message);
        }
    }
}

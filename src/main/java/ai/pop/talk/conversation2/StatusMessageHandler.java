/*
 * Turns recording status events from other users into speaking or idle states on cached
 * conversations. BEGIN_RECORDING marks the conversation as speaking and starts a timer that runs
 * StateTimeoutTask after stateTimeoutMillis; END_RECORDING sets it idle and cancels that timer.
 * One Timer is kept per conversation id in timers, and a new one replaces and cancels the old.
 */
package ai.pop.talk.conversation2;

import ai.pop.talk.conversation.SpeakingState;
import ai.pop.talk.model.Conversation;
import ai.pop.talk.model.StatusMessage;
import ai.pop.talk.state.ConversationStateUpdater;
import ai.pop.talk.state.StateTimeoutTask;
import ai.pop.talk.statemachine.sender.SenderMessageState;
import ai.pop.talk.utils.UserUtils;

import timber.log.Timber;

import java.util.Map;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;

public class StatusMessageHandler {

    /**
     * Read each time a timer is scheduled, so a change affects only timers started afterwards.
     */
    public static long stateTimeoutMillis = 60000L;

    private final static StatusMessageHandler instance = new StatusMessageHandler();

    public static StatusMessageHandler getInstance() {
        return instance;
    }

    private final Map<String, Timer> timers = new ConcurrentHashMap<>();

    private StatusMessageHandler() {
    }

    /**
     * Synchronized so the state change and the timer bookkeeping for one event are not interleaved
     * with another event. Events for uncached conversations or from this user are dropped, and so
     * is an unknown status (only logged).
     */
    public synchronized void onStatusMessage(StatusMessage event) {
        String cid = event.getConversationId();
        Conversation conversation = ConversationCache.getInstance().getConversation(cid);
        if (conversation == null || event.getSenderId().equals(UserUtils.getUserId())) {
            Timber.e("conversation not available to change state");
            return;
        }

        Timber.i("********** conversation hash %s and sender Id %s ",
                conversation.hashCode(), event.getSenderId());

        ConversationStateUpdater csu = new ConversationStateUpdater();
        SenderMessageState senderMessageState = SenderMessageState.valueOf(event.getStatus());
        if (senderMessageState == SenderMessageState.BEGIN_RECORDING) {
            // When already speaking, the running timer is cancelled before a new one starts, so
            // the timeout counts from the latest BEGIN_RECORDING.
            if (conversation.getConversationState() == SpeakingState.SPEAKING) {
                cancelStatusTimer(cid);
            }
            conversation.setStatusSenderId(event.getSenderId());
            csu.setSpeaking(conversation);
            startStatusTimer(conversation);
        } else if (senderMessageState == SenderMessageState.END_RECORDING) {
            csu.setIdle(conversation);
            cancelStatusTimer(cid);
        } else {
            Timber.v("### unidentified state %s ", event.getStatus());
        }
    }

    private void startStatusTimer(Conversation conversation) {
        Timber.v("#### status timer started for %s ", conversation.getConversationId());
        // Each java.util.Timer runs its task on its own background thread, which cancel stops.
        Timer timer = new Timer();
        timer.schedule(new StateTimeoutTask(conversation), stateTimeoutMillis);
        Timer previous = timers.put(conversation.getConversationId(), timer);
        if (previous != null) {
            previous.cancel();
        }
    }

    private void cancelStatusTimer(String conversationId) {
        // The cancelled timer stays in the map; the next startStatusTimer for this conversation
        // replaces it, and cancelling it again there has no further effect.
        Timer timer = timers.get(conversationId);
        if (timer != null) {
            Timber.v("#### status timer canceled %s ", conversationId);
            timer.cancel();
        }
    }
}

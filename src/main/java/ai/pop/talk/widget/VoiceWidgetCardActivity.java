package ai.pop.talk.widget;

import ai.pop.talk.app2.TaskRunner;
import ai.pop.talk.conversation2.ConversationCache;
import ai.pop.talk.database.PopDatabaseHelper;
import ai.pop.talk.fragments.BaseWidgetFragment;
import ai.pop.talk.fragments.HomeScreenWidgetFragment;
import ai.pop.talk.model.Conversation;
import ai.pop.talk.model.Message;
import ai.pop.talk.utils.TimeFormatter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.appscope.prefs.AppContextHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * The voice widget: one HomeScreenWidgetFragment card per conversation with unheard messages from
 * the last seven days, newest conversation first. The selected card's unheard voice messages are
 * queued for playback (they play when the phone is raised to the ear, or from the card's prompt in
 * speaker mode) and its unheard photos are shown on the card; the card records the reply.
 */
public class VoiceWidgetCardActivity extends BaseWidgetActivity {

    /** Sent (locally) when a received message's media has arrived; see listenForNewMessages. */
    public static final String ACTION_SHOW_HOME_SCREEN_WIDGET = "ai.pop.talk.SHOW_HOME_SCREEN_WIDGET";

    private static final BroadcastReceiver newMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isVoiceWidgetShowing()) {
                launchVoiceWidget();
            }
        }
    };

    public static void launch() {
        Intent intent = new Intent(AppContextHolder.getContext(), VoiceWidgetCardActivity.class);
        // Needed because the application context, not an activity, starts this activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        AppContextHolder.getContext().startActivity(intent);
    }

    /**
     * Makes the widget come up when a received message's media is in (TalkUtils.showHomeScreenWidget
     * broadcasts ACTION_SHOW_HOME_SCREEN_WIDGET); the launcher still checks the widget preference
     * and that something unheard is waiting. A second call replaces the first registration.
     */
    public static void listenForNewMessages(Context context) {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context.getApplicationContext());
        broadcastManager.unregisterReceiver(newMessageReceiver);
        broadcastManager.registerReceiver(newMessageReceiver, new IntentFilter(ACTION_SHOW_HOME_SCREEN_WIDGET));
    }

    @Override
    protected List<BaseWidgetFragment> createCards() {
        final PopDatabaseHelper db = PopDatabaseHelper.getInstance();
        final String since = TimeFormatter.sevenDaysAgoTimestamp();
        final List<BaseWidgetFragment> cards = new ArrayList<>();
        for (String conversationId : db.getUnheardConversationIds(since)) {
            final Conversation conversation = ConversationCache.getInstance().getConversation(conversationId);
            // Conversations whose messages can't be played or shown here (texts, links, videos,
            // audio not yet downloaded) get no card.
            if (conversation != null && !db.getUnheardMessages(conversationId, since).isEmpty()) {
                cards.add(HomeScreenWidgetFragment.newInstance(conversation));
            }
        }
        return cards;
    }

    /**
     * After the base class has built the player for the selected card, its unheard messages are
     * read and handed to the player (voice) and the card (voice and photos).
     */
    @Override
    protected void updateConversation() {
        super.updateConversation();
        final Conversation conversation = currentConversation();
        if (conversation == null) {
            return;
        }
        final String conversationId = conversation.getConversationId();
        TaskRunner.execute("load widget messages", () -> {
            final List<Message> unheard = PopDatabaseHelper.getInstance()
                    .getUnheardMessages(conversationId, TimeFormatter.sevenDaysAgoTimestamp());
            final List<Message> voice = new ArrayList<>();
            final List<Message> photos = new ArrayList<>();
            for (Message message : unheard) {
                if (message.isAudioMessage()) {
                    voice.add(message);
                } else if (message.hasAttachments()) {
                    photos.add(message);
                }
            }
            TaskRunner.post("show widget messages", () -> showMessages(conversationId, voice, photos));
        });
    }

    private void showMessages(String conversationId, List<Message> voice, List<Message> photos) {
        // The selection may have moved on, or the activity closed, while the messages were read.
        if (isFinishing() || currentConversation() == null
                || !conversationId.equals(currentConversation().getConversationId())) {
            return;
        }
        pushMessages(voice);
        currentCard().showMessages(voice, photos);
    }

    @Override
    public WidgetType getWidgetType() {
        return WidgetType.VOICE;
    }

    @Override
    public boolean supportsVoice() {
        return true;
    }
}

/*
 * Stores each incoming message and starts the follow-up work for its content. processReceived
 * removes the sender's pending id, logs analytics under the subclass's source name, then
 * saveMessage writes the message, refreshes user properties and the conversation, and routes it.
 * Audio gets a background download whose outcome comes back as a MediaFilesDownloadedEvent or
 * MediaFilesDownloadFailedEvent through ReceiverEventDispatcher. Attachments go to the shared
 * AttachmentManager, and text goes to MessageDbUpdater. Subclasses supply handle and
 * getReceiverType, call processReceived, and then reuse sendLocalBroadcast and refreshBadge.
 */
package ai.pop.talk.statemachine.receiver;

import ai.pop.talk.app2.TaskRunner;
import ai.pop.talk.conversation2.MessageDbUpdater;
import ai.pop.talk.database.AudioFileManager;
import ai.pop.talk.database.PopDatabaseHelper;
import ai.pop.talk.amplitude.UserPropertiesTracker;
import ai.pop.talk.utils.AnalyticsEvents;
import ai.pop.talk.utils.AttachmentManager;
import ai.pop.talk.utils.MessageHelper;
import ai.pop.talk.utils.TalkUtils;
import logging.core.Logger2;
import com.appscope.prefs.AppContextHolder;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.util.Arrays;

public abstract class BaseMessageReceiver implements ReceiverEvent {

    /**
     * One static AttachmentManager is shared by every receiver instance and by the static download
     * path; it fetches transcripts for audio and processes messages that carry attachments.
     */
    private static final AttachmentManager transcriptHandler = new AttachmentManager();

    /**
     * The returned type's getSourceName is the source label passed to analytics in
     * processReceived.
     */
    public abstract ReceiverType getReceiverType();

    /**
     * The delivered status is sent once the message is saved, as the handling of its publish
     * result reads the stored message; it still goes out if saveMessage throws.
     */
    public void processReceived(ReceiverMessage message) throws Exception {
        Logger2.debug("messageReceived");
        TalkUtils.removePendingId(message.getSenderId());
        AnalyticsEvents.logMessageReceived(message, getReceiverType().getSourceName());
        try {
            saveMessage(message);
        } finally {
            // mark delivered
            MessageHelper.sendReceivedStatus(message, ReceiverMessageState.DELIVERY_ACKNOWLEDGED);
        }
    }

    private void scheduleAudioDownload(ReceiverMessage message) {
        // The download runs on the task runner, so the caller continues at once; the result is
        // reported only as a dispatched event, never returned.
        TaskRunner.runDownloadTask("startAudioDownload", () -> downloadAudio(message));
    }

    /**
     * A null audio file and an exception both dispatch MediaFilesDownloadFailedEvent. If the
     * transcript download throws after the audio was found, the failure event is sent instead of
     * the success event.
     */
    private static void downloadAudio(ReceiverMessage message) {
        try {
            if (AudioFileManager.getInstance().getAudioFile(message) != null) {
                if (message.isTranscriptedMessage()) {
                    transcriptHandler.downloadAttachment(message);
                }
                ReceiverEventDispatcher.dispatch(new MediaFilesDownloadedEvent(), message);
            } else {
                ReceiverEventDispatcher.dispatch(new MediaFilesDownloadFailedEvent(), message);
            }
        } catch (Exception e) {
            Logger2.error(e, "error in startAudioDownload");
            ReceiverEventDispatcher.dispatch(new MediaFilesDownloadFailedEvent(), message);
        }
    }

    private void saveMessage(ReceiverMessage message) throws Exception {
        Logger2.debug("saveMessage");
        PopDatabaseHelper dbHelper = PopDatabaseHelper.getInstance();
        // saveMessages takes a list, so the single message is wrapped in a one-element list.
        dbHelper.saveMessages(Arrays.asList(message));
        UserPropertiesTracker.getInstance().refresh();
        TalkUtils.updateConversationForMessage(dbHelper, message);
        // The checks run in order and only one branch is taken, so an audio message with
        // attachments goes only to the audio path. A message that matches no branch but has a
        // non-null type is left as is; only a null type is reported.
        if (message.isAudioMessage()) {
            scheduleAudioDownload(message);
        } else if (message.hasAttachments()) {
            transcriptHandler.processReceivedMessage(message);
        } else if (message.isTextMessage()) {
            MessageDbUpdater.handleTextMessage(message);
        } else if (message.getType() == null) {
            Logger2.report(new RuntimeException("saveMessage, unknown case"));
        }
    }

    void sendLocalBroadcast(ReceiverMessage message, String key) {
        Intent intent = new Intent("ai.pop.talk.MESSAGE_EVENT_ACTION");
        // The "size" extra holds the unheard count for the message's conversation, read at send
        // time, which in callers comes after processReceived has saved the message.
        intent.putExtra("size", PopDatabaseHelper.getInstance().getUnheardMessageCount(message.getConversationId()));
        intent.putExtra("message", message);
        intent.putExtra("context", key);
        LocalBroadcastManager.getInstance(AppContextHolder.getContext()).sendBroadcast(intent);
    }

    protected void refreshBadge() {
        MessageHelper.updateBadgeCount();
    }

    /**
     * Each constant overrides getSourceName; BaseMessageReceiver passes that string to analytics
     * when a message arrives.
     */
    public enum ReceiverType {

        PUSH_NOTIFICATION {
            @Override
            public String getSourceName() {
                return "PUSH";
            }
        },

        MQTT {
            @Override
            public String getSourceName() {
                return "MQTT";
            }
        },

        HISTORY_RESPONSE {
            @Override
            public String getSourceName() {
                return "HISTORY";
            }
        },

        UN_KNOW {
            @Override
            public String getSourceName() {
                return "UnKnow";
            }
        };

        public abstract String getSourceName();
    }
}

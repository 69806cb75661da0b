/*
 * Records one voice message and turns it into an outgoing message. startRecording creates a
 * message id, may start Bluetooth SCO, prepares the shared VoiceInputManager, records to a file
 * chosen by that id, and publishes status 1 to the conversation's status topic. stopAndGetDuration
 * publishes status 2 and measures elapsed wall-clock time. finishRecording stops the recorder if
 * it is still running, builds and stores a SenderMessage when the duration is positive, emits it
 * on recordingStates, and then always emits on stopEvents. startRecording must run first, because
 * it sets messageId, audioFile and startTime.
 */
package ai.pop.talk.conversation2;

import ai.pop.talk.app2.AppGlobals;
import ai.pop.talk.app2.PreferenceKeys;
import ai.pop.talk.app2.TaskRunner;
import ai.pop.talk.database.AudioFileManager;
import ai.pop.talk.model.Audio.AudioMode;
import ai.pop.talk.model.Conversation;
import ai.pop.talk.model.MessageContext;
import ai.pop.talk.model.MessageProcessingStatus;
import ai.pop.talk.model.StatusMessage;
import ai.pop.talk.statemachine.sender.SenderMessage;
import ai.pop.talk.utils.MessageHelper;
import ai.pop.talk.utils.TimeFormatter;
import ai.pop.talk.utils.UserUtils;
import ai.pop.talk.utils.TalkUtils;
import ai.pop.talk.language.VoiceInputManager;

import android.content.Context;
import android.media.AudioManager;

import java.io.File;

public class VoiceRecordingSession {

    /**
     * Static, so it is shared by all sessions; being a PublishSubject, it does not replay earlier
     * events to late subscribers.
     */
    public static final io.reactivex.subjects.PublishSubject<RecordingReadyEvent> recordingStates = io.reactivex.subjects.PublishSubject.create();
    /**
     * Emits an empty string after every finishRecording, whether or not a message was sent.
     */
    public static final io.reactivex.subjects.PublishSubject<String> stopEvents = io.reactivex.subjects.PublishSubject.create();

    private long startTime;
    private final String speechProvider;
    private final Conversation conversation;
    private String messageId;
    private File audioFile;
    private long duration;
    private VoiceInputManager recorderController = VoiceInputManager.getInstance();

    public VoiceRecordingSession(String conversationId) {
        speechProvider = "Google";
        // Looked up once here; later methods call getConversationId on it, so the cache must
        // already hold this conversation.
        conversation = ConversationCache.getInstance().getConversation(conversationId);
    }

    public void startRecording() {
        messageId = MessageHelper.generateMessageId();

        AudioManager audioManager = (AudioManager) com.appscope.prefs.AppContextHolder.getContext().getSystemService(Context.AUDIO_SERVICE);
        // SCO is started only when the saved audio profile is Bluetooth and SCO is available
        // outside a call.
        if (com.appscope.prefs.AppContextHolder.get(PreferenceKeys.audioProfile).getAudioMode() == AudioMode.BLUETOOTH
                && audioManager.isBluetoothScoAvailableOffCall()) {
            audioManager.startBluetoothSco();
        }

        boolean prepared = recorderController.prepare();
        // The file is chosen before the result of prepare is checked.
        audioFile = AudioFileManager.getInstance().getAudioFileName(messageId);
        if (prepared) {
            boolean started = recorderController.startRecording(audioFile, conversation.getConversationId(),
                    TalkUtils.getLocaleForKey(conversation.getConversationId()), speechProvider);
            if (started) {
                // startTime is set, and status 1 published, only when recording actually started.
                startTime = System.currentTimeMillis();
                publishRecordingStatus(1, conversation.getConversationId());
            } else {
                timber.log.Timber.w("Recording not started");
            }
        }
    }

    public long stopAndGetDuration() {
        // Resetting to 0 makes a failed stop return 0, which sendAudioMessage treats as a failure.
        // For example, a start at 10000 ms and a stop at 13500 ms gives 3500.
        duration = 0;
        long endTime = System.currentTimeMillis();
        // Status 2 is published before the stop result is known, so it goes out even when stopping
        // fails.
        publishRecordingStatus(2, conversation.getConversationId());
        if (recorderController.stopRecording()) {
            duration = endTime - startTime;
        }
        return duration;
    }

    private void publishRecordingStatus(int statusType, String groupId) {
        // Runs on TaskRunner rather than the calling thread; groupId is the conversation id.
        TaskRunner.execute("publishUserRecordingStatus", () -> sendStatusMessage(groupId, statusType));
    }

    private static void sendStatusMessage(String conversationId, int statusType) {
        StatusMessage statusMessage = new StatusMessage(conversationId, UserUtils.getUserId(), statusType,
                TimeFormatter.nowUtcTimestamp(), null, null);
        String statusTopic = "popchat/status/conversation/" + conversationId;
        AppGlobals.getSender().publish(statusMessage, statusTopic);
    }

    private File getAudioFile() {
        return audioFile;
    }

    public boolean isRecording() {
        return recorderController.isRecording();
    }

    public float getRecordingLevel() {
        return recorderController.getAudioLevel();
    }

    public void finishRecording() {
        try {
            // If the recorder has already stopped, the duration stored by the earlier
            // stopAndGetDuration call is reused instead of stopping again.
            long audioMessageDuration = isRecording() ? stopAndGetDuration() : duration;
            timber.log.Timber.v("@@@@ message audioMessageDuration %s ", audioMessageDuration);
            sendAudioMessage(audioMessageDuration);

        } catch (Exception e) {
            // Errors are logged rather than rethrown, so the stop event below still fires.
            timber.log.Timber.w(e);
        }
        stopEvents.onNext("");
    }

    private void sendAudioMessage(long audioMessageDuration) {
        // A duration of 0 or less produces no message, only a logged warning.
        if (audioMessageDuration > 0) {
            String formattedDuration = TimeFormatter.formatDuration(audioMessageDuration);
            SenderMessage message = MessageHelper.createOutgoingMessage(messageId, formattedDuration, conversation, getAudioFile().getAbsolutePath());
            message.setGroup(conversation.isGroup());
            message.setMessageContext(MessageContext.APP);
            checkSilenceAndSend(message);
        } else {
            timber.log.Timber.w(new RuntimeException("Failed to get audioMessageDuration from recorded message"));
        }
    }

    private void checkSilenceAndSend(SenderMessage message) {
        // dispatchMessage runs later through TaskRunner.post, not within this call.
        TaskRunner.post("silent check passed", () -> dispatchMessage(message));
    }

    private void dispatchMessage(SenderMessage message) {
        // The message is handed to MessageDbUpdater before it is marked WAITING and published to
        // subscribers.
        MessageDbUpdater.addSenderMessage(message);
        enqueueMessage(message);
    }

    private void enqueueMessage(SenderMessage message) {
        message.setMessageProcessingStatus(MessageProcessingStatus.WAITING);
        recordingStates.onNext(new RecordingReadyEvent(conversation, message));
    }

    /**
     * Only releases the speech recognizer; no message or stop event is emitted.
     */
    public void discardRecording() {
        recorderController.releaseSpeechRecognizer();
    }

    /**
     * Pairs the conversation with the message that has just been readied; subscribers of
     * recordingStates receive it.
     */
    public class RecordingReadyEvent {
        private final Conversation conversation;
        private final SenderMessage message;

        RecordingReadyEvent(Conversation conversation, SenderMessage message) {
            this.conversation = conversation;
            this.message = message;
        }

        public Conversation getConversation() {
            return conversation;
        }

        public SenderMessage getMessage() {
            return message;
        }
    }
}

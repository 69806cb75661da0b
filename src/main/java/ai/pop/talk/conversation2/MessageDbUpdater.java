/*
 * Pairs message database updates with the notifications that follow them, and resumes sending of
 * locally pending messages. Received messages are announced on receiverMessageSubject once stored
 * or downloaded; sender message updates write the state, and some of them also send a status
 * broadcast through TalkUtils. Most methods catch and log every exception, so a failed database
 * write does not reach the caller. syncHistoryMessages applies acknowledgements from the server's
 * history to local sender messages, and syncDataAsync runs syncData on TaskRunner to restart each
 * pending message at the step its state calls for.
 */
package ai.pop.talk.conversation2;

import ai.pop.talk.app2.TaskRunner;
import ai.pop.talk.database.PopDatabaseHelper;
import ai.pop.talk.model.Message;
import ai.pop.talk.model.MessageProcessingStatus;
import ai.pop.talk.statemachine.receiver.ReceiverMessage;
import ai.pop.talk.statemachine.sender.DeliveredAckHandler;
import ai.pop.talk.statemachine.sender.HeardAckHandler;
import ai.pop.talk.statemachine.sender.SenderMessage;
import ai.pop.talk.statemachine.sender.SenderMessageDispatcher;
import ai.pop.talk.statemachine.sender.SenderMessageState;
import ai.pop.talk.utils.MessageHelper;
import ai.pop.talk.utils.MessageWorkflow;
import ai.pop.talk.utils.PendingMessageTracker;
import ai.pop.talk.utils.TalkUtils;
import ai.pop.talk.utils.json.JsonUtils;

import timber.log.Timber;

import java.util.Arrays;
import java.util.List;

public class MessageDbUpdater {

    /**
     * A PublishSubject only delivers messages emitted after a subscriber joins; earlier ones are
     * not replayed.
     */
    public final static io.reactivex.subjects.PublishSubject<ReceiverMessage> receiverMessageSubject = io.reactivex.subjects.PublishSubject.create();

    public static void updateAudioDownloadSuccess(ReceiverMessage message) {
        try {
            // The message is announced only after its status is stored; if the update throws,
            // subscribers hear nothing.
            PopDatabaseHelper.getInstance().updateMessageStatus(message.getState().getValue(),
                message.getMessageId());
            receiverMessageSubject.onNext(message);
        } catch (Exception e) {
            Timber.i(e, "# updateAudioFileDownloadSuccessMessageInDB");
        }
    }

    /**
     * A received text message has nothing to download: once stored it is announced at once, as
     * audio is after its download and attachments after theirs.
     */
    public static void handleTextMessage(ReceiverMessage message) {
        receiverMessageSubject.onNext(message);
    }

    public static void addSenderMessage(SenderMessage senderMessage) {
        try {
            Timber.v("Attachments %s", senderMessage.getAttachments());
            PopDatabaseHelper popDatabaseHelper = PopDatabaseHelper.getInstance();
            // The message is saved before its conversation is updated, and a failure in either
            // step is only logged.
            popDatabaseHelper.saveMessages(Arrays.asList(new Message[]{senderMessage}));
            TalkUtils.updateConversationForMessage(popDatabaseHelper, senderMessage);
        } catch (Exception e) {
            Timber.i(e, "# addSenderMessageAndConversationToDB");
        }
    }

    public static void updateMessageStatus(int senderMessageState, String messageId) {
        try {
            PopDatabaseHelper.getInstance().updateMessageStatus(senderMessageState, messageId);
        } catch (Exception e) {
            Timber.i(e, "# updateStatusForMessageInDB");
        }
    }

    public static boolean hasMessage(String messageId) {
        boolean hasMessage = false;
        try {

            // A database error is logged and reported as false, the same as a missing message.
            Message messageById = PopDatabaseHelper.getInstance().getMessageById(messageId);
            if (messageById != null) {
                hasMessage = true;
            }
        } catch (Exception e) {
            Timber.i(e, "# updateStatusForMessageInDB");
        }
        return hasMessage;
    }

    // update message status at attachment level
    public static void updateAttachmentStatus(boolean isAttachmentUploaded, String messageId) {
        try {
            PopDatabaseHelper.getInstance().updateAttachmentUploaded( isAttachmentUploaded, messageId);
        } catch (Exception e) {
            Timber.i(e, "# updateAttachmentStatusInDB");
        }
    }



    public static void updateMessageProcessingStatus(SenderMessage message) {
        try {
            PopDatabaseHelper.getInstance().updateMessageStatus(message.getState().getValue(), message.getMessageId());
            // The status is stored in every case, but CANCELED and WAITING messages get no
            // broadcast.
            if (message.getMessageProcessingStatus() != MessageProcessingStatus.CANCELED &&
                    message.getMessageProcessingStatus() != MessageProcessingStatus.WAITING) {
                TalkUtils.sendStatusBroadcast(message);
            }
        } catch (Exception e) {
            Timber.i(e, "# updateStatusForMessageInDB");
        }
    }

    public static void updatePublishedSenderMessage(SenderMessage senderMessage) {
        try {
            // Stores the state and media URL in one call, then always broadcasts.
            PopDatabaseHelper.getInstance().updateMessageStatusAndMediaUrl(senderMessage.getState().getValue(),
                    senderMessage.getMediaUrl(), senderMessage.getMessageId());
            TalkUtils.sendStatusBroadcast(senderMessage);
        } catch (Exception e) {
            Timber.i(e, "# updatePublishedSenderMessageInDBAndRefresh");
        }
    }

    /**
     * Only sent messages are handled. The cloud copy is used only to read the server's state; the
     * handler is dispatched on the local copy, so the local record is the one advanced. Each
     * message has its own try, so one failure does not stop the rest.
     */
    static void syncHistoryMessages(List<Message> messageList) {
        Timber.d("# updateNewMessageToDBFromHistory");
        PopDatabaseHelper popDatabaseHelper = PopDatabaseHelper.getInstance();

        for (Message message : messageList) {

            try {
                if (message.isSent()) {
                    SenderMessage cloudSenderMessage = new SenderMessage(message);
                    Timber.d("cloud sender message: %s", JsonUtils.getGson().toJson(cloudSenderMessage));
                    SenderMessage localSenderMessage = popDatabaseHelper.getSenderMessage(message.getMessageId());
                    Timber.d("local sender message: %s", JsonUtils.getGson().toJson(localSenderMessage));

                    if (cloudSenderMessage.getState() == SenderMessageState.DELIVERED_ACKNOWLEDGED) {
                        SenderMessageDispatcher.dispatch(new DeliveredAckHandler(), localSenderMessage);
                    } else if (cloudSenderMessage.getState() == SenderMessageState.HEARD_ACKNOWLEDGED) {
                        SenderMessageDispatcher.dispatch(new HeardAckHandler(), localSenderMessage);
                    } else {
                        Timber.e(" updateDBWithStatusHistoryMessages, need to handle this case");
                    }
                }
            } catch (Exception e) {
                Timber.i(e, " updateDBWithStatusHistoryMessages");
            }
        }
    }

    /**
     * Shares the class lock with syncData, which already holds it when calling.
     */
    private synchronized static List<Message> loadAllMessages() {
        return PopDatabaseHelper.getInstance().getPendingMessages();
    }

    /**
     * Resumes processing of the locally pending messages that have no type,
     * depending on the state of each sender message.
     */
    private synchronized static void syncData(String source) throws Exception {
        // An exception from any message ends the whole pass; syncDataSafely logs it and the
        // remaining messages wait for the next sync.
        List<Message> pendingMessageList = loadAllMessages();
        Timber.i("************* Sync : syncData : %d, and source %s ", pendingMessageList.size(), source);
        for (Message message : pendingMessageList) {
            if (message.getType() != null) {
                continue;
            }
            SenderMessage senderMessage = new SenderMessage(message);
            // A message the tracker marks as pending or that MessageHelper reports as sent is
            // skipped, so this pass does not process it a second time.
            if (PendingMessageTracker.getInstance().isPending(senderMessage.getMessageId()) ||
                    MessageHelper.isSent(senderMessage.getMessageId())) {
                continue;
            } else if (senderMessage.getState() == SenderMessageState.MEDIA_FILES_UPLOADED) {
                Timber.v("media file is already uploaded, is message is ready to enqueue");
                MessageHelper.sendMessage(senderMessage);
            } else if (senderMessage.isAudioMessage()) {
                MessageWorkflow.uploadAudioFile(senderMessage);
            } else if (senderMessage.hasAttachments()) {
                MessageWorkflow.uploadMediaFiles(senderMessage);
            } else {
                Timber.w(new RuntimeException("syncLocalPendingSentMessages, need to handle for CREATED/MEDIA_FILES_UPLOAD_FAILED"));
            }
        }
    }

    /**
     * The method lock only covers handing the task to TaskRunner; the work is serialized because
     * syncData is static synchronized, so overlapping sync requests run one after another.
     */
    public synchronized static void syncDataAsync(String source) {
        TaskRunner.submit("Sync Data Process", () -> MessageDbUpdater.syncDataSafely(source));
    }

    private static void syncDataSafely(String source) {
        try {
            syncData(source);
        } catch (Exception e) {
            Timber.i(e, "Failed to sync data");
        }
    }

}

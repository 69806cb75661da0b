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

import c.a.a_2;

import java.util.Arrays;
import java.util.List;

/**
 * Static database helpers for messages. Every public method except syncDataAsync catches and logs
 * its own exceptions, so callers never see a failure.
 */
public class MessageDbUpdater {

    /**
     * Receiver messages are pushed here only after their status has been written.
     */
    public final static io.reactivex.g.a_2<ReceiverMessage> receiverMessageSubject = io.reactivex.g.a_2.b();

    public static void updateAudioDownloadSuccess(ReceiverMessage message) {
        try {
            // The status is stored before emitting. If the write throws, nothing is emitted.
            PopDatabaseHelper.getInstance().updateMessageStatus(message.getReceiverState().getValue(),
                message.getMessageId());
            receiverMessageSubject.a_(message);
        } catch (Exception e) {
            a_2.c(e, "# updateAudioFileDownloadSuccessMessageInDB");
        }
    }

    public static void addSenderMessage(SenderMessage senderMessage) {
        try {
            a_2.a("Attachments %s", senderMessage.getAttachments());
            PopDatabaseHelper popDatabaseHelper = PopDatabaseHelper.getInstance();
            // The message is saved before its conversation is updated from it.
            popDatabaseHelper.saveMessages(Arrays.asList(new Message[]{senderMessage}));
            TalkUtils.updateConversationForMessage(popDatabaseHelper, senderMessage);
        } catch (Exception e) {
            a_2.c(e, "# addSenderMessageAndConversationToDB");
        }
    }

    public static void updateMessageStatus(int senderMessageState, String messageId) {
        try {
            PopDatabaseHelper.getInstance().updateMessageStatus(senderMessageState, messageId);
        } catch (Exception e) {
            a_2.c(e, "# updateStatusForMessageInDB");
        }
    }

    /**
     * Returns false both when no message matches and when the lookup throws.
     */
    public static boolean hasMessage(String messageId) {
        boolean hasMessage = false;
        try {

            Message messageById = PopDatabaseHelper.getInstance().getMessageById(messageId);
            if (messageById != null) {
                hasMessage = true;
            }
        } catch (Exception e) {
            a_2.c(e, "# updateStatusForMessageInDB");
        }
        return hasMessage;
    }

    // update message status at attachment level
    public static void updateAttachmentStatus(boolean isAttachmentUploaded, String messageId) {
        try {
            PopDatabaseHelper.getInstance().updateAttachmentUploaded( isAttachmentUploaded, messageId);
        } catch (Exception e) {
            a_2.c(e, "# updateAttachmentStatusInDB");
        }
    }



    public static void updateMessageProcessingStatus(SenderMessage message) {
        try {
            PopDatabaseHelper.getInstance().updateMessageStatus(message.getSenderState().getValue(), message.getMessageId());
            // The status is always stored. The broadcast is skipped for CANCELED and WAITING.
            if (message.getMessageProcessingStatus() != MessageProcessingStatus.CANCELED &&
                    message.getMessageProcessingStatus() != MessageProcessingStatus.WAITING) {
                TalkUtils.sendStatusBroadcast(message);
            }
        } catch (Exception e) {
            a_2.c(e, "# updateStatusForMessageInDB");
        }
    }

    public static void updatePublishedSenderMessage(SenderMessage senderMessage) {
        try {
            // State and media URL are written in one call, and a broadcast follows on every
            // successful write.
            PopDatabaseHelper.getInstance().updateMessageStatusAndMediaUrl(senderMessage.getSenderState().getValue(),
                    senderMessage.getMediaUrl(), senderMessage.getMessageId());
            TalkUtils.sendStatusBroadcast(senderMessage);
        } catch (Exception e) {
            a_2.c(e, "# updatePublishedSenderMessageInDBAndRefresh");
        }
    }

    /**
     * Only sent messages are handled. The cloud copy's state chooses the handler, which then runs
     * on the locally stored copy. Each message has its own try block, so one failure does not stop
     * the rest.
     */
    static void syncHistoryMessages(List<Message> messageList) {
        a_2.b("# updateNewMessageToDBFromHistory");
        PopDatabaseHelper popDatabaseHelper = PopDatabaseHelper.getInstance();

        for (Message message : messageList) {

            try {
                if (message.isSent()) {
                    SenderMessage cloudSenderMessage = new SenderMessage(message);
                    a_2.b("cloud sender message: %s", JsonUtils.getGson().toJson(cloudSenderMessage));
                    SenderMessage localSenderMessage = popDatabaseHelper.getSenderMessage(message.getMessageId());
                    a_2.b("local sender message: %s", JsonUtils.getGson().toJson(localSenderMessage));

                    if (cloudSenderMessage.getSenderState() == SenderMessageState.DELIVERED_ACKNOWLEDGED) {
                        SenderMessageDispatcher.dispatch(new DeliveredAckHandler(), localSenderMessage);
                    } else if (cloudSenderMessage.getSenderState() == SenderMessageState.HEARD_ACKNOWLEDGED) {
                        SenderMessageDispatcher.dispatch(new HeardAckHandler(), localSenderMessage);
                    } else {
                        a_2.e(" updateDBWithStatusHistoryMessages, need to handle this case");
                    }
                }
            } catch (Exception e) {
                a_2.c(e, " updateDBWithStatusHistoryMessages");
            }
        }
    }

    private synchronized static List<Message> loadAllMessages() {
        return PopDatabaseHelper.getInstance().getPendingMessages();
    }

    /**
     * Resumes processing of the locally pending messages that have no type,
     * depending on the state of each sender message.
     */
    private synchronized static void syncData(String source) throws Exception {
        // Lock order: this runs under the class lock, which loadAllMessages also takes.
        List<Message> pendingMessageList = loadAllMessages();
        a_2.c("************* Sync : syncData : %d, and source %s ", pendingMessageList.size(), source);
        for (Message message : pendingMessageList) {
            if (message.getType() != null) {
                continue;
            }
            SenderMessage senderMessage = new SenderMessage(message);
            // Messages that are tracked as pending or are already sent are skipped, so a repeated
            // sync does not send them twice.
            if (PendingMessageTracker.getInstance().isPending(senderMessage.getMessageId()) ||
                    MessageHelper.isSent(senderMessage.getMessageId())) {
                continue;
            } else if (senderMessage.getSenderState() == SenderMessageState.MEDIA_FILES_UPLOADED) {
                a_2.a("media file is already uploaded, is message is ready to enqueue");
                MessageHelper.sendMessage(senderMessage);
            } else if (senderMessage.isAudioMessage()) {
                MessageWorkflow.uploadAudioFile(senderMessage);
            } else if (senderMessage.hasAttachments()) {
                MessageWorkflow.uploadMediaFiles(senderMessage);
            } else {
                a_2.d(new RuntimeException("syncLocalPendingSentMessages, need to handle for CREATED/MEDIA_FILES_UPLOAD_FAILED"));
            }
        }
    }

    /**
     * Only the submit runs under the class lock. Overlapping syncs are serialized because syncData
     * is itself synchronized on the class.
     */
    public synchronized static void syncDataAsync(String source) {
        TaskRunner.submit("Sync Data Process", () -> MessageDbUpdater.syncDataSafely(source));
    }

    private static void syncDataSafely(String source) {
        try {
            syncData(source);
        } catch (Exception e) {
            a_2.c(e, "Failed to sync data");
        }
    }

}

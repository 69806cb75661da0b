/*
 * Turns message events into state-machine transitions. On the receiver side it handles audio
 * download retries and the delivery results of sent acknowledgements. On the sender side it
 * handles audio uploads, attachment uploads and sent confirmations. Both upload paths first claim
 * the message id through MessageHelper.beginUpload, so a second upload of the same id returns
 * false at once, and their failure paths release the id with endUpload. Audio uploads run in a
 * fixed order: record movement data, wait for volume normalization, upload to S3, attach the
 * latest transcript, then dispatch the next send state. Handlers are chosen from the message's
 * current state, so the same failure can give a first-failure event or a retry-failure event.
 */
package ai.pop.talk.utils;

import ai.pop.talk.app2.TaskRunner;
import ai.pop.talk.conversation2.MovementHistory;
import ai.pop.talk.conversation2.VolumeNormalizer;
import ai.pop.talk.database.AudioFileManager;
import ai.pop.talk.database.PopDatabaseHelper;
import ai.pop.talk.language.VoiceInputManager;
import ai.pop.talk.model.Attachments;
import ai.pop.talk.model.MessageContext;
import ai.pop.talk.model.StatusMessage;
import ai.pop.talk.model.TranscriptedData;
import ai.pop.talk.statemachine.receiver.DeliveryAcknowledgeFailedEvent;
import ai.pop.talk.statemachine.receiver.DeliveryAcknowledgeRetryEvent;
import ai.pop.talk.statemachine.receiver.DeliveryAcknowledgedEvent;
import ai.pop.talk.statemachine.receiver.DeliveryRetryFailedEvent;
import ai.pop.talk.statemachine.receiver.HeardAcknowledgeFailedEvent;
import ai.pop.talk.statemachine.receiver.HeardAcknowledgeRetryEvent;
import ai.pop.talk.statemachine.receiver.HeardAcknowledgeRetryFailedEvent;
import ai.pop.talk.statemachine.receiver.HeardAcknowledgedEvent;
import ai.pop.talk.statemachine.receiver.MediaFilesDownloadRetryEvent;
import ai.pop.talk.statemachine.receiver.MediaFilesDownloadRetryFailedEvent;
import ai.pop.talk.statemachine.receiver.ReceiverEvent;
import ai.pop.talk.statemachine.receiver.ReceiverEventDispatcher;
import ai.pop.talk.statemachine.receiver.ReceiverMessage;
import ai.pop.talk.statemachine.receiver.ReceiverMessageState;
import ai.pop.talk.statemachine.sender.ConfirmedMediaUploadedHandler;
import ai.pop.talk.statemachine.sender.MediaUploadFailedHandler;
import ai.pop.talk.statemachine.sender.MediaUploadRetryFailedHandler;
import ai.pop.talk.statemachine.sender.MediaUploadedHandler;
import ai.pop.talk.statemachine.sender.SenderMessage;
import ai.pop.talk.statemachine.sender.SenderMessageDispatcher;
import ai.pop.talk.statemachine.sender.SenderMessageHandler;
import ai.pop.talk.statemachine.sender.SenderMessageState;
import ai.pop.talk.statemachine.sender.SentHandler;
import ai.pop.talk.utils.json.JsonUtils;

import android.text.TextUtils;

import com.amazonaws.mobileconnectors.iot.AWSIotMqttMessageDeliveryCallback;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class MessageWorkflow {

    /**
     * Shared AttachmentManager that builds the transcript attachments during audio uploads.
     */
    private static AttachmentManager uploader = new AttachmentManager();

    /**
     * Dispatches the download retry result for the message; failures are dispatched and rethrown.
     */
    public static void retryAudioDownload(ReceiverMessage message) throws Exception {
        try {
            // A non-null audio file counts as a successful retry, and a null one as a failed
            // retry.
            if (AudioFileManager.getInstance().getAudioFile(message) != null) {
                ReceiverEventDispatcher.dispatch(new MediaFilesDownloadRetryEvent(), message);
            } else {
                ReceiverEventDispatcher.dispatch(new MediaFilesDownloadRetryFailedEvent(), message);
            }

        } catch (Exception e) {
            timber.log.Timber.i(e, "error in retryAudioDownload for");
            // The failure event is dispatched before the exception is rethrown, so the state
            // machine records the failure even when the caller only sees the exception.
            ReceiverEventDispatcher.dispatch(new MediaFilesDownloadRetryFailedEvent(), message);
            throw e;
        }
    }

    /**
     * Only DELIVERY_ACKNOWLEDGED and HEARD_ACKNOWLEDGED statuses are handled, and any other status
     * value is ignored. Each handled status goes to TaskRunner.runQueued under a name that tells
     * the two apart.
     */
    public static void onStatusMessageDelivered(final StatusMessage statusMessage,
            final AWSIotMqttMessageDeliveryCallback.MessageDeliveryStatus status) {
        if(statusMessage.getStatus() == ReceiverMessageState.DELIVERY_ACKNOWLEDGED.getValue()) {
            TaskRunner.runQueued("statusMessageDeliveryCallback, DELIVERY_ACKNOWLEDGED",
                    (() -> handleDeliveredAck(statusMessage, status)));
        } else if(statusMessage.getStatus() == ReceiverMessageState.HEARD_ACKNOWLEDGED.getValue()) {
            TaskRunner.runQueued("statusMessageDeliveryCallback, HEARD_ACKNOWLEDGED",
                    (() -> handleHeardAck(statusMessage, status)));
        }
    }

    private static void handleDeliveredAck(final StatusMessage statusMessage,
            final AWSIotMqttMessageDeliveryCallback.MessageDeliveryStatus status) {
        // The receiver message is reloaded from the database by id, so the event is chosen from
        // its stored state.
        final ReceiverMessage message =
                PopDatabaseHelper.getInstance().getReceiverMessage(statusMessage.getMessageId());
        ReceiverEventDispatcher.dispatch(getDeliveredAckEvent(status, statusMessage, message), message);
    }

    private static void handleHeardAck(final StatusMessage statusMessage,
            final AWSIotMqttMessageDeliveryCallback.MessageDeliveryStatus status) {
        final ReceiverMessage message =
                PopDatabaseHelper.getInstance().getReceiverMessage(statusMessage.getMessageId());
        ReceiverEventDispatcher.dispatch(getHeardAckEvent(status, statusMessage, message), message);
    }

    private static ReceiverEvent getDeliveredAckEvent(
            final AWSIotMqttMessageDeliveryCallback.MessageDeliveryStatus status,
            final StatusMessage statusMessage,
            final ReceiverMessage message) {

        timber.log.Timber.d("# getDeliveredAckReceiverStateEvent %s",
                JsonUtils.getGson().toJson(statusMessage));
        ReceiverEvent event;
        // Fail with a message already in DELIVERY_ACKNOWLEDGE_FAILED gives
        // DeliveryRetryFailedEvent, and Fail otherwise gives DeliveryAcknowledgeFailedEvent. Any
        // other delivery status gives DeliveryAcknowledgeRetryEvent after an earlier failure, and
        // DeliveryAcknowledgedEvent otherwise.
        if (status == AWSIotMqttMessageDeliveryCallback.MessageDeliveryStatus.Fail) {
            event = message.getState() == ReceiverMessageState.DELIVERY_ACKNOWLEDGE_FAILED ?
                    new DeliveryRetryFailedEvent() :
                    new DeliveryAcknowledgeFailedEvent();
        } else {
            event = message.getState() == ReceiverMessageState.DELIVERY_ACKNOWLEDGE_FAILED ?
                new DeliveryAcknowledgeRetryEvent() :
                    new DeliveryAcknowledgedEvent();
        }
        return event;
    }

    /**
     * Picks the receiver event for the delivery result of a heard acknowledgement.
     */
    private static ReceiverEvent getHeardAckEvent(
            final AWSIotMqttMessageDeliveryCallback.MessageDeliveryStatus status,
            final StatusMessage statusMessage,
            final ReceiverMessage message) {

        timber.log.Timber.d("# getHeardAckReceiverStateEvent %s",
                JsonUtils.getGson().toJson(statusMessage));
        // Same table as the delivered case, with HEARD_ACKNOWLEDGE_FAILED as the earlier-failure
        // state. Fail gives HeardAcknowledgeRetryFailedEvent after an earlier failure, else
        // HeardAcknowledgeFailedEvent. Any other status gives HeardAcknowledgeRetryEvent after an
        // earlier failure, else HeardAcknowledgedEvent.
        return status ==
                AWSIotMqttMessageDeliveryCallback.MessageDeliveryStatus.Fail ?
                message.getState() ==
                        ReceiverMessageState.HEARD_ACKNOWLEDGE_FAILED ?
                        new HeardAcknowledgeRetryFailedEvent() :
                        new HeardAcknowledgeFailedEvent() :
                message.getState() ==
                        ReceiverMessageState.HEARD_ACKNOWLEDGE_FAILED ?
                        new HeardAcknowledgeRetryEvent() :
                        new HeardAcknowledgedEvent();
    }

    /**
     * Uploads the audio file of the message, attaches the latest transcript and moves the message
     * to its next send state. Returns false if an upload is already running or the upload fails.
     */
    public static boolean uploadAudioFile(final SenderMessage initialMessage) {

        // Claims the upload slot. A call for an id that is already claimed logs a warning and
        // returns false without changing the message.
        if (!MessageHelper.beginUpload(initialMessage.getMessageId())) {
            timber.log.Timber.w("Audio file upload already in progress for this message %s ",
                    JsonUtils.getGson().toJson(initialMessage));
            return false; // already running
        }
        timber.log.Timber.v("Audio file upload is added to current session");

        // Before the upload, the moved-away context id is stored as the local path, and the number
        // of recent moves from that context is stored as the retry count.
        String movedAwayContextId = MovementHistory.getInstance().getMovedAwayContextId();
        initialMessage.setLocalPath(movedAwayContextId);

        final int numberOfTimesMoved = MovementHistory.getInstance().countRecentMoves(movedAwayContextId);
        initialMessage.setRetryCount(numberOfTimesMoved);

        // Blocks until the media file has been prepared
        prepareUploadSession(initialMessage);

        try {
            // A non-null S3 result counts as uploaded. A null media URL makes the File constructor
            // throw, which lands in the catch below as a failed send.
            if (S3Transfer.uploadAudioMessage(initialMessage,
                    new File(initialMessage.getMediaUrl())) != null) {

                // Latest transcript
                final VoiceInputManager instance = VoiceInputManager.getInstance();
                final String latestTranscript = instance.getTranscript();
                timber.log.Timber.d("@@@ updating with latest transcribed data %s ", latestTranscript);

                // Only a non-empty transcript adds an attachment. The list holds just this one
                // transcript attachment and takes the place of any attachments set on the message
                // before.
                if (!TextUtils.isEmpty(latestTranscript)) {

                    // Updating transcribed data
                    final TranscriptedData data =
                            new TranscriptedData(latestTranscript, TalkUtils.getLocaleTag());

                    final List attachments =
                            Collections.singletonList(
                                    uploader.createTranscriptAttachment(initialMessage, data));

                    // Updating attachment on message
                    initialMessage.setAttachments(new Attachments(attachments));
                    PopDatabaseHelper.getInstance().saveAttachments(attachments);

                    // Progress is reported with the recognizer's confidence and the transcript
                    // length in characters.
                    new AttachmentManager().reportUploadProgress(initialMessage,
                            instance.getConfidence(),
                            latestTranscript.length());
                }

                timber.log.Timber.v("@@@ updated message object %s ", JsonUtils.getGson().toJson(initialMessage));

                // This represents the next state
                SenderMessageDispatcher.dispatch(getSendStateEvent(initialMessage), initialMessage);

                return true;

            } else { // same as catch

                timber.log.Timber.d("# validateAndUploadAudioFileFor, null PutObjectResult from S3");
                // getFailedSendEvent picks a first-failure or retry-failure handler from the
                // message's current state.
                SenderMessageDispatcher.dispatch(getFailedSendEvent(initialMessage), initialMessage);
            }

        } catch (Exception e) {
            timber.log.Timber.i(e, "# validateAndUploadAudioFileFor failed - saving as offline message");
            SenderMessageDispatcher.dispatch(getFailedSendEvent(initialMessage), initialMessage);
        }

        // Both failure paths release the upload slot here, so a later retry can claim it again.
        MessageHelper.endUpload(initialMessage.getMessageId());
        return false;
    }

    /**
     * Prepares the media file and waits up to ten seconds for the result.
     */
    private static void prepareUploadSession(SenderMessage message) {

        // The normalization callback releases this latch of one. await returns on that release or
        // after ten seconds, and the upload goes on in either case.
        final CountDownLatch latch = new CountDownLatch(1);
        VolumeNormalizer.normalize(com.appscope.prefs.AppContextHolder.getContext(),
                message.getMediaUrl(),
                (success -> setUploadReady(message, latch, success)));

        // Will block here
        try {
            latch.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // An interrupt while waiting is only logged; the method returns and the upload
            // continues.
            timber.log.Timber.d(e);
        }
    }

    private static void setUploadReady(SenderMessage message, CountDownLatch latch, boolean success) {
        // The pending-sync flag is set from the normalization result before the latch is released,
        // so the waiting thread sees it once await returns.
        message.withPendingSync(success);
        latch.countDown();
    }

    /**
     * Dispatches the send event on the serial task runner.
     */
    static void sendMessageToCloud(final SenderMessage senderMessage) {
        TaskRunner.runSerial("sendMessageToCloud", () -> sendMessageNow(senderMessage));
    }

    private static void sendMessageNow(SenderMessage senderMessage) {
        // Any exception from the dispatch is logged and swallowed, and no failure event is
        // dispatched here.
        try {
            SenderMessageDispatcher.dispatch(getSendStateEvent(senderMessage), senderMessage);
        } catch (Exception e) {
            timber.log.Timber.i(e, "# sendMessageToCloud failed - saving as offline message");
        }
    }

    /**
     * Send event for the message's current state.
     */
    public static SenderMessageHandler getSendStateEvent(SenderMessage senderMessage) {
        SenderMessageHandler event = null;
        // Only a message in MEDIA_FILES_UPLOAD_FAILED gets MediaUploadedHandler. Every other
        // state, null included, gets ConfirmedMediaUploadedHandler.
        if (senderMessage.getState() == SenderMessageState.MEDIA_FILES_UPLOAD_FAILED) {
            event = new MediaUploadedHandler();
        } else {
            event = new ConfirmedMediaUploadedHandler();
        }
        return event;
    }

    /**
     * Failure event for the message's current state.
     */
    public static SenderMessageHandler getFailedSendEvent(SenderMessage senderMessage) {

        // CREATED and AWAITING_USER_CONFIRMATION count as a first failure and get
        // MediaUploadFailedHandler, while any other state gets MediaUploadRetryFailedHandler. For
        // example, a message already in MEDIA_FILES_UPLOAD_FAILED that fails again gets the
        // retry-failed handler.
        SenderMessageHandler event = senderMessage.getState() != SenderMessageState.AWAITING_USER_CONFIRMATION &&
                senderMessage.getState() != SenderMessageState.CREATED ?
                new MediaUploadRetryFailedHandler() :
                new MediaUploadFailedHandler();
        return event;
    }

    /**
     * Copies the sent fields onto the stored message and moves it to the sent state.
     */
    public static void onMessageSent(SenderMessage message,
            AWSIotMqttMessageDeliveryCallback.MessageDeliveryStatus status) {

        AnalyticsEvents.logSenderMessageEvent("MessageSentSuccessfully", message);
        // The stored sender message is loaded by id and given the fields set on the in-memory
        // message during the send, so the sent state is applied to a record that holds them.
        final SenderMessage senderMessage = PopDatabaseHelper.getInstance().getSenderMessage(message.getMessageId());

        // Sent fields
        senderMessage.setMediaUrl(message.getMediaUrl());
        senderMessage.setMessageType(message.getMessageType());
        senderMessage.setInviteType(message.getInviteType());
        senderMessage.setContactName(message.getContactName());
        senderMessage.setRetryable(message.isRetryable());
        senderMessage.setRecipientKeyValue(message.getRecipientKeyValue());
        senderMessage.setFileKey(message.getFileKey());
        senderMessage.setFlagged(message.isFlagged());
        // A missing context defaults to APP, as in MessageHelper.sendMessage.
        senderMessage.setMessageContext(message.getMessageContext() != null ?
                message.getMessageContext() : MessageContext.APP);

        // Next state
        SenderMessageDispatcher.dispatch(new SentHandler(), senderMessage);
    }

    /**
     * Uploads the attachments of the message and syncs it.
     */
    public static boolean uploadMediaFiles(SenderMessage message) {
        // Same upload guard as uploadAudioFile: an id that is already claimed returns false at
        // once.
        if (!MessageHelper.beginUpload(message.getMessageId())) {
            timber.log.Timber.w("Media file upload already in progress for this message %s ",
                    JsonUtils.getGson().toJson(message));
            return false; // already running
        }
        timber.log.Timber.v("Media file upload is added to current session");

        final AttachmentManager attachmentManager = new AttachmentManager();
        try {

            attachmentManager.uploadAttachments(message); // upload

            // The sync runs only after uploadAttachments returns without throwing.
            TalkUtils.syncSenderMessage(message); // sync
            return true;

        } catch (Exception e) {

            timber.log.Timber.i(e, "Failed to upload attachments");
            // On failure, the failed-send handler for the current state is dispatched and the slot
            // is released before returning false.
            SenderMessageDispatcher.dispatch(getFailedSendEvent(message), message);

            MessageHelper.endUpload(message.getMessageId());
            return false;
        }
    }
}

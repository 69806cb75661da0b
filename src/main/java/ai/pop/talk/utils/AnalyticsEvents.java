/*
 * Builds and sends analytics events through EventBuilder. Each static method creates a fresh
 * builder, sets an event name, adds properties taken from its arguments or from shared state (the
 * audio profile and acquirer info in AppContextHolder, the AppGlobals user id, the conversation
 * cache), and then calls send. Events routed through setAcquirerProperties get acquisition
 * attribution and are sent inside that method, so their callers never call send themselves. Some
 * methods only send when persisted state allows it: a one-time setup-complete flag, a once-per-day
 * phone-state stamp, and a present acquirer record.
 */
package ai.pop.talk.utils;

import ai.pop.talk.amplitude.EventBuilder;
import ai.pop.talk.amplitude.Insights;
import ai.pop.talk.app2.AppGlobals;
import ai.pop.talk.app2.PreferenceKeys;
import ai.pop.talk.conversation2.ConversationCache;
import ai.pop.talk.conversation2.MovementHistory;
import ai.pop.talk.foreground.ApplicationObserver;
import ai.pop.talk.invites.InviteProperties;
import ai.pop.talk.kinesis.CallLogType;
import ai.pop.talk.model.AcquirerInfo;
import ai.pop.talk.model.CallLogCountInfo;
import ai.pop.talk.model.Conversation;
import ai.pop.talk.model.Message;
import ai.pop.talk.model.MessageType;
import ai.pop.talk.model.SendMessageEventProperties;
import ai.pop.talk.statemachine.receiver.ReceiverMessage;
import ai.pop.talk.statemachine.receiver.ReceiverMessageState;
import ai.pop.talk.statemachine.sender.SenderMessage;
import ai.pop.talk.statemachine.sender.SenderMessageState;
import ai.pop.talk.statemachine.sender.SenderMessageType;

import android.provider.Telephony;
import android.text.TextUtils;

import com.appscope.prefs.AppContextHolder;
import com.facebook.common.internal.ImmutableMap;

import logging.core.Logger2;

import java.util.Calendar;
import java.util.Map;

public class AnalyticsEvents {

    private static final Map<MessageValidator.Classification, String> classificationNames = ImmutableMap.of(
            MessageValidator.Classification.SILENT, "silent",
            MessageValidator.Classification.NOT_SILENT, "notSilent",
            MessageValidator.Classification.CORRUPTED, "corrupted");

    /**
     * The event name is built by concatenation, so a status of "Connected" yields
     * "MqttStatus-Connected". The foreground flag is read at the moment of the call.
     */
    public static void logMqttStatus(String connectStatus, Throwable throwable) {
        EventBuilder eventBuilder = new EventBuilder()
                .setEventName("MqttStatus-" + connectStatus)
                .setProperty("Foreground", ApplicationObserver.ForegroundState2.isForeground());
        // A null throwable sends only the status and the foreground flag, with no "Exception" key.
        if (throwable != null) {
            eventBuilder.setProperty("Exception", throwable.getMessage());
        }
        eventBuilder.send();
    }

    /**
     * Every map entry becomes one string property. An empty map sends an event that carries only
     * its name.
     */
    public static void logEventWithProperties(String eventName, Map<String, String> eventProperties) {
        final EventBuilder eventBuilder = new EventBuilder().setEventName(eventName);
        for (Map.Entry<String, String> entry : eventProperties.entrySet()) {
            eventBuilder.setProperty(entry.getKey(), entry.getValue());
        }
        eventBuilder.send();
    }

    public static void logSimpleEvent(String eventName) {
        new EventBuilder().setEventName(eventName).send();
    }

    /**
     * Adds attribution fields chosen by the builder's event name, then sends the event, so the
     * name must be set before the call. With acquirer info present, the channel and acquirer id
     * are always added. For non-"Organic" channels, the origination time and one event-specific
     * duration or install field are also added. Without acquirer info, only "Install" is filled
     * in, as a self-acquired organic install. The event is sent in every branch.
     */
    static void setAcquirerProperties(EventBuilder eventBuilder, String messageTime) {
        AcquirerInfo acquirerInfo = AppContextHolder.get(PreferenceKeys.acquirerInfo);
        if (acquirerInfo != null) {
            String acquirerOriginationTime = acquirerInfo.getAcquirerOriginationTime();
            String acquisitionChannel = acquirerInfo.getAcquirerChannel();
            String acquirerId = acquirerInfo.getAcquirerId();
            // Milliseconds between the origination time and messageTime, computed once. It is then
            // reported under a different field depending on the event: invite-to-setup, viral
            // cycle, invite-to-first-launch, or invite-to-register. Event names not listed here
            // ignore it.
            long viralCycleDuration = TimeFormatter.timestampDiffMillis(messageTime, acquirerOriginationTime);
            eventBuilder.setAcquisitionChannel(acquisitionChannel).setAcquirerId(acquirerId);
            // An "Organic" channel skips both the origination time and the durations. Only
            // "Install" still gets the install date.
            if (!acquisitionChannel.equals("Organic")) {
                eventBuilder.setAcquirerInviteOriginationTime(acquirerOriginationTime);
                if (eventBuilder.getEventName().equals("Setup Complete")) {
                    eventBuilder.setInviteToSetupCompleteDuration(viralCycleDuration);
                } else if (eventBuilder.getEventName().equals("Invite") || eventBuilder.getEventName().equals("InviteSentSuccessfully")) {
                    eventBuilder.setViralCycleDuration(viralCycleDuration);
                } else if (eventBuilder.getEventName().equals("Install")) {
                    // An acquired "Install" records the install type, the stored install date, and
                    // the invite-to-first-launch duration in one chain.
                    eventBuilder.setInstallType("Acquired").setUserInstallDate(AppContextHolder.get(PreferenceKeys.userInstallDate)).setInviteToFirstLaunchDuration(viralCycleDuration);
                } else if (eventBuilder.getEventName().equals("Register")) {
                    eventBuilder.setInstallType("Acquired").setInviteToRegisterDuration(viralCycleDuration);
                }
            } else if (eventBuilder.getEventName().equals("Install")) {
                eventBuilder.setUserInstallDate(AppContextHolder.get(PreferenceKeys.userInstallDate));
            }

        } else {
            // Null acquirer info is expected only before registration, which is why only "Install"
            // is handled here.
            if (eventBuilder.getEventName().equals("Install")) {
                eventBuilder.setInstallType("Organic").setAcquisitionChannel("Organic").setAcquirerId("Self").setUserInstallDate(AppContextHolder.get(PreferenceKeys.userInstallDate));
            } else {
                // The exception is only logged, not thrown. Control falls through, and the event
                // is still sent without attribution.
                Logger2.exception(new RuntimeException("acquirerInfo can't be null post registration"));
            }
        }
        // This is the single send for every attribution path. Callers such as logEventWithSource
        // and logInviteForwarded rely on it and must not send again.
        eventBuilder.send();
    }

    /**
     * Records the invite against the given source id, then asks Insights to refresh the user
     * properties, so the recorded invite can be reflected there.
     */
    public static void trackAndFlush(String sourceID) {
        UserUtils.recordInvite(sourceID);
        Insights.getInstance().updateUserProperties();
    }

    /**
     * The source id becomes the event context, and eventTime drives the attribution durations.
     * Sending happens inside setAcquirerProperties.
     */
    public static void logEventWithSource(String eventName, String eventTime, String sourceID) {
        final EventBuilder eventBuilder = new EventBuilder().setContext(sourceID).setEventName(eventName);
        setAcquirerProperties(eventBuilder, eventTime);
    }

    public static void logMessageHeard(ReceiverMessage message, String context) {
        final EventBuilder eventBuilder = new EventBuilder()
                .setEventName("Message Heard")
                .setMessageId(message.getMessageId())
                .setProperty("conversationID", message.getConversationId())
                .setProperty("context", context)
                .setProperty("currentAudioMode", AppContextHolder.get(PreferenceKeys.audioProfile).getAudioMode().getValue());
        // The current user id doubles as the gesture-detection context. When no user id is set,
        // both gesture properties are omitted.
        String gestureDetectionContextId = AppGlobals.userId;
        if (gestureDetectionContextId != null) {
            eventBuilder.setProperty("gestureDetectionContextId", gestureDetectionContextId);
            final MovementHistory movementHistory = MovementHistory.getInstance();
            // Counts the recent moves that MovementHistory holds for this context and reports them
            // as "gestureCounter".
            int countRecentMoves = movementHistory.countRecentMoves(gestureDetectionContextId);
            eventBuilder.setProperty("gestureCounter", countRecentMoves);
        }
        eventBuilder.send();
    }

    /**
     * Sends "InviteForwardedToCloud" with the invite's type, duration, reason, and hashed sender
     * id, and then records the invite.
     */
    private static void logInviteForwarded(InviteProperties inviteProperties, String conversationId) {
        long durationSeconds = inviteProperties.getDuration();
        String reason = inviteProperties.getReason();
        String invitee = inviteProperties.getSenderNumberHashedId();

        final EventBuilder eventBuilder = new EventBuilder()
                .setType(InviteHelper.getInviteTypeOrDefault(inviteProperties).getValue())
                .setEventName("InviteForwardedToCloud")
                .setMessageDuration(durationSeconds)
                .setReason(reason)
                .setSender(invitee)
                .setInviteIndex(AppContextHolder.get(PreferenceKeys.inviteIndex, 1));
        // The current UTC time stands in as the message time. "InviteForwardedToCloud" matches no
        // named branch, so only the channel, the acquirer id, and, for non-organic channels, the
        // origination time are added.
        setAcquirerProperties(eventBuilder, TimeFormatter.nowUtcTimestamp());
        // Runs after the event is sent, so the invite is recorded against the conversation id and
        // the user properties are refreshed.
        trackAndFlush(conversationId);
    }

    /**
     * The sender id is hashed before it is sent, and the duration is formatted as seconds by
     * TimeFormatter.
     */
    static void logSenderMessageEvent(String eventName, SenderMessage message) {
        new EventBuilder()
                .setEventName(eventName)
                .setMessageId(message.getMessageId())
                .setSender(UserUtils.getHashId(message.getSenderId()))
                .setMessageDuration(TimeFormatter.formatDurationSeconds(message.getDuration()))
                .send();
    }

    public static void logSetupComplete(SenderMessage message) {
        // the flag is cleared so the event is sent only once
        if (AppContextHolder.get(PreferenceKeys.shouldSendSetupCompleteEvent)) {
            AppContextHolder.remove(PreferenceKeys.shouldSendSetupCompleteEvent);
            // The message time is used as the event time, so a non-organic user gets the
            // invite-to-setup duration. No source context is set.
            logEventWithSource("Setup Complete", message.getMessageTime(), null);
        }
    }

    public static void logInviteSent(InviteProperties inviteProperties, String conversationId) {
        // Only INVITE messages are logged. Any other message type is ignored.
        if (inviteProperties.getMessageType() == SenderMessageType.INVITE) {
            logInviteForwarded(inviteProperties, conversationId);
        }
    }

    public static void logPhotosSelected(int numberOfPhotos, String source) {
        new EventBuilder()
                .setEventName("PhotosSelected")
                .setProperty("numberOfPhotos", numberOfPhotos)
                .setSource(source)
                .send();
    }

    public static void logTapOnAttachPhoto() {
        new EventBuilder().setEventName("TapOnAttachPhoto").send();
    }

    /**
     * Sends "MessageReceived" with the message id, conversation, transcript flag, delivery mode,
     * message type, and whether the sender is the user's inviter.
     */
    public static void logMessageReceived(ReceiverMessage message, String deliveryMode) {
        String convId = message.getConversationId();
        final Conversation conversation = ConversationCache.getInstance().getConversation(convId);
        final String label = message.getLabel();
        // A cached conversation answers the inviter question directly. Without one, the message
        // label is hashed and checked against the acquirer, and an empty label counts as not from
        // the inviter.
        final boolean isFromInviter = conversation != null ?
                conversation.isInviterConversation() :
                !TextUtils.isEmpty(label) && UserUtils.isAcquiredBy(UserUtils.getHashId(label));

        new EventBuilder()
                .setEventName("MessageReceived")
                .setProperty("messageId", message.getMessageId())
                .setProperty("conversationID", convId)
                .setProperty("transcriptAttached", message.isTranscriptedMessage())
                .setProperty("fromInviter", isFromInviter)
                .setProperty("deliveryMode", deliveryMode)
                .setProperty("messageType", MessageType.getType(message))
                .send();
    }

    /**
     * Builds "SendMessage" from the prepared properties. The fields are set in several chained
     * groups, and the single send is at the end.
     */
    public static void logSendMessage(SendMessageEventProperties properties) {
        EventBuilder eventBuilder = new EventBuilder().setEventName("SendMessage");

        // Audio takes precedence over attachments. Audio is "textToVoice" when text was used and
        // "audio" otherwise. A message that is neither gets no messageType, and only the
        // "textMessage" flag describes it.
        if (properties.isAudioMessage()) {
            eventBuilder.setMessageType(properties.isUsedText() ? "textToVoice" : "audio");
        } else if (properties.hasAttachments()) {
            eventBuilder
                    .setMessageType("attachment")
                    .setAttachmentType("photo")
                    .setNumberOfAttachments(properties.getAttachmentsSize());
        }

        eventBuilder
                .setMessageId(properties.getMessageId())
                .setProperty("conversationID", properties.getConversationId())
                .setProperty("volumeAmplification", properties.isVolumeAmplification())
                .setProperty("autoResponse", properties.isAutoResponse())
                .setProperty("currentAudioMode", AppContextHolder.get(PreferenceKeys.audioProfile).getAudioMode().getValue())
                .setGroup(properties.isGroup())
                .setContext(properties.getMessageContext().getValue())
                .setProperty("cancelTimeout", RemoteConfigManager.getInstance().getLong("cancel_send_message_time_in_millis"))
                .setMessageDuration(TimeFormatter.formatDurationSeconds(properties.getDuration()))
                .setProperty("invite", properties.getMessageType() == SenderMessageType.INVITE)
                .setProperty("linkerID", properties.getLinkerID())
        ;

        eventBuilder.setProperty("transcriptAttached", properties.isTranscriptAttached());

        final String gestureDetectionContextId = properties.getGestureDetectionContextId();
        // The gesture count and context id are added only together, and only when a context id
        // exists.
        if (gestureDetectionContextId != null) {
            eventBuilder.setProperty("gestureCounter", properties.getGestureCount());
            eventBuilder.setProperty("gestureDetectionContextId", gestureDetectionContextId);
        }

        eventBuilder
                .setProperty("toInviter", properties.toInviter())
                .setProperty("textMessage", properties.isTextMessage())
                .setEventType(properties.getType())
                .setProperty("deliveryMode", properties.getDeliveryMode());

        eventBuilder.send();
    }

    /**
     * Sends "TapOnMessage". Any type other than "audio", compared case-insensitively, is reported
     * as a photo attachment tap with the message's attachment count.
     */
    public static void logTapOnMessage(String messageType, boolean dataDownloaded, Message message) {
        final EventBuilder eventBuilder =
                new EventBuilder()
                .setEventName("TapOnMessage")
                .setMessageType(messageType)
                .setDataDownloaded(dataDownloaded)
                .setGroup(message.isGroup());

        if ("audio".equalsIgnoreCase(messageType)) {
            eventBuilder.send();
        } else {
            eventBuilder.setAttachmentType("photo");
            // The attachment count is the size of the message's attachment item list at the time
            // of the tap.
            eventBuilder.setNumberOfAttachments(message.getAttachments().getItems().size()).send();
        }
    }

    /**
     * The audio profile is read three times, once each for the mode, the output, and the input.
     */
    public static void logTapOnModeSwitcher() {
        new EventBuilder()
                .setEventName("TapOnModeSwitcher")
                .setCurrentAudioMode(AppContextHolder.get(PreferenceKeys.audioProfile).getAudioMode().getValue())
                .setCurrentAudioOut(AppContextHolder.get(PreferenceKeys.audioProfile).getAudioOutputType().getValue())
                .setCurrentAudioIn(AppContextHolder.get(PreferenceKeys.audioProfile).getAudioInputType().getValue())
                .send();
    }

    public static void logRemoteConfigApplied(String version) {
        new EventBuilder()
                .setEventName("RemoteConfigApplied")
                .setProperty("version", version)
                .send();
    }

    /**
     * Sends "CreateGroupTapped" with attribution fields read directly, bypassing
     * setAcquirerProperties.
     */
    public static void logCreateGroupTapped() {
        final AcquirerInfo acquirerInfo = AppContextHolder.get(PreferenceKeys.acquirerInfo);
        if (acquirerInfo != null) {
            String acquirerOriginationTime = acquirerInfo.getAcquirerOriginationTime();
            String acquisitionChannel = acquirerInfo.getAcquirerChannel();
            String acquirerId = acquirerInfo.getAcquirerId();

            new EventBuilder()
                    .setEventName("CreateGroupTapped")
                    .setAcquisitionChannel(acquisitionChannel)
                    .setAcquirerId(acquirerId)
                    .setAcquirerInviteOriginationTime(acquirerOriginationTime)
                    .send();
        }
        else {
            // Without acquirer info, no event is sent and only an error is logged.
            Logger2.error("Acquirer information not available");
        }
    }

    public static void logConversationCreated(int numberOfParticipants) {
        new EventBuilder()
                .setEventName("ConversationCreated")
                .setNumberOfUsers(numberOfParticipants)
                .send();
    }

    public static void logTapOnContact(int fastScrollIndex, String context) {
        EventBuilder eventBuilder = new EventBuilder()
                .setContext(TextUtils.isEmpty(context) ? "Contacts" : context)
                .setEventName("Tap On Contact");
        // -1 means no fast-scroll index, and the index property is then left out.
        if (fastScrollIndex != -1) {
            eventBuilder.setIndex(fastScrollIndex);
        }
        eventBuilder.send();
    }

    public static void logAudioModeChanged() {
        new EventBuilder().setEventName("AudioModeChanged")
                .setNewAudioMode(AppContextHolder.get(PreferenceKeys.audioProfile).getAudioMode().getValue())
                .setReason("manual")
                .send();
    }

    public static void logShowPhotosSelectionScreen() {
        new EventBuilder().setEventName("ShowPhotosSelectionScreen").send();
    }

    public static void logDiscardAttachingPhotos() {
        new EventBuilder().setEventName("DiscardAttachingPhotos").send();
    }

    public static void logTapOnCameraButton() {
        new EventBuilder().setEventName("TapOnCameraButton").send();
    }

    public static void logTapOnPhotoLibrary() {
        new EventBuilder().setEventName("TapOnPhotoLibrary").send();
    }

    public static void logTapOnPhoto(int attachmentsCount, boolean isSelected) {
        new EventBuilder().setEventName("TapOnPhoto")
                .setProperty("attachmentsCount", attachmentsCount)
                .setProperty("selected", isSelected)
                .send();
    }

    public static void logAttachmentsCount(String eventName, int attachmentsCount) {
        new EventBuilder().setEventName(eventName).setProperty("attachmentsCount", attachmentsCount).send();
    }

    public static void logParticipantsCount(String eventName, int participantsCount) {
        // The participant count is sent as a string, unlike the integer counts in the other
        // events.
        new EventBuilder().setEventName(eventName).setProperty("numberOfParticipants", String.valueOf(participantsCount)).send();
    }

    public static void logSetProfileName(boolean autoPickedProfileName) {
        new EventBuilder().setEventName("Set Profile Name").setProperty("AutoPickedProfileName", autoPickedProfileName).send();
    }

    public static void logPlainEvent(String eventName) {
        new EventBuilder().setEventName(eventName).send();
    }

    public static void logEventWithValue(String eventName, String eventValue) {
        new EventBuilder().setEventName(eventName).setContext(eventValue).send();
    }

    public static void logAppTerminate(String lastActivity) {
        // The launch type is always "organic" for this event, together with the last activity's
        // name.
        new EventBuilder().setEventName("App Terminate").setLaunchType("organic").setProperty("activityName", lastActivity).send();
    }

    public static void logConversationScreenShown(String launchType, String conversationId) {
        new EventBuilder()
                .setContext(TextUtils.isEmpty(launchType) ? "unknown" : launchType)
                .setProperty("conversationID", conversationId)
                .setEventName("ConversationScreenShown")
                .send();
    }

    public static void logUnlock() {
        // Reads the package name of the device's default SMS app and sends it next to the app's
        // own default-client check.
        final String defaultSmsAppName = Telephony.Sms.getDefaultSmsPackage(AppGlobals.application);
        new EventBuilder()
                .setEventName("Unlock")
                .setProperty("SMSHandlerApp", defaultSmsAppName)
                .setProperty("isDefaultSMSClient", TalkUtils.isDefaultSmsApp())
                .send();
    }

    public static void logPhoneState(String action) {
        Logger2.debug("### phone state " + action);
        final Calendar now = Calendar.getInstance();
        final Calendar lastTime = AppContextHolder.get(PreferenceKeys.phoneStateEventDate);
        // sent at most once per day
        if (lastTime == null || lastTime.get(Calendar.YEAR) != now.get(Calendar.YEAR)
                || lastTime.get(Calendar.DAY_OF_YEAR) != now.get(Calendar.DAY_OF_YEAR)) {
            // The stamp is written before the event is built, so any later call on the same
            // calendar day is skipped. Comparing YEAR as well keeps day-of-year 40 of one year
            // from matching day 40 of the next.
            AppContextHolder.put(PreferenceKeys.phoneStateEventDate, now);
            new EventBuilder()
                    .setEventName("PhoneState")
                    .setProperty("userAction", action)
                    .setProperty("fcm_id", FcmTokenUpdater.getFcmToken())
                    .setProperty("isDefaultSMSClient", TalkUtils.isDefaultSmsApp())
                    .send();
        }
    }

    public static void logMediaFilesUploadFailed(SenderMessage message) {
        new EventBuilder().setEventName("MediaFilesUploadFailed").setMessageId(message.getMessageId()).send();
    }

    public static void logTutorialDismissed(String message) {
        new EventBuilder().setEventName("TutorialDismissed").setProperty("tutorialType", message).send();
    }

    /**
     * The context id is added only when non-null.
     */
    public static void logGestureDetection(String eventName, String contextId, Boolean hasEnoughSamples, int numSamples) {
        final EventBuilder eventBuilder = new EventBuilder().setEventName(eventName);
        if (contextId != null) {
            eventBuilder.setProperty("gestureDetectionContextId", contextId);
        }
        // hasEnoughSamples is a boxed Boolean, so null omits both it and numSamples. numSamples is
        // never sent on its own.
        if (hasEnoughSamples != null) {
            eventBuilder.setProperty("hasEnoughSamples", hasEnoughSamples);
            eventBuilder.setProperty("numSamples", numSamples);
        }
        eventBuilder.send();
    }

    public static void logSenderStateChanged(String messageId, SenderMessageState previous, SenderMessageState newState) {
        new EventBuilder()
                .setEventName("MessageStateChanged")
                .setMessageId(messageId)
                .setProperty("stateMachineType", "sender")
                .setProperty("previous", previous == null ? "null" : previous.toString())
                .setProperty("new", newState.toString())
                .send();
    }

    public static void logReceiverStateChanged(String messageId, ReceiverMessageState previous, ReceiverMessageState newState) {
        new EventBuilder()
                .setEventName("MessageStateChanged")
                .setMessageId(messageId)
                .setProperty("stateMachineType", "receiver")
                .setProperty("previous", previous == null ? "null" : previous.toString())
                .setProperty("new", newState.toString())
                .send();
    }

    public static void logSmartResponseNotification(String action) {
        new EventBuilder()
                .setEventName("TapOnSmartResponseNotification")
                .setProperty("action", action)
                .send();
    }

    public static void logNamedEvent(String eventName) {
        new EventBuilder().setEventName(eventName).send();
    }

    public static void logMissedCallNotify(String deviceModel) {
        new EventBuilder()
                .setEventName("MissedCallNotify")
                .setProperty("deviceType", deviceModel)
                .send();
    }

    public static void logNotifyInviter(String acquisitionChannel, String acquirerId) {
        EventBuilder eventBuilder = new EventBuilder()
                .setEventName("NotifyInviter")
                .setProperty("acquisitionChannel", acquisitionChannel)
                .setProperty("acquirerId", acquirerId);
        eventBuilder.send();
    }

    public static void logPhoneCallLogChange(int delta, CallLogType type, boolean checkDuplicateCall) {
        EventBuilder eventBuilder = new EventBuilder()
                .setEventName("PhoneCallLogChange")
                .setProperty("lastCallLogId", delta)
                .setProperty("callLogType", type.getName())
                .setProperty("duplicateCall", checkDuplicateCall);
        eventBuilder.send();
    }

    public static void logMissedCallTrigger(boolean addressBook, boolean missedCallsMode, CallLogType callLogType, String receiverNumberToken) {
        new EventBuilder()
                .setEventName("MissedCallTrigger").setProperty("addressBookContact", addressBook)
                .setProperty("popContact", missedCallsMode)
                .setProperty("type", callLogType.getName())
                .setProperty("receiver", receiverNumberToken)
                .send();
    }

    /**
     * Shares the "NotificationShown" name with logSmsNotificationShown. The two are told apart by
     * the "PushNotification" and "SmsNotification" contexts.
     */
    public static void logNotificationShown(String notificationType) {
        new EventBuilder()
                .setEventName("NotificationShown")
                .setEventType(notificationType)
                .setContext("PushNotification")
                .send();
    }

    public static void logSmsNotificationShown(String phone, String notificationType) {
        new EventBuilder()
                .setEventName("NotificationShown")
                .setContext("SmsNotification")
                .setProperty("textId", phone)
                .setProperty("conversationID", notificationType)
                .send();
    }

    public static void logBeginTranscription(String conversationId, String languageId, String voiceRecognitionProvider) {
        new EventBuilder()
                .setEventName("BeginTranscription")
                .setProperty("conversationID", conversationId)
                .setProperty("languageId", languageId)
                .setProperty("provider", voiceRecognitionProvider)
                .send();
    }

    public static void logFinishTranscribeAudio(String conversationId, boolean missingSegment, boolean empty) {
        new EventBuilder()
                .setEventName("FinishTranscribeAudio")
                .setProperty("conversationID", conversationId)
                .setProperty("missingSegment", missingSegment)
                .setProperty("empty", empty)
                .send();
    }

    public static void logAttachTranscript(String conversationId, float confidence, int transcriptLength, String messageId) {
        new EventBuilder()
                .setEventName("AttachTranscript")
                .setProperty("conversationID", conversationId)
                .setProperty("confidence", confidence)
                .setProperty("transcriptLength", transcriptLength)
                .setProperty("messageId", messageId)
                .send();
    }

    public static void logDebugSendInvite(String tokenizedReceiverId, String otherInfo){
        new EventBuilder()
                .setEventName("DebugSendInvite")
                .setProperty("receiverId", AesCipher.sha256Hex(tokenizedReceiverId))
                .setProperty("otherInfo", otherInfo)
                .send();
    }

    /**
     * Sends one snapshot of the suggestion and call/SMS log counters from CallLogCountInfo as
     * separate properties.
     */
    public static void logSuggestedContacts(CallLogCountInfo logCountInfo) {
        new EventBuilder()
                .setEventName("ShowSuggestedContacts")
                .setProperty("suggestedContacts", logCountInfo.getSuggestedContactsSize())
                .setProperty("suggestedContactsWithoutAppRecents", logCountInfo.getSuggestedContactsWithoutAppRecents())
                .setProperty("callLogCount", logCountInfo.getCallLogCount())
                .setProperty("callLogUniqueCount", logCountInfo.getCallLogUniqueCount())
                .setProperty("smsLogCount", logCountInfo.getSmsLogCount())
                .setProperty("smsLogUniqueCount", logCountInfo.getSmsLogUniqueCount())
                .setProperty("totalDeviceContactsCount", logCountInfo.getTotalDeviceContactsCount())
                .send();
    }

    public static void logMissedCallWidgetShown(final String name, final String eventName) {
        new EventBuilder()
                .setEventName("MissedCallWidgetShown")
                .setProperty("receiver", name)
                .setProperty("type", eventName)
                .send();
    }

    public static void logMissedCallWidgetResponse(final String type, String widgetResponseType) {
        new EventBuilder()
                .setEventName("MissedCallWidgetResponse")
                .setProperty("receiver", widgetResponseType)
                .setProperty("type", type)
                .send();
    }

    public static void logWidgetDismiss(final String type) {
        new EventBuilder()
                .setEventName("WidgetDismiss")
                .setProperty("type", type)
                .send();
    }

    public static void logSendAnnouncement() {
        new EventBuilder()
                .setEventName("SendAnnouncement")
                .send();
    }

    public static void logSendQuickText(String conversationId, String languageId) {
        new EventBuilder()
                .setEventName("SendQuickText")
                .setProperty("conversationID", conversationId)
                .setProperty("languageId", languageId)
                .send();
    }

    public static void logNotificationReply(String phone, String type) {
        new EventBuilder()
                .setEventName("NotificationReply")
                .setProperty("textId", phone)
                .setProperty("conversationID", type)
                .send();
    }

    public static void logNotificationMarkAsRead(String phone, String type) {
        new EventBuilder()
                .setEventName("NotificationMarkAsRead")
                .setProperty("textId", phone)
                .setProperty("conversationID", type)
                .send();
    }

    public static void logMainScreenShown(int conversationsCount, int popConversationCount, int transactionalConversationCount, int recentConversationCount) {
        new EventBuilder()
                .setEventName("ShowMainScreen")
                .setProperty("conversationsCount", conversationsCount)
                .setProperty("popConversationsCount", popConversationCount)
                .setProperty("transactionalConversationsCount", transactionalConversationCount)
                .setProperty("recentConversations", recentConversationCount)
                .send();
    }

    public static void logSetPopAsDefaultSMSClient() {
        new EventBuilder()
                .setEventName("SetPopAsDefaultSMSClient")
                .send();
    }

    /**
     * A received voice message is played: whether its audio was already on the device.
     */
    public static void logAudioMetadata(String messageType, boolean dataDownloaded, ReceiverMessage message) {
        // Uses the same "OpenMessage" name as logAttachmentEvent. The two are told apart by
        // messageType and by the fields each sets.
        new EventBuilder()
                .setEventName("OpenMessage")
                .setMessageType(messageType)
                .setMessageId(message.getMessageId())
                .setDataDownloaded(dataDownloaded)
                .setMessageDuration(TimeFormatter.formatDurationSeconds(message.getDuration()))
                .send();
    }

    /**
     * A message's attachments are opened; attachmentType is that of the first one.
     */
    public static void logAttachmentEvent(String messageType, String attachmentType, Message message) {
        new EventBuilder()
                .setEventName("OpenMessage")
                .setMessageType(messageType)
                .setMessageId(message.getMessageId())
                .setAttachmentType(attachmentType)
                .setNumberOfAttachments(message.hasAttachments() ? message.getAttachments().getItems().size() : 0)
                .setSource(message.isSent() ? "sent" : "received")
                .send();
    }
}

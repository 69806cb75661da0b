/*
 * Builds outgoing messages in their first states, turns control messages into display text, and
 * runs the send path of a SenderMessage: it marks invites, fills defaults, logs analytics and
 * hands the message to the app sender. Two static id sets hold shared state. One holds the ids
 * passed to sendMessage and is read by isSent. The other holds the ids with an upload running,
 * which MessageWorkflow claims and releases through beginUpload and endUpload. Status replies for
 * received messages and call-history syncs go to TaskRunner, and the launcher badge count is also
 * set here.
 */
package ai.pop.talk.utils;

import ai.pop.talk.amplitude.UserPropertiesTracker;
import ai.pop.talk.app2.AppGlobals;
import ai.pop.talk.app2.TaskRunner;
import ai.pop.talk.conversation2.ConversationCache;
import ai.pop.talk.conversation2.HistorySync;
import ai.pop.talk.conversation2.MessageDbUpdater;
import ai.pop.talk.database.PopDatabaseHelper;
import ai.pop.talk.invites.InviteType;
import ai.pop.talk.model.ControlMessageType;
import ai.pop.talk.model.Conversation;
import ai.pop.talk.model.DeliveryMode;
import ai.pop.talk.model.Message;
import ai.pop.talk.model.MessageContext;
import ai.pop.talk.model.MessageType;
import ai.pop.talk.model.Participant;
import ai.pop.talk.model.SendMessageEventProperties;
import ai.pop.talk.model.StatusMessage;
import ai.pop.talk.resources.Resources2;
import ai.pop.talk.sms.SmsMessageQuery;
import ai.pop.talk.statemachine.receiver.ReceiverMessage;
import ai.pop.talk.statemachine.receiver.ReceiverMessageState;
import ai.pop.talk.statemachine.sender.SenderMessage;
import ai.pop.talk.statemachine.sender.SenderMessageState;
import ai.pop.talk.statemachine.sender.SenderMessageType;
import ai.pop.talk.utils.json.JsonUtils;

import android.text.TextUtils;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.apache.commons.lang.text.StrSubstitutor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class MessageHelper {

    /** Ids of messages whose upload is in progress */
    private static final Set<String> uploadsInProgress = new HashSet<>();
    /**
     * Ids of every message passed to sendMessage. Each id is added before any check runs, and no
     * method here removes entries.
     */
    private static Set<String> sentMessageIds = new HashSet<>();

    /**
     * Creates a text message in the CREATED state from the current user, with the current UTC
     * time. One fresh UUID fills both of its first two id arguments.
     */
    public static Message createTextMessage(String text, Conversation conversation, String parentId) {
        String timestamp = TimeFormatter.nowUtcTimestamp();
        String messageId = generateMessageId();
        return new Message(
                messageId,
                messageId,
                text,
                timestamp,
                UserUtils.getUserId(),
                parentId,
                SenderMessageState.CREATED.getValue(),
                conversation.getConversationId(),
                null,
                null,
                null,
                AppGlobals.mode);
    }

    /**
     * Same as createTextMessage but with no text and no parent id, giving an empty CREATED message
     * for the conversation.
     */
    public static Message createPlaceholderMessage(Conversation conversation) {
        String timestamp = TimeFormatter.nowUtcTimestamp();
        String messageId = generateMessageId();
        return new Message(
                messageId,
                messageId,
                null,
                timestamp,
                UserUtils.getUserId(),
                null,
                SenderMessageState.CREATED.getValue(),
                conversation.getConversationId(),
                null,
                null,
                null,
                AppGlobals.mode);
    }

    /**
     * Random UUID string, used by every factory here for new message ids.
     */
    public static String generateMessageId() {
        return UUID.randomUUID().toString();
    }

    /**
     * Returns the display text of a control message, chosen by its control type. StrSubstitutor
     * fills each template's ${...} placeholders from the map. Any type not handled, and any
     * exception while building the text, gives the empty string.
     */
    public static String getControlMessageText(Message message) {
        timber.log.Timber.d("getControlMessageToDisplay %s ", JsonUtils.getGson().toJson(message));

        Map map = new HashMap();
        try {
            // System controlText formatter
            if (message.getType() == ControlMessageType.CONVERSATION_CREATED) {
                List<Participant> participants = message.getParticipants();
                List<String> names = new ArrayList<>();
                int total = participants.size();
                for (int i = 0; i < total; i++) {
                    Participant participant = participants.get(i);
                    // The participant with privilege 'o' fills ${created} and is left out of the
                    // member list. If several participants have it, the last one wins.
                    if (participant.getPrivilege() == 'o') {
                        map.put("created", PhoneContactHelper.getDisplayName(participant.getUserId()));
                    } else if (i == total - 1) {
                        names.add(PhoneContactHelper.getDisplayName(participant.getUserId()));
                    } else {
                        names.add(PhoneContactHelper.getDisplayName(participant.getUserId()));
                    }
                }
                // Example: members Ann, Bob and Cy are joined to "Ann, Bob, Cy", which joinWithAnd
                // turns into "Ann, Bob and Cy".
                map.put("members", joinWithAnd(TextUtils.join(", ", names)));
                StrSubstitutor sub =
                        new StrSubstitutor(map);
                String controlText = sub.replace("${created} created group with ${members}");
                return controlText;
            } else if (message.getType() == ControlMessageType.PARTICIPANT_ADDED) {
                List<Participant> participants = message.getParticipants();
                List<String> names = new ArrayList<>();
                int total = participants.size();
                // Here the sender is the one who added the members, and every listed participant
                // counts as a new member.
                map.put("created", PhoneContactHelper.getDisplayName(message.getSenderId()));
                for (int i = 0; i < total; i++) {
                    Participant participant = participants.get(i);
                    names.add(PhoneContactHelper.getDisplayName(participant.getUserId()));
                }
                map.put("members", joinWithAnd(TextUtils.join(", ", names)));
                StrSubstitutor sub =
                        new StrSubstitutor(map);
                String controlText = sub.replace("${created} added ${members} to the group");
                return controlText;
            } else if (message.getType() == ControlMessageType.BULK_INVITE) {
                map.put("senderName", PhoneContactHelper.getDisplayName(message.getSenderId()));
                StrSubstitutor sub =
                        new StrSubstitutor(map);
                String controlText = sub.replace("${senderName} invited you to Pop");
                return controlText;
            } else if (message.getType() == ControlMessageType.INVITEE_REGISTERED) {
                map.put("senderName", PhoneContactHelper.getDisplayName(message.getSenderId()));
                StrSubstitutor sub =
                        new StrSubstitutor(map);
                // The template has no placeholder, so the fixed text is returned as it stands.
                String controlText = sub.replace("Available on Pop");
                return controlText;
            } else if (message.getType() == ControlMessageType.INVITE_FIVE) {
                map.put("senderName", PhoneContactHelper.getDisplayName(message.getSenderId()));
                StrSubstitutor sub =
                        new StrSubstitutor(map);
                String controlText = sub.replace("${senderName} added you as a favorite");
                return controlText;
            }
            else if (message.isInviteeAnnouncementMessage()) {
                return ResourceUtils.getFormattedString(Resources2.Strings.announce_text);
            }
        } catch (Exception ex) {
            timber.log.Timber.w(ex);
        }
        return "";
    }

    /** Replaces the last comma of the joined names with " and". */
    private static String joinWithAnd(String name) {
        // A single name, or an empty join, has no comma and is returned unchanged.
        if (!name.contains(",")) {
            return name;
        }
        StringBuilder b = new StringBuilder(name);
        // Example: "Ann, Bob, Cy" has its last comma at index 8. Replacing that one character with
        // " and" gives "Ann, Bob and Cy".
        b.replace(name.lastIndexOf(","), name.lastIndexOf(",") + 1, " and");
        return b.toString();
    }

    /**
     * Any message with a non-null control type counts as a control message.
     */
    public static boolean isControlMessage(Message message) {
        return message.getType() != null;
    }

    /**
     * Hands dispatchStatus to TaskRunner.run as the task named sendStatusForReceivedMessage.
     */
    public static void sendReceivedStatus(
            final ReceiverMessage receiverMessage, final ReceiverMessageState status) {

        TaskRunner.run("sendStatusForReceivedMessage",
                () -> dispatchStatus(receiverMessage, status));
    }

    private static void dispatchStatus(ReceiverMessage receiverMessage, ReceiverMessageState state) {
        // The current user is the sender of the status, and the status goes to the sender id of
        // the received message.
        StatusMessage statusMessage = buildStatusMessage(receiverMessage, state, UserUtils.getUserId());

        AppGlobals.getSender().sendStatus(statusMessage, receiverMessage.getSenderId());
    }

    /**
     * Copies the conversation, message and parent message ids from the received message and stores
     * the numeric value of the state. The fourth field is left null.
     */
    public static StatusMessage buildStatusMessage(
            ReceiverMessage receiverMessage, ReceiverMessageState status, String senderId) {
        return new StatusMessage(
                receiverMessage.getConversationId(),
                senderId,
                status.getValue(),
                null,
                receiverMessage.getMessageId(),
                receiverMessage.getParentMessageId());
    }

    public static boolean isSent(String messageId) {
        return sentMessageIds.contains(messageId);
    }

    /**
     * Claims the upload slot for a message id. Set.add returns false when the id is already
     * present, so only the first caller gets true until endUpload removes the id.
     */
    static boolean beginUpload(String messageId) {
        return uploadsInProgress.add(messageId);
    }

    static void endUpload(String messageId) {
        uploadsInProgress.remove(messageId);
    }

    /**
     * Prepares the message, reports it to analytics and enqueues it at the sender.
     */
    public static void sendMessage(SenderMessage message) {
        // The conversation must be in ConversationCache. Its received id is then dropped from the
        // pending ids in TalkUtils.
        final Conversation conversation =
                ConversationCache.getInstance().getConversation(message.getConversationId());

        TalkUtils.removePendingId(conversation.getReceivedId());

        // Recorded before the audio check below, so isSent reports true even when that check
        // returns early.
        sentMessageIds.add(message.getMessageId());

        if (message.isAudioMessage()) {

            // Get message attachment path
            final String messageFilePath = TalkUtils.getMessageFilePath((Message) message);
            // Audio messages take their media URL from the stored file path. Without one, the
            // message is logged and never enqueued.
            message.setMediaUrl(messageFilePath);

            if (message.getMediaUrl() == null) {
                timber.log.Timber.i(new RuntimeException(), " MediaUrl is null for message");
                return;
            }
        }

        // Marking message as invite if needed
        markInviteIfNeeded(message);

        // markInviteIfNeeded must run first, since it may set the INVITE type tested here.
        boolean invite =
                message.getMessageType() != null && message.getMessageType() == SenderMessageType.INVITE;

        if (invite) {

            // The invite type comes from the message context, falling back to MESSAGE_INVITE, and
            // is written to the database before the message is enqueued.
            if (message.getMessageContext() != null) {
                message.setInviteType(message.getMessageContext().getInviteType());
            } else {
                message.setInviteType(InviteType.MESSAGE_INVITE); //default case
            }

            PopDatabaseHelper.getInstance().updateInviteType(
                    message.getInviteType().getValue(), message.getMessageId());
        }

        // Defaults to the app context
        message.setMessageContext(message.getMessageContext() != null ?
                message.getMessageContext() : MessageContext.APP);

        final String id = message.getConversationId();

        final Conversation conversation1 = ConversationCache.getInstance().getConversation(id);
        // Invitee announcement messages are sent without a send-message analytics event. The
        // context was defaulted just above, so the event gets APP when the message had no context.
        if(!message.isInviteeAnnouncementMessage()) {
            SendMessageEventProperties properties = new SendMessageEventProperties(
                    message.isRetryable(),
                    message.isFlagged(),
                    message.isAudioMessage(),
                    message.hasAttachments(),
                    message.isGroup(),
                    message.getLocalPath(),
                    message.getRetryCount(),
                    message.hasAttachments() ? message.getAttachments().getItems().size() : 0,
                    message.getMessageContext(),
                    message.getFileKey(),
                    message.getMessageId(),
                    id,
                    message.getDuration(),
                    message.getMessageType(),
                    message.isPendingSync(),
                    message.isTranscriptedMessage(),
                    conversation1.isInviterConversation(),
                    message.isTextMessage(),
                    MessageType.getType(message),
                    DeliveryMode.POP.getDeliveryMode());
            AnalyticsEvents.logSendMessage(properties);
        }
        UserPropertiesTracker.getInstance().refresh();
        // When enqueue returns true, the message moves to SEND_INITIATED and that state is saved.
        // When it returns false, only a warning is logged and the message keeps its current state.
        if(AppGlobals.getSender().enqueue(message)) {
            message.applyState(SenderMessageState.SEND_INITIATED);
            MessageDbUpdater.updateMessageStatus(message.getState().getValue(),
                    message.getMessageId());

        } else {
            timber.log.Timber.w("Message enqueue failed for %s ", JsonUtils.getGson().toJson(message));
        }
    }

    /**
     * Hands the status sync to the serial task runner under the name callHistory. Failures inside
     * the task are logged and not thrown to the caller.
     */
    public static synchronized void saveCallHistory() {

        TaskRunner.runSerial("callHistory", () -> saveHistoryData());
    }

    private static void saveHistoryData() {
        try {
            HistorySync.syncStatuses();
        } catch (Exception e) {
            timber.log.Timber.i(e, "Failed to history data");
        }
    }

    /**
     * Group conversations are never marked. In a one-to-one conversation the message becomes an
     * INVITE when the other participant is not a known user. The type is only ever set here, never
     * cleared.
     */
    private static void markInviteIfNeeded(SenderMessage message) {

        final String id = message.getConversationId();
        final Conversation conversation = ConversationCache.getInstance().getConversation(id);

        if (conversation.isGroup()) {
            return;
        }

        // Marks the message as invite when the other participant is no known user
        final boolean hasUser = UserUtils.hasUser(TalkUtils.getOtherParticipantId(conversation));
        if (!hasUser) {
            message.setMessageType(SenderMessageType.INVITE);
        }
    }

    /**
     * Builds an AWAITING_USER_CONFIRMATION message with the given id, text and local path, and
     * wraps it in a SenderMessage that carries the conversation's group flag.
     */
    public static SenderMessage createOutgoingMessage(String messageId, String localPath, Conversation conversation, String msg) {
        final Message message = buildAwaitingMessage(messageId, msg, conversation, localPath);

        SenderMessage senderMessage = new SenderMessage(message);
        senderMessage.setGroup(conversation.isGroup());

        return senderMessage;
    }

    /**
     * Message awaiting user confirmation, with separately generated ids.
     */
    public static SenderMessage createAwaitingMessage(Conversation conversation, String timestamp) {

        // The message time is taken now. The timestamp argument is passed separately, as the last
        // constructor argument.
        final String timestamp1 = TimeFormatter.nowUtcTimestamp();
        Message message = new Message(
                generateMessageId(),
                generateMessageId(),
                null,
                timestamp1,
                UserUtils.getUserId(),
                null,
                SenderMessageState.AWAITING_USER_CONFIRMATION.getValue(),
                conversation.getConversationId(),
                null,
                null,
                null,
                AppGlobals.mode,
                timestamp);

        SenderMessage senderMessage = new SenderMessage(message);
        senderMessage.setGroup(conversation.isGroup());

        return senderMessage;
    }

    /**
     * Like createTextMessage, but in the AWAITING_USER_CONFIRMATION state and using the caller's
     * id instead of a fresh one.
     */
    private static Message buildAwaitingMessage(
            String messageId, String msg, Conversation conversation, String localPath) {

        String timestamp = TimeFormatter.nowUtcTimestamp();

        return new Message(
                messageId,
                messageId,
                msg,
                timestamp,
                UserUtils.getUserId(),
                localPath,
                SenderMessageState.AWAITING_USER_CONFIRMATION.getValue(),
                conversation.getConversationId(),
                null,
                null,
                null,
                AppGlobals.mode);
    }

    /**
     * An empty outgoing message with a fresh id, no text and no local path.
     */
    public static SenderMessage createMessageFor(final Conversation conversationWith) {

        return createOutgoingMessage(generateMessageId(), null, conversationWith, null);
    }

    /**
     * Sets the launcher badge to the unread message count from the database, plus unread SMS when
     * the app is the default SMS app. For example, 3 unread messages and 2 unread SMS give a badge
     * of 5.
     */
    public static void updateBadgeCount() {
        int unviewedCount = PopDatabaseHelper.getInstance().getUnreadMessageCount();

        // Include unread SMS when this is the default SMS app
        if (TalkUtils.isDefaultSmsApp()) {
            unviewedCount += SmsMessageQuery.countUnread();
        }
        ShortcutBadger.applyCount(com.appscope.prefs.AppContextHolder.getContext(), unviewedCount);
    }
}

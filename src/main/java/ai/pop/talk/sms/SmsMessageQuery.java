package ai.pop.talk.sms;

import ai.pop.talk.conversation2.ConversationCache;
import ai.pop.talk.model.Contact;
import ai.pop.talk.model.Conversation;
import ai.pop.talk.model.PopchatPhoneNumber;
import ai.pop.talk.utils.PhoneContactHelper;
import ai.pop.talk.utils.TimeFormatter;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.Telephony;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.appscope.prefs.AppContextHolder;

import logging.core.Logger2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

// Loads SMS messages from the system SMS provider (the SMS twin of MmsLoader), and counts and marks
// unread ones.
//
// Addresses are stored by the provider as they were sent or received ("+14155550100",
// "4155550100", "(415) 555-0100" ...), so they are matched with PhoneNumberUtils.compare rather
// than in the SQL selection. Writes (marking read) only take effect while this app is the default
// SMS app; otherwise the provider refuses them and they are logged.
@TargetApi(19)
public class SmsMessageQuery {

    public static class Builder {
        private String address = null;
        private SortOrder order = SortOrder.ASCENDING;

        /**
         * Null, the default, matches every address.
         */
        public Builder setAddress(String address) {
            this.address = address;
            return this;
        }

        public Builder setOrder(SortOrder order) {
            this.order = order;
            return this;
        }

        public SmsMessageQuery build() {
            return new SmsMessageQuery(address, order);
        }
    }

    public enum SortOrder { ASCENDING, DESCENDING }

    private static final String[] PROJECTION = {
            Telephony.Sms._ID,
            Telephony.Sms.THREAD_ID,
            Telephony.Sms.ADDRESS,
            Telephony.Sms.BODY,
            Telephony.Sms.DATE,
            Telephony.Sms.TYPE,
            Telephony.Sms.READ
    };

    private static final String UNREAD_INBOX_SELECTION =
            Telephony.Sms.TYPE + " = ? AND " + Telephony.Sms.READ + " = ?";

    /**
     * Number of conversations in the last getConversationSummaries result whose address is not in
     * the address book.
     */
    private static volatile int unknownContactCount = 0;

    private final String address;
    private final SortOrder order;

    private SmsMessageQuery(String address, SortOrder order) {
        this.address = address;
        this.order = order;
    }

    /**
     * Received and sent messages (drafts, outbox and failed ones are left out), in the builder's
     * date order. Empty when the provider cannot be read.
     */
    public List<SmsMessage> getMessages(Context context) {
        List<SmsMessage> result = new ArrayList<>();
        String selection = Telephony.Sms.TYPE + " IN (?, ?)";
        String[] arguments = {
                Integer.toString(Telephony.Sms.MESSAGE_TYPE_INBOX),
                Integer.toString(Telephony.Sms.MESSAGE_TYPE_SENT)
        };
        String sortBy = Telephony.Sms.DATE + " " + (order == SortOrder.DESCENDING ? "DESC" : "ASC");
        try (Cursor cursor = query(context, selection, arguments, sortBy)) {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String messageAddress = cursor.getString(cursor.getColumnIndexOrThrow(Telephony.Sms.ADDRESS));
                    if (TextUtils.isEmpty(messageAddress) || !sameAddress(address, messageAddress)) {
                        continue;
                    }
                    result.add(toSmsMessage(cursor, messageAddress));
                }
            }
        }
        return result;
    }

    /**
     * Unread received messages from every address.
     */
    public static int countUnread() {
        return countUnreadFromAddress(null);
    }

    /**
     * Unread received messages from one address; a null address counts all of them.
     */
    public static int countUnreadFromAddress(String address) {
        return findUnreadIds(AppContextHolder.getContext(), address).size();
    }

    public static void markReadById(Context context, String messageId) {
        if (TextUtils.isEmpty(messageId)) {
            return;
        }
        markRead(context, Collections.singletonList(messageId));
    }

    /**
     * Marks every unread received message from the address read.
     */
    public static void markReadByAddress(Context context, String address) {
        if (TextUtils.isEmpty(address)) {
            return;
        }
        markRead(context, findUnreadIds(context, address));
    }

    /**
     * One conversation per SMS thread, newest message first, leaving out threads with someone
     * already in popConversations. Each one is a local-only conversation (isSmsConversation()) with
     * its newest message as latest message and its unread received messages as unread SMS count.
     * Name and picture come from the address book, else the number is the name. The conversations
     * are ConversationCache's (getOrCreateConversation), so they can be opened by id.
     */
    public static List<Conversation> getConversationSummaries(List<Conversation> popConversations) {
        Context context = AppContextHolder.getContext();
        Set<String> popReceivers = new HashSet<>();
        if (popConversations != null) {
            for (Conversation conversation : popConversations) {
                if (!conversation.isGroup() && conversation.getReceivedId() != null) {
                    popReceivers.add(conversation.getReceivedId());
                }
            }
        }

        // thread id -> newest message, and thread id -> unread received count
        Map<Long, SmsMessage> newestByThread = new LinkedHashMap<>();
        Map<Long, Integer> unreadByThread = new LinkedHashMap<>();
        String selection = Telephony.Sms.TYPE + " IN (?, ?)";
        String[] arguments = {
                Integer.toString(Telephony.Sms.MESSAGE_TYPE_INBOX),
                Integer.toString(Telephony.Sms.MESSAGE_TYPE_SENT)
        };
        try (Cursor cursor = query(context, selection, arguments, Telephony.Sms.DATE + " DESC")) {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String messageAddress = cursor.getString(cursor.getColumnIndexOrThrow(Telephony.Sms.ADDRESS));
                    if (TextUtils.isEmpty(messageAddress)) {
                        continue;
                    }
                    long threadId = cursor.getLong(cursor.getColumnIndexOrThrow(Telephony.Sms.THREAD_ID));
                    if (!newestByThread.containsKey(threadId)) {
                        newestByThread.put(threadId, toSmsMessage(cursor, messageAddress));
                        unreadByThread.put(threadId, 0);
                    }
                    if (isUnreadReceived(cursor)) {
                        unreadByThread.put(threadId, unreadByThread.get(threadId) + 1);
                    }
                }
            }
        }

        List<Conversation> result = new ArrayList<>();
        int unknown = 0;
        for (Map.Entry<Long, SmsMessage> entry : newestByThread.entrySet()) {
            SmsMessage newest = entry.getValue();
            String userId = newest.getReceiverId();
            if (TextUtils.isEmpty(userId) || popReceivers.contains(userId)) {
                continue;
            }
            Contact contact = PhoneContactHelper.getContactByNumber(context, userId);
            String name = contact != null ? contact.getContactName() : userId;
            String image = contact != null ? contact.getContactImage() : null;
            if (contact == null || !contact.isAvailableInAddressBook()) {
                unknown++;
            }
            // The thread's local-only conversation comes from the cache (made there the first time),
            // so the conversation screen can open it by id.
            Conversation conversation = ConversationCache.getInstance()
                    .getOrCreateConversation(userId, name, image, newest.getMessageTime());
            conversation.setMessageTime(newest.getMessageTime());
            conversation.setLatestMessage(newest);
            conversation.setUnreadSmsCount(unreadByThread.get(entry.getKey()));
            result.add(conversation);
        }
        unknownContactCount = unknown;
        return result;
    }

    /**
     * Of the conversations returned by the last getConversationSummaries call, how many have an
     * address that is not in the address book; 0 before the first call.
     */
    public static int getUnknownContactCount() {
        return unknownContactCount;
    }

    private static Cursor query(Context context, String selection, String[] arguments, String sortBy) {
        try {
            return context.getContentResolver().query(Telephony.Sms.CONTENT_URI, PROJECTION,
                    selection, arguments, sortBy);
        } catch (SecurityException e) {
            Logger2.warn(e, "Cannot read the SMS provider");
            return null;
        }
    }

    /**
     * Null wanted matches every address.
     */
    private static boolean sameAddress(String wanted, String address) {
        return wanted == null || wanted.equals(address) || PhoneNumberUtils.compare(wanted, address);
    }

    private static boolean isUnreadReceived(Cursor cursor) {
        return cursor.getInt(cursor.getColumnIndexOrThrow(Telephony.Sms.TYPE)) == Telephony.Sms.MESSAGE_TYPE_INBOX
                && cursor.getInt(cursor.getColumnIndexOrThrow(Telephony.Sms.READ)) == 0;
    }

    private static SmsMessage toSmsMessage(Cursor cursor, String messageAddress) {
        PopchatPhoneNumber phoneNumber = PhoneContactHelper.parsePhoneNumber(messageAddress);
        long timestampMillis = cursor.getLong(cursor.getColumnIndexOrThrow(Telephony.Sms.DATE));
        String body = cursor.getString(cursor.getColumnIndexOrThrow(Telephony.Sms.BODY));
        boolean received = cursor.getInt(cursor.getColumnIndexOrThrow(Telephony.Sms.TYPE)) == Telephony.Sms.MESSAGE_TYPE_INBOX;
        boolean read = cursor.getInt(cursor.getColumnIndexOrThrow(Telephony.Sms.READ)) != 0;
        return new SmsMessage(phoneNumber, timestampMillis, body, received, read);
    }

    private static List<String> findUnreadIds(Context context, String address) {
        List<String> ids = new ArrayList<>();
        String[] arguments = {Integer.toString(Telephony.Sms.MESSAGE_TYPE_INBOX), "0"};
        try (Cursor cursor = query(context, UNREAD_INBOX_SELECTION, arguments, null)) {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String messageAddress = cursor.getString(cursor.getColumnIndexOrThrow(Telephony.Sms.ADDRESS));
                    if (address != null && (TextUtils.isEmpty(messageAddress) || !sameAddress(address, messageAddress))) {
                        continue;
                    }
                    ids.add(cursor.getString(cursor.getColumnIndexOrThrow(Telephony.Sms._ID)));
                }
            }
        }
        return ids;
    }

    /**
     * Sets READ and SEEN on the given message ids, one parameterised update per id.
     */
    private static void markRead(Context context, List<String> messageIds) {
        ContentValues values = new ContentValues();
        values.put(Telephony.Sms.READ, 1);
        values.put(Telephony.Sms.SEEN, 1);
        int updated = 0;
        try {
            for (String messageId : messageIds) {
                updated += context.getContentResolver().update(Telephony.Sms.CONTENT_URI, values,
                        Telephony.Sms._ID + " = ?", new String[]{messageId});
            }
        } catch (SecurityException | IllegalArgumentException e) {
            Logger2.warn(e, "Cannot mark SMS read");
            return;
        }
        Logger2.debug("Marked %d of %d SMS read", updated, messageIds.size());
    }
}

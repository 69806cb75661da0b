/*
 * Keeps every known conversation in memory under two indexes: by conversation id and, for
 * one-to-one conversations, by the other participant's id. The single instance is created eagerly
 * and its constructor fills both indexes from the database, so the first use of the class reads
 * every stored conversation. updateCaches is the one path that writes both maps; it also fills the
 * name and image from the phone's contacts and subscribes to the conversation over MQTT.
 * getOrCreateConversation and updateConversationInBackground both end in updateCaches, and most
 * access methods synchronize on the instance.
 */
package ai.pop.talk.conversation2;

import ai.pop.talk.app2.AppGlobals;
import ai.pop.talk.app2.TaskRunner;
import ai.pop.talk.app2.ValueCallback;
import ai.pop.talk.database.PopDatabaseHelper;
import ai.pop.talk.model.Contact;
import ai.pop.talk.model.Conversation;
import ai.pop.talk.utils.PhoneContactHelper;
import ai.pop.talk.utils.TalkUtils;
import ai.pop.talk.utils.TimeFormatter;
import ai.pop.talk.utils.UserUtils;

import timber.log.Timber;

import com.appscope.prefs.AppContextHolder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ConversationCache {

    private final static ConversationCache instance = new ConversationCache();

    /**
     * Keyed by conversation id; holds group and one-to-one conversations alike.
     */
    private final Map<String, Conversation> conversationMap = new ConcurrentHashMap<>();
    /**
     * Keyed by TalkUtils.getOtherParticipantId; group conversations never enter this map.
     */
    private final Map<String, Conversation> contactConversationMap = new ConcurrentHashMap<>();

    private ConversationCache() {
        loadConversations();
        Timber.i("********** conversationMap size: %s", conversationMap.size());
        Timber.i("********** contavtConvesationMap size: %s", contactConversationMap.size());
    }

    public static synchronized ConversationCache getInstance() {
        return instance;
    }

    /**
     * A new conversation is indexed under TalkUtils.getOtherParticipantId. A later call finds it
     * only if that id equals recipientPhone. The look-up and the create are one step, so callers
     * asking at once for one number get the same conversation.
     */
    public synchronized Conversation getOrCreateConversation(String recipientPhone, String name, String recipientId, String imageUrl) {
        Conversation c = getConversationByContactKey(recipientPhone);
        if (c == null) {
            c = new Conversation(name, recipientId, imageUrl, false, TalkUtils.createParticipants(recipientPhone));
            ConversationCache.getInstance().updateCaches(c);
        }
        return c;
    }

    public synchronized List<Conversation> getAllConversations() {
        // The values are copied into a new list, so sorting never touches the map and callers get
        // a snapshot.
        Collection<Conversation> conversationCollection = conversationMap.values();
        List<Conversation> conversationList = new ArrayList<>();
        conversationList.addAll(conversationCollection);

        try {
            // Sorts by name, ignoring case. If a comparison throws, for example on a null name,
            // the error is only logged and the list is returned with no guaranteed order.
            Collections.sort(conversationList, (o1, o2) -> compareByName(o1, o2));
        } catch (Exception e) {
            Timber.i(e, "getAllConversations");
        }
        return conversationList;
    }

    private static int compareByName(Conversation o1, Conversation o2) {
        return o1.getName().compareToIgnoreCase(o2.getName());
    }

    /**
     * Acts only when TalkUtils.canSendToConversation reports false; otherwise nothing happens and
     * the callback is never called. With doCheck set, the server call also requires
     * UserUtils.isUserInCloud to accept the conversation's received id.
     */
    public void updateConversationInBackground(final Conversation conversation, final boolean doCheck,
                                               ValueCallback<Conversation> popCallback) {
        if (!TalkUtils.canSendToConversation(conversation)) {
            TaskRunner.execute("updatePopConversationInBackground", new Runnable() {
                @Override
                public void run() {
                    if (doCheck) {
                        if (UserUtils.isUserInCloud(conversation.getReceivedId())) {
                            refreshConversation();
                        }
                    } else {
                        refreshConversation();
                    }
                }

                // invoke in its own thread
                private void refreshConversation() {
                    try {

                        // Creates the conversation on the server; a null result, meaning a non-200
                        // reply, ends the refresh without calling back.
                        Conversation newConversation = ConversationApi.createConversation(conversation);
                        if (newConversation == null) {
                            return;
                        }

                        // The server's id and message time are copied onto the caller's object,
                        // which is then re-indexed; a missing server time is replaced by the
                        // current UTC timestamp.
                        conversation.setConversationId(newConversation.getConversationId());
                        conversation.setMessageTime(newConversation.getMessageTime() == null ?
                            TimeFormatter.nowUtcTimestamp() : newConversation.getMessageTime());
                        ConversationCache.getInstance().updateCaches(conversation);
                        if (popCallback != null) {
                            popCallback.execute(conversation);
                        }
                    } catch (IOException ex) {
                    }
                }

            });
        }
    }

    /**
     * ConcurrentHashMap rejects null keys, so a null participant id or conversation id throws here
     * and the catch only logs it. The contact map is written first, so a failure at the id map can
     * leave the conversation indexed by participant only.
     */
    public synchronized void updateCaches(Conversation conversation) {
        try {
            if (!conversation.isGroup()) {

                String recipientPhone = TalkUtils.getOtherParticipantId(conversation);
                // Contact details are applied before indexing, so both maps hold the object with
                // the phone's name and image when a contact matches.
                attachContactInfo(recipientPhone, conversation);
                contactConversationMap.put(recipientPhone, conversation);
            }
            conversationMap.put(conversation.getConversationId(), conversation);
            if (conversation.isSmsConversation()) {
                Timber.v("Do not subscribe for sms conversations");
            } else {
                subscribeToConversation(conversation.getConversationId());
            }
        } catch (Exception e) {
            Timber.d(e, "Error in updateInternalCachesWithNewConversation with conversation");
        }
    }

    private synchronized void attachContactInfo(String recipientPhone, Conversation conversation) {
        Contact contact = PhoneContactHelper.getContactByNumber(AppContextHolder.getContext(), recipientPhone);
        if (contact != null) {
            conversation.setName(contact.getContactName());
            conversation.setImageUrl(contact.getContactImage());
        }
    }

    public synchronized Conversation getConversationByContactKey(String recipientPhone) {
        return contactConversationMap.get(recipientPhone);
    }

    public synchronized boolean hasConversation(String conversationId) {
        return conversationMap.get(conversationId) != null;
    }

    public synchronized Conversation getConversation(String conversationId) {
        return conversationMap.get(conversationId);
    }

    /**
     * Runs from the constructor; each stored conversation passes through updateCaches and so may
     * also be subscribed.
     */
    private synchronized void loadConversations() {
        Timber.i("updateConversations");
        List<Conversation> allConversations = PopDatabaseHelper.getInstance().getConversations();
        for (Conversation c : allConversations) {
            updateCaches(c);
        }
    }

    private void subscribeToConversation(String conversationId) {
        // When the handler is not ready to publish, no subscription is made here and nothing here
        // retries it.
        MqttClient handler = AppGlobals.getSpeechHandler();
        if (handler.isReadyToPublish()) {
            handler.subscribeToConversation(conversationId);
        }
    }
}

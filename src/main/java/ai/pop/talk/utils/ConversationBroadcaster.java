/*
 * Announces within the app, through a local broadcast with action refresh_conversation, that a
 * conversation changed, carrying its id and the received message.
 */
package ai.pop.talk.utils;

import ai.pop.talk.model.Conversation;
import ai.pop.talk.model.Message;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import logging.core.Logger2;

import com.appscope.prefs.AppContextHolder;

public class ConversationBroadcaster {

    public synchronized static void sendConversationRefresh(Conversation conversation, Message receivedMessage) {
        // Without an id, receivers could not tell which conversation to refresh, so nothing is
        // sent.
        if (conversation.getConversationId() == null) {
            Logger2.fatal("UpdateConversationIdNull");
            return;
        }
        Intent intent = new Intent("refresh_conversation");
        intent.putExtra("conversationId", conversation.getConversationId());
        intent.putExtra("receivedMessage", receivedMessage);
        LocalBroadcastManager.getInstance(AppContextHolder.getContext()).sendBroadcast(intent);
    }
}

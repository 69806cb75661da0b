package ai.pop.talk.utils;

import ai.pop.talk.model.Message;

import android.app.Activity;

/**
 * Chat list helpers; the work is done by ChatUiUtils.
 */
public final class ChatUtils {

    private ChatUtils() {
    }

    /**
     * Offers to add the number to the address book.
     */
    public static void showAddContactDialog(Activity activity, String number) {
        ChatUiUtils.showAddContactDialog(activity, number);
    }

    /**
     * One-line preview of a message, with image shortcodes for TextViewWithImages.
     */
    public static String buildMessageText(Message message) {
        return ChatUiUtils.buildMessageText(message);
    }
}

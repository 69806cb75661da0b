package ai.pop.talk.conversation2;

import ai.pop.talk.app2.AppGlobals;
import ai.pop.talk.app2.TaskRunner;

/**
 * Work done each time a conversation screen comes back to the foreground: the MQTT connection is
 * brought back if it dropped (so messages and speaking indicators arrive live), and locally
 * pending outgoing messages are driven on.
 */
public class ConversationResumeHandler {

    private ConversationResumeHandler() {
    }

    /**
     * Returns at once; the work runs in the background.
     */
    public static void onConversationResumed() {
        TaskRunner.runInBackground("conversationResumed", () -> {
            AppGlobals.getSpeechHandler().attemptReconnect();
            MessageDbUpdater.syncDataAsync("ConversationResumed");
        });
    }
}

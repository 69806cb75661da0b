/*
 * Switches a conversation between speaking and idle, and broadcasts a refresh after each change.
 */
package ai.pop.talk.state;

import ai.pop.talk.conversation.SpeakingState;
import ai.pop.talk.model.Conversation;
import ai.pop.talk.utils.ConversationBroadcaster;
import logging.core.Logger2;

public class ConversationStateUpdater {

  public void setSpeaking(Conversation conversation) {
    Logger2.debug("#### updating conversation state to speaking ");
    conversation.setConversationState(SpeakingState.SPEAKING);
    ConversationBroadcaster.sendConversationRefresh(conversation, null);
  }

  public void setIdle(Conversation conversation) {
    Logger2.debug("#### updating conversation state to Idle %s", conversation.getConversationState());
    // Only a speaking conversation becomes idle; a conversation in any other state is left alone,
    // and no refresh is sent.
    if (conversation.getConversationState() == SpeakingState.SPEAKING){
      conversation.setConversationState(SpeakingState.IDLE);
      ConversationBroadcaster.sendConversationRefresh(conversation, null);
    }
  }
}

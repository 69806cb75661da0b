/*
 * A timer task that, when it fires, returns a conversation to idle if it is still speaking.
 */
package ai.pop.talk.state;

import ai.pop.talk.model.Conversation;
import logging.core.Logger2;

import java.util.TimerTask;

public class StateTimeoutTask extends TimerTask {
  private final Conversation conversation;

  public StateTimeoutTask(Conversation conversation) {
    this.conversation = conversation;
  }

  @Override
  public void run() {
    // Cancelling first stops any further runs if the task was scheduled to repeat.
    cancel();
    new ConversationStateUpdater().setIdle(conversation);
    Logger2.debug("### conversation state timeout %s", conversation.getName());
  }
}

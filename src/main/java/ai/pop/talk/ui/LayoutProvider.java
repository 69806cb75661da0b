/*
 * Supplies the layout id that ConversationAdapter uses both as a view type and as a binder key.
 */
package ai.pop.talk.ui;

/**
 * LayoutProvider interface
 */

public interface LayoutProvider {

    int getItemLayoutId(ConversationAdapter adapter);
}

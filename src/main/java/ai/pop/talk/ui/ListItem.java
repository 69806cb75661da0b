/*
 * Wraps a target object together with the layout id and sticky flag that ConversationAdapter uses
 * to pick a view type and to find and cache a binder. The factory methods build conversation
 * items. The recent-list factory leaves out conversations whose received id is among the pending
 * ids. Two items are equal by conversation id when both targets are conversations.
 */
package ai.pop.talk.ui;

import ai.pop.talk.R;
import ai.pop.talk.model.Conversation;
import ai.pop.talk.utils.TalkUtils;

import java.util.ArrayList;
import java.util.List;

public class ListItem<T> implements Displayable, LayoutProvider {

    private final int itemLayoutId;
    private final boolean shouldSticky;
    private final T target;

    /**
     * Resolved lazily by provideViewBinder and then kept for as long as the item lives.
     */
    private ViewBinder viewBinder;

    protected ListItem(int itemLayoutId, boolean shouldSticky, T target) {
        this.itemLayoutId = itemLayoutId;
        this.shouldSticky = shouldSticky;
        this.target = target;
    }

    // An item without a target stands for itself.
    @SuppressWarnings("unchecked")
    public T getTarget() {
        return this.target == null ? (T) this : this.target;
    }

    public final ViewBinder provideViewBinder(ConversationAdapter adapter,
                                              android.support.v4.util.SparseArrayCompat<? extends ViewBinder> binders,
                                              int position) {
        // If the registry has no binder for this layout id yet, the field stays null and the
        // lookup repeats on the next call. Once a binder is found, later changes to the registry
        // do not reach this item.
        if (this.viewBinder == null) {
            this.viewBinder = binders.get(this.getItemLayoutId(adapter));
        }
        return viewBinder;
    }

    public boolean shouldSticky() {
        return this.shouldSticky;
    }

    @Override
    public int getItemLayoutId(ConversationAdapter adapter) {
        return this.itemLayoutId;
    }

    public static ListItem<Conversation> createConversation(Conversation conversation) {
        // Uses the single-contact layout, unlike the all_conversation_item layout used by the
        // recent list.
        return new ListItem<>(R.layout.single_contact_view, false, conversation);
    }

    public static List<ListItem<Conversation>> createRecentConversationList(List<Conversation>
                                                                                    conversations) {
        List<ListItem<Conversation>> list = new ArrayList<>();
        ArrayList<String> pendingIds = TalkUtils.getPendingIds();
        for (Conversation conv : conversations) {
            if (pendingIds.contains(conv.getReceivedId()))
                continue;
            list.add(new ListItem<>(R.layout.all_conversation_item, false, conv));
        }
        return list;
    }

    @Override
    public boolean equals(Object obj) {
        T oItem = this.getTarget();
        ListItem item = (ListItem) obj;
        if (oItem instanceof Conversation && item.getTarget() != null
         && item.getTarget() instanceof Conversation) {
            Conversation oEntry = (Conversation) this.getTarget();
            Conversation entry = (Conversation) item.getTarget();
            return entry.getConversationId().equals(oEntry.getConversationId());
        }
        // Falls back to Object equality when either target is not a Conversation.
        return super.equals(obj);
    }
}

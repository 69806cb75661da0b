/*
 * Shows ListItems in a RecyclerView, using each item's layout id both as its view type and as the
 * key into a registry of binders. Binders must be added with registerBinder before items are
 * shown. onCreateViewHolder inflates the registered binder's layout for a view type, and
 * onBindViewHolder asks the item for its binder and passes it the host activity and binding
 * context. Filtering swaps the items list through ConversationFilter. The position-based actions
 * read the Conversation behind an item to remove it, open it or show its profile image.
 */
package ai.pop.talk.ui;

import ai.pop.talk.fragments.ProfileImageDialog;
import ai.pop.talk.model.Conversation;
import ai.pop.talk.utils.AnalyticsEvents;
import ai.pop.talk.utils.AppNavigator;
import ai.pop.talk.utils.TalkUtils;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;
import java.util.List;

 public class ConversationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {

    /**
     * Package-visible so ConversationFilter can replace it with filtered results. The constructor
     * adds the caller's items into this list rather than keeping the caller's list.
     */
    List<ListItem> items = new ArrayList<>();
    private ConversationFilter filter;
    /**
     * Binders keyed by layout id. The initial capacity reads poolSize, which already holds 10,
     * because static fields are set before any instance is built.
     */
    private final android.support.v4.util.SparseArrayCompat<AbstractViewBinder> viewBinders = new android.support.v4.util.SparseArrayCompat<>(poolSize);
    private static int poolSize = 10;

    private final FragmentActivity host;
    private final BindingContext bindingContext;

    public ConversationAdapter(List<? extends ListItem> conversationsItems,
                               FragmentActivity host, BindingContext bindingContext) {
        this.items.addAll(conversationsItems);
        this.host = host;
        this.bindingContext = bindingContext;
    }

    @Override
    public int getItemViewType(int position) {
        // The layout id returned here reaches onCreateViewHolder as viewType.
        return this.items.get(position).getItemLayoutId(this);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        AbstractViewBinder viewBinder = this.getViewBinder(viewType);
        // Inflates without attaching (false), since RecyclerView attaches the view itself. A view
        // type with no registered binder gives a null binder here, so registerBinder must come
        // first.
        return viewBinder.createViewHolder(
                LayoutInflater.from(parent.getContext()).inflate(viewBinder.getItemLayoutId(this), parent, false));
    }

    AbstractViewBinder getViewBinder(int layoutId) {
        return this.viewBinders.get(layoutId);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ListItem listItem = this.items.get(position);
        // The item caches the binder it resolves on first use, so later binds for that item skip
        // the registry.
        listItem.provideViewBinder(this, this.viewBinders, position)
                .bind(this, holder, position, listItem, this.host, this.bindingContext);
    }

    @Override
    public int getItemCount() {
        // The null guard matters because the filter can replace items with its result values.
        return this.items == null ? 0 : this.items.size();
    }

    public void addItems(List<? extends ListItem> items) {
        if (items == null) {
            return;
        }
        int oldSize = this.items.size();
        this.items.addAll(items);
        // Example: 5 existing items plus 3 new ones notify an insert of 3 items starting at
        // position 5, which covers positions 5 to 7.
        notifyItemRangeInserted(oldSize, items.size());
    }

    public ConversationAdapter registerBinder(AbstractViewBinder viewBinder) {
        // A second binder with the same layout id replaces the first. The method returns this so
        // that registrations can be chained.
        this.viewBinders.put(viewBinder.getItemLayoutId(this), viewBinder);
        return this;
    }

    @Override
    public Filter getFilter() {
        // Created once and then kept. It holds the list that items refers to at this first call,
        // and later queries search that list even after items has been replaced.
        if (filter == null)
            filter = new ConversationFilter(items, this);
        return filter;
    }

    public String getReceivedId(int position) {
        ListItem listItem = this.items.get(position);
        // Returns null for items whose target is not a Conversation.
        if (listItem.getTarget() instanceof Conversation)
            return ((Conversation) this.items.get(position).getTarget()).getReceivedId();
        return null;
    }

    // removes the item when its conversation is among the pending ids
    public void removeConversation(int position) {
        if (this.items.get(position).getTarget() instanceof Conversation) {
            String receivedId = ((Conversation)
                    this.items.get(position).getTarget()).getReceivedId();
            ArrayList<String> pendingIds = TalkUtils.getPendingIds();
            if (pendingIds.contains(receivedId)) {
                this.items.remove(position);
                // Notifying only the removed position lets RecyclerView animate the removal and
                // shift later positions down by one.
                notifyItemRemoved(position);
            }
        }
    }

    public void openConversation(int position) {
        if (this.items.get(position).getTarget() instanceof Conversation) {
            Conversation conversation = (Conversation) this.items.get(position).getTarget();
            // Logs the tap with its position before navigating. Items whose target is not a
            // Conversation are ignored.
            AnalyticsEvents.logTapOnContact(position , "Recents");
            AppNavigator.openConversation(conversation, this.host, "Recents");
        }
    }

    public void showProfileImage(int position) {
        ListItem listItem = this.items.get(position);
        if (listItem == null ) {
            return;
        }
        if (listItem.getTarget() instanceof Conversation) {
            Conversation conversation = (Conversation) listItem.getTarget();
            // Opens the profile image dialog only for Conversation targets.
            ProfileImageDialog.newInstance(conversation, "profileContactsContext")
                    .show(this.host.getSupportFragmentManager(), "ProfileImageFragment");
        }
    }

}

/*
 * Filters the conversation list for ConversationAdapter. performFiltering builds a result from the
 * items list it was given, and publishResults installs that result as the adapter's items and
 * redraws. An empty or null query returns the full list. Any other query keeps the matching
 * conversations and rebuilds them as recent-conversation items.
 */
package ai.pop.talk.ui;

import ai.pop.talk.model.Conversation;
import ai.pop.talk.utils.TalkUtils;

import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;

public class ConversationFilter extends Filter {

    private ConversationAdapter adapter;
    /**
     * The list searched on each query. publishResults replaces the adapter's list but never this
     * one.
     */
    private List<ListItem> items;

    ConversationFilter(List<ListItem> items, ConversationAdapter adapter) {
        super();
        this.adapter = adapter;
        this.items = items;
    }

    @Override
    protected FilterResults performFiltering(CharSequence charSequence) {

        FilterResults results = new FilterResults();
        // We implement here the filter logic
        if (charSequence == null || charSequence.length() <= 0) {
            // No filter implemented we return all the list
            results.count = items.size();
            // Returns this same list object, so publishing it puts the original unfiltered list
            // back into the adapter.
            results.values = items;
        } else {
            // We perform filtering operation
            String query = charSequence.toString().toUpperCase();
            Conversation conversation = null;
            ArrayList<Conversation> conversationArrayList = new ArrayList<>();

            for (int i = 0; i < items.size(); i++) {
                Object object = items.get(i).getTarget();
                if (object != null && object instanceof Conversation) {
                    conversation = (Conversation) items.get(i).getTarget();
                    if (conversation != null) {
                        String otherParticipantId = TalkUtils.getOtherParticipantId(conversation);
                        // Names match regardless of case because both sides are upper-cased; for
                        // example, query "an" becomes "AN" and matches the name "Dana". The
                        // participant id is tested against the upper-cased query as it is.
                        if ((conversation.getName() != null && conversation.getName().toUpperCase().contains(query)) ||
                                otherParticipantId.contains(query)) {
                            conversationArrayList.add(conversation);
                        }
                    }
                }
            }
            results.count = conversationArrayList.size();
            // Rebuilding skips conversations whose received id is pending and gives each match the
            // all_conversation_item layout.
            results.values = ListItem.createRecentConversationList(conversationArrayList);
        }
        return results;
    }

    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
        // Now we have to inform the adapter about the new list filtered
        adapter.items = (List<ListItem>) results.values;
        // A full refresh, because the new list can differ from the old one at any position.
        adapter.notifyDataSetChanged();
    }
}

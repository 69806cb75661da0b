/*
 * Filters a list of selectable contacts by a case-insensitive substring match on name or number,
 * and hands the matches to a listener. Android's Filter calls performFiltering off the UI thread
 * and then publishResults on it, so the listener receives the list on the UI thread. The list held
 * here is only read, never modified.
 */
package ai.pop.talk.groups.adapters;

import ai.pop.talk.groups.models.SelectableContactItem;

import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;

public class ContactFilter extends Filter {

    private FilterResultsListener resultsListener;
    /**
     * The full list that every search runs against. It is kept by reference, so later changes to
     * it show up in the next search.
     */
    private List<SelectableContactItem> contacts;

    public void setResultsListener(FilterResultsListener resultsListener) {
        this.resultsListener = resultsListener;
    }

    public ContactFilter(List<SelectableContactItem> contacts) {
        this.contacts = contacts;
    }

    /**
     * Both the query and each field are upper-cased before contains, so "ann" matches "Joanne". A
     * match on name or on number is enough, because && binds before ||, and a null field just
     * fails its own side. A null or empty query returns this same list rather than a copy, which
     * restores the unfiltered view.
     */
    @Override
    protected FilterResults performFiltering(CharSequence searchText) {
        FilterResults results = new FilterResults();
        if (searchText != null && searchText.length() > 0) {
            searchText = searchText.toString().toUpperCase();
            ArrayList<SelectableContactItem> filterList = new ArrayList<>();
            for (int i = 0; i < contacts.size(); i++) {
                SelectableContactItem contact = contacts.get(i);
                if (contact.getContactName() != null &&
                        contact.getContactName().toUpperCase().contains(searchText) ||
                        contact.getContactNumber() != null &&
                                contact.getContactNumber().toUpperCase().contains(searchText)) {
                    filterList.add(contact);
                }
            }
            results.count = filterList.size();
            results.values = filterList;
        } else {
            results.count = contacts.size();
            results.values = contacts;
        }
        return results;
    }

    /**
     * Without a listener the results are dropped. The cast holds because performFiltering only
     * stores lists of SelectableContactItem in values.
     */
    @Override
    protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
        if (resultsListener != null) {
            resultsListener.onResultsPublished((List<SelectableContactItem>)
                    filterResults.values);
        }
    }

    public interface FilterResultsListener {
        void onResultsPublished(List<SelectableContactItem> values);
    }
}

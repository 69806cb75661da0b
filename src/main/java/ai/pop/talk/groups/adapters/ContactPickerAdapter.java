/*
 * Shows contacts in a RecyclerView for picking, wrapping each one as an unselected
 * SelectableContactItem, and renders a special row first when the first item's name matches the
 * new-group string. Row taps from SelectableContactViewHolder come back through this adapter's
 * GroupContactSelectionListener methods and are passed on to the listener given at construction.
 * Searching goes through a ContactFilter built on the full list. Its results replace the displayed
 * contacts field, so positions used by callers refer to the filtered list while the filter keeps
 * searching the full one.
 */
package ai.pop.talk.groups.adapters;

import ai.pop.talk.R;
import ai.pop.talk.groups.models.SelectableContactItem;
import ai.pop.talk.groups.ui.GroupContactPickerHolder;
import ai.pop.talk.groups.ui.SelectableContactViewHolder;
import ai.pop.talk.listeners.GroupContactSelectionListener;
import ai.pop.talk.model.Contact;
import ai.pop.talk.utils.ResourceUtils;

import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;
import java.util.List;

public class ContactPickerAdapter extends RecyclerView.Adapter implements
        ContactFilter.FilterResultsListener, GroupContactSelectionListener, Filterable {

    private ContactFilter filter;

    /**
     * View type codes returned by getItemViewType and switched on in onCreateViewHolder and
     * onBindViewHolder; they must stay distinct.
     */
    private final int newGroupViewType = 1;
    private final int contactViewType = 2;

    private GroupContactSelectionListener selectionListener;

    /**
     * The list currently shown. It is public so the hosting fragment can look up and update rows
     * by position, and it is replaced by each filter result.
     */
    public List<SelectableContactItem> contacts;

    /**
     * Despite its name this holds the activity. Contact rows get its support fragment manager at
     * bind time, and the new-group row gets the activity itself.
     */
    private FragmentActivity fragmentManager;

    /**
     * Each Contact is copied into a new SelectableContactItem with selected set to false, so
     * selection flags live only in this adapter's items.
     */
    public ContactPickerAdapter(GroupContactSelectionListener selectionListener, List<Contact> contacts,
                                FragmentActivity supportFragmentManager) {
        this.selectionListener = selectionListener;
        this.contacts = new ArrayList<>();
        this.fragmentManager = supportFragmentManager;
        for (int i = 0; i < contacts.size(); i++) {
            this.contacts.add(new SelectableContactItem(contacts.get(i),
                    false));
        }
    }

    /**
     * Other view types fall through to null; getItemViewType only produces the two codes handled
     * here.
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        switch (i) {
            case newGroupViewType:
                return new GroupContactPickerHolder(LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.new_group_contact_picker_item,
                                viewGroup,
                                false),
                        fragmentManager);
            case contactViewType:
                return new SelectableContactViewHolder(LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.contact_picker_item,
                                viewGroup,
                                false),
                        this);
        }
        return null;
    }

    /**
     * The new-group row needs no binding. Contact rows bind the item at the same position of the
     * list currently shown.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int i) {
        int viewType = getItemViewType(i);
        switch (viewType) {
            case newGroupViewType:
                break;
            case contactViewType:
                ((SelectableContactViewHolder) viewHolder).bind(contacts.get(i), fragmentManager.getSupportFragmentManager());
                break;
        }
    }

    /**
     * Only position 0 can be the new-group row, and only if its name equals the localized
     * new-group string ignoring case. After a search, the first match is checked the same way.
     */
    @Override
    public int getItemViewType(int position) {
        Contact contact = contacts.get(position);
        if (position == 0 && contact.getContactName()
                .equalsIgnoreCase(ResourceUtils.getFormattedString(R.string.new_group))) {
            return newGroupViewType;
        }
        return contactViewType;
    }

    @Override
    public int getItemCount() {
        return contacts.size();
    }

    public List<SelectableContactItem> getContacts() {
        return contacts;
    }

    @Override
    public void onContactSelected(SelectableContactViewHolder holder, SelectableContactItem contact) {
        selectionListener.onContactSelected(holder, contact);
    }

    @Override
    public void onSelectAllChanged(SelectableContactViewHolder holder, boolean isSelected) {
        selectionListener.onSelectAllChanged(holder, isSelected);
    }

    /**
     * Created once on first use with the list shown at that moment. Later searches therefore keep
     * running over that full list even after contacts has been replaced by a filtered one.
     */
    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new ContactFilter(contacts);
            filter.setResultsListener(this);
        }
        return filter;
    }

    /**
     * Replaces the shown list with the filter's result and redraws everything. An empty query
     * hands back the original list, which brings back all rows.
     */
    @Override
    public void onResultsPublished(List<SelectableContactItem> values) {
        contacts = values;
        notifyDataSetChanged();
    }
}

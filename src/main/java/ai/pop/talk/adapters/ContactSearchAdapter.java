/*
 * Shows contacts as RecyclerView rows and narrows them with a text query. The list passed to the
 * constructor is the one displayed, and filter rewrites it in place. A copy taken at construction
 * keeps the full set that every filter starts from. Tapping a row logs the tap and opens that
 * contact, both tagged "SearchContacts".
 */
package ai.pop.talk.adapters;

import ai.pop.talk.R;
import ai.pop.talk.conversation2.ProfileImageLoader;
import ai.pop.talk.model.Contact;
import ai.pop.talk.ui.CircleImageView;
import ai.pop.talk.utils.AnalyticsEvents;
import ai.pop.talk.utils.AppNavigator;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Contact search result adapter.
 */
public class ContactSearchAdapter extends RecyclerView.Adapter<ContactSearchAdapter.SearchContactViewHolder> {
    /**
     * This is the caller's own list, not a copy, so the caller sees every change filter makes to
     * it.
     */
    private final List<Contact> contacts;
    /**
     * Snapshot of the contacts at construction time; later changes to the caller's list do not
     * reach it.
     */
    private final List<Contact> allContacts;
    private final android.support.v4.app.FragmentActivity context;

    public ContactSearchAdapter(List<Contact> contacts_, android.support.v4.app.FragmentActivity ctx) {
        contacts = contacts_;
        context = ctx;
        allContacts = new ArrayList<>();
        allContacts.addAll(contacts_);
    }

    @Override
    public SearchContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view =
            LayoutInflater.from(context).inflate(R.layout.single_contact_view, parent, false);

        SearchContactViewHolder holder = new SearchContactViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(SearchContactViewHolder holder, int position) {
        final Contact contact = contacts.get(position);
        holder.contactName.setText(contact.getContactName());
        // The number line is hidden when the name is made only of digits, because the name then
        // already shows a number. A null name does not count as digits-only, so the number is
        // shown.
        if (contact.getContactName() == null || !TextUtils.isDigitsOnly(contact.getContactName())) {
            holder.contactNumber.setText(contact.getContactNumber());
            holder.contactNumber.setVisibility(View.VISIBLE);
        } else {
            holder.contactNumber.setVisibility(View.GONE);
        }
        ProfileImageLoader.getInstance()
            .loadProfileImage(holder.contactImage, contact.getContactImage(), false,
                contact.getContactName(), CircleImageView.Size.SMALL.getSizeDp(), true);

        // position is the value captured at bind time, and that is the index logged for the tap.
        holder.itemLayout.setOnClickListener(view -> {
            AnalyticsEvents.logTapOnContact(position, "SearchContacts");
            AppNavigator.openContact(contact, context, "SearchContacts");
        });
    }

    @Override
    public int getItemCount() {
        return contacts.size();
    }

    /**
     * Rebuilds the shown list from the snapshot. An empty query restores every contact; otherwise
     * a contact stays if its lowercased name contains the query or its number contains it. For
     * example, "ann" keeps "Joanna" and "55" keeps a contact numbered "+1 555 0100". A null input
     * throws.
     */
    public void filter(String input) {
        String charText = input.toLowerCase(Locale.getDefault());
        contacts.clear();

        if (charText.length() == 0) {
            contacts.addAll(allContacts);
        } else {
            for (Contact contact : allContacts) {
                if ((contact.getContactName() != null && contact.getContactName().toLowerCase().contains(charText))
                    || (contact.getContactNumber() != null && contact.getContactNumber().contains(charText))) {
                    contacts.add(contact);
                }
            }
        }
        // A full refresh is used because any number of rows may have been added or removed.
        notifyDataSetChanged();
    }

    public static class SearchContactViewHolder extends RecyclerView.ViewHolder {
        final TextView contactName;
        final TextView contactNumber;
        final ImageView contactImage;
        final LinearLayout itemLayout;

        public SearchContactViewHolder(View v) {
            super(v);
            contactImage = v.findViewById(R.id.ivContactImage);
            contactName = v.findViewById(R.id.tvContactName);
            contactNumber = v.findViewById(R.id.tvContactNumber);
            itemLayout = v.findViewById(R.id.searchListItemLayout);
        }
    }
}

/*
 * Row holder for a selectable contact. bind shows the name, shows the number only when it is
 * non-empty and parses as valid, loads the avatar, and stores the item. A row tap then reports
 * that item to the selection listener. Each bind also passes the item's selection state to the
 * listener. Tapping the avatar opens a profile-image dialog when a conversation exists for the
 * contact's number.
 */
package ai.pop.talk.groups.ui;

import ai.pop.talk.R;
import ai.pop.talk.conversation2.ProfileImageLoader;
import ai.pop.talk.fragments.ProfileImageDialog;
import ai.pop.talk.groups.models.SelectableContactItem;
import ai.pop.talk.listeners.GroupContactSelectionListener;
import ai.pop.talk.model.Conversation;
import ai.pop.talk.ui.CircleImageView;
import ai.pop.talk.utils.PhoneContactHelper;

import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class SelectableContactViewHolder extends RecyclerView.ViewHolder
{
    public final TextView contactName;
    public final TextView contactNumber;
    public final CircleImageView contactImage;
    public final ImageView checkedIcon;
    public final RelativeLayout parentLayout;
    /**
     * The item last bound to this row. It is null until the first bind.
     */
    public SelectableContactItem selectedItem;
    private GroupContactSelectionListener listener;

    public SelectableContactViewHolder(View itemView, GroupContactSelectionListener listener)
    {
        super(itemView);
        this.listener = listener;

        checkedIcon    = (ImageView)        itemView.findViewById(R.id.checked_item_view);
        contactImage   = (CircleImageView)  itemView.findViewById(R.id.ivContactImage);
        contactName    = (TextView)         itemView.findViewById(R.id.tvContactName);
        contactNumber  = (TextView)         itemView.findViewById(R.id.tvContactNumber);
        parentLayout   = (RelativeLayout)   itemView.findViewById(R.id.contact_picker_parent_layout);

        itemView.setOnClickListener(v -> onItemClick(v));
    }

    private void onItemClick(View v)
    {
        this.listener.onContactSelected(this, selectedItem);
    }

    public void bind(SelectableContactItem item, FragmentManager fragmentManager)
    {
        contactName.setText(item.getContactName());

        // The empty check runs first, so the parser is never called on an empty number.
        if (!TextUtils.isEmpty(item.getContactNumber()) &&
                PhoneContactHelper.parsePhoneNumber(item.getContactNumber()).isValid())
        {
            contactNumber.setText(item.getContactNumber());
            contactNumber.setVisibility(View.VISIBLE);
        }
        else
        {
            contactNumber.setVisibility(View.GONE);
        }

        ProfileImageLoader.getInstance().loadProfileImage(
                                                contactImage,
                                                item.getContactImage(),
                                                false,
                                                item.getContactName(),
                                                CircleImageView.Size.SMALL.getSizeDp(),
                                                true);

        selectedItem = item;

        // Runs on every bind, including for recycled rows, so the listener sees the current item's
        // selection state.
        listener.onSelectAllChanged(this, selectedItem.isSelected());

        // The click handler is replaced on each bind, so a recycled row opens the profile of the
        // item it now shows.
        contactImage.setOnClickListener(v->openProfileImage(item, fragmentManager, v));
    }

    /**
     * Does nothing when no conversation matches the contact's number.
     */
    private static void openProfileImage(SelectableContactItem item, FragmentManager fragmentManager, View view)
    {
        Conversation conversation = PhoneContactHelper.getConversationByNumber(item.getContactNumber());

        if (conversation != null)
        {
            ProfileImageDialog dialog = ProfileImageDialog.newInstance(conversation,
                    "profileGroupConversationContext");
            dialog.show(fragmentManager, "ProfileImageFragment");
        }
    }
}

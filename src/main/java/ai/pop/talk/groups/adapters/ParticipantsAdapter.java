/*
 * Shows a compact strip of group participants: each row loads one participant's profile image.
 * With more than five participants the list is cut to four rows, and the last of them is a footer
 * counting the rest. getItemCount and getItemViewType share the five-participant threshold, so
 * positions 0 to 2 map directly onto the participant list while position 3 becomes the footer.
 */
package ai.pop.talk.groups.adapters;

import ai.pop.talk.R;
import ai.pop.talk.conversation2.ProfileImageLoader;
import ai.pop.talk.model.Contact;
import ai.pop.talk.ui.CircleImageView;
import ai.pop.talk.utils.ResourceUtils;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

public class ParticipantsAdapter extends RecyclerView.Adapter<
        RecyclerView.ViewHolder> {

    private List<Contact> contacts;

    public ParticipantsAdapter(final List<Contact> contacts) {
        this.contacts = contacts;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        // Type 1 is the footer and type 0 a participant row, matching getItemViewType.
        if (i ==  1) {
            return new FooterViewHolder(LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.participants_footer_item,
                            viewGroup,
                            false));
        } else if (i == 0) {
            return new HeaderViewHolder(LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.group_participants_header_item,
                            viewGroup,
                            false));
        }
        return null;
    }

    /**
     * A holder that is not a header is the footer here. Its count is the total minus the three
     * participants shown: with 8 participants, rows 0 to 2 show images and the footer passes 5.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int i) {
        if (holder instanceof HeaderViewHolder) {
            HeaderViewHolder header = (HeaderViewHolder) holder;
            Contact c = contacts.get(i);
            ProfileImageLoader.getInstance()
                    .loadProfileImage(header.profileImage,
                            c.getContactImage(),
                            false,
                            c.getContactName(),
                            CircleImageView.Size.SMALL.getSizeDp(),
                            true);
        } else {
            FooterViewHolder f = (FooterViewHolder) holder;
            f.footerText.setText(ResourceUtils.getFormattedString(R.string.more_header,
                    (contacts.size() - 3)));
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (isFooterPosition(position)) {
            return 1;
        }
        return 0;
    }

    /**
     * Up to five participants are all shown; exactly 5 gives five rows and no footer. Six or more
     * collapse to four rows: three participants plus the footer.
     */
    @Override
    public int getItemCount() {
        int totalSize = contacts.size();
        if (totalSize > 5) {
            totalSize = 4;
        }
        return totalSize;
    }

    // With more than five participants, the fourth row shows a "more" footer instead of a participant.
    private boolean isFooterPosition(int pos) {
        return (contacts.size() > 5 && pos == 3);
    }

    /**
     * Holder for a participant row; only its profile image view is looked up.
     */
    class HeaderViewHolder extends RecyclerView.ViewHolder {
        CircleImageView profileImage;

        HeaderViewHolder(@NonNull View itemView) {
            super(itemView);
            profileImage = itemView.findViewById(R.id.groupParticipantHeaderProfileImg);
        }
    }

    /**
     * Holder for the footer row that shows how many participants are hidden.
     */
    class FooterViewHolder extends RecyclerView.ViewHolder {
        TextView footerText;

        FooterViewHolder(@NonNull View itemView) {
            super(itemView);
            footerText = itemView.findViewById(R.id.participantsFooterTxt);
        }
    }
}

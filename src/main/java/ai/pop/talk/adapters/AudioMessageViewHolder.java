/*
 * Caches the views of one audio message row: the profile image and its layout, duration text,
 * sender name, playback layout and delivery status text, icon and layout. Each view is found once
 * by id, so an adapter can bind a row without searching again.
 */
package ai.pop.talk.adapters;

import ai.pop.talk.R;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class AudioMessageViewHolder extends RecyclerView.ViewHolder {
    final RelativeLayout profileLayout;
    final TextView durationText;
    final TextView deliveryStatusText;
    final ImageView statusImage;
    final LinearLayout sentStatusLayout;
    final TextView senderName;
    final ImageView profileImage;
    final RelativeLayout playbackLayout;

    /**
     * Each lookup is cast to its expected type. An id missing from the layout leaves its field
     * null. A mismatched view type makes the cast throw ClassCastException when the holder is
     * built.
     */
    AudioMessageViewHolder(View itemView) {
        super(itemView);
        profileLayout = (RelativeLayout) itemView.findViewById(R.id.audioProfileLayout);
        durationText = (TextView) itemView.findViewById(R.id.messageDurationTxt);
        deliveryStatusText = (TextView) itemView.findViewById(R.id.message_delivery_status_text);
        statusImage = (ImageView) itemView.findViewById(R.id.status_image);
        sentStatusLayout = (LinearLayout) itemView.findViewById(R.id.sent_message_status_layout);
        senderName = (TextView) itemView.findViewById(R.id.senderNameTxt);
        profileImage = (ImageView) itemView.findViewById(R.id.profileImg);
        playbackLayout = (RelativeLayout) itemView.findViewById(R.id.sent_playback_layout);
    }
}

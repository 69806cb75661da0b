/*
 * Caches the views of one attachment row: the photo, video play icon, status icon and text,
 * attachment count and sender name, with the layouts around them. Each view is looked up once when
 * the holder is built, so an adapter can bind a row without searching the view tree again.
 */
package ai.pop.talk.adapters;

import ai.pop.talk.R;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

class AttachmentViewHolder extends RecyclerView.ViewHolder {
    final ImageView statusImage;
    final ImageView selectedPhoto;
    final ImageView videoPlayIcon;
    final RelativeLayout imageParent;
    final RelativeLayout statusLayout;
    final RelativeLayout attachmentLayout;
    final TextView countText;
    final TextView statusText;
    final TextView senderName;


    /**
     * Each lookup is cast to the type the layout is expected to hold. An id absent from the
     * inflated layout leaves its field null. A view of another type makes the cast throw
     * ClassCastException here.
     */
    AttachmentViewHolder(View itemView) {
        super(itemView);
        statusImage = (ImageView) itemView.findViewById(R.id.attachmentStatusImage);
        selectedPhoto = (ImageView) itemView.findViewById(R.id.selected_photo);
        videoPlayIcon = (ImageView) itemView.findViewById(R.id.inline_video_play);
        imageParent = (RelativeLayout) itemView.findViewById(R.id.image_parent);
        statusText = (TextView) itemView.findViewById(R.id.attachmentStatusTxt);
        countText = (TextView) itemView.findViewById(R.id.attachmentsCountTxt);
        attachmentLayout = (RelativeLayout) itemView.findViewById(R.id.attachment_layout);
        statusLayout = (RelativeLayout) itemView.findViewById(R.id.attachments_status_layout);
        senderName = (TextView) itemView.findViewById(R.id.senderNameTxt);
    }
}

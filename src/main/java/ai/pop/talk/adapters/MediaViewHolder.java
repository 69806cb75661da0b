/*
 * Caches the views of an image or video message row, each found by id once when the holder is
 * built. Binding code in this package can then set the photo, attachment count, status and sender
 * name, and show the inline video play button, without searching the row again.
 */
package ai.pop.talk.adapters;

import ai.pop.talk.R;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * View holder for media (image or video) messages.
 */
public class MediaViewHolder extends RecyclerView.ViewHolder {
    final ImageView photo;
    final TextView statusText;
    final TextView senderName;
    final TextView countText;
    final ImageView statusImage;
    final ImageView videoPlayButton;
    final RelativeLayout imageParent;

    MediaViewHolder(View v) {
        super(v);
        this.photo = v.findViewById(R.id.selected_photo);
        this.statusText = v.findViewById(R.id.attachmentStatusTxt);
        this.countText = v.findViewById(R.id.attachmentsCountTxt);
        this.statusImage = v.findViewById(R.id.attachmentStatusImage);
        this.videoPlayButton = v.findViewById(R.id.inline_video_play);
        this.imageParent = v.findViewById(R.id.image_parent);
        this.senderName = v.findViewById(R.id.senderNameTxt);
    }
}

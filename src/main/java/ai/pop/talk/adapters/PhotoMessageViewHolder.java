/*
 * Holds the views of one photo or video message row: the image, the RelativeLayout container whose
 * size the binder sets, and the attachment count badge. It also holds a status text, an inline
 * video play icon and a name label. Each view is found once by id in the row layout.
 */
package ai.pop.talk.adapters;

import ai.pop.talk.R;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class PhotoMessageViewHolder extends RecyclerView.ViewHolder {

    final ImageView selectedPhoto;
    final TextView attachmentsCount;
    final TextView attachmentStatus;
    final RelativeLayout imageParent;
    final ImageView inlineVideoPlay;
    final TextView receiverName;

    PhotoMessageViewHolder(View v) {
        super(v);

        selectedPhoto = (ImageView) v.findViewById(R.id.selected_photo);
        attachmentsCount = (TextView) v.findViewById(R.id.attachmentsCountTxt);
        attachmentStatus = (TextView) v.findViewById(R.id.attachmentStatusTxt);
        inlineVideoPlay = (ImageView) v.findViewById(R.id.inline_video_play);
        imageParent = (RelativeLayout) v.findViewById(R.id.image_parent);
        receiverName = (TextView) v.findViewById(R.id.receiverNameTxt);
    }
}

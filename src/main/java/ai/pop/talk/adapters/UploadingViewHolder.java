/*
 * Holds the views of a message row counting down before it sends: profile picture, sending status
 * label, cancel area and circular progress. The fields are public and final.
 * UploadAnimationListener rewrites sendingStatus on every animation frame and tags progressView
 * while its countdown runs.
 */
package ai.pop.talk.adapters;

import ai.pop.talk.R;
import ai.pop.talk.ui.CancelSendMessageProgressView;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class UploadingViewHolder extends RecyclerView.ViewHolder {
    public final ImageView profileImage;
    public final TextView sendingStatus;
    public final RelativeLayout cancelLayout;
    public final CancelSendMessageProgressView progressView;

    public UploadingViewHolder(View v) {
        super(v);
        profileImage = v.findViewById(R.id.profileImg);
        sendingStatus = v.findViewById(R.id.sendingStatusTxt);
        cancelLayout = v.findViewById(R.id.cancelMessageLayout);
        progressView = v.findViewById(R.id.smoothCircularProgress);
    }
}

/*
 * Holds the text, layout container and type icon views of one announcement row, looked up once
 * when the holder is created.
 */
package ai.pop.talk.adapters;

import ai.pop.talk.R;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AnnouncementViewHolder extends RecyclerView.ViewHolder {

    final TextView announcementText;
    final LinearLayout parentLayout;
    final ImageView typeImage;

    /**
     * Package-private, so only code in this package can create these holders.
     */
    AnnouncementViewHolder(View idView){

        super(idView);
        announcementText = idView.findViewById(R.id.announcement_text);
        parentLayout = idView.findViewById(R.id.parent_announce_layout);
        typeImage = idView.findViewById(R.id.announce_type_image);
    }
}

/*
 * Caches the views of a rich link row: the link preview plus the delivery status text, icon and
 * layout. Each is found once by id when the holder is built.
 */
package ai.pop.talk.adapters;

import ai.pop.talk.R;
import ai.pop.talk.richpreview.richlinkpreview.RichLinkView;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class RichLinkViewHolder extends RecyclerView.ViewHolder {
    final TextView deliveryStatusText;
    final ImageView statusImage;
    final RichLinkView richLinkView;
    final LinearLayout sentStatusLayout;


    /**
     * Lookups run once here; an id missing from the layout leaves its field null, and a mismatched
     * type throws on the cast.
     */
    RichLinkViewHolder(View itemView) {
        super(itemView);

        deliveryStatusText = (TextView) itemView.findViewById(R.id.message_delivery_status_text);
        statusImage = (ImageView) itemView.findViewById(R.id.status_image);
        richLinkView = (RichLinkView) itemView.findViewById(R.id.rich_link_preview);
        sentStatusLayout = (LinearLayout) itemView.findViewById(R.id.sent_message_status_layout);
    }
}

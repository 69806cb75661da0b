/*
 * Holds the delivery status icon, status text and rich link preview of an outgoing link message
 * row, found by id once in the constructor so binding code can update them directly.
 */
package ai.pop.talk.adapters;

import ai.pop.talk.R;
import ai.pop.talk.richpreview.richlinkpreview.RichLinkView;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class SentLinkViewHolder extends RecyclerView.ViewHolder {
    final ImageView statusImage;
    final TextView deliveryStatusText;
    final RichLinkView linkPreview;

    SentLinkViewHolder(View v) {
        super(v);
        this.statusImage = v.findViewById(R.id.status_image);
        this.deliveryStatusText = v.findViewById(R.id.message_delivery_status_text);
        this.linkPreview = v.findViewById(R.id.rich_link_preview);
    }
}

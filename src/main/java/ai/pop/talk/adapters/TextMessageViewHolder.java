/*
 * Holds the views of a text message row: message text, delivery status icon and text, and sender
 * name. Each is looked up once by id, so binding code in this package can set them without
 * searching again.
 */
package ai.pop.talk.adapters;

import ai.pop.talk.R;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class TextMessageViewHolder extends RecyclerView.ViewHolder {
    final TextView messageText;
    final ImageView statusImage;
    final TextView deliveryStatusText;
    final TextView senderName;

    TextMessageViewHolder(View v) {
        super(v);
        messageText = v.findViewById(R.id.sent_pop_text_message_text_view);
        this.statusImage = v.findViewById(R.id.status_image);
        this.deliveryStatusText = v.findViewById(R.id.message_delivery_status_text);
        this.senderName = v.findViewById(R.id.senderNameTxt);
    }
}

/*
 * Caches the text view and the MMS image container of a sent SMS row, each found once by id; the
 * container id mms_images is the same one the received row uses.
 */
package ai.pop.talk.adapters;

import ai.pop.talk.R;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SentSmsViewHolder extends RecyclerView.ViewHolder {
    final TextView messageText;
    final LinearLayout mmsImages;

    SentSmsViewHolder(View itemView) {
        super(itemView);

        messageText = (TextView) itemView.findViewById(R.id.sent_sms_text_message_text_view);
        mmsImages = (LinearLayout) itemView.findViewById(R.id.mms_images);
    }
}

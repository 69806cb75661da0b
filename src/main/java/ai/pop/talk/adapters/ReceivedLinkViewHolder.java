/*
 * Holds the received-time label and rich link preview of an incoming link message row, each found
 * by id once when the holder is created.
 */
package ai.pop.talk.adapters;

import ai.pop.talk.R;
import ai.pop.talk.richpreview.richlinkpreview.RichLinkView;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

class ReceivedLinkViewHolder extends RecyclerView.ViewHolder {
    final TextView receivedTimeText;
    final RichLinkView linkPreview;

    ReceivedLinkViewHolder(View v) {
        super(v);
        receivedTimeText = v.findViewById(R.id.messageReceivedTimeTxt);
        linkPreview = v.findViewById(R.id.rich_link_preview);
    }
}

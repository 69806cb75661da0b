/*
 * Holds the two text views of a received text message row, the message body and a name label, each
 * found once by id in the row layout.
 */
package ai.pop.talk.adapters;

import ai.pop.talk.R;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

public class TextMessageViewHolder2 extends RecyclerView.ViewHolder {

    final TextView textMessageText;
    final TextView receiverName;

    TextMessageViewHolder2(View v) {
        super(v);

        textMessageText = (TextView) v.findViewById(R.id.received_pop_text_message_text_view);
        receiverName = (TextView) v.findViewById(R.id.receiverNameTxt);
    }
}

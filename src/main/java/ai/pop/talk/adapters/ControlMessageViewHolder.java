/*
 * Holds the text view of a control message row, looked up once by id when the holder is created
 * and exposed as a public field.
 */
package ai.pop.talk.adapters;

import ai.pop.talk.R;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

class ControlMessageViewHolder extends RecyclerView.ViewHolder {
    public TextView controlMessageText;

    ControlMessageViewHolder(View itemView) {
        super(itemView);
        controlMessageText = (TextView) itemView.findViewById(R.id.controlMessageTxt);
    }
}

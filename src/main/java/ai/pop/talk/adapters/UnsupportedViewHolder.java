/*
 * Holds the layout shown for an attachment the chat cannot display, found by id once when the
 * row's holder is built.
 */
package ai.pop.talk.adapters;

import ai.pop.talk.R;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * View holder for unsupported attachments.
 */
class UnsupportedViewHolder extends RecyclerView.ViewHolder {
    RelativeLayout unsupportedLayout;

    UnsupportedViewHolder(View v) {
        super(v);
        unsupportedLayout = v.findViewById(R.id.unsupported_attachment_layout);
    }
}

/*
 * Wraps a row view that needs no child views looked up.
 */
package ai.pop.talk.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.View;

class EmptyMessageViewHolder extends RecyclerView.ViewHolder {

    public EmptyMessageViewHolder(View itemView) {
        super(itemView);
    }
}

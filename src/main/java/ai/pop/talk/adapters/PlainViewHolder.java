/*
 * Wraps a row view and keeps no references to its child views.
 */
package ai.pop.talk.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class PlainViewHolder extends RecyclerView.ViewHolder {

    PlainViewHolder(View itemView) {
        super(itemView);
    }
}

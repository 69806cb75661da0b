/*
 * Holds the date header text view of a row, found once by id when the holder is built.
 */
package ai.pop.talk.adapters;

import ai.pop.talk.R;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

public class DateHeaderViewHolder extends RecyclerView.ViewHolder {
    public TextView dateHeader;

    DateHeaderViewHolder(View itemView) {
        super(itemView);
        dateHeader = (TextView) itemView.findViewById(R.id.dateHeader);
    }
}

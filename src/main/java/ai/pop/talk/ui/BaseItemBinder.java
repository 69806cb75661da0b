/*
 * Base for ItemBinder implementations used by MultiTypeAdapter. The adapter looks each one up by
 * layout id, inflates that layout for createViewHolder and calls bind for each position.
 */
package ai.pop.talk.ui;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract  class BaseItemBinder<T extends ItemModel,  VH extends RecyclerView.ViewHolder>
        implements ItemBinder<T, VH> {

    @Override
    public abstract void bind(RecyclerView.Adapter<RecyclerView.ViewHolder> adapter, VH holder, int position, T item,
                              FragmentActivity hostActivity, BindingContext bindingContext);

    public abstract VH createViewHolder(View itemView);
}

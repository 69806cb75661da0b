/*
 * Base for binders that ConversationAdapter registers by layout id. The adapter inflates the
 * binder's layout and hands the view to createViewHolder, then calls bind with the item, the host
 * activity and the binding context.
 */
package ai.pop.talk.ui;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class AbstractViewBinder<T extends Displayable, VH extends RecyclerView.ViewHolder>
        implements ViewBinder<T, VH> {

    @Override
    public abstract void bind(RecyclerView.Adapter<RecyclerView.ViewHolder> adapter, VH holder, int position, T hi,
                              FragmentActivity host, BindingContext bindingContext);

    public abstract VH createViewHolder(View itemView);

    /**
     * A concrete holder class, because RecyclerView.ViewHolder is abstract and cannot be created
     * directly.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }
}

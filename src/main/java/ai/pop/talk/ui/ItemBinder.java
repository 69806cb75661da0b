/*
 * Contract for binders that supply a layout id and fill a view holder from an item model at a
 * given position.
 */
package ai.pop.talk.ui;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;

public interface ItemBinder<T, VH> extends LayoutIdProvider {

    void bind(RecyclerView.Adapter<RecyclerView.ViewHolder> adapter, VH holder, int position,
              T itemModel, FragmentActivity hostActivity, BindingContext bindingContext);
}

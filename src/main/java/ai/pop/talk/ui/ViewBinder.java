/*
 * Contract that ConversationAdapter uses to fill a view holder from a list item; the binder's
 * layout id is its key in the registry.
 */
package ai.pop.talk.ui;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;

public interface ViewBinder<T, VH> extends LayoutProvider {

    void bind(RecyclerView.Adapter<RecyclerView.ViewHolder> adapter, VH holder, int position, T listItem,
              FragmentActivity hostActivity, BindingContext bindingContext);
}

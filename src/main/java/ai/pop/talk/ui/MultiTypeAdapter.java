/*
 * RecyclerView adapter for a mixed list in which each item's layout id serves as its view type and
 * as the key of a BaseItemBinder. onCreateViewHolder inflates the layout of the binder that
 * matches the view type. onBindViewHolder asks the item for its binder and passes it the item, the
 * activity and the binding context.
 */
package ai.pop.talk.ui;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.util.List;

public class MultiTypeAdapter  extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private android.support.v4.util.SparseArrayCompat<BaseItemBinder> binders =
            new android.support.v4.util.SparseArrayCompat<BaseItemBinder>();

    protected List<ItemWrapper> items;
    private FragmentActivity activity;
    private BindingContext bindingContext;

    private static int poolSize = 10;

    @Override
    public int getItemViewType(int position) {
        // The value returned here arrives as viewType in onCreateViewHolder.
        return this.items.get(position).getItemLayoutId(this);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        BaseItemBinder itemBinder = this.getBinder(viewType);
        // Inflates without attaching, because RecyclerView attaches holders itself.
        return itemBinder.createViewHolder(
                LayoutInflater.from(parent.getContext()).inflate(itemBinder.getItemLayoutId(this), parent, false));
    }

    public BaseItemBinder getBinder(int layoutId) {
        return this.binders.get(layoutId);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ItemWrapper itemWrapper = this.items.get(position);
        itemWrapper.provideViewBinder(this, this.binders, position)
                .bind(this, holder, position, itemWrapper, this.activity, this.bindingContext);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return this.items == null ? 0 : this.items.size();
    }
}

/*
 * Binds header items in a conversation list: the binder supplies the header layout id, creates a
 * holder that looks up the prefix text view once, and on each bind copies the item's prefix into
 * that view.
 */
package ai.pop.talk.adapters;

import ai.pop.talk.R;
import ai.pop.talk.model.ItemHeader;
import ai.pop.talk.ui.AbstractViewBinder;
import ai.pop.talk.ui.BindingContext;
import ai.pop.talk.ui.ConversationAdapter;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

public class ItemHeaderDelegate extends AbstractViewBinder<ItemHeader, ItemHeaderDelegate.ItemHeaderViewHolder > {

  static class ItemHeaderViewHolder extends AbstractViewBinder.ViewHolder {

    final TextView prefixText;

    public ItemHeaderViewHolder(View view) {
      super(view);
      prefixText = (TextView)view.findViewById(R.id.tv_prefix);
    }
  }


  @Override
    public ItemHeaderViewHolder createViewHolder(View view){
      return new ItemHeaderViewHolder(view);
    }

  @Override
  public void bind(RecyclerView.Adapter<RecyclerView.ViewHolder> adapter, ItemHeaderViewHolder holder, int position, ItemHeader item,
                      FragmentActivity activity, BindingContext context) {
    // Only the prefix is set; the adapter, position, activity and binding context arguments go
    // unused for headers.
    holder.prefixText.setText(item.getPrefix());
}

  @Override
  public int getItemLayoutId(ConversationAdapter adapter) {
    return R.layout.header;
  }

}

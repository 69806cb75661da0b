/*
 * Binds custom header rows in the conversation list by supplying the custom_header layout and a
 * holder with no extra fields. The bind step is empty, so every header shows the layout exactly as
 * inflated.
 */
package ai.pop.talk.adapters;

import ai.pop.talk.R;
import ai.pop.talk.model.CustomHeader;
import ai.pop.talk.ui.AbstractViewBinder;
import ai.pop.talk.ui.BindingContext;
import ai.pop.talk.ui.ConversationAdapter;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class CustomHeaderAdapter extends AbstractViewBinder<CustomHeader,
    CustomHeaderAdapter.HeaderViewHolder> {

  @Override
  public void bind(RecyclerView.Adapter<RecyclerView.ViewHolder> adapter, HeaderViewHolder holder,
                   int position, CustomHeader item, FragmentActivity activity, BindingContext bindingContext) {

  }

  @Override
  public int getItemLayoutId(ConversationAdapter adapter) {
    return R.layout.custom_header;
  }

  @Override
  public HeaderViewHolder createViewHolder(View view) {
    return new HeaderViewHolder(view);
  }

  static class HeaderViewHolder extends AbstractViewBinder.ViewHolder {

    public HeaderViewHolder(View view) {
      super(view);
    }
  }
}

/*
 * Shows the selected contacts as removable chips, one per item of a list owned by the caller. The
 * list is read by reference, so the caller mutates it and then sends the matching notify calls. A
 * tap on a chip's remove area is reported to ChipRemoveListener with the chip's position and item,
 * and the listener does the actual removal.
 */
package ai.pop.talk.groups.adapters;

import ai.pop.talk.R;
import ai.pop.talk.groups.models.SelectableContactItem;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

public class SelectedChipAdapter extends RecyclerView.Adapter<SelectedChipAdapter.ChipViewHolder> {

    private List<SelectableContactItem> items;
    private ChipRemoveListener removeListener;

    public SelectedChipAdapter(final List<SelectableContactItem> contacts,
                               final ChipRemoveListener removeListener) {
        this.items = contacts;
        this.removeListener = removeListener;
    }

    @NonNull
    @Override
    public ChipViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        return new ChipViewHolder(LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.contact_chip_item,
                        viewGroup,
                        false));
    }

    @Override
    public void onBindViewHolder(@NonNull ChipViewHolder holder, int i) {
        // The index passed on remove is the position at bind time. It stays correct only while the
        // owner rebinds the following chips after each insert or removal.
        final SelectableContactItem item = items.get(i);
        holder.chipText.setText(item.getContactName());
        holder.removeButton.setOnClickListener(v -> onRemoveClicked(i, item, v));
    }

    /**
     * Does not change the list itself; removal is left to the listener.
     */
    private void onRemoveClicked(int index, SelectableContactItem item, View view) {
        removeListener.onChipRemoved(index, item);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class ChipViewHolder extends RecyclerView.ViewHolder {
        public TextView chipText;
        RelativeLayout removeButton;

        ChipViewHolder(@NonNull View itemView) {
            super(itemView);
            chipText = itemView.findViewById(R.id.chipTextView);
            removeButton = itemView.findViewById(R.id.removeKeywordButton);
        }
    }

    /**
     * Receives the chip's bound position and its contact item when its remove area is tapped.
     */
    public interface ChipRemoveListener {
        void onChipRemoved(int index, SelectableContactItem keyword);
    }
}

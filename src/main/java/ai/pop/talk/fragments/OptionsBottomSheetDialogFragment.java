/*
 * Bottom sheet that lists the options passed in its arguments and reports the tapped one.
 * onCreateView reads the parcelable list and feeds it to a vertical RecyclerView through the inner
 * adapter. It also sets the cancel button to dismiss the sheet. A tap calls the registered
 * listener and then closes the sheet. BottomSheetOption carries each icon resource and label
 * through the arguments Bundle.
 */
package ai.pop.talk.fragments;

import ai.pop.talk.R;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class OptionsBottomSheetDialogFragment extends BottomSheetDialogFragment {
    /**
     * Set by the host through setListener; while it is null, taps on options are ignored and the
     * sheet stays open.
     */
    private OptionSelectedListener listener;

    public interface OptionSelectedListener {
        void onOptionSelected(BottomSheetOption option);
    }

    public void setListener(OptionSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.options_bottom_sheet_layout, container, false);
        // Without arguments the inflated layout is returned with no adapter, and the cancel button
        // is left without a click handler.
        Bundle args = getArguments();

        if (args != null) {
            // Callers must store the options under this exact key. A missing key gives null, which
            // the adapter shows as an empty list.
            List<BottomSheetOption> options =
                    args.getParcelableArrayList("KEY_OPTIONS_LIST");
            RecyclerView recyclerView = view.findViewById(R.id.bottom_sheet_options_recycler);
            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(new OptionsAdapter(getContext(), options));
            view.findViewById(R.id.options_cancel).setOnClickListener(v -> dismiss());
        }

        return view;
    }

    private final class OptionsAdapter extends RecyclerView.Adapter {
        final List<BottomSheetOption> options;
        private final Context context;

        OptionsAdapter(Context context, List<BottomSheetOption> options) {
            this.context = context;
            this.options = options;
        }

        /**
         * The listener hears the choice before the sheet is dismissed; with no listener neither
         * happens.
         */
        private void onOptionClicked(BottomSheetOption option, View v) {
            if (listener != null) {
                listener.onOptionSelected(option);
                dismiss();
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(
                ViewGroup viewGroup,
                @SuppressWarnings("unused") int viewType) {
            return new OptionViewHolder(LayoutInflater.from(context)
                    .inflate(R.layout.bottom_sheet_option, viewGroup, false));
        }

        @SuppressWarnings("AccessStaticViaInstance")
        @Override
        public void onBindViewHolder(
                RecyclerView.ViewHolder viewHolder,
                @SuppressWarnings("unused") int position) {
            // Each bind replaces the row's click listener, so a recycled holder reports the option
            // it was last bound to.
            BottomSheetOption option = options.get(position);
            if(viewHolder instanceof OptionViewHolder) {
                ((OptionViewHolder) viewHolder).nameView.setText(option.name);
                ((OptionViewHolder) viewHolder).iconView.setImageResource(option.iconRes);
                ((OptionViewHolder) viewHolder).itemView
                        .setOnClickListener(v -> onOptionClicked(option, v));
            }
        }

        @Override
        public int getItemCount() {
            // A null list, as from a missing key, renders zero rows instead of throwing.
            return options != null ? options.size() : 0;
        }

        private final class OptionViewHolder extends RecyclerView.ViewHolder {
            final View itemView;
            final TextView nameView;
            final ImageView iconView;

            OptionViewHolder(View view) {
                super(view);
                this.itemView = view;
                nameView = view.findViewById(R.id.option_name);
                iconView = view.findViewById(R.id.option_icon);
            }
        }
    }

    /**
     * Immutable icon-and-label pair, parcelable so a list of options can travel in the fragment's
     * arguments.
     */
    public static class BottomSheetOption implements Parcelable {
        private final int iconRes;
        private final String name;

        public static final Creator<BottomSheetOption> CREATOR = new Creator<BottomSheetOption>() {
            @Override
            public BottomSheetOption createFromParcel(Parcel in) {
                return new BottomSheetOption(in);
            }

            @Override
            public BottomSheetOption[] newArray(int size) {
                return new BottomSheetOption[size];
            }
        };

        BottomSheetOption(int iconRes, String name) {
            this.iconRes = iconRes;
            this.name = name;
        }

        /**
         * Reads in the order writeToParcel writes, int then string. Changing one order without the
         * other garbles both fields.
         */
        BottomSheetOption(Parcel in) {
            iconRes = in.readInt();
            name = in.readString();
        }

        public String getName() {
            return name;
        }

        @Override
        public int describeContents() {
            // No file descriptors are carried, so no content flags are reported.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(iconRes);
            dest.writeString(name);
        }
    }
}

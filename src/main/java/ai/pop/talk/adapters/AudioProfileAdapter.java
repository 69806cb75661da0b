/*
 * Lists the available audio output modes, one row per AudioProfile, and reports the user's choice
 * through ModeListener. getItemViewType maps each profile's mode to a number from 1 to 5.
 * onCreateViewHolder turns that number into a holder that sets its own icon, label and click
 * handler once. Only Bluetooth rows need binding, to put the device name in the label. A tap
 * passes the row's mode to the listener; the cancel row passes null.
 */
package ai.pop.talk.adapters;

import ai.pop.talk.R;
import ai.pop.talk.model.Audio.AudioMode;
import ai.pop.talk.model.AudioProfile;
import ai.pop.talk.utils.ResourceUtils;
import ai.pop.talk.utils.json.JsonUtils;

import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

public class AudioProfileAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The caller's list, reversed in place by the constructor and read by every later call.
     */
    private final List<AudioProfile> profiles;
    private final ModeListener listener;

    public AudioProfileAdapter(List<AudioProfile> profiles, ModeListener listener) {
        // Reverses the caller's own list, so the caller sees the new order too; the last profile
        // given shows at the top.
        Collections.reverse(profiles);
        this.profiles = profiles;
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every mode uses the same row layout; the holder type decides the icon, the label and
        // which view takes the tap.
        View itemView = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.switcher_mode_item_view_layout, parent, false);

        // Must match getItemViewType: 1 handset, 2 speaker, 3 wired headset, 4 Bluetooth, 5 any
        // other mode.
        switch (viewType) {
            case 1:
                return new HandsetModeViewHolder(itemView);
            case 2:
                return new SpeakerModeViewHolder(itemView);
            case 3:
                return new HeadsetModeViewHolder(itemView);
            case 4:
                return new BluetoothModeViewHolder(itemView);
            case 5:
                return new CancelModeViewHolder(itemView);
            default:
                // getItemViewType returns only 1 to 5, so the adapter never asks for this branch.
                return null;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Other holders fill their views in their constructors, so only Bluetooth rows need data
        // for their position.
        AudioProfile profile = profiles.get(position);
        // The cast holds because BLUETOOTH maps to view type 4, which builds a
        // BluetoothModeViewHolder.
        if (profile.getAudioMode() == AudioMode.BLUETOOTH) {
            ((BluetoothModeViewHolder) holder).bindDeviceName(profile.getDeviceName());
        }
    }

    @Override
    public int getItemCount() {
        return profiles != null ? profiles.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Called for each position before a holder is created or reused; the log below serializes
        // the whole profile to JSON on every call.
        AudioProfile audioProfile = profiles.get(position);
        timber.log.Timber.d("audioProfile: " + JsonUtils.getGson().toJson(audioProfile) + " " + "position: "
                + "" + position);
        switch (audioProfile.getAudioMode()) {
            case HANDSET:
                return 1;
            case SPEAKER:
                return 2;
            case WIRED_HEADSET:
                return 3;
            case BLUETOOTH:
                return 4;
            // Any mode not named above gets the cancel row.
            default:
                return 5;
        }
    }

    /**
     * Receives the chosen mode; null means the cancel row was tapped.
     */
    public interface ModeListener {
        void onClick(@Nullable AudioMode mode);
    }

    /**
     * Inner, non-static holders, so their click handlers can reach the adapter's listener.
     */
    private final class CancelModeViewHolder extends RecyclerView.ViewHolder {

        private final ImageView modeImage;
        private final TextView modeLabel;

        public CancelModeViewHolder(View itemView) {
            super(itemView);
            modeImage = (ImageView) itemView.findViewById(R.id.mode_image);
            modeLabel = (TextView) itemView.findViewById(R.id.mode_label);

            // INVISIBLE rather than GONE keeps the icon's space in the layout while hiding it.
            modeImage.setVisibility(View.INVISIBLE);
            modeLabel.setText(ResourceUtils.getFormattedString(R.string.cancel));
            modeLabel.setTextColor(ResourceUtils.getColor(R.color.noti_divider));

            // Only the label takes taps here, unlike the other rows, which listen on the whole
            // item view.
            modeLabel.setOnClickListener(this::onCancelSelected);
        }

        @SuppressWarnings("unused")
        private void onCancelSelected(View view) {
            timber.log.Timber.d("Cancel mode selected");
            listener.onClick(null);
        }
    }

    private final class BluetoothModeViewHolder extends RecyclerView.ViewHolder {

        private final ImageView modeImage;
        private final TextView modeLabel;

        public BluetoothModeViewHolder(View itemView) {
            super(itemView);
            modeImage = (ImageView) itemView.findViewById(R.id.mode_image);
            modeLabel = (TextView) itemView.findViewById(R.id.mode_label);

            // Only the icon is set here; the label needs the device name and is filled in at bind
            // time.
            modeImage.setBackground(ResourceUtils.getDrawable(R.drawable.audio_mode_bluetooth));

            // Tapping anywhere in the row reports BLUETOOTH, whichever device name is shown.
            itemView.setOnClickListener(this::onBluetoothSelected);
        }

        @SuppressWarnings("unused")
        private void onBluetoothSelected(View view) {
            timber.log.Timber.d("Bluetooth mode selected");
            listener.onClick(AudioMode.BLUETOOTH);
        }

        /**
         * Formats the mode_bluetooth string with the device name; onBindViewHolder calls this for
         * each Bluetooth row, so reused holders get the right name.
         */
        public void bindDeviceName(String deviceName) {
            modeLabel.setText(ResourceUtils.getFormattedString(R.string.mode_bluetooth,
                deviceName));
        }
    }

    private final class HeadsetModeViewHolder extends RecyclerView.ViewHolder {

        private final ImageView modeImage;
        private final TextView modeLabel;

        public HeadsetModeViewHolder(View itemView) {
            super(itemView);
            modeImage = (ImageView) itemView.findViewById(R.id.mode_image);
            modeLabel = (TextView) itemView.findViewById(R.id.mode_label);

            modeImage.setBackground(ResourceUtils.getDrawable(R.drawable.audio_mode_headset));
            modeLabel.setText(ResourceUtils.getFormattedString(R.string.mode_headset));

            // Tapping anywhere in the row reports WIRED_HEADSET.
            itemView.setOnClickListener(this::onHeadsetSelected);
        }

        @SuppressWarnings("unused")
        private void onHeadsetSelected(View view) {
            timber.log.Timber.d("Headset mode selected");
            listener.onClick(AudioMode.WIRED_HEADSET);
        }
    }

    private final class SpeakerModeViewHolder extends RecyclerView.ViewHolder {

        private final ImageView modeImage;
        private final TextView modeLabel;

        public SpeakerModeViewHolder(View itemView) {
            super(itemView);
            modeImage = (ImageView) itemView.findViewById(R.id.mode_image);
            modeLabel = (TextView) itemView.findViewById(R.id.mode_label);

            modeImage.setBackground(ResourceUtils.getDrawable(R.drawable.audio_mode_speaker));
            modeLabel.setText(ResourceUtils.getFormattedString(R.string.mode_speaker));

            // Tapping anywhere in the row reports SPEAKER.
            itemView.setOnClickListener(this::onSpeakerSelected);
        }

        @SuppressWarnings("unused")
        private void onSpeakerSelected(View view) {
            timber.log.Timber.d("Speaker mode selected");
            listener.onClick(AudioMode.SPEAKER);
        }
    }

    private class HandsetModeViewHolder extends RecyclerView.ViewHolder {

        private final ImageView modeImage;
        private final TextView modeLabel;

        public HandsetModeViewHolder(View itemView) {
            super(itemView);
            modeImage = (ImageView) itemView.findViewById(R.id.mode_image);
            modeLabel = (TextView) itemView.findViewById(R.id.mode_label);

            modeImage.setBackground(ResourceUtils.getDrawable(R.drawable.audio_mode_private));
            modeLabel.setText(ResourceUtils.getFormattedString(R.string.mode_handset));

            // Tapping anywhere in the row reports HANDSET.
            itemView.setOnClickListener(this::onHandsetSelected);
        }

        @SuppressWarnings("unused")
        private void onHandsetSelected(View view) {
            timber.log.Timber.d("Handset mode selected");
            listener.onClick(AudioMode.HANDSET);
        }
    }
}

/*
 * Holds the views of one audio-message row in a RecyclerView: play button, duration, loading bar,
 * waveform, transcript, delivery status and sender views. Each is looked up by id once in the
 * constructor, so binding code can reach it directly without searching the row again. The fields
 * are package-private and final, so only classes in this package read them, and each keeps
 * pointing at the same view for the holder's life. An id missing from the inflated layout leaves
 * its field null, because findViewById returns null when nothing matches.
 */
package ai.pop.talk.adapters;

import ai.pop.talk.R;
import ai.pop.talk.waveform.WaveformView;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class AudioViewHolder extends RecyclerView.ViewHolder {
    final ImageView playButton;
    final TextView durationText;
    final ProgressBar loadingBar;
    final ImageView profileImage;
    final WaveformView waveformView;
    final TextView deliveryStatusText;
    final TextView senderNameText;
    final ImageView statusImage;
    final RelativeLayout audioProfileLayout;
    final LinearLayout transcriptLayout;
    final TextView transcriptText;
    final RelativeLayout audioContentLayout;

    final RelativeLayout playbackLayout;

    /**
     * v is the inflated row root, and every lookup below searches only inside it.
     */
    AudioViewHolder(View v) {
        super(v);
        playButton = v.findViewById(R.id.play);
        durationText = v.findViewById(R.id.messageDurationTxt);
        loadingBar = v.findViewById(R.id.playerLoading);
        profileImage = v.findViewById(R.id.profileImg);
        statusImage = v.findViewById(R.id.status_image);
        deliveryStatusText = v.findViewById(R.id.message_delivery_status_text);
        audioProfileLayout = v.findViewById(R.id.audioProfileLayout);
        senderNameText = v.findViewById(R.id.senderNameTxt);
        waveformView = v.findViewById(R.id.audioWaveView);
        transcriptLayout = v.findViewById(R.id.transcripted_content_layout);
        transcriptText = v.findViewById(R.id.transcripted_text);
        audioContentLayout = v.findViewById(R.id.audio_content_layout);
        playbackLayout = v.findViewById(R.id.sent_playback_layout);
    }
}

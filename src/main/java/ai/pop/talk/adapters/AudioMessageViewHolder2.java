/*
 * Holds the views of one received audio message row. Each view is looked up once by id when the
 * row is created, so binding code can reach it later without searching again. MessageViewBinder
 * writes into these fields: the play button's icon and tag, the loading spinner, the pill
 * background and elevation, the text colours and the transcript block.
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

class AudioMessageViewHolder2 extends RecyclerView.ViewHolder{

    final ImageView playButton;
    final TextView durationText;
    final TextView receivedTimeText;
    final ProgressBar loadingProgress;
    final TextView receiverName;
    final ImageView profileImage;
    final RelativeLayout audioProfileLayout;
    final WaveformView waveform;
    final View dividerView;
    final LinearLayout transcriptLayout;
    final TextView transcriptText;
    final RelativeLayout audioContentLayout;

    /**
     * Every lookup runs against the given item view, so its layout must contain each of these ids.
     * A missing id leaves that field null, because the cast of a null result does not fail.
     */
    public AudioMessageViewHolder2(View itemView) {
        super(itemView);

        playButton = (ImageView)itemView.findViewById(R.id.play);
        durationText = (TextView)itemView.findViewById(R.id.messageDurationTxt);
        receivedTimeText = (TextView)itemView.findViewById(R.id.messageReceivedTimeTxt);
        profileImage = (ImageView)itemView.findViewById(R.id.profileImg);
        loadingProgress = (ProgressBar)itemView.findViewById(R.id.playerLoading);
        receiverName = (TextView)itemView.findViewById(R.id.receiverNameTxt);
        audioProfileLayout = (RelativeLayout)itemView.findViewById(R.id.audioProfileLayout);
        waveform = (WaveformView) itemView.findViewById(R.id.audioWaveView);
        dividerView = (View) itemView.findViewById(R.id.dividerView);
        transcriptLayout = (LinearLayout) itemView.findViewById(R.id.transcripted_content_layout);
        transcriptText = (TextView) itemView.findViewById(R.id.transcripted_text);
        audioContentLayout = (RelativeLayout)itemView.findViewById(R.id.audio_content_layout);
    }
}

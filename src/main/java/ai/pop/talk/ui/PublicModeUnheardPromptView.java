/*
 * Controls for playing unheard messages: a status line plus play/pause, previous and next buttons
 * whose taps go to a SpeakerPromptListener. The owner sets the total item count first and then
 * passes the current position, which updates the button states and the status text. Both the index
 * check and the status format treat the position as 1-based.
 */
package ai.pop.talk.ui;

import ai.pop.talk.R;
import ai.pop.talk.utils.ResourceUtils;
import ai.pop.talk.utils.TalkUtils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import logging.core.Logger2;

public class PublicModeUnheardPromptView extends RelativeLayout
{
    /**
     * Holds the hint before playback starts and the playing status after it.
     */
    private TextView statusText;
    private ImageView playPauseButton;
    private ImageView previousButton;
    private ImageView nextButton;
    /**
     * Total number of messages. updateNavigation and updateStatusText read it, so it must be set
     * before they are called.
     */
    private int totalItemsCount;
    private SpeakerPromptListener speakerPromptListener;

    public interface SpeakerPromptListener
    {
        void onPlayPauseRequested();
        void onNextRequested();
        void onPreviousRequested();
    }

    public PublicModeUnheardPromptView(Context context, AttributeSet attrs )
    {
        super(context, attrs );
        init( context );
    }

    private void init( Context context )
    {
        View view = LayoutInflater.from( context ).inflate( R.layout.unheard_messages_player_speaker, null, true );
        statusText = ( TextView ) view.findViewById( R.id.audioItemsStatusText );
        playPauseButton = ( ImageView ) view.findViewById( R.id.playPauseBtn );
        previousButton = ( ImageView ) view.findViewById( R.id.playerPreviousBtn );
        nextButton = ( ImageView ) view.findViewById( R.id.playerNextBtn );

        // The hint mentions raising the phone to the ear only when TalkUtils reports that a
        // gyroscope is available.
        statusText.setText( TalkUtils.gyroscopeAvailable() ? R.string.tap_or_raise_to_ear_to_listen : R.string.tap_to_listen );
        playPauseButton.setOnClickListener( v -> onPlayPauseClick( v ) );
        previousButton.setOnClickListener( v -> onPreviousClick( v ) );
        nextButton.setOnClickListener( v -> onNextClick( v ) );

        addView( view );
    }

    private void onPlayPauseClick( View view )
    {
        if ( speakerPromptListener != null ) {
            speakerPromptListener.onPlayPauseRequested();
        }
    }

    private void onPreviousClick( View view )
    {
        if ( speakerPromptListener != null ) {
            speakerPromptListener.onPreviousRequested();
        }
    }

    private void onNextClick( View view )
    {
        if ( speakerPromptListener != null ) {
            speakerPromptListener.onNextRequested();
        }
    }

    public void updateNavigation( int currentMessageIndex )
    {
        Logger2.debug( "Current index %s and size %s ", currentMessageIndex, totalItemsCount );
        // The arrows are shown once there is more than one item. This method never hides them
        // again.
        if ( totalItemsCount > 1 ) {
            previousButton.setVisibility( VISIBLE );
            nextButton.setVisibility( VISIBLE );
        }

        // Previous is dimmed to alpha 50 and made unclickable on the first item. With index 1 it
        // is disabled, and with index 2 it is enabled.
        previousButton.setImageAlpha( currentMessageIndex > 1 ? 255 : 50 );
        previousButton.setClickable( currentMessageIndex > 1 );

        // Next is disabled for a single item or at the last item. With 3 items, index 3 disables
        // it and index 2 leaves it enabled.
        if ( totalItemsCount == 1 || currentMessageIndex >= totalItemsCount ) {
            nextButton.setImageAlpha( 50 );
            nextButton.setClickable( false );
        } else {
            nextButton.setImageAlpha( 255 );
            nextButton.setClickable( true );
        }
    }

    public void updateStatusText( int currentItemIndex )
    {
        // Fills the playing-status string with the current index and the total, such as 2 and 5.
        statusText.setText( ResourceUtils.getFormattedString( R.string.playing_status, currentItemIndex, totalItemsCount ) );
        statusText.invalidate();
    }

    public void setSpeakerModeUnheardPromptListener( SpeakerPromptListener listener )
    {
        this.speakerPromptListener = listener;
    }

    public void setTotalAudioItemsCount( int size )
    {
        this.totalItemsCount = size;
    }

    public void updatePlayingState( boolean isPlaying )
    {
        Logger2.debug( "is playing %s ", isPlaying );
        // Shows the pause icon while playing and the play icon otherwise.
        playPauseButton.setImageDrawable( ResourceUtils.getDrawable( isPlaying ? R.drawable.player_pause_button : R.drawable.player_play_button ) );
    }
}

/*
 * Chat input bar that switches between a full control bar, a collapsed handle and an
 * active-recording pill, and reports button taps and mode changes to a FeatureListener. setMode
 * drives the transitions. Entering recording starts a wave animation thread, a timed amplitude
 * loop and a transcript subscription, and leaving it tears them down again. A pager of audio
 * profiles sets the recording input mode and saves the chosen profile as a preference. Keyboard
 * events and the text field's content decide which of the record, option and send views are
 * visible. The pop-user flag changes both the recording layout and most visibility rules.
 */
package ai.pop.talk.ui;

import ai.pop.talk.R;
import ai.pop.talk.app2.PreferenceKeys;
import ai.pop.talk.app2.TaskRunner;
import ai.pop.talk.language.VoiceInputManager;
import ai.pop.talk.model.Audio.AudioMode;
import ai.pop.talk.model.AudioProfile;
import ai.pop.talk.playback.PlaybackController;
import ai.pop.talk.playback2.AudioPrompt;
import ai.pop.talk.playback2.MessagePlaylist;
import ai.pop.talk.utils.UiUtils;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.keyboard.Detachable;
import app.keyboard.KeyboardEvents;
import logging.core.Logger2;

import com.am.siriview.DrawView;
import com.am.siriview.UpdaterThread;
import com.appscope.prefs.AppContextHolder;
import com.facebook.drawee.view.SimpleDraweeView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

public class PopControlBar extends RelativeLayout {
    // control bar mode : normal, collapsed, media layout
    public enum ControlBarMode {FULL_CONTROL, MINI_HANDLE, RECORDING_ACTIVE}

    public interface FeatureListener {
        void onModeChanged( ControlBarMode mode );
        void onControlAction( ControlAction feature );
    }

    // features for accessing through action buttons on control bar
    public enum ControlAction {SEND_TEXT_MESSAGE, SEND_POP_MESSAGE, ATTACHMENTS_CLICKED,
                               GALLERY_CLICKED, MICROPHONE_TAPPED }

    // layout with the option buttons, shown while the keyboard is open
    private RelativeLayout controlOptionsLayout;

    // recording layout : tapping it starts recording
    private RelativeLayout audioRecordLayout;
    private ViewPager audioInputModePager;
    private ImageView audioInputPagerLeft, audioInputPagerRight;
    private RelativeLayout inputModeLayout;
    private LinearLayout fullControlBarLayout;
    private ImageView attachmentsButton;
    private ImageView galleryButton;
    private ImageView sendTextMessageButton;
    private EditText textMessage;
    private RelativeLayout controlBarHandle;
    private DrawView waveDrawView;
    private PlaybackController recordingController;
    private UpdaterThread waveThread;
    private Activity activity;
    private RelativeLayout recordActiveLayout;
    private ControlBarMode mode;
    private RelativeLayout stopRecordingLayout;
    private List<AudioProfile> audioProfiles;
    private ImageView recordActiveClose;
    private TextView recordingTranscriptionText;
    private Detachable keyboardHandle;
    private Disposable transcriptionDisposable;
    private MessagePlaylist audioSessionManager;
    private String transcriptedMessage;
    private FeatureListener featureListener;
    private Context context;
    private AudioModePagerAdapter audioModeAdapter;
    private boolean isPopUserConversation;
    private Handler handler;
    private Runnable stopTask;
    /**
     * Written from the UI thread and read by the background wave loop. volatile makes the stop
     * flag visible to that thread.
     */
    private volatile boolean isRunning = true;

    // interval of the wave amplitude update loop
    private final long frameIntervalMillis = 40;

    public PopControlBar( Context context, AttributeSet attrs )
    {
        super( context, attrs );
        init( context );
    }

    /**
     * Recording does nothing until these are set, because startRecording checks the controller
     * first. The message playlist must be given too, since startRecording asks it for the record
     * prompt.
     */
    public void setRecordingDependencies( PlaybackController playbackController,
                                          MessagePlaylist audioMessageManager,
                                          Activity activity )
    {
        this.recordingController = playbackController;
        this.audioSessionManager = audioMessageManager;
        this.activity = activity;
    }

    public void setPopUserConversation( boolean isPopUserConversation )
    {
        this.isPopUserConversation = isPopUserConversation;

        // Pop-user conversations use their own recording pill. The old pill is removed, and views
        // and listeners are bound again so the fields point at views in the current tree and not
        // at the removed ones.
        if ( isPopUserConversation ) {
            recordActiveLayout.removeAllViews();
            recordActiveLayout.addView( LayoutInflater.from( context ).inflate( R.layout.recording_pill_layout_pop_user, null, false ) );

            bindViews( getRootView() );
            registerListeners();
        }
    }

    public String getTranscriptedMessage() {
        // Prefers the transcript saved when a pop message was sent, and otherwise falls back to
        // whatever the transcription view shows.
        return !TextUtils.isEmpty( transcriptedMessage ) ? transcriptedMessage :
                recordingTranscriptionText.getText().toString();
    }

    /**
     * Must be called before the user can page, because the page listener and the adapter both read
     * audioProfiles.
     */
    public void setAudioProfiles( List<AudioProfile> audioProfiles, AudioProfile initialProfile )
    {
        this.audioProfiles = audioProfiles;
        this.audioModeAdapter = new AudioModePagerAdapter( context );
        this.audioInputModePager.setAdapter( audioModeAdapter );

        // set initial profile as active page for speaker and earpiece
        int activeModeIndex = Math.max( 0, indexOfProfile( initialProfile ) );
        this.audioInputModePager.setCurrentItem( activeModeIndex );
        updateArrowVisibility( activeModeIndex );
    }

    private int indexOfProfile( AudioProfile profile )
    {
        return ( profile != null ) ? this.audioProfiles.indexOf( profile ) : 0;
    }

    public void setFeatureListener( FeatureListener listener )
    {
        this.featureListener = listener;
    }

    private void init( Context context )
    {
        this.context = context;
        // Inflated without attaching so that the non-pop-user pill can be put into the record
        // layout before the whole tree is added to this view.
        View view = LayoutInflater.from( context ).inflate( R.layout.pop_control_bar, this, false );
        this.recordActiveLayout = ( RelativeLayout ) view.findViewById( R.id.record_active_layout );
        this.recordActiveLayout.addView( LayoutInflater.from( context ).inflate( R.layout.recording_pill_layout_non_pop_user, null, false ) );

        addView( view );

        // At construction the bar is not yet attached to a window, so getRootView is the top of
        // this view's own tree, which now holds the inflated layout.
        bindViews( getRootView() );
        registerListeners();
    }

    private void bindViews( View rootView )
    {
        audioInputPagerLeft = ( ImageView ) rootView.findViewById( R.id.audio_input_pager_left );
        audioInputPagerRight = ( ImageView ) rootView.findViewById( R.id.audio_input_pager_right );

        audioInputModePager = ( ViewPager ) rootView.findViewById( R.id.audio_input_mode_pager );

        attachmentsButton = ( ImageView ) rootView.findViewById( R.id.attachments_button );
        galleryButton = ( ImageView ) rootView.findViewById( R.id.gallery_button );
        sendTextMessageButton = ( ImageView ) rootView.findViewById( R.id.send_text_message );
        textMessage = ( EditText ) rootView.findViewById( R.id.text_message );

        inputModeLayout = ( RelativeLayout ) rootView.findViewById( R.id.input_mode_layout );
        fullControlBarLayout = ( LinearLayout ) rootView.findViewById( R.id.full_control_bar_layout );
        controlBarHandle = ( RelativeLayout ) rootView.findViewById( R.id.control_bar_handle );

        recordActiveClose = ( ImageView ) rootView.findViewById( R.id.record_active_close );
        recordingTranscriptionText = ( TextView ) rootView.findViewById( R.id.recording_trascription_text );
        recordingTranscriptionText.setMovementMethod( new ScrollingMovementMethod() );

        waveDrawView = ( DrawView ) rootView.findViewById( R.id.audio_wave_draw_view );
        // A starting amplitude for the wave. It is replaced on each amplitude update while
        // recording.
        waveDrawView.setMaxAmplitude(1.6f);
        stopRecordingLayout = ( RelativeLayout ) rootView.findViewById( R.id.stop_recording_layout );
        audioRecordLayout = ( RelativeLayout ) rootView.findViewById( R.id.audio_record_layout );
        controlOptionsLayout = ( RelativeLayout ) rootView.findViewById( R.id.control_options_layout );

        audioInputModePager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled( int position, float positionOffset, int positionOffsetPixels )
            {

            }

            @Override
            public void onPageSelected( int position )
            {
                updateArrowVisibility( position );

                // Saves the selected profile only when it differs from the stored one, so
                // scrolling back to the current page does not write again.
                AudioProfile updated = audioProfiles.get( position );
                if ( !updated.equals( AppContextHolder.get( PreferenceKeys.audioProfile ) ) )
                {
                    AppContextHolder.put( PreferenceKeys.audioProfile, updated );
                }
            }

            @Override
            public void onPageScrollStateChanged( int state )
            {

            }
        });
    }

    /**
     * Returns how long scheduling the update took. waveLoop subtracts this from the frame
     * interval.
     */
    private long measureWaveUpdate() {
        long currentTime = System.currentTimeMillis();
        runWaveUpdate();
        return System.currentTimeMillis() - currentTime;
    }

    private void runWaveUpdate() {
        // The amplitude is read and applied as a TaskRunner task, not on the loop thread itself.
        TaskRunner.runTask( "displayWave", () -> updateWaveAmplitude() );
    }

    private void updateWaveAmplitude() {
        if ( waveDrawView != null && recordingController != null ) {
            float amp = recordingController.getAmplitude();
            // Scales the recorder's current amplitude by 1.5, so an amplitude of 0.4 sets a
            // maximum of 0.6.
            waveDrawView.setMaxAmplitude( 1.5f * amp );
        }
    }

    private void updateArrowVisibility( int position )
    {
        // With three profiles, page 0 hides the left arrow, page 2 hides the right one and page 1
        // shows both. Position 0 is tested first.
        if ( position == 0 )
        {
            audioInputPagerLeft.setVisibility( View.GONE );
            audioInputPagerRight.setVisibility( View.VISIBLE );
        } else if ( position == audioModeAdapter.getCount() - 1 ) {
            audioInputPagerLeft.setVisibility( View.VISIBLE );
            audioInputPagerRight.setVisibility( View.GONE );
        } else {
            audioInputPagerLeft.setVisibility( View.VISIBLE );
            audioInputPagerRight.setVisibility( View.VISIBLE );
        }
    }

    private void registerListeners()
    {
        attachmentsButton.setOnClickListener( v -> onAttachmentsClick( v ) );
        galleryButton.setOnClickListener( v -> onGalleryClick( v ) );
        sendTextMessageButton.setOnClickListener( v -> onSendTextClick( v ) );
        audioInputPagerLeft.setOnClickListener( v -> onPreviousPageClick( v ) );
        audioInputPagerRight.setOnClickListener( v -> onNextPageClick( v ) );

        textMessage.addTextChangedListener( new TextWatcher() {
            @Override
            public void beforeTextChanged( CharSequence text, int start, int count, int after ) {

            }

            @Override
            public void onTextChanged( CharSequence text, int start, int before, int count ) {
                // An empty field shows the option buttons, and any typed text swaps them for the
                // send button.
                if ( TextUtils.isEmpty( text ) ) {
                    updateSendButtonVisibility( true );
                } else {
                    updateSendButtonVisibility( false );
                }
            }

            @Override
            public void afterTextChanged( Editable editable ) {

            }
        });

        // Gaining focus switches the bar to its keyboard layout, and losing focus switches it
        // back.
        textMessage.setOnFocusChangeListener( ( v, f ) -> onTextFocusChanged( v, f ) );

        controlBarHandle.setOnClickListener( v-> onControlBarHandleClick( v ) );
        recordActiveClose.setOnClickListener( v -> onRecordActiveCloseClick( v ) );
        stopRecordingLayout.setOnClickListener( v -> onSendPopMessageClick( v ) );
        audioRecordLayout.setOnClickListener( v -> onRecordClick( v ) );
    }

    private void onAttachmentsClick( View v ) {
        if ( featureListener != null ) {
            featureListener.onControlAction( ControlAction.ATTACHMENTS_CLICKED );
        }
    }

    private void onGalleryClick( View v ) {
        if ( featureListener != null ) {
            featureListener.onControlAction( ControlAction.GALLERY_CLICKED );
        }
    }

    /**
     * The listener runs before the field is cleared, so it can still read the typed message
     * through getText.
     */
    private void onSendTextClick( View v ) {
        if ( featureListener != null ) {
            featureListener.onControlAction( ControlAction.SEND_TEXT_MESSAGE );
        }
        textMessage.setText( "" );
    }

    private void onPreviousPageClick( View v ) {
        int prevItem = audioInputModePager.getCurrentItem() - 1;
        // Clamps to the first page so the pager never gets a negative index.
        if ( prevItem <= 0 ) prevItem = 0;
        audioInputModePager.setCurrentItem( prevItem );
    }

    private void onNextPageClick( View v )
    {
        int nextItem = audioInputModePager.getCurrentItem() + 1;
        // Stops the index from going past the page count.
        if ( nextItem >= audioModeAdapter.getCount() ) nextItem = audioModeAdapter.getCount();
        audioInputModePager.setCurrentItem( nextItem );
    }

    private void onTextFocusChanged( View v, boolean hasFocus ) {
        updateRecordLayout( hasFocus );
    }

    private void onControlBarHandleClick( View v ) {
        setMode( ControlBarMode.FULL_CONTROL );
    }

    private void onRecordActiveCloseClick( View v ) {
        // Recording is stopped before the mode changes, which then also runs the teardown for
        // leaving the recording mode.
        if ( recordingController != null ) {
            recordingController.stopRecording();
        }
        setMode( ControlBarMode.FULL_CONTROL );
    }

    private void onSendPopMessageClick( View v ) {
        // For non-pop users the layouts are swapped directly with no animation, the session is
        // closed, and the transcript is stored before the listener runs so getTranscriptedMessage
        // can return it.
        if ( !isPopUserConversation ) {
            fullControlBarLayout.setVisibility( VISIBLE );
            recordActiveLayout.setVisibility( GONE );
            finishRecordingSession();
            transcriptedMessage = VoiceInputManager.getInstance().getTranscript();
            Logger2.info("PopControlBar: transcripted data %s ", transcriptedMessage);
            if ( featureListener != null ) {
                featureListener.onControlAction( ControlAction.SEND_POP_MESSAGE );
                // The shown transcript is cleared only when a listener was told about the send.
                recordingTranscriptionText.setText( "" );
            }
        } else {
            setMode( ControlBarMode.FULL_CONTROL );
        }
    }

    private void onRecordClick( View v ) {
        setMode( ControlBarMode.RECORDING_ACTIVE );
    }

    private void updateRecordLayout( boolean onKeyboard )
    {
        // Pop-user conversations keep their layout here, and only other conversations swap between
        // the record button and the options.
        if ( !isPopUserConversation )
        {
            if ( onKeyboard ) {
                // With the keyboard open, the record area gives way to the options row, which
                // shows the gallery button and hides the attachments button.
                audioRecordLayout.setVisibility( GONE );
                controlOptionsLayout.setVisibility( VISIBLE );
                galleryButton.setVisibility( View.VISIBLE );
                attachmentsButton.setVisibility( View.GONE );
            } else {
                audioRecordLayout.setVisibility( VISIBLE );
                controlOptionsLayout.setVisibility( GONE );
            }
        }
    }

    public void releaseKeyboardListener()
    {
        // Detaches at most once. The handle is cleared so a second call does nothing.
        if ( keyboardHandle != null ) {
            keyboardHandle.detach();
            keyboardHandle = null;
        }
    }

    public void registerKeyboardListener( Activity activity )
    {
        // register keyboard event watcher
        try {
            keyboardHandle = KeyboardEvents.registerListener( activity,
                    e -> onKeyboardVisibilityChanged( e ) );
        } catch ( IllegalArgumentException the ) {
            Logger2.error( the, "KeyboardRegisterEventListener is failing" );
            keyboardHandle = null;
        }
    }

    private void onKeyboardVisibilityChanged( boolean visible ) {
        if ( visible ) {
            // The keyboard takes the place of the input-mode pager.
            inputModeLayout.setVisibility(GONE);
            updateRecordLayout(true);

        } else {
            // keyboard hidden : clear the input and restore the layouts
            textMessage.setText( "" );
            updateRecordLayout( false );
            // Only pop-user conversations show the input-mode pager once the keyboard closes.
            if ( isPopUserConversation ) {
                inputModeLayout.setVisibility( VISIBLE );
            } else {
                inputModeLayout.setVisibility( GONE );
            }
            // Clearing focus fires onTextFocusChanged, which runs updateRecordLayout(false) again.
            textMessage.clearFocus();
        }
        // notify the listener of the current mode
        TaskRunner.runTask( "control bar mode changed keyboard event", () -> notifyModeChanged() );
    }

    private void notifyModeChanged() {
        if ( featureListener != null ) {
            featureListener.onModeChanged( mode );
        }
    }

    private void updateSendButtonVisibility( boolean showOptions ) {
        // The record area is hidden for both kinds of conversation, whichever way the buttons go.
        audioRecordLayout.setVisibility( GONE );

        if ( isPopUserConversation )
        {
            if ( showOptions ) {
                controlOptionsLayout.setVisibility( VISIBLE );
                sendTextMessageButton.setVisibility( GONE );
            } else {
                controlOptionsLayout.setVisibility( View.GONE );
                sendTextMessageButton.setVisibility( View.VISIBLE );
            }
        } else {
            if ( showOptions ) {
                controlOptionsLayout.setVisibility( VISIBLE );
                sendTextMessageButton.setVisibility( GONE );
            } else {
                controlOptionsLayout.setVisibility( GONE );
                sendTextMessageButton.setVisibility( VISIBLE );
            }
        }
    }

    public void showAudioRecordLayout()
    {
        if ( isPopUserConversation )
        {
            audioRecordLayout.setVisibility( GONE );
            controlOptionsLayout.setVisibility( VISIBLE );
        } else {
            audioRecordLayout.setVisibility( VISIBLE );
            controlOptionsLayout.setVisibility( GONE );
        }
        sendTextMessageButton.setVisibility( GONE );
    }

    private void finishRecordingSession() {
        // Order: stop the transcript updates first, then the recorder, then the wave threads.
        disposeTranscription();
        if ( recordingController != null ) {
            recordingController.stopRecording();
        }
        stopWave();
    }

    public ControlBarMode getMode()
    {
        // Before any setMode call the bar counts as FULL_CONTROL.
        return this.mode == null ? ControlBarMode.FULL_CONTROL : this.mode;
    }

    /**
     * The mode field is assigned only at the end, so each branch can still compare against the
     * previous mode. Animated switches tell the listener the new mode when their second animation
     * ends. The branches that set visibility directly do not notify the listener.
     */
    public void setMode( ControlBarMode mode )
    {
        if ( mode == ControlBarMode.MINI_HANDLE ) {
            animateSwitch( fullControlBarLayout, controlBarHandle,
                    R.anim.slide_down_animation, R.anim.slide_up_animation );
        } else if ( mode == ControlBarMode.FULL_CONTROL )
        {
            // coming back from recording active mode
            if (this.mode == ControlBarMode.RECORDING_ACTIVE)
            {
                disposeTranscription();

                if (recordingController != null && recordingController.isRecording())
                {
                    recordingController.togglePlayPause();
                }

                stopWave();
                recordingTranscriptionText.setText("");

                if ( isPopUserConversation ) {
                    // Stops the repeating timer task that was started when recording began.
                    handler.removeCallbacks( stopTask );
                    animateSwitch( recordActiveLayout, fullControlBarLayout,
                            R.anim.slide_down_animation, R.anim.slide_up_animation );
                } else {
                    fullControlBarLayout.setVisibility( VISIBLE );
                    recordActiveLayout.setVisibility( GONE );
                }

            } else {
                // Any other way into FULL_CONTROL is treated as coming from the handle.
                animateSwitch( controlBarHandle, fullControlBarLayout,
                        R.anim.slide_down_animation, R.anim.slide_up_animation );
            }

        } else if ( mode == ControlBarMode.RECORDING_ACTIVE ) {
            if ( isPopUserConversation ) {
                // A new Handler is made on the calling thread, and stopTask runs on it.
                handler  = new Handler();
                final long startTime = System.currentTimeMillis();
                stopTask = () -> {
                    // Elapsed time since recording began. For example, 75,300 ms gives 1 minute
                    // and 15 seconds.
                    long fraction = ( System.currentTimeMillis() - startTime );
                    final int minutes = ( int ) ( fraction / 1000 ) / 60;
                    final int seconds = ( int ) ( fraction / 1000 ) % 60;
                    // Reposts itself every 500 ms until setMode(FULL_CONTROL) removes it.
                    handler.postDelayed( stopTask, 500 );
                };

                // The first tick comes 800 ms after recording starts.
                handler.postDelayed( stopTask, 800 );
                animateSwitch( fullControlBarLayout, recordActiveLayout,
                        R.anim.slide_down_animation, R.anim.slide_up_animation );
            } else {
                fullControlBarLayout.setVisibility( GONE );
                recordActiveLayout.setVisibility( VISIBLE );
            }
            // Runs for both kinds of conversation. Without a recording controller it does nothing.
            startRecording();
        }
        this.mode = mode;
    }

    private void startRecording()
    {
        if ( recordingController != null )
        {
            // UpdaterThread redraws waveDrawView, while waveLoop below feeds it amplitudes.
            waveThread = new UpdaterThread(30, waveDrawView, activity);
            waveThread.start();
            // The flag is set before the loop thread starts, because a previous stopWave left it
            // false and the loop would otherwise end at once.
            isRunning = true;
            new Thread( () -> waveLoop() ).start();
            recordingController.queue( audioSessionManager.getRecordPrompt(AudioPrompt.getPrompt(false)) );

            // The last observeOn delivers transcripts on the main thread, so the text view is
            // updated there. The disposable is kept so disposeTranscription can end the stream.
            transcriptionDisposable = VoiceInputManager.transcriptSubject
                    .observeOn( Schedulers.io() )
                    .subscribeOn( Schedulers.io() )
                    .observeOn( AndroidSchedulers.mainThread() )
                    .subscribe( transcript -> setTranscriptionText( transcript ));
        }
    }

    private void waveLoop() {
        while ( isRunning ) {
            try {
                // Sleeps for what is left of the 40 ms frame. If scheduling took 15 ms it sleeps
                // 25 ms, and if it took 50 ms, Math.max keeps the sleep at 0.
                Thread.sleep( Math.max(0, frameIntervalMillis - measureWaveUpdate() ) );
            } catch ( InterruptedException the ) {
                // An interrupt is only logged, and the loop goes on until isRunning is false.
                Logger2.logException( the );
            }
        }
    }

    private void setTranscriptionText( String transcript ) throws Exception
    {
        recordingTranscriptionText.setText( transcript );
    }

    /**
     * Plays the first animation on the exiting view, then swaps the two views' visibility and
     * plays the second animation on the entering view. The listener is told the current mode only
     * after both animations end.
     */
    private void animateSwitch(View exiting, final View entering, int enterAnimation, final int exitAnimation) {
        Animation anim = AnimationUtils.loadAnimation(context, enterAnimation);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                entering.setVisibility(View.VISIBLE);
                exiting.setVisibility(View.GONE);
                Animation anim = AnimationUtils.loadAnimation(context, exitAnimation);
                anim.setAnimationListener( new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            if ( featureListener != null ) {
                                featureListener.onModeChanged( mode );
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                entering.startAnimation(anim);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
        exiting.startAnimation(anim);
    }

    public String getText()
    {
        return textMessage.getText().toString();
    }

    public void updateInputVisibility()
    {
        if ( isPopUserConversation ) {
            inputModeLayout.setVisibility( VISIBLE );
        } else{
            inputModeLayout.setVisibility( GONE );
        }
    }

    private void disposeTranscription()
    {
        // Skips a stream that was never started or is already disposed.
        if ( transcriptionDisposable != null && !transcriptionDisposable.isDisposed() ) {
            transcriptionDisposable.dispose();
        }
    }

    private void stopWave()
    {
        if ( waveThread != null )
        {
            // Interrupts the drawing thread and drops the reference so a later recording makes a
            // new one.
            waveThread.interrupt();
            waveThread = null;
        }
        // waveLoop sees this after its current sleep and exits.
        isRunning = false;
    }

    /**
     * Builds one pager page per audio profile, reading the bar's audioProfiles list directly, so
     * the list must be set before the pager asks for pages.
     */
    public class AudioModePagerAdapter extends PagerAdapter {
        private Context context;

        public AudioModePagerAdapter( Context context )
        {
            this.context = context;
        }

        @Override
        public Object instantiateItem(ViewGroup pager, int position)
        {
            AudioProfile page = audioProfiles.get( position );
            View view;
            // Handset mode shows the raise-to-send layout with an animated image, speaker mode
            // shows a tap-to-record button, and any other mode gets an empty page.
            if ( page.getAudioMode() == AudioMode.HANDSET )
            {
                view = LayoutInflater.from( PopControlBar.this.context ).inflate( R.layout.raise_to_send_message,
                                        PopControlBar.this, false );
                // handset mode layout
                SimpleDraweeView recordGifView = ( SimpleDraweeView ) view.findViewById( R.id.gif_record_image );
                UiUtils.setResourceImage( recordGifView, R.drawable.record_gif );
            } else if ( page.getAudioMode() == AudioMode.SPEAKER )
            {
                view = LayoutInflater.from( PopControlBar.this.context ).inflate( R.layout.tap_to_send_message,
                                    PopControlBar.this, false );
                // speaker mode layout
                ImageView recordImage = ( ImageView ) view.findViewById( R.id.tap_record_image );
                recordImage.setOnClickListener( v -> onTapToSendClick( v ) );
            } else {
                view = new RelativeLayout( PopControlBar.this.context );
            }

            // The page is added to the pager and also returned as its key object, which
            // isViewFromObject checks by identity.
            pager.addView( view, 0 );
            return view;
        }

        private void onTapToSendClick( View v ) {
            // A tap starts recording only when a feature listener is set.
            if ( featureListener != null ) {
                setMode( ControlBarMode.RECORDING_ACTIVE );
            }
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            container.removeView((View) object);
        }

        @Override
        public int getCount()
        {
            // Zero pages until setAudioProfiles supplies a list.
            return audioProfiles == null ? 0 : audioProfiles.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            return view == object;
        }
    }
}

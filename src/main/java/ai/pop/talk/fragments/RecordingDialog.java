/*
 * Full-screen dialog shown while a voice message is recorded. It shows a pulsing stop button, an
 * elapsed-time timer, a live transcript from VoiceInputManager.transcriptSubject and, for
 * conversations with a transcript locale, a wave view. The wave amplitude follows the parent
 * ConversationFragment's playback controller, and an audio prompt is queued there when the dialog
 * opens. stopRecording is the single exit: the stop button, a back press and onPause all call it.
 * It disposes the transcript subscription, stops the wave threads and the timer, dismisses the
 * dialog and notifies the listener.
 */
package ai.pop.talk.fragments;

import ai.pop.talk.R;
import ai.pop.talk.app2.TaskRunner;
import ai.pop.talk.language.SpeechLanguage;
import ai.pop.talk.language.VoiceInputManager;
import ai.pop.talk.listeners.DismissListener;
import ai.pop.talk.playback.PlaybackController;
import ai.pop.talk.playback2.AudioPrompt;
import ai.pop.talk.utils.ResourceUtils;
import ai.pop.talk.utils.TalkUtils;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import com.am.siriview.DrawView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

public class RecordingDialog extends DialogFragment {
    /**
     * This is the target period of waveLoop; 40 ms gives about 25 amplitude updates per second.
     */
    private final long waveIntervalMs = 40L;
    private PlaybackController audioSource;
    /**
     * The field is volatile because waveLoop reads it on its own thread while stopRecording clears
     * it on the main thread.
     */
    private volatile boolean running = true;
    private com.am.siriview.UpdaterThread waveAnimator;
    private DrawView waveView;
    private Disposable transcriptSubscription;
    private TextView transcriptView;
    private Handler handler;
    private Runnable timerRunnable;
    private DismissListener listener;

    /**
     * Selects which AudioPrompt is queued, so it must be set before onCreateView runs.
     */
    private boolean micEnabled;

    public static RecordingDialog newInstance(String conversationId) {
        Bundle args = new Bundle();
        args.putString("conversationId", conversationId);

        RecordingDialog frag = new RecordingDialog();
        frag.setArguments(args);

        return frag;
    }

    @Override
    public int getTheme() {
        // The FullScreenDialog theme works together with onStart, which stretches the window to
        // match its parent.
        return R.style.FullScreenDialog;
    }

    /**
     * stopRecording calls this listener without a null check, so it must be set before the dialog
     * can be stopped.
     */
    public void setListener(DismissListener listener) {
        this.listener = listener;
    }

    public void setMicEnabled(boolean micEnabled) {
        this.micEnabled = micEnabled;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        View rootView = inflater.inflate(R.layout.fragment_recording, container, false);

        ImageButton stopButton = (ImageButton) rootView.findViewById(R.id.stopRecording);
        TextView timerText = (TextView) rootView.findViewById(R.id.timer);

        AnimationDrawable animationDrawable = new AnimationDrawable();

        animationDrawable.setOneShot(false);
        // Two looping frames of 400 ms each make the mic pulse on an 800 ms cycle.
        animationDrawable.addFrame(ResourceUtils.getDrawable(R.drawable.send_msg_mic_1), 400);
        animationDrawable.addFrame(ResourceUtils.getDrawable(R.drawable.send_msg_mic_2), 400);

        stopButton.setBackground(animationDrawable);

        animationDrawable.start();

        long startTime = System.currentTimeMillis();

        stopButton.setVisibility(View.VISIBLE);
        handler = new Handler();
        timerRunnable = () -> updateTimer(startTime, timerText);
        // The first tick comes 800 ms after the view is created, and updateTimer then repeats
        // every 500 ms.
        handler.postDelayed(timerRunnable, 800);

        Fragment fragment = getParentFragment();
        timber.log.Timber.v("@@@@ parentFragment %s ", fragment);

        // Only a ConversationFragment parent supplies audio; otherwise audioSource stays null and
        // updateAmplitude does nothing.
        if (fragment instanceof ConversationFragment) {
            audioSource = ((ConversationFragment) fragment).getPlaybackController();
            try {
                // A failure to queue the prompt is logged, and recording continues without it.
                audioSource.queue((((ConversationFragment) fragment).getUnheardQueue()).toAudioItem(AudioPrompt.getPrompt(micEnabled)));
            } catch (Exception ex) {
                timber.log.Timber.i(ex, "Failed to record/playback");
            }
        }

        stopButton.setOnClickListener(v -> onStopClick(v));

        transcriptView = (TextView) rootView.findViewById(R.id.transcripted_text);
        // The last observeOn decides where the subscriber runs, so transcripts reach the text view
        // on the main thread.
        transcriptSubscription = VoiceInputManager.transcriptSubject.observeOn(io.reactivex.schedulers.Schedulers.io())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(s -> {
                    showTranscript(s);
                });

        setupWaveView(rootView);

        return rootView;
    }

    private void updateTimer(long startTime, TextView timerText) {
        // The cast applies to seconds before the remainder is taken. After 125000 ms, seconds is
        // 125, sec is 5 and mins is 2, which shows as "02:05".
        long seconds = (System.currentTimeMillis() - startTime) / 1000;
        int sec = (int) seconds % 60;
        int mins = (int) seconds / 60;

        timerText.setText(String.format("%02d:%02d", mins, sec));
        // The runnable reschedules itself, and the chain ends only when stopRecording removes it
        // from the handler.
        handler.postDelayed(timerRunnable, 500);
    }

    private void onStopClick(View v) {
        stopRecording();
    }

    private void showTranscript(String partialTranscript) throws Exception {
        transcriptView.setText(partialTranscript);
    }

    private void setupWaveView(View rootView) {
        // The wave is shown only when the conversation has a non-empty locale other than
        // NO_TRANSCRIPT; otherwise the view is hidden and no threads start.
        String waveLocaleCode = TalkUtils.getLocaleForKey(getArguments().getString("conversationId"));

        waveView = (DrawView) rootView.findViewById(R.id.audioWaveView);
        if (!TextUtils.isEmpty(waveLocaleCode) && !waveLocaleCode.equals(SpeechLanguage.NO_TRANSCRIPT.getLocaleCode())) {
            waveView.setMaxAmplitude(1.6f);
            // A separate animator thread redraws the view, while the plain thread running waveLoop
            // feeds it new amplitudes.
            waveAnimator = new com.am.siriview.UpdaterThread(30, waveView, getActivity());
            waveAnimator.start();
            new Thread(() -> waveLoop()).start();
        } else {
            waveView.setVisibility(View.GONE);
        }
    }

    // Redraws the wave about every waveIntervalMs until recording stops
    private void waveLoop() {
        while (running) {
            try {
                // renderWave only posts a task, so the measured time is the posting time. If
                // posting takes 3 ms, the loop sleeps 37 ms, and max keeps the sleep non-negative
                // when posting exceeds 40 ms.
                Thread.sleep(Math.max(0, waveIntervalMs - measureFrameTime()));
            } catch (InterruptedException e) {
                // An interrupt is only logged; the loop ends only once running is false.
                timber.log.Timber.d(e);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            // Both dimensions are MATCH_PARENT, so the dialog window fills the screen.
            dialog.getWindow().setLayout(width, height);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Disposing here covers cases where stopRecording never ran, such as destruction without
        // showing.
        transcriptSubscription.dispose();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The key listener is reinstalled on every resume.
        getDialog().setOnKeyListener((dialog, keyCode, event) -> onKey(dialog, keyCode, event));
    }

    private boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Both back-key actions are consumed, so the dialog's default cancel never runs: the
            // up event is ignored and the down event stops recording.
            if (event.getAction() != KeyEvent.ACTION_DOWN) {
                return true;
            } else {
                stopRecording();
                return true;
            }
        }

        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the foreground always ends the recording.
        stopRecording();
    }

    private void stopRecording() {
        // The guard skips all the work unless the views were set up and the dialog is still
        // showing.
        if (handler != null && timerRunnable != null && getDialog() != null && getDialog().isShowing()) {
            transcriptSubscription.dispose();
            if (waveAnimator != null) {
                waveAnimator.interrupt();
                waveAnimator = null;
            }
            // Clearing running lets waveLoop exit after its current sleep.
            running = false;
            dismiss();

            handler.removeCallbacks(timerRunnable);
            listener.onDismiss(this);
        }
    }

    private long measureFrameTime() {
        long start = System.currentTimeMillis();
        renderWave();

        return System.currentTimeMillis() - start;
    }

    private void renderWave() {
        // The amplitude is read later on TaskRunner, under the "displayWave" label, not on the
        // calling loop thread.
        TaskRunner.post("displayWave", () -> updateAmplitude());
    }

    private void updateAmplitude() {
        if (waveView != null && audioSource != null) {
            float amplitude = audioSource.getAmplitude();
            // The controller's amplitude is scaled by 1.5, so 0.4 gives a wave maximum of 0.6.
            // This replaces the starting value of 1.6 set in setupWaveView.
            waveView.setMaxAmplitude(1.5f * amplitude);
        }
    }
}

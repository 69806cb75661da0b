/*
 * Abstract widget fragment that shows one conversation: it binds a shared widget layout and drives
 * a record/playback button with a running mm:ss timer. The RecordingController comes from the host
 * activity in onAttach, before onCreate reads the conversation from the arguments and before
 * onCreateView binds views. initViews runs from both onCreateView and onResume. Clicking the
 * record button either plays, when the controller reports active, or starts the timer and an
 * animated mic. showSending, showSent and showSendingStatus switch between the send-progress and
 * status views, and subclasses override the empty update hooks.
 */
package ai.pop.talk.fragments;

import ai.pop.talk.R;
import ai.pop.talk.adapters.UploadAnimationListener;
import ai.pop.talk.adapters.UploadingViewHolder;
import ai.pop.talk.amplitude.EventBuilder;
import ai.pop.talk.animation.DampedOscillationInterpolator;
import ai.pop.talk.app2.BaseFragment;
import ai.pop.talk.conversation2.ProfileImageLoader;
import ai.pop.talk.model.Conversation;
import ai.pop.talk.model.Message;
import ai.pop.talk.statemachine.sender.SenderMessage;
import ai.pop.talk.ui.CircleImageView;
import ai.pop.talk.utils.MediaUrls;
import ai.pop.talk.utils.PendingMessageTracker;
import ai.pop.talk.utils.ResourceUtils;
import ai.pop.talk.utils.TalkUtils;
import ai.pop.talk.utils.UiUtils;
import ai.pop.talk.utils.UserUtils;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.appscope.prefs.AppContextHolder;
import com.facebook.drawee.view.SimpleDraweeView;

import logging.core.Logger2;

import java.util.List;

/**
 *  Bases Fragment for widgets
 */
public abstract class BaseWidgetFragment extends BaseFragment {


    protected SimpleDraweeView listenGifView;
    protected TextView contactNameText;
     protected TextView unheardCountText;
    protected TextView timeStampText;
    private TextView nameHintLabel;
    protected TextView messageStatusText;
    private RelativeLayout messageStatusLayout;
    private ImageView sentSuccessImage;
    private RelativeLayout beingSentLayout;
    private ProgressBar progressBar;
    /**
     * Wraps beingSentLayout and is rebuilt on each onCreateView; bindSendingState reaches its
     * profile image, progress view and cancel layout through it.
     */
    private UploadingViewHolder sendProgressAdapter;
    /**
     * Read from the arguments in onCreate, so it is null until then; getConversationId and
     * onCreateView depend on it.
     */
    private Conversation conversation;
    /**
     * Set in onAttach from the host activity, so it is available before any view callback uses it.
     */
    protected RecordingController recordingController;
    protected CircleImageView profileImage;
    /**
     * Replaced on each startRecording; timerRunnable reposts itself on this handler until
     * removeCallbacks is called.
     */
    private Handler handler;
    private Runnable timerRunnable;
    protected TextView recordingStatusText;
    protected ImageButton recordButton;
    protected RelativeLayout contentLayout;
    protected RelativeLayout parentWidgetLayout;
    protected TextView timerText;
    protected TextView subtitleText;
    protected SimpleDraweeView bottomGifView;
    protected FrameLayout photoContainer;
    protected View rootView;

    /**
     * Kept as a field so subclasses can attach the same click handling to their own record button,
     * as HomeScreenWidgetFragment does in public mode.
     */
    protected final View.OnClickListener recordClickListener = this::onRecordButtonClick;
    protected AnimationDrawable micAnimation;
    protected View dividerTop;

    /**
     * reset runs first, so isActive is read after the reset. If the controller is active, the
     * timer is hidden, zeroed and stopped, then play is called. Otherwise the photo container is
     * hidden, a looping mic animation is shown and startRecording begins the timer.
     */
    private void onRecordButtonClick(final View v) {
        recordingController.reset();
        if (recordingController.isActive()) {
            timerText.setVisibility(View.GONE);
            timerText.setText("00:00");
            // Stops the self-reposting timer runnable so it no longer rewrites timerText.
            handler.removeCallbacks(timerRunnable);
            recordingController.play();
        } else {
             if (photoContainer != null && photoContainer.getVisibility() == View.VISIBLE) {
                photoContainer.setVisibility(View.GONE);
            }
            // Four frames at 400 ms each give one 1600 ms cycle, repeated because setOneShot is
            // false; a new drawable is built on every click that takes this branch.
            micAnimation = new AnimationDrawable();
            micAnimation.setOneShot(false);
            micAnimation.addFrame(ResourceUtils.getDrawable(R.drawable.send_msg_mic_1), 400);
            micAnimation.addFrame(ResourceUtils.getDrawable(R.drawable.send_msg_mic_2), 400);
            micAnimation.addFrame(ResourceUtils.getDrawable(R.drawable.send_msg_mic_3), 400);
            micAnimation.addFrame(ResourceUtils.getDrawable(R.drawable.send_msg_mic_4), 400);
            recordButton.setBackground(micAnimation);
            micAnimation.start();
            timerText.setVisibility(View.VISIBLE);
            recordingStatusText.setText(R.string.tap_to_send);
            startRecording();
        }

    }

    /**
     * Valid only after onCreate has set conversation.
     */
    public final String getConversationId(){
        return conversation.getConversationId();
    }


    /**
     * Captures the start time once, so each tick shows the time elapsed since this call. Any
     * earlier runnable is removed from the old handler before that handler is replaced, because
     * otherwise it would keep reposting. The first tick comes after 800 ms. A failing pause is
     * logged, not rethrown, so the timer keeps running.
     */
    private void startRecording()  {
        timerText.setVisibility(View.VISIBLE);
        final long startTime = System.currentTimeMillis();
        if (handler != null) {
            handler.removeCallbacks(timerRunnable);
        }
        handler = new Handler();
        timerRunnable = () -> updateTimer(startTime);
        handler.postDelayed(timerRunnable, 800);
        try {
            recordingController.pause();
        } catch (Exception e) {
            Logger2.warn(e, "Failed to record/playback");
        }
    }

    /**
     * Integer division truncates: 75,400 ms gives 75 s, which becomes minutes 1 and seconds 15,
     * shown as "01:15". The runnable reposts itself every 500 ms, so the text changes at least
     * once per second.
     */
    private void updateTimer(long startTime) {
        long millis = System.currentTimeMillis() - startTime;
        int seconds = (int) (millis / (1000));
        int minutes = seconds / 60;
        seconds = seconds % 60;
        timerText.setText(String.format("%02d:%02d", minutes, seconds));
        handler.postDelayed(timerRunnable, 500);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment must be created with arguments holding a Parcelable under "conversation",
        // as HomeScreenWidgetFragment.newInstance does.
        this.conversation = getArguments().getParcelable("conversation");
        setUserVisibleHint(false);
    }

    @Override
    public void onDestroy() {
        // Removes the pending tick so the timer stops touching views once the fragment is
        // destroyed.
        if (handler != null) {
            handler.removeCallbacks(timerRunnable);
        }
        super.onDestroy();
    }

    /**
     * Binds the timer, status text and record button from the root only outside handset audio
     * mode; in handset mode they stay unset unless a subclass binds them. This runs on every
     * resume, so the lookups and the listener are repeated each time.
     */
    protected void initViews() {
        if (!TalkUtils.isHandsetAudioMode()){
            timerText = rootView.findViewById(R.id.timerTxt);
            recordingStatusText = rootView.findViewById(R.id.recordingStatusTxt);
            recordButton = rootView.findViewById(R.id.recordingBtn);
            recordButton.setOnClickListener(recordClickListener);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        initViews();
        // Called after initViews so the controller resumes with the views already rebound.
        recordingController.onResume2();
    }

    public Conversation getConversation() {
        return conversation;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container, since the fragment manager adds the
        // returned view itself.
        rootView = inflater.inflate(R.layout.common_widget_layout, container, false);
        parentWidgetLayout = rootView.findViewById(R.id.parent_widget_layout);
        beingSentLayout = rootView.findViewById(R.id.beingSentLayout);
        messageStatusLayout = rootView.findViewById(R.id.messageStatusLayout);
        progressBar = rootView.findViewById(R.id.progressBarCyclic);
        sentSuccessImage = rootView.findViewById(R.id.sentSuccessImg);
        messageStatusText = rootView.findViewById(R.id.messageStatusTxt);
        sendProgressAdapter = new UploadingViewHolder(beingSentLayout);
        subtitleText = rootView.findViewById(R.id.txtTutorialSubTitleTxt);
        listenGifView = rootView.findViewById(R.id.gifStatusImage);
        dividerTop = rootView.findViewById(R.id.divider_top);
        UiUtils.loadGif(listenGifView, R.drawable.listen_gif);
        contactNameText = rootView.findViewById(R.id.contactName);
        unheardCountText = rootView.findViewById(R.id.unheardCount);
        timeStampText = rootView.findViewById(R.id.timeStampLabel);
        nameHintLabel = rootView.findViewById(R.id.nameHintLabel);
        bottomGifView = rootView.findViewById(R.id.gifStatusBottomImage);
        profileImage = rootView.findViewById(R.id.profileImage);
        // Uses the conversation's image URL, group flag and name at the small circle size.
        ProfileImageLoader.getInstance().loadProfileImage(
                profileImage, conversation.getImageUrl(),  conversation.isGroup(), conversation.getName(),
                CircleImageView.Size.SMALL.getSizeDp(), true);

        // The label is set only when the name is not all digits, so a name such as "5551234"
        // leaves it unchanged. A group shows its full name; an individual shows only the first
        // space-separated word, so "Ann Lee" becomes "Ann".
        if (!TextUtils.isDigitsOnly(conversation.getName())){
            nameHintLabel.setText(conversation.isGroup() ? conversation.getName()
                    : conversation.getName().split(" ")[0]);
        }
        initViews();
         return rootView;
    }

    /**
     * INVISIBLE keeps the label's space in the layout, unlike GONE; the call does nothing before
     * onCreateView has bound the label.
     */
    public void setNameHintVisible(boolean visible){
        if (nameHintLabel != null) {
            nameHintLabel.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement ControllerProvider; otherwise this cast throws
        // ClassCastException.
        ControllerProvider controller = (ControllerProvider) getActivity();
        recordingController = controller.getRecordingController();
    }

    /**
     * Shows the progress area with the spinner and hides the success check before binding, so a
     * check left from an earlier send is not shown.
     */
    public void showSending(SenderMessage message, Conversation conversation) {
        beingSentLayout.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        sentSuccessImage.setVisibility(View.GONE);
        bindSendingState(message, conversation);
    }

    /**
     * Loads the current user's own profile image into the progress holder and wraps the message in
     * a SenderMessage that copies its processing status and the conversation's group flag. The
     * contact line shows the message duration, and the count line shows the group name or the
     * first word of a contact name. The progress view is then animated from a start angle of 270,
     * and the cancel area is wired to onCancelSend.
     */
    private void bindSendingState(final Message message, Conversation conversation) {
        ProfileImageLoader.getInstance().loadProfileImage(sendProgressAdapter.profileImage,
                MediaUrls.profileImageUrl(UserUtils.getUserId()), false,
                conversation.getName(), CircleImageView.Size.SMALL.getSizeDp(), true);

        final SenderMessage droppedMessage = new SenderMessage(message);
        droppedMessage.setMessageProcessingStatus(message.getMessageProcessingStatus());
        droppedMessage.setGroup(conversation.isGroup());

        contactNameText.setVisibility(View.VISIBLE);
        contactNameText.setText(droppedMessage.getDuration());
        // Clearing the movement method makes the duration text plain, non-clickable text;
        // invalidate forces a redraw.
        contactNameText.setMovementMethod(null);
        contactNameText.invalidate();

        unheardCountText.setText(conversation.isGroup() ? conversation.getName():
                conversation.getName().split(" ")[0]);

        sendProgressAdapter.progressView.setStartAngle(270);
        UploadAnimationListener animationListener = new UploadAnimationListener(sendProgressAdapter, null,
                                                                                message, droppedMessage, true);
        sendProgressAdapter.progressView.setProgressWithAnimation(animationListener);
        sendProgressAdapter.cancelLayout.setOnClickListener(v -> onCancelSend(message, droppedMessage, v));
    }

    /**
     * Sends a CancelSendMessage event with the original message id, cancels the SenderMessage
     * wrapper (not the original) in PendingMessageTracker, stops the progress animation and then
     * stops the recording controller, in that order.
     */
    private void onCancelSend(final Message message, SenderMessage droppedMessage, View v) {
                    new EventBuilder().setEventName("CancelSendMessage").setProperty("messageId",
                    message.getMessageId()).send();
            PendingMessageTracker.getInstance().cancel(droppedMessage);
            sendProgressAdapter.progressView.stopAnimation();
            recordingController.stop();
    }

    /**
     * Hides the spinner and bounces the success check using a DampedOscillationInterpolator, then
     * sets the message-sent text.
     */
    public final void showSent() {
        messageStatusLayout.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        sentSuccessImage.setVisibility(View.VISIBLE);
        Animation bounce = AnimationUtils.loadAnimation(AppContextHolder.getContext(), R.anim.bounce);
        DampedOscillationInterpolator interpolator = new DampedOscillationInterpolator(0.20, 20.00);
        bounce.setInterpolator(interpolator);
        sentSuccessImage.startAnimation(bounce);
        messageStatusText.setText(ResourceUtils.getFormattedString(R.string.message_sent));
    }

    /**
     * Hides the progress layout and shows the status layout with the sending text.
     */
    public final void showSendingStatus() {
        beingSentLayout.setVisibility(View.GONE);
        messageStatusLayout.setVisibility(View.VISIBLE);
        messageStatusText.setText(ResourceUtils.getFormattedString(R.string.message_status_sending));
    }

    /**
     * The hooks here do nothing by default; subclasses override the ones they need.
     */
    public void updateRemainingCount(int unheardCount, Conversation conversation, Message latestMessage) {
     }

    public void onWidgetHidden(){
    }


    public void showIdleState(Conversation conversation) {
    }

    public void showMessages(List<Message> unheardMessages, List<Message> pendingMessages) {
    }

    /**
     * Contract for the host activity; onAttach casts the activity to it.
     */
    public interface ControllerProvider {
         RecordingController getRecordingController();
    }

    /**
     * Playback and recording operations for the widget. This class uses reset, isActive, play,
     * pause, stop and onResume2, and subclasses use the queue and count methods.
     */
    public interface RecordingController {

        boolean isActive();

        void play();

        void pause();

        void reset();

        void release();

        boolean isPaused();

        void resume();

        boolean hasQueuedItems();

        void skipToNext();

        void playFirst();

        void clearQueue();

        void markListened();

        int getUnheardCount();

        void stop();

        void onResume2();
     }
}

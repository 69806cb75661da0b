/*
 * Hosts a pager of conversation cards as a widget over other apps, and connects the selected card
 * to voice playback and recording. Subclasses supply the cards through createCards(), which runs
 * on a background task. The list is rendered on the main thread into an IntroPagerAdapter. Once
 * the pager's posted setup runs, card 0 is selected, its conversation gets a new MessagePlaylist,
 * UnheardMessagePlayer and PlaybackController, and loaded becomes true. Proximity events, local
 * broadcasts for message status and uploads, and RxJava streams for phone call state and finished
 * recordings then act on the current card. The static launch methods choose which widget activity
 * to start, from a background task.
 */
package ai.pop.talk.widget;

import ai.pop.talk.R;
import ai.pop.talk.adapters.CustomViewPager;
import ai.pop.talk.adapters.IntroPagerAdapter;
import ai.pop.talk.app2.AppGlobals;
import ai.pop.talk.app2.PreferenceKeys;
import ai.pop.talk.app2.TaskRunner;
import ai.pop.talk.callstate.CallStateReceiver;
import ai.pop.talk.conversation2.AudioProfileWatcher;
import ai.pop.talk.conversation2.MovementHistory;
import ai.pop.talk.conversation2.ProximityDetector;
import ai.pop.talk.conversation2.VoiceRecordingSession;
import ai.pop.talk.database.PopDatabaseHelper;
import ai.pop.talk.fragments.BaseWidgetFragment;
import ai.pop.talk.model.AudioItem;
import ai.pop.talk.model.AudioProfile;
import ai.pop.talk.model.Conversation;
import ai.pop.talk.model.Message;
import ai.pop.talk.playback.PlaybackController;
import ai.pop.talk.playback2.AudioPrompt;
import ai.pop.talk.playback2.MessagePlaylist;
import ai.pop.talk.playback2.UnheardMessagePlayer;
import ai.pop.talk.statemachine.receiver.ReceiverMessageState;
import ai.pop.talk.statemachine.sender.SenderMessageState;
import ai.pop.talk.swipe.SwipeDismissTouchListener;
import ai.pop.talk.utils.AnalyticsEvents;
import ai.pop.talk.utils.ResourceUtils;
import ai.pop.talk.utils.StreamVolumeBooster;
import ai.pop.talk.utils.TalkUtils;
import ai.pop.talk.widget.missedcallwidget.MissedCallWidgetActivity;
import ai.pop.talk.widget.missedcallwidget.ReceiverMissedCallWidgetActivity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.viewpagerindicator.CirclePageIndicator;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

public abstract class BaseWidgetActivity extends AppCompatActivity implements BaseWidgetFragment.ControllerProvider {
    /**
     * Stays null until setupPager runs, and currentCard() reads it, so the broadcast receivers
     * check loaded before touching a card.
     */
    private IntroPagerAdapter pagerAdapter;

    /**
     * Subscriptions to the call-state stream and the recording-ready stream, created in
     * subscribe() and disposed in unsubscribe() from onDestroy.
     */
    private Disposable pagerSubscription,conversationSubscription;
    private CustomViewPager viewPager;
    private CirclePageIndicator indicator;

    /**
     * These playback objects are rebuilt by startConversation on every page selection;
     * messageQueue stays null until the first conversation starts, which onProximityChanged and
     * hasPendingMessages check for.
     */
    private MessagePlaylist messageQueue;
    private UnheardMessagePlayer audioController;
    private PlaybackController conversationPlayer;
    private ProximityDetector proximityMonitor;
    private AudioProfileWatcher profileWatcher;
    /**
     * Both boosters are created and boosted in onResume and restored in onPause, so onPause
     * depends on onResume having created them.
     */
    private StreamVolumeBooster voiceTimer, dismissTimer;

    /**
     * Handed to every card fragment through getRecordingController; it maps card actions onto the
     * current conversation's player objects and on pager swiping, so it may only be used after
     * startConversation has built those objects.
     */
    private BaseWidgetFragment.RecordingController cardHostControls = new BaseWidgetFragment.RecordingController() {

        @Override
        public final void pause() {
            // Picks the record prompt variant from AudioPrompt.getPrompt with the first flag false
            // and the second telling whether auto-play is on, then queues it on the conversation
            // player.
            final AudioItem indicatePrompt = messageQueue.getRecordPrompt(AudioPrompt.getPrompt(false, hasPendingMessages()));
            conversationPlayer.queue(indicatePrompt);
        }

        @Override
        public final void play() {
            conversationPlayer.togglePlayPause();
        }

        @Override
        public boolean hasQueuedItems() {
            return audioController.hasQueuedItems();
        }

        @Override
        public void skipToNext() {
            // Locks swiping first, because a page change would run updateConversation and replace
            // the players while the playlist is being reloaded and cleared.
            reset();
            audioController.reloadPlaylist();
            audioController.clearQueue();
        }

        @Override
        public void playFirst() {
            reset();

            conversationPlayer.stopQueue();
        }

        @Override
        public void clearQueue() {
            audioController.skipForward();
        }

        @Override
        public void markListened() {
            audioController.skipBackward();
        }

        @Override
        public int getUnheardCount() {
            return messageQueue.getUnheardCount();
        }

        // reset locks swiping between cards and release unlocks it; card actions call them around
        // audio and recording work.
        @Override
        public void reset() {
            viewPager.setPagingEnabled(false);
        }

        @Override
        public void release() {
            viewPager.setPagingEnabled(true);
        }

        @Override
        public void stop() {
            // Closing is not immediate; it goes through the one-second delayed removal.
            scheduleRemoval();
        }

        @Override
        public boolean isActive() {
            return conversationPlayer.isRecording();
        }

        @Override
        public boolean isPaused() {
            // Reports whether the unheard-message player is playing; onDeactivate and onActivate
            // use this to decide whether to resume or requeue the current item.
            return audioController.isPlaying();
        }

        @Override
        public void resume() {
            // Unlocks paging, then stops the unheard-message player.
            release();
            audioController.stop();
        }

        @Override
        public void onResume2() {
            // Acts only on page 0. ViewPager does not report a selection for a page that is
            // already current, so onPagerReady calls this to set the name hints and start the
            // first conversation.
            if (viewPager.getCurrentItem() == 0) {
                onPageChanged(0);
                updateConversation();
            }
        }
    };


    /**
     * Handles "status_message" broadcasts. The loaded check keeps currentCard() from reading the
     * adapter before the pager is ready. Only a SENT status whose conversation id matches the
     * visible card, ignoring case, shows the sent state and schedules removal.
     */
    private final BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            final Message message = (Message) intent.getParcelableExtra("message");
            if (isLoaded() && message.getConversationId().equalsIgnoreCase(currentCard().getConversationId())) {
                if (message.getStatus() ==  SenderMessageState.SENT.getValue()) {
                    currentCard().showSent();
                    scheduleRemoval();
                }
            }
        }
    };
    /**
     * Handles "uploading_audio_message" broadcasts; the visible card shows its sending status only
     * when the conversationId extra matches it, ignoring case.
     */
    private final BroadcastReceiver conversationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (isLoaded() && intent.getStringExtra("conversationId").equalsIgnoreCase(currentCard().getConversationId())) {
                currentCard().showSendingStatus();
            }
        }
    };

    /**
     * Set to true by onPagerReady; gates both broadcast receivers.
     */
    private boolean loaded;
    private PageChangeListener pageChangeListener;
    /**
     * Chooses and starts a widget activity for one launch type. The database check runs inside a
     * TaskRunner task, so the choice is made off the calling thread.
     */
    private static class WidgetLauncher {
        enum WidgetLaunchType {
            VOICE, SMS, ANY,MISSED_CALL,RECEIVER_MISSED_CALL
        }

        private final WidgetLaunchType launchType;
        /**
         * Set in dispatch from hasRecentUnhandledMessages before the switch, and read by
         * launchVoice.
         */
        private boolean hasVoiceLaunch;

        WidgetLauncher(final WidgetLaunchType type) {
            launchType = type;
        }

        /**
         * Only logs; returns false so that it can serve as the SMS case and as the fallback for
         * ANY.
         */
        private boolean warnUnavailable() {
            timber.log.Timber.v("Currently not available");
            return false;
        }

        /**
         * Starts the voice card only when recent unhandled messages exist and the
         * widgetVoiceMessages preference is on. The return value lets ANY fall back to the log.
         */
        private boolean launchVoice() {
            if (hasVoiceLaunch && com.appscope.prefs.AppContextHolder.get(PreferenceKeys.widgetVoiceMessages)){
                VoiceWidgetCardActivity.launch();
                return true;
            }
            return false;
        }

        private void launchMissedCall() {
          MissedCallWidgetActivity.launch();

        }

        private void launchReceiverMissedCall() {
            ReceiverMissedCallWidgetActivity.launch();

        }

        void launch() {
            TaskRunner.submit("launchWidgetCardActivity", () -> dispatch());
        }

        /**
         * Example: with type ANY and no recent unhandled messages, launchVoice returns false and
         * only the unavailable message is logged.
         */
        private void dispatch() {
            final PopDatabaseHelper dbHelper = PopDatabaseHelper.getInstance();
                hasVoiceLaunch = dbHelper.hasRecentUnhandledMessages();

            switch (launchType) {
                case VOICE:
                    launchVoice();
                    break;
                case SMS:
                    warnUnavailable();
                    break;
                case MISSED_CALL:
                    launchMissedCall();
                    break;
                case RECEIVER_MISSED_CALL:
                    launchReceiverMissedCall();
                    break;
                case ANY:
                    if (!launchVoice()) {
                        warnUnavailable();
                    }
                    break;
            }
        }
    }

    public static void launchVoiceWidget() {
        new WidgetLauncher(WidgetLauncher.WidgetLaunchType.VOICE).launch();
    }

    public static void launchAnyWidget() {
        new WidgetLauncher(WidgetLauncher.WidgetLaunchType.ANY).launch();
    }

    /**
     * True only while the activity stored in AppGlobals.activity is the voice card activity;
     * onPause clears that field, so this is false while the widget is paused.
     */
    public static boolean isVoiceWidgetShowing() {
        return AppGlobals.activity instanceof VoiceWidgetCardActivity;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.widget_activity);
        // Registers this activity as current for isVoiceWidgetShowing; onResume and onPause keep
        // the field in step after this.
        AppGlobals.activity = this;
        viewPager = findViewById(R.id.viewPager);

        // Receivers and streams are registered before any card exists; the two receivers check
        // loaded before touching a card.
        registerReceivers();
        subscribe();
        refreshCards();

        // Proximity sensing is wired only when the gyroscope check passes and the subclass
        // supports voice; otherwise proximityMonitor stays null and releaseProximity skips it.
        profileWatcher = new AudioProfileWatcher(this::onAudioProfileChanged);
        if (TalkUtils.gyroscopeAvailable() && supportsVoice()) {
            proximityMonitor = new ProximityDetector(this::onProximityChanged);
            proximityMonitor.registerListeners();
        }
    }


    private void onProximityChanged(final ProximityDetector.ProximityEvent event) {
        // Ignores events until a conversation has built messageQueue, since onActivate and
        // onDeactivate dereference it. MOVED_TO runs onActivate, and any other state runs
        // onDeactivate.
        if (messageQueue == null) {
            return;
        }
        if (event.getState() == ProximityDetector.EarState.MOVED_TO) {
            onActivate();
        } else {
            onDeactivate();
        }
    }

    /**
     * Compares only the audio mode of the stored profile with the new one. The new profile is
     * stored and the cards rebuilt only when the modes differ, so a profile that differs in other
     * fields is not saved.
     */
    private void onAudioProfileChanged(final AudioProfile newProfile) {
        final ai.pop.talk.model.Audio.AudioMode cur = com.appscope.prefs.AppContextHolder.get(PreferenceKeys.audioProfile).getAudioMode();
        final ai.pop.talk.model.Audio.AudioMode input = newProfile.getAudioMode();

        final boolean audioModifierModeChanged = cur != input;
        if (audioModifierModeChanged) {
            com.appscope.prefs.AppContextHolder.put(PreferenceKeys.audioProfile, newProfile);
            refreshCards();
        }
    }

    /**
     * Clears the existing fragments at once, then builds the new list on a background task and
     * hands it to the main thread for rendering; an empty list finishes the activity instead.
     */
    private void refreshCards() {

        resetFragments();
        TaskRunner.execute("getWidgetCards", () -> {
            final List<BaseWidgetFragment> list = createCards();
            if (list.size() > 0) {
                TaskRunner.executeOnMain("renderUI", () -> {
                    renderCards(list);
                });

            } else {
                finish();
            }
        });
    }

    private void renderCards(final List<BaseWidgetFragment> list) {
        setupPager(list);
    }

    /**
     * When getFragments returns null nothing is removed; commitAllowingStateLoss lets the removal
     * commit even after the activity state has been saved.
     */
    private void clearFragments() {
        final FragmentManager fm = getSupportFragmentManager();
        final List<Fragment> fragments = fm.getFragments();
        if (fragments != null) {
            final FragmentTransaction transaction = fm.beginTransaction();
            for (Fragment frag : fragments) {
                transaction.remove(frag);
            }
            transaction.commitAllowingStateLoss();
        }
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        // Stores the new intent so that getIntent returns it, then reloads every card.
        setIntent(intent);
        refreshCards();
    }

    private void resetFragments() {
        clearFragments();
    }

    @Override
    protected void onPause() {
        // Clearing the global makes isVoiceWidgetShowing false, so hasUnheardMessages returns
        // false while the widget is paused.
        AppGlobals.activity = null;
        stopWatchers();
        profileWatcher.stop();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        profileWatcher.start();
        startWatchers();
        AppGlobals.activity = this;
    }
    /**
     * Undoes the boosts that startWatchers applied to both streams.
     */
    private void stopWatchers() {
        voiceTimer.restore();
        dismissTimer.restore();
    }

    /**
     * Boosts the voice-call and music streams, the two streams that onActivate and onDeactivate
     * switch volume control between.
     */
    private void startWatchers() {
        voiceTimer = new StreamVolumeBooster(this, AudioManager.STREAM_VOICE_CALL);
        dismissTimer = new StreamVolumeBooster(this, AudioManager.STREAM_MUSIC);
        voiceTimer.boost();
        dismissTimer.boost();
    }

    @Override
    protected void onDestroy() {

        // Unregisters with the same application context that registerReceivers used.
        LocalBroadcastManager.getInstance(com.appscope.prefs.AppContextHolder.getContext()).unregisterReceiver(messageReceiver);
        LocalBroadcastManager.getInstance(com.appscope.prefs.AppContextHolder.getContext()).unregisterReceiver(conversationReceiver);

        unsubscribe();

        // Releases the proximity monitor, then stops the conversation player.
        releaseProximity();
        super.onDestroy();
    }

    @Override
    public BaseWidgetFragment.RecordingController getRecordingController() {
        return cardHostControls;
    }

    protected Conversation currentConversation() {
        return currentCard().getConversation();
    }

    protected void pushMessages(final List<Message> messages) {
        messageQueue.setMessages(messages);
    }

    /**
     * Stops the previous conversation player before building new playback objects for the selected
     * card. A card without a conversation only logs an error and keeps the old objects.
     */
    protected void updateConversation() {
        final Conversation conversation = currentConversation();
        if (conversation != null) {
            releasePlayer();
            startConversation(conversation);
        } else {
            timber.log.Timber.e("onConversationChange conversation cannot be null");
        }
    }



    private boolean hasPendingMessages() {
        // False before the first conversation starts.
        return messageQueue != null && messageQueue.isAutoPlayEnabled();
    }


    @TargetApi(21)
    private void startConversation(final Conversation conversation) {
        // Create the message queue and audio controller first
        messageQueue = new MessagePlaylist();
        // Forwards unheard-count changes to the visible card. End prompts are ignored. A
        // start-recording prompt, or an unheard-messages prompt while auto-play is on, tells the
        // conversation player that playback stopped. Any other item that carries a message resets
        // the card to idle and marks the message HEARD if it was not heard yet.
        audioController = new UnheardMessagePlayer(conversation.getConversationId(), messageQueue, new UnheardMessagePlayer.PlaybackListener() {
            @Override
            public void onUnheardCountChanged(int unheardCount, Conversation conversation, Message message) {
                currentCard().updateRemainingCount(unheardCount, conversation, message);
            }

            @Override
            public void enqueue(AudioItem audioItem) {
                if (audioItem != null && !audioItem.isEndPrompt()) {
                    if (audioItem.isStartRecordingPrompt() || (hasPendingMessages() && audioItem.isUnheardMessagesPrompt())) {
                        conversationPlayer.onPlaybackStopped();
                    } else {
                        final Message message = audioItem.getMessage();
                        if (message != null) {
                            sendToCard(conversation);
                            if (!message.isHeard()) {
                                message.setStatus(ReceiverMessageState.HEARD.getValue());
                            }
                        }
                    }
                }
            }
        });

        // Built last. The enqueue callback above reads the conversationPlayer field, so it relies
        // on this assignment happening before any item is queued.
        conversationPlayer = new PlaybackController(conversation.getConversationId(), messageQueue, audioController);

    }

    private void releaseProximity() {
        if (proximityMonitor != null) {
            proximityMonitor.release();
            proximityMonitor = null;
        }
        releasePlayer();
    }

    /**
     * Nulling the field makes a second call do nothing, for example from onDestroy after a page
     * change.
     */
    private void releasePlayer() {
        if (conversationPlayer != null) {
            conversationPlayer.stopAll();
            conversationPlayer = null;
        }
    }

    private void registerReceivers() {
        LocalBroadcastManager.getInstance(com.appscope.prefs.AppContextHolder.getContext()).registerReceiver(messageReceiver, new IntentFilter("status_message"));
        LocalBroadcastManager.getInstance(com.appscope.prefs.AppContextHolder.getContext()).registerReceiver(conversationReceiver, new IntentFilter("uploading_audio_message"));
    }

    protected void subscribe() {

        // Any call state other than IDLE finishes the widget. For the recording stream only the
        // last observeOn decides the delivery thread, so onConversationUpdate runs on the main
        // thread, where it updates card views.
        pagerSubscription = CallStateReceiver.StateStream
                .observeOn(Schedulers.io())
                .subscribeOn(Schedulers.io())
                .subscribe(this::onServiceStateChanged);

        conversationSubscription = VoiceRecordingSession.recordingStates
                .observeOn(Schedulers.io())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onConversationUpdate);
    }

    private void onServiceStateChanged(final CallStateReceiver.PhoneState state) throws Exception {
        if (state != CallStateReceiver.PhoneState.IDLE) {
            finish();
        }
    }
    /**
     * Locks paging, then shows the sending state for the recorded message on the visible card.
     */
    private void onConversationUpdate(VoiceRecordingSession.RecordingReadyEvent event) throws Exception {
        cardHostControls.reset();
        currentCard().showSending(event.getMessage(), event.getConversation());
    }

    protected void unsubscribe() {
        if (pagerSubscription != null) {
            pagerSubscription.dispose();
            pagerSubscription = null;
        }


        if (conversationSubscription != null) {
            conversationSubscription.dispose();
            conversationSubscription = null;
        }
    }



    /**
     * Runs after the pager's posted setup. With more than one card, disabled clipping and side
     * padding of 34dp on the left and 25dp on the right let neighbouring cards show at the edges,
     * with a 33-pixel margin between pages.
     */
    private void configurePager() {
        viewPager.setOffscreenPageLimit(4);
        if (pagerAdapter.getCount() > 1) {
            viewPager.setClipToPadding(false);
            int left = ResourceUtils.dpToPx(34);
            int right = ResourceUtils.dpToPx(25);
            viewPager.setPadding(left, 0, right, 0);
            viewPager.setPageMargin(33);

        }
    }

    private boolean isLoaded() {
        return loaded;
    }

    /**
     * Removes any earlier page listener so that a refresh does not leave two listeners calling
     * updateConversation. The indicator is shown only for more than one card. Setup finishes in
     * onPagerReady, which is posted to the pager so that it runs after the current UI work.
     */
    private void setupPager(final List<BaseWidgetFragment> list) {
        viewPager.setOffscreenPageLimit(4);
        pagerAdapter = new IntroPagerAdapter(getSupportFragmentManager(), list);
        viewPager.setAdapter(pagerAdapter);
        indicator = (CirclePageIndicator) findViewById(R.id.indicator);
        indicator.setViewPager( viewPager);
        indicator.setVisibility(list.size() > 1 ? View.VISIBLE : View.INVISIBLE);
        if (pageChangeListener != null) {
            viewPager.removeOnPageChangeListener(pageChangeListener);
        }
        pageChangeListener = new PageChangeListener(list);
        viewPager.addOnPageChangeListener(pageChangeListener);
        MovementHistory.resetSessionId();
        viewPager.post(this::onPagerReady);
    }

    /**
     * loaded becomes true only after onResume2 has started the first conversation, so broadcasts
     * that arrive earlier are ignored.
     */
    private void onPagerReady() {
        configurePager();
        animateIn();
        viewPager.setCurrentItem(0);
        cardHostControls.onResume2();
        loaded = true;
    }

    /**
     * Looks up the fragment at the pager's current index; pagerAdapter must already be set.
     */
    protected BaseWidgetFragment currentCard() {
        return pagerAdapter.getFragment(viewPager.getCurrentItem());
    }

    /**
     * Shows the name hint on every visible card except the selected one. For example, with three
     * cards and selected 1, cards 0 and 2 show the hint.
     */
    private void onPageChanged(final int selected) {
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            boolean isSelected = (i == selected);
            BaseWidgetFragment card = pagerAdapter.getFragment(i);
            if (card.isVisible()) {
                card.setNameHintVisible(!isSelected);
            }
        }
    }

    /**
     * Fades in the container and starts the widget's 400 ms slide-up when the fade begins; the
     * swipe-up hint appears only when the slide ends. A swipe on the container dismisses the
     * widget.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void animateIn() {
        final RelativeLayout parent = (RelativeLayout) findViewById(R.id.swipeParent);
        parent.setVisibility(View.VISIBLE);
        final TextView swipeUp = (TextView) findViewById(R.id.swipe_up_to_dismiss);
        final RelativeLayout widget = (RelativeLayout) findViewById(R.id.widget);


        parent.setOnTouchListener(new SwipeDismissTouchListener(widget, swipeUp, () -> dismiss()));


        final Animation fadeIn = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
        final Animation animSlideUp = AnimationUtils.loadAnimation(this, R.anim.slide_up_widget);
        animSlideUp.setDuration(400);
        animSlideUp.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                widget.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                swipeUp.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });


        fadeIn.setDuration(300);
        fadeIn.setFillAfter(true);
        fadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                widget.startAnimation(animSlideUp);
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        parent.startAnimation(fadeIn);
    }

    /**
     * Logs the dismissal under the subclass's widget name, then finishes with no exit animation.
     */
    private void dismiss() {
        AnalyticsEvents.logWidgetDismiss(getWidgetType().getWidgetName());
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Runs removeCurrentCard after a delay of 1000 ms.
     */
    private void scheduleRemoval() {
        TaskRunner.executeDelayed("removing current card", () -> {
            removeCurrentCard();
        }, 1000L);
    }

    /**
     * Finishes the activity when only one card is left; otherwise it rebinds the indicator to the
     * pager and re-enables paging.
     */
    private void removeCurrentCard() {
        if (viewPager.getAdapter().getCount() == 1) {
            finish();
        } else {
            final IntroPagerAdapter adapter = (IntroPagerAdapter) viewPager.getAdapter();
            adapter.getFragmentPosition(currentCard());

            indicator.setViewPager(viewPager);
            indicator.notifyDataSetChanged();

            cardHostControls.release();
        }
    }

    /**
     * Acts only outside handset audio mode: it unlocks paging and returns the card to its idle
     * state.
     */
    private void sendToCard(final Conversation conversation) {
        if (!TalkUtils.isHandsetAudioMode()) {
            cardHostControls.release();
            currentCard().showIdleState(conversation);
        }
    }

    /**
     * On moving away from the ear, this turns off the response prompt and sends volume keys to the
     * music stream. With unheard messages it resumes if the player is playing. Otherwise it
     * schedules closing unless a recording is active, and toggles the conversation player.
     */
    private void onDeactivate() {
        messageQueue.setResponsePromptEnabled(false);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final BaseWidgetFragment.RecordingController controller = getRecordingController();
        if (hasUnheardMessages()) {
            if (controller.isPaused()) {
                controller.resume();
            }
        } else {
            if (!controller.isActive()) {
                scheduleRemoval();
            }
            conversationPlayer.togglePlayPause();
        }
    }

    /**
     * On moving to the ear, this enables the response prompt and sends volume keys to the
     * voice-call stream. With unheard messages, queued items lead to skipToNext, a playing item is
     * requeued, and otherwise the queue stops. Without unheard messages, the record prompt with
     * the second flag true is queued.
     */
    private void onActivate() {
        messageQueue.setResponsePromptEnabled(true);
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

        if (hasUnheardMessages()) {
            final BaseWidgetFragment.RecordingController controller = getRecordingController();
            if (controller.hasQueuedItems()) {
                controller.skipToNext();
            } else if (controller.isPaused()) {
                conversationPlayer.queue(audioController.currentItem());
            } else {
                conversationPlayer.stopQueue();
            }
        } else {
            AudioItem indicatePrompt = messageQueue.getRecordPrompt(AudioPrompt.getPrompt(false, true));
            conversationPlayer.queue(indicatePrompt);
        }
    }

    /**
     * Counts only while the voice widget activity is registered as current. For example, 3 unheard
     * messages on a paused widget give false.
     */
    public boolean hasUnheardMessages() {
        int unHeardMessages = messageQueue.getUnheardCount();

        timber.log.Timber.v("@@@ unheard messages %s ", unHeardMessages);
        return unHeardMessages > 0 && isVoiceWidgetShowing();
    }



    /**
     * Subclass hooks: supportsVoice gates proximity setup, getWidgetType names the widget for
     * analytics, and createCards runs on a background task, where an empty result closes the
     * activity.
     */
    public abstract boolean supportsVoice();

    public abstract WidgetType getWidgetType();

    protected abstract List<BaseWidgetFragment> createCards();

    /**
     * Reacts only to page selection, by updating the name hints and rebuilding playback for the
     * new card.
     */
    private class PageChangeListener implements ViewPager.OnPageChangeListener {
        PageChangeListener(List<BaseWidgetFragment> list) {

        }

        @Override
        public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {

        }


        @Override
        public void onPageSelected(final int pagePosition) {
            timber.log.Timber.i("onPageSelected %s", pagePosition);
            onPageChanged(pagePosition);
            updateConversation();
        }

        @Override
        public void onPageScrollStateChanged(final int i) {

        }
    }
}

/*
 * Shows one conversation's messages and lets the user reply by text, SMS, voice, photos, videos
 * and links. onCreate looks up the conversation in ConversationCache and builds the
 * unheard-message queue, player and PlaybackController, which the adapter and control bar also
 * receive. onCreateView binds views and registers receivers. onActivityCreated loads SMS (when
 * allowed) and stored app messages and merges them by time into a reverse-laid-out list with time
 * labels. Broadcasts, EventBus SMS and deletions, and Rx recording and confirmation streams then
 * update rows, the unheard badge and the prompts, while the audio profile and proximity sensor
 * decide whether unheard audio is offered through a speaker dialog or a raise-to-ear tutorial.
 */
package ai.pop.talk.fragments;

import ai.pop.talk.GroupProfileActivity;
import ai.pop.talk.MainActivity;
import ai.pop.talk.R;
import ai.pop.talk.app2.AppGlobals;
import ai.pop.talk.app2.BaseFragment;
import ai.pop.talk.app2.EventBus;
import ai.pop.talk.app2.PreferenceKeys;
import ai.pop.talk.app2.TaskRunner;
import ai.pop.talk.app2.UiState;
import ai.pop.talk.adapters.AudioProfileAdapter;
import ai.pop.talk.adapters.ConversationAdapter;
import ai.pop.talk.adapters.LabelItem;
import ai.pop.talk.adapters.MessageItem;
import ai.pop.talk.adapters.AdapterItem;
import ai.pop.talk.amplitude.EventBuilder;
import ai.pop.talk.conversation2.AudioProfileWatcher;
import ai.pop.talk.conversation2.ConversationCache;
import ai.pop.talk.conversation2.ConversationResumeHandler;
import ai.pop.talk.conversation2.MessageDbUpdater;
import ai.pop.talk.conversation2.ProfileImageLoader;
import ai.pop.talk.conversation2.ProximityDetector;
import ai.pop.talk.conversation2.VoiceRecordingSession;
import ai.pop.talk.database.AudioFileManager;
import ai.pop.talk.database.PopDatabaseHelper;
import ai.pop.talk.foreground.ApplicationObserver;
import ai.pop.talk.fragments.profile.ProfileFragment;
import ai.pop.talk.model.AcquirerInfo;
import ai.pop.talk.model.Attachment;
import ai.pop.talk.model.Attachments;
import ai.pop.talk.model.Audio.AudioMode;
import ai.pop.talk.model.AudioItem;
import ai.pop.talk.model.AudioProfile;
import ai.pop.talk.model.CallState;
import ai.pop.talk.model.Contact;
import ai.pop.talk.model.ControlMessageType;
import ai.pop.talk.model.Conversation;
import ai.pop.talk.model.DeletedMessage;
import ai.pop.talk.model.MediaFileInfo;
import ai.pop.talk.model.Message;
import ai.pop.talk.model.MessageContext;
import ai.pop.talk.model.MessageProcessingStatus;
import ai.pop.talk.model.PopchatPhoneNumber;
import ai.pop.talk.playback.PlaybackController;
import ai.pop.talk.playback2.AudioPrompt;
import ai.pop.talk.playback2.MessagePlaylist;
import ai.pop.talk.playback2.UnheardMessagePlayer;
import ai.pop.talk.richpreview.richlinkpreview.RichLinkFragment;
import ai.pop.talk.sms.SmsMessage;
import ai.pop.talk.sms.SmsMessageQuery;
import ai.pop.talk.statemachine.receiver.ReceiverMessage;
import ai.pop.talk.statemachine.receiver.ReceiverMessageState;
import ai.pop.talk.statemachine.sender.CreatedHandler;
import ai.pop.talk.statemachine.sender.SenderMessage;
import ai.pop.talk.statemachine.sender.SenderMessageDispatcher;
import ai.pop.talk.ui.CircleImageView;
import ai.pop.talk.ui.PopControlBar;
import ai.pop.talk.utils.AnalyticsEvents;
import ai.pop.talk.utils.AttachmentManager;
import ai.pop.talk.utils.ChatUiUtils;
import ai.pop.talk.utils.MediaStorage;
import ai.pop.talk.utils.AttachmentUtils;
import ai.pop.talk.utils.ConversationBroadcaster;
import ai.pop.talk.utils.InviteHelper;
import ai.pop.talk.utils.MessageHelper;
import ai.pop.talk.utils.NotificationHelper;
import ai.pop.talk.utils.PhoneContactHelper;
import ai.pop.talk.utils.ResourceUtils;
import ai.pop.talk.utils.ShareFileHelper;
import ai.pop.talk.utils.TimeFormatter;
import ai.pop.talk.utils.UiUtils;
import ai.pop.talk.utils.UserUtils;
import ai.pop.talk.utils.MessageWorkflow;
import ai.pop.talk.utils.PendingMessageTracker;
import ai.pop.talk.utils.TalkUtils;
import ai.pop.talk.utils.AppNavigator;
import ai.pop.talk.utils.json.JsonUtils;
import ai.pop.talk.widget.smswidget.MessageListLoader;
import ai.pop.talk.widget.smswidget.WidgetMessageHelper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.appscope.prefs.AppContextHolder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.aldevan.MediaPicker;
import com.aldevan.MediaUtils;
import com.aldevan.engine.impl.ImageLoaderEngine;
import com.aldevan.internal.entity.CaptureStrategy;
import com.aldevan.internal.entity.SelectionSpec;
import com.aldevan.internal.model.ReceiverContactInfo;
import com.aldevan.internal.ui.BrowseAttachmentsActivity;
import com.aldevan.internal.ui.PhotoFeedViewScreen;
import com.aldevan.internal.ui.VideoPlayerActivity;
import com.aldevan.video.VideoTrimmerFragment;

import logging.core.Logger2;

import java.io.File;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Also acts as the adapter's ConversationActionListener, so row taps arrive in onPlayInHandset,
 * onMessageHeard and onMessageClicked. The lifecycle methods that touch views or helpers return
 * early when no conversation was found, so those are used only after onCreate has found one.
 */
public class ConversationFragment extends BaseFragment implements ConversationAdapter.ConversationActionListener {

    /**
     * Back arrow; its image switches to the badge variant whenever either unheard count is above
     * zero, see showUnheardBadge.
     */
    private ImageView backButton;
    /**
     * Rows are laid out in reverse, so adapter position 0 is the newest row, drawn at the bottom.
     */
    private RecyclerView messageList;

    /**
     * conversation for which messages are being displayed
     */
    private Conversation conversation;
    /**
     * Built in bindViews and set to null in onDestroyView; callbacks that can arrive later, such
     * as deletions, check it for null.
     */
    private ConversationAdapter messageAdapter;
    /**
     * Assigned in onCreate only after a conversation was found.
     */
    private PopDatabaseHelper database;
    private SimpleDraweeView avatarView;
    /**
     * Icon of the audio mode switch, picked in updateRecordingUi from the current audio profile.
     */
    private ImageView switchButtonImage;
    /**
     * Shown when speaker-mode playback has finished; touching it or tapping record hides it again.
     */
    private View overlayView;
    /**
     * Speaker-mode record button; hidden while the recording dialog is open and shown again by
     * onVoiceRecordDone.
     */
    private ImageButton recordButton;
    private TextView helperText;
    /**
     * Header line telling that the other side is speaking, see updateSpeakingLabel.
     */
    private TextView speakingLabel;
    private TextView timerLabel;
    /**
     * Count of unheard app messages plus unread SMS, shown next to the back arrow.
     */
    private TextView unheardCountLabel;
    /**
     * Reverse layout manager; displayMessages sets it on the list again before adding history
     * rows.
     */
    private LinearLayoutManager layoutManager;
    private View rootView;
    /**
     * Container shown only while a VideoTrimmerFragment is trimming a shared video.
     */
    private RelativeLayout videoTrimLayout;
    /**
     * Set by mergeMessages when a loaded app message is an invitee announcement in an inviter
     * conversation; nothing in this class sets it back to false.
     */
    private boolean isInviterConversation;

    /**
     * Message the user last tapped to listen to
     */
    private Message lastMessage;

    /**
     * Panel holding the record button, animated avatar, helper text, gallery and switch buttons.
     */
    private RelativeLayout profileLayout;
    /**
     * Created in registerProximityHelper and released and nulled in onPause, onDestroyView and
     * before a contact profile opens.
     */
    @SuppressLint("NewApi")
    private ProximityDetector proximityHelper;

    /**
     * Static so the output path of a camera capture in progress survives the fragment being
     * recreated; it is also written to the saved state and read back in onCreate.
     */
    private static String pendingImagePath;
    /**
     * Same as pendingImagePath, for the video capture answered by request code 102.
     */
    private static String pendingVideoPath;
    /**
     * Builds the attachment sets for outgoing media and link messages and saves media locally
     * before sending.
     */
    private final AttachmentManager attachmentHelper = new AttachmentManager();
    /**
     * Layout container for the profile fragment
     */
    private RelativeLayout profileFragmentLayout;

    /**
     * Mask over the message list, shown while recording
     */
    private RelativeLayout messageListMask;

    /**
     * Holds the call-state, message and conversation receivers; registered in onCreateView and
     * unregistered in onDestroyView.
     */
    private ReceiverRegistry receiverRegistry;
    /**
     * Reports audio route changes to onAudioModeChanged between start in onResume and stop in
     * onPause, and supplies the available profiles.
     */
    private AudioProfileWatcher audioModeHelper;
    private RecyclerView audioModeList;
    private RelativeLayout switcherModeLayout;
    /**
     * Built each time the switcher opens and dropped when it closes.
     */
    private AudioProfileAdapter audioModeAdapter;

    /**
     * Plays the messages in unheardQueue and reports back through the PlaybackListener built in
     * onCreate.
     */
    private UnheardMessagePlayer audioPlayer;

    /**
     * Playback queue; refilled from unheardMessages on route changes and when the phone leaves the
     * ear, and from the database when a row is tapped.
     */
    private MessagePlaylist unheardQueue;

    /**
     * Pushes a changed message into its adapter row; a null message is only logged.
     */
    private void updateUiForMessage(Message message) {
        Logger2.debug("updateUiForThisMessage");
        if (message != null) {
            messageAdapter.updateMessage(message);

        } else {
            Logger2.warn(new RuntimeException("Not able to update ui message is null"));

        }
    }

    public UnheardMessagePlayer getAudioPlayer() {
        return audioPlayer;
    }

    public MessagePlaylist getUnheardQueue() {
        return unheardQueue;
    }


    /**
     * The SMS and deletion subscriptions start in onCreate and the speaking, confirmation and
     * recording-state ones with the view; onDestroyView disposes all five, while
     * resumeSubscription lives from onResume to onPause.
     */
    private io.reactivex.disposables.Disposable smsSubscription;
    private io.reactivex.disposables.Disposable deletedSubscription;
    private io.reactivex.disposables.Disposable speakingSubscription;
    private io.reactivex.disposables.Disposable confirmationSubscription;
    private io.reactivex.disposables.Disposable announcementSubscription;
    private io.reactivex.disposables.Disposable resumeSubscription;
    /**
     * Entry point read from the arguments; the value PickFavorites hides header controls and turns
     * on the announcer finished dialog.
     */
    private String insightsContext;

    /**
     * BroadCast receiver for call state (for incoming/outgoing call)
     */
    private final BroadcastReceiver callStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final Serializable callState = intent.getSerializableExtra("state");
            Logger2.debug("# onReceive with state: %s", callState.toString());

            // Only INCOMING_STARTED acts, and only once the controller exists; it toggles
            // playback, and other states are just logged.
            if (callState == CallState.INCOMING_STARTED && playbackController != null) {
                playbackController.togglePlayPause();
            }
        }
    };
    /**
     * BroadCast receiver for sent/receive message
     */
    private final BroadcastReceiver messageReceiver = new BroadcastReceiver() {

        private void fetchUnheard() {
            fetchUnheardMessages();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts for other conversations are ignored, with the ID match ignoring case; a
            // matching one refreshes the badge through a task keyed by a fixed name and redraws
            // the message's row.
            Message message = intent.getParcelableExtra("message");
            if (message != null && message.getConversationId().equalsIgnoreCase(conversation
                    .getConversationId())) {
                Logger2.debug("# mStatusMessageReceiver, onReceive");
                TaskRunner.runOnce("checkForAnyUnHeardMessage", () -> fetchUnheard());
                updateUiForMessage(message);
            }
        }
    };
    /**
     * Number of unheard audio messages found by showUnheardMessages at load; a nonzero value stops
     * both the automatic announcement and the inviter hint.
     */
    private final AtomicInteger unheardCounter = new AtomicInteger(0);
    /**
     * Kind of prompt last shown; onProximityChanged uses it to replay lastMessage for
     * HEARD_MESSAGE and the queue otherwise.
     */
    private ConversationFragment.PromptType promptType;
    /**
     * Dialog indicating all the unheard messages there are in this conversation
     */
    private SpeakerModePromptDialogFragment unheardDialog;
    /**
     * Popup showing tutorial dialog and unheard messages for handset mode
     */
    private UnheardMessageTutorialDialog tutorialDialog;
    /**
     * Unheard audio messages found at load; entries leave as they are played or deleted, and what
     * is left refills unheardQueue when the audio route changes.
     */
    private List<Message> unheardMessages;
    private TutorialDialogFragment linkPreviewDialog = null;

    /**
     * Tracks the reference, not the dialog's visibility: it stays true until dismissUnheardDialog
     * clears the field.
     */
    private boolean isUnheardDialogShowing() {
        return unheardDialog != null;
    }

    /**
     * Unlike the speaker dialog, the tutorial is checked for real visibility.
     */
    private boolean isTutorialShowing() {
        return tutorialDialog != null && tutorialDialog.isVisible();
    }

    private void fetchUnheardMessages() {
        TaskRunner.run("get unheard messages", () -> updateUnheardCount());
    }

    /**
     * Counts unread SMS and unread database messages inside the TaskRunner.run task, then hands
     * both numbers to showUnheardBadge in a second task, which is where the views are touched.
     */
    private void updateUnheardCount() {
        final int smsUnheardCount = SmsMessageQuery.countUnread();
        int dbUnheardCount = database.getUnreadMessageCount();

        TaskRunner.runBackground("update unheard messages count", () -> showUnheardBadge(dbUnheardCount, smsUnheardCount));
    }

    /**
     * Shows the sum of both counts: 2 unheard app messages and 3 unread SMS give a formatted count
     * of 5 and the back arrow with the count background. Zero in both hides the label and restores
     * the plain arrow.
     */
    private void showUnheardBadge(final int dbUnheardCount, final int smsUnheardCount) {
        if (dbUnheardCount > 0 || smsUnheardCount > 0) {
            unheardCountLabel.setVisibility(View.VISIBLE);
            unheardCountLabel.setText(ResourceUtils.getFormattedString(R.string.unheard_messages_count, dbUnheardCount + smsUnheardCount));
            backButton.setImageResource(R.drawable.conversation_back_with_unread_count);
        } else {
            unheardCountLabel.setVisibility(View.GONE);
            backButton.setImageResource(R.drawable.conversation_back);
        }
    }

    /**
     * Parses message times; the T and Z are literal characters in the pattern, not parsed fields.
     * Shared by the row builders and updateLastMessageTime.
     */
    DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss.SSS'Z'", Locale.ENGLISH);
    /**
     * Time string and millis of the last message row building saw; each next message is measured
     * against them to decide on a time label, then they move on to that message.
     */
    String lastMessageTime = null;
    long lastMessageMillis = 0;
    /**
     * Set only when the first message seen starts the reference.
     */
    long firstMessageMillis = 0;
    private PopControlBar popControlBar;
    /**
     * Collapses the full control bar to its mini handle and hides the keyboard when one scroll
     * step moves more than 40 pixels in either direction; smaller steps are ignored.
     */
    RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);

        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            if (Math.abs(dy) > 40) {
                if (popControlBar != null && popControlBar.getMode() == PopControlBar.ControlBarMode.FULL_CONTROL) {
                    popControlBar.setMode(PopControlBar.ControlBarMode.MINI_HANDLE);
                    UiUtils.hideKeyboardForActivity(getActivity());

                }
            }

        }
    };

    private boolean isConversationMissing() {
        return conversation == null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger2.debug("# onCreate");
        // A pending camera path is restored only from a bundle that has one; otherwise the static
        // value stays as the default.
        if (savedInstanceState != null) {
            pendingImagePath = savedInstanceState.getString("pendingImagePath", pendingImagePath);
            pendingVideoPath = savedInstanceState.getString("pendingVideoPath", pendingVideoPath);
        }

        AppGlobals.inCall = true;

        String conversationId = args.getString("conversationId");
        insightsContext = args.getString("insightsContext");

        Logger2.info("********** ConversationId: %s", conversationId);
        // An unknown ID leaves conversation null, which sends the user to MainActivity and makes
        // the later lifecycle methods return early.
        setConversation(ConversationCache.getInstance().getConversation(conversationId));

        if (isConversationMissing()) {
            Logger2.error("Failed to render conversation screen with bundle info for user - conversationNotAvailable");
            openMainScreen();
            return;
        }

        Logger2.info("********** Whole Conversation : %s", JsonUtils.getGson().toJson
                (conversation));

        database = PopDatabaseHelper.getInstance();


        trackConversationOpen();
        // Route changes from the watcher take the same path as a manual pick in the switcher.
        audioModeHelper = new AudioProfileWatcher(profile -> onAudioModeChanged(profile));
        unheardQueue = new MessagePlaylist();
        // Player, queue and controller are made here, before onCreateView, because bindViews gives
        // the player to the adapter and bindControlBar gives the controller and queue to the
        // control bar.
        audioPlayer = new UnheardMessagePlayer(conversationId, unheardQueue, new UnheardMessagePlayer.PlaybackListener() {


            // Drops the played message from unheardMessages so a later route change does not queue
            // it again, and updates the speaker dialog's count only when that dialog is up and the
            // phone is not in handset mode.
            @Override
            public void onUnheardCountChanged(int unheardCount, Conversation
                    conversation, Message message) {
                //we will remove the heard message as we don't need it in memory
                if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(unheardMessages)) {
                    int index = unheardMessages.indexOf(message);
                    if (index != -1) {
                        unheardMessages.remove(index);
                    }
                }
                if (isHandsetMode() || isUnheardDialogShowing() == false ) {
                    Logger2.info("User is not in speaker mode");
                } else {
                    unheardDialog.updateUnheardCount(unheardCount);

                }
            }


            @Override
            public void enqueue(AudioItem audioItem) {
                //this will be called after playback stopped
                Logger2.verbose("@@@ playback stopped");
                // Nothing follows a null item or the end prompt. The controller is told playback
                // stopped after the start-recording prompt, or after the unheard-messages prompt
                // while auto-play is on. After a real message, the record button may come back and
                // the row is redrawn.
                if (audioItem == null || audioItem.isEndPrompt()) {
                    return;
                } else if (audioItem.isStartRecordingPrompt() || (unheardQueue.isAutoPlayEnabled() &&
                        audioItem.isUnheardMessagesPrompt())) {
                    playbackController.onPlaybackStopped();
                } else {
                    final Message message = audioItem.getMessage();
                    if (message != null) {
                        startRecordingInSpeakerMode();
                        if (!message.isHeard()) {
                            // Sets the status on this object so the redraw below shows the row as
                            // heard.
                            message.setStatus(ReceiverMessageState.HEARD.getValue());
                        }
                        updateUiForMessage(message);
                    }
                }
            }
        });

        // The listener above reads playbackController only when it fires, so making the controller
        // after the player works.
        playbackController = new PlaybackController(conversationId,unheardQueue, audioPlayer);
        // Event-bus subscriptions begin here rather than with the view, so SMS and deletions are
        // followed from creation on.
        subscribeToSms();
        subscribeDeletedMessages();
    }

    private PlaybackController playbackController;

    private void subscribeToSms() {
        smsSubscription = EventBus.INSTANCE.eventsOf(SmsMessage.class).subscribe(message -> onSmsReceived(message));
    }

    /**
     * Adds an incoming SMS only when its number maps to a phone contact whose conversation is this
     * one; otherwise it is dropped. A contact without a conversation is logged with the contact
     * number's length and this screen's conversation ID.
     */
    private void onSmsReceived(SmsMessage message) throws Exception {
        Logger2.verbose("Conversation: received sms %s ", message.getMessageBody());

        if (!message.hasValidNumber()) {
            return;
        }
        final String phoneNumber = message.getReceiverId();
        final Contact contact = PhoneContactHelper.getContactByNumber(AppContextHolder.getContext(), phoneNumber);
        if (contact != null) {

            // Shadows the field; this.conversation below still means this screen's conversation.
            final Conversation conversation = ConversationCache.getInstance().getConversationByContactKey(contact.getContactNumber());
            if (conversation == null) {
                final Conversation existingConversation = this.conversation;
                String conversationId = existingConversation == null ? "conversationNull" : existingConversation.getConversationId();
                AnalyticsEvents.logEventWithValue("ReceivingSmsSmsConverasationNull", String.format("%d - " +
                        "%s", contact.getContactNumber().length(), conversationId));
                return;
            }


            // ignore SMS belonging to another conversation
            if (!conversation.getConversationId().equalsIgnoreCase(this.conversation.getConversationId())) {
                return;
            }

            addNewMessage(message);

            //user are viewing the sms, hence mark it as read
            markSmsAsRead();

        }
    }

    /**
     * Acts only when the mode differs from the stored profile. It stores the new profile, stops
     * row playback, redraws the record panel, logs the change and refills unheardQueue from
     * unheardMessages; picking the current mode again does nothing.
     */
    private void onAudioModeChanged(AudioProfile mode) {
        AudioProfile previousMode = AppContextHolder.get(PreferenceKeys.audioProfile);

        if (previousMode.getAudioMode() != mode.getAudioMode()) {
            Logger2.debug("# audio mode change to %s", mode.getAudioMode());
            AppContextHolder.put(PreferenceKeys.audioProfile, mode);

            if (messageAdapter != null) {
                messageAdapter.resetPlayback();
            }

            updateRecordingUi();

            AnalyticsEvents.logAudioModeChanged();

            try {
                // A failed refill is logged and does not undo the mode change.
                if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(unheardMessages)) {
                    unheardQueue.setMessages(unheardMessages);
                }
            } catch (Exception e) {
                Logger2.warn(e);
            }
        }
    }

    /**
     * A non-empty context argument is logged as an app launch from a notification.
     */
    private void trackConversationOpen() {
        AnalyticsEvents.logConversationScreenShown(insightsContext, conversation
                .getConversationId());
        if (!TextUtils.isEmpty(args.getString("context"))) {
            new EventBuilder()
                    .setEventName("App Launch")
                    .setLaunchType("notification")
                    .send();
        }
    }

    /**
     * @param inflater           used to inflate view
     * @param container          container for the view
     * @param savedInstanceState used to pass saved data
     * @return rootView that needed to be rendered
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        Logger2.debug("# onCreateView");
        // The layout is inflated even without a conversation, but then null is returned and
        // nothing is bound.
        rootView = inflater.inflate(R.layout.conversation, container, false);

        if (isConversationMissing()) {
            return null;
        }

        bindViews(rootView);
        // Registered here and unregistered in onDestroyView, so the receivers live as long as the
        // view.
        receiverRegistry = new ReceiverRegistry(getActivity(), callStateReceiver,
                messageReceiver, conversationReceiver);
        receiverRegistry.register();

        // Opening the screen clears this conversation's notifications.
        NotificationHelper.getInstance().clearConversationNotifications(conversation
                .getConversationId(), "conversationDetailView");

        // A finished voice recording arrives on the main thread and is added as an outgoing row.
        announcementSubscription = VoiceRecordingSession.recordingStates.observeOn(io.reactivex.android
                .schedulers.AndroidSchedulers.mainThread())
                .subscribe(readyEvent -> onRecordingReady(readyEvent));

        return rootView;
    }

    private void onRecordingReady(VoiceRecordingSession.RecordingReadyEvent
                                          recordingReadyEvent) throws Exception {
        addOutgoingMessage(recordingReadyEvent.getMessage());
    }

    /**
     * Marks the invite as made today before showing the dialog, so the SEND_POP_MESSAGE check does
     * not offer it again that day.
     */
    private void showContactDialog() {
        InviteHelper.markInvitedToday(conversation.getConversationId());
        InviteOptionsDialog.newInstance(conversation.getConversationId())
                .show(getActivity().getSupportFragmentManager(), InviteOptionsDialog.class.getName());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (conversation == null) {
            return; // bypass all these steps if Intent failed to give us a conversation
        }

        // Loading waits until here because displayMessages and handleSharedData read the activity
        // and its intent.
        loadMessages();
        // Released again in onDestroyView.
        popControlBar.registerKeyboardListener(getActivity());
    }


    /**
     * On every conversation broadcast, refreshes the badge and, if the handset tutorial is
     * visible, its unheard count; then updates the speaking label and any message sent as
     * receivedMessage.
     */
    private final BroadcastReceiver conversationReceiver = new BroadcastReceiver() {
        private void refreshUnheard() {
            fetchUnheardMessages();
            TaskRunner.runBackground("updateUnHeardMessages", () -> updateUnheardDialog());
        }

        private void updateUnheardDialog() {
            if (isTutorialShowing()) {
                tutorialDialog.showUnheardCount(conversation, unheardQueue.getUnheardCount());
            }
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            Logger2.verbose("### conversation state 2 " + conversation.getConversationState()
                    + " hash code " + conversation.hashCode());

            TaskRunner.runOnce("updateUnHeardMessages, totalUnheardMessageCount", () -> refreshUnheard());

            updateSpeakingLabel();

            Message message = intent.getParcelableExtra("receivedMessage");
            if (message != null) {
                updateUiForMessage(message);
            }
        }



    };

    /**
     * Closes the prompt that belongs to the current mode, and only once the queue has nothing
     * unheard left; with messages still queued the prompt stays.
     */
    private void dismissSpeakerPrompt() {
        if (unheardQueue.getUnheardCount() == 0) {
            if (isHandsetMode()) {
                if (tutorialDialog != null && tutorialDialog.getDialog() != null &&
                        tutorialDialog.getDialog().isShowing()) {
                    tutorialDialog.dismiss();
                }
            } else {
                if (isUnheardDialogShowing()) {
                    dismissUnheardDialog();
                }
            }
        }
    }

    /**
     * Clearing the field is what makes isUnheardDialogShowing false; callers check that first
     * because unheardDialog must be non-null here.
     */
    private void dismissUnheardDialog() {
        unheardDialog.dismiss();
        unheardDialog = null;
    }



    /**
     * Errors while dismissing are logged and swallowed so callers carry on.
     */
    private void dismissLinkDialog() {
        try {
            if (linkPreviewDialog != null && linkPreviewDialog.getDialog() != null &&
                    linkPreviewDialog.getDialog().isShowing()) {
                linkPreviewDialog.dismiss();
            }
        } catch (Exception e) {
            Logger2.warn(new RuntimeException(e));
        }
    }

    /**
     * @return true if the screen was opened from the pick favorites flow
     */
    private boolean isPickFavoritesContext() {

        return "PickFavorites".equals(insightsContext);
    }

    /**
     * In the pick favorites flow, hides navigation, avatar, mode switch, gallery button and helper
     * text and shows the inviter tutorial text; other flows change nothing.
     */
    private void hideHeaderControls(View rootView) {
        if (isPickFavoritesContext()) {
            rootView.findViewById(R.id.backNavigationLayout).setVisibility(View.INVISIBLE);
            rootView.findViewById(R.id.imgHeaderProfile).setVisibility(View.INVISIBLE);
            rootView.findViewById(R.id.switchBtnImg).setVisibility(View.INVISIBLE);
            rootView.findViewById(R.id.gallerySelectionButton).setVisibility(View.INVISIBLE);
            rootView.findViewById(R.id.inviter_tutorial_helper_text).setVisibility(View.VISIBLE);

            rootView.findViewById(R.id.txtHelper).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Order matters: the control bar is found before the adapter that takes it, and the adapter is
     * set before setupControlBar and updateSpeakingLabel, which can refresh it; the first scroll
     * is posted so it runs after layout.
     */
    private void bindViews(View rootView) {

        overlayView = rootView.findViewById(R.id.overlayView);
        backButton = (ImageView) rootView.findViewById(R.id.btn_back);
        messageList = (RecyclerView) rootView.findViewById(R.id.conversationList);
        profileLayout = (RelativeLayout) rootView.findViewById(R.id.profile_layout);
        unheardCountLabel = (TextView) rootView.findViewById(R.id.unheardMessagecount);
        videoTrimLayout = (RelativeLayout) rootView.findViewById(R.id.video_trim_layout);
        profileFragmentLayout = (RelativeLayout) rootView.findViewById(R.id.profile_fragment_layout);
        switcherModeLayout = (RelativeLayout) rootView.findViewById(R.id.switcher_mode_layout);
        switcherModeLayout.setOnClickListener(this::hideSwitcher);
        LinearLayout headerLayout = (LinearLayout) rootView.findViewById(R.id.header);

        avatarView = (SimpleDraweeView) profileLayout.findViewById(R.id.gifStatusImage);
        helperText = (TextView) profileLayout.findViewById(R.id.txtHelper);

        recordButton = (ImageButton) profileLayout.findViewById(R.id.startRecording);
        recordButton.setSoundEffectsEnabled(false);
        timerLabel = (TextView) profileLayout.findViewById(R.id.timer);
        switchButtonImage = (ImageView) rootView.findViewById(R.id.switchBtnImg);
        TextView txtTitle = (TextView) headerLayout.findViewById(R.id.txtHeaderName);
        speakingLabel = (TextView) headerLayout.findViewById(R.id.txtIsSpeaking);
        CircleImageView headerImage = (CircleImageView) headerLayout.findViewById(R.id
                .imgHeaderProfile);
        // The header image gets the conversation's image, name and group flag at the small circle
        // size.
        ProfileImageLoader
                .getInstance()
                .loadProfileImage(headerImage, conversation.getImageUrl(), conversation.isGroup(
                ), conversation.getName(), CircleImageView.Size.SMALL.getSizeDp(), true);
        CircleImageView timerButton = (CircleImageView) headerLayout.findViewById(R.id
                .profile_settings);
        headerLayout.findViewById(R.id.backNavigationLayout).setOnClickListener(this::onBackClicked);
        View callButton = headerLayout.findViewById(R.id.conversation_header_phone_call);
        getActivity();
        callButton.setOnClickListener(this::onPhoneCallClicked);
        // The phone button is shown only outside groups.
        callButton.setVisibility(conversation.isGroup() ? View.GONE : View.VISIBLE);
        layoutManager = new LinearLayoutManager(getActivity());
        // Reverse layout puts position 0 at the bottom, which is why new rows scroll to position
        // 0.
        layoutManager.setReverseLayout(true);
        messageList.setLayoutManager(layoutManager);
        messageList.setItemAnimator(new DefaultItemAnimator());
        messageList.addOnScrollListener(scrollListener);



        popControlBar = (PopControlBar) rootView.findViewById(R.id.pop_control_bar);
        // The adapter gets the shared player and the control bar.
        messageAdapter = new ConversationAdapter(conversation, this, messageList, audioPlayer,popControlBar);

        messageList.setAdapter(messageAdapter);//binding adapter ahead of populating data to it

        txtTitle.setText(conversation.getName());

        setupControlBar();
        timerButton.setOnClickListener(this::onProfileClicked);

        updateSpeakingLabel();

        //listen for voice recording messageStates published by the RxEventBus
        speakingSubscription = VoiceRecordingSession.stopEvents.observeOn(io.reactivex.schedulers.Schedulers.io()).subscribeOn(io.reactivex.schedulers.Schedulers
                .io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(this::onSpeakingEnded);
        // Of the chained observeOn calls the last one decides, so both handlers run on the Android
        // main thread; a confirmed message may open the announcer finished dialog.
        confirmationSubscription = PendingMessageTracker.confirmations.observeOn(io.reactivex.schedulers.Schedulers.io()).subscribeOn
                (io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(this::onAnnouncementSent);

        RelativeLayout gallerySelectionButton = (RelativeLayout) profileLayout.findViewById(R.id
                .gallerySelectionButton);

        // Kept for the contact info passed to the media picker and the attachment viewers.
        imageUrl = conversation.getImageUrl();
        gallerySelectionButton.setOnClickListener(this::onAttachButtonClicked);

        RelativeLayout switchButton = (RelativeLayout) profileLayout.findViewById(R.id
                .switchBtn);
        // The switcher list is looked up in the root view each time it opens.
        switchButton.setOnClickListener(view -> showAudioModeSwitcher(rootView, view));
        recordButton.setOnClickListener(this::onSpeakerRecordClicked);
        overlayView.setOnTouchListener(this::onOverlayTouched);


        // Draws the record panel for the current audio mode.
        updateRecordingUi();

        placeholderLayout = (LinearLayout) rootView.findViewById(R.id.placeholder_layout);
        announcerHintLayout = (RelativeLayout) rootView.findViewById(R.id.announcer_final_step_hint_layout);


        TextView hintText = (TextView) rootView.findViewById(R.id.announce_final_hint_text);
        hintText.setText(ResourceUtils.getFormattedString(R.string.announce_final_hint, conversation.getName()));
        hideHeaderControls(rootView);
        messageListMask = (RelativeLayout) rootView.findViewById(R.id.message_list_mask);

        // Posted so the scroll happens after the list has laid out.
        messageList.post(() -> scrollToLatest());

    }

    /**
     * Tapping the switcher background closes it without changing mode.
     */
    private void hideSwitcher(View view) {
        switcherModeLayout.setVisibility(View.GONE);
    }

    /**
     * Hides the keyboard before leaving.
     */
    private void onBackClicked(View view) {
        UiUtils.hideKeyboardForActivity(getActivity());
        getActivity().onBackPressed();
    }

    private void onPhoneCallClicked(View view) {
        dialPhone();
    }

    private void onProfileClicked(View view) {
        openProfile();
    }

    /**
     * When a recording stops, closes the unheard prompt if nothing is left to hear.
     */
    private void onSpeakingEnded(String phrase) throws Exception {
        dismissTutorialIfDone();
    }

    /**
     * A confirmed sent message can end the pick favorites flow with the finished dialog.
     */
    private void onAnnouncementSent(SenderMessage result) throws Exception {
        showAnnouncerFinishedDialog();
    }

    private RelativeLayout announcerHintLayout;

    private void onAttachButtonClicked(View view) {
        showAttachmentOptions();
    }

    /**
     * Builds a fresh list of available profiles each time, stacked from the bottom, and logs the
     * tap; the first parameter is the root view the list is searched in.
     */
    private void showAudioModeSwitcher(View view, View view1) {
        switcherModeLayout.setVisibility(View.VISIBLE);
        audioModeList = (RecyclerView) view.findViewById(R.id.switcher_mode_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, true);
        audioModeList.setLayoutManager(layoutManager);
        audioModeList.setItemAnimator(new DefaultItemAnimator());


        audioModeAdapter = new AudioProfileAdapter(audioModeHelper.getAvailableProfiles(), this::onAudioModeSelected);
        audioModeList.setAdapter(audioModeAdapter);

        AnalyticsEvents.logTapOnModeSwitcher();
    }

    /**
     * Closes the switcher first; a null mode means no pick and changes nothing.
     */
    private void onAudioModeSelected(AudioMode mode) {
        hideAudioModeSwitcher();
        if (mode != null) {
            onAudioModeChanged(audioModeHelper.getProfileForMode(mode));
        }
    }

    /**
     * Hides the overlay, record button and helper text while the recording dialog is open;
     * onVoiceRecordDone brings the button and text back.
     */
    private void onSpeakerRecordClicked(View view) {
        overlayView.setVisibility(View.GONE);
        recordButton.setBackground(ResourceUtils.getDrawable(R.drawable.record_button));
        recordButton.setVisibility(View.GONE);
        helperText.setVisibility(View.GONE);
        messageAdapter.stopFirstPendingAnimation();
        showVoiceRecordDialog();

    }

    /**
     * Returns false so the touch still reaches the views below.
     */
    private boolean onOverlayTouched(View view, MotionEvent motionEvent) {
        overlayView.setVisibility(View.GONE);
        return false;
    }



    /**
     * Scrolls to the latest message
     */
    private void scrollToLatest() {
        // Refreshes the header row before jumping to position 0, the newest row.
        if (messageAdapter != null) {
            messageAdapter.refreshHeader();
            messageList.scrollToPosition(0);

        }
    }


    /**
     * Opens the dialer with the receiver ID as a tel: number; ACTION_DIAL needs no call permission
     * and leaves placing the call to the user.
     */
    private void dialPhone() {
        String phoneNumber = conversation.getReceivedId();
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + phoneNumber));
        getContext().startActivity(intent);
        AnalyticsEvents.logPlainEvent("ConversationInitiatePhoneCall");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Only a granted result for request 11111 dials; a denial or any other request does
        // nothing.
        if (requestCode == 11111 && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            dialPhone();

        }
    }


    /**
     * Decides whether the bar works as an app-user conversation: groups and reachable ones do, SMS
     * conversations do not, and any other case looks the receiver up in a task that later calls
     * updateBottomControls. The bar is bound and shown at once in every case.
     */
    private void setupControlBar() {
        if (conversation.isGroup() || TalkUtils.isConversationReachable(conversation)) {
            popControlBar.setPopUserConversation(true);

        } else if (conversation.isSmsConversation()) {
            popControlBar.setPopUserConversation(false);
        } else {
            TaskRunner.run("user existed check", () -> checkUserExists());

        }
        bindControlBar();

        popControlBar.updateInputVisibility();

        popControlBar.showAudioRecordLayout();
    }



    private void checkUserExists() {
        final boolean isAppUser = UserUtils.hasUser(conversation.getReceiver().getUserId());
        TaskRunner.runBackground("update bottom control", () -> updateBottomControls(isAppUser));
    }

    /**
     * Skipped once the activity is gone or finishing, since the lookup can finish after the user
     * has left.
     */
    private void updateBottomControls(final boolean isAppUser) {
        if (getActivity() != null && !getActivity().isFinishing()) {
            popControlBar.setPopUserConversation(isAppUser);
            popControlBar.updateInputVisibility();

            popControlBar.showAudioRecordLayout();
            messageAdapter.refreshHeader();

        }
    }

    /**
     * Gives the bar the profiles and current profile, the controller and queue for recording, and
     * the listener that turns its actions into messages.
     */
    private void bindControlBar() {

        popControlBar.setAudioProfiles(audioModeHelper.getAvailableProfiles(),AppContextHolder.get(PreferenceKeys.audioProfile));
        popControlBar.setRecordingDependencies(playbackController,unheardQueue,getActivity());
        popControlBar.setFeatureListener(new PopControlBar.FeatureListener() {
            @Override
            public void onControlAction(PopControlBar.ControlAction controlAction) {
                switch (controlAction) {
                    case MICROPHONE_TAPPED: {
                        showVoiceRecordDialog();
                        break;
                    }
                    case ATTACHMENTS_CLICKED: {
                        showAttachmentOptions();
                        break;
                    }
                    case SEND_TEXT_MESSAGE: {
                        // Blank text only shows a toast.
                        String message = popControlBar.getText();
                        if (TextUtils.isEmpty(message)) {
                            Toast.makeText(getActivity(), "Enter valid data", Toast.LENGTH_SHORT).show();
                        } else {
                            // Reachable conversations send an app message shown at once as
                            // WAITING, then saved and sent in a task. Otherwise the text goes out
                            // as an SMS to the receiver's number, parsed with the default region,
                            // followed by a refresh broadcast.
                            if (TalkUtils.isConversationReachable(conversation)) {
                                SenderMessage result = MessageHelper.createAwaitingMessage(conversation, message);

                                result.setMessageProcessingStatus(MessageProcessingStatus.WAITING);
                                result.setMessageContext(MessageContext.APP);

                                addOutgoingMessage(result);

                                TaskRunner.run("announce button tap", ()-> saveAnnouncement(result));

                            } else {

                                PopchatPhoneNumber senderNumber = PhoneContactHelper.parseNumberWithDefaultRegion
                                        (conversation.getReceiver().getUserId());
                                SmsMessage smsMessage = new SmsMessage(senderNumber,
                                        System.currentTimeMillis(),  message, false,
                                        true);

                                WidgetMessageHelper.sendSms(smsMessage);
                                addNewMessage(smsMessage);
                                TalkUtils.sendRefreshBroadcast();

                            }
                        }
                        break;
                    }
                    case GALLERY_CLICKED: {
                        Set<MediaUtils> mediaTypes = MediaUtils.getMimeTypes();
                        openMediaPicker(mediaTypes);

                        break;

                    }
                    case SEND_POP_MESSAGE: {
                        // The transcribed text goes out as SMS whatever the reachability; an
                        // unreachable contact not yet invited today is then offered the invite
                        // dialog.
                        if (!TextUtils.isEmpty(popControlBar.getTranscriptedMessage())) {
                            PopchatPhoneNumber senderNumber = PhoneContactHelper.parseNumberWithDefaultRegion
                                    (conversation.getReceiver().getUserId());
                            SmsMessage smsMessage = new SmsMessage(senderNumber,
                                    System.currentTimeMillis(),  popControlBar.getTranscriptedMessage(), false,
                                    true);
                            WidgetMessageHelper.sendSms(smsMessage);
                            addNewMessage(smsMessage);
                            AnalyticsEvents.logSendQuickText(conversation.getConversationId(), TalkUtils.getLocaleForKey(conversation.getConversationId()));
                            if (!TalkUtils.isConversationReachable(conversation) && !InviteHelper
                                    .isInvitedToday(conversation.getConversationId())) {
                                showContactDialog();

                            }
                        } else {
                            Toast.makeText(getActivity(), "Enter valid data", Toast.LENGTH_SHORT).show();
                        }


                        break;

                    }
                    default:
                        break;
                }
            }

            // Saves to the database before sending.
            private void saveAnnouncement(SenderMessage result) {
                MessageDbUpdater.addSenderMessage(result);

                //now send this message to server
                MessageHelper.sendMessage(result);
            }

            // Scroll collapse is on only in full-control mode, and recording mode masks and
            // disables the list; every mode change refreshes the header row.
            @Override
            public void onModeChanged(PopControlBar.ControlBarMode mode) {
                messageListMask.setVisibility(View.GONE);

                if (mode == PopControlBar.ControlBarMode.FULL_CONTROL) {
                    messageList.addOnScrollListener(scrollListener);
                } else if (mode == PopControlBar.ControlBarMode.MINI_HANDLE) {
                    messageListMask.setVisibility(View.GONE);
                    messageList.removeOnScrollListener(scrollListener);
                } else if (mode == PopControlBar.ControlBarMode.RECORDING_ACTIVE) {
                    messageListMask.setVisibility(View.VISIBLE);
                    messageList.setEnabled(false);
                }

                messageAdapter.refreshHeader();


            }
        });
    }

    /**
     * Offers photo, video, library and paste link; the chosen option comes back by its display
     * name.
     */
    private void showAttachmentOptions() {
        ArrayList<OptionsBottomSheetDialogFragment.BottomSheetOption> bottomSheetOptions = new ArrayList<>();
        bottomSheetOptions.add(new OptionsBottomSheetDialogFragment.BottomSheetOption(R.drawable.capture_photo, getString(R.string.take_picture)));
        bottomSheetOptions.add(new OptionsBottomSheetDialogFragment.BottomSheetOption(R.drawable.shoot_video, getString(R.string.record_video)));
        bottomSheetOptions.add(new OptionsBottomSheetDialogFragment.BottomSheetOption(R.drawable.gallery, getString(R.string.photo_and_video_library
        )));
        bottomSheetOptions.add(new OptionsBottomSheetDialogFragment.BottomSheetOption(R.drawable.weblink, getString(R.string.paste_link
        )));
        final Bundle args = new Bundle();
        args.putParcelableArrayList("KEY_OPTIONS_LIST", bottomSheetOptions);

        final OptionsBottomSheetDialogFragment bottomSheet =
                new OptionsBottomSheetDialogFragment();
        bottomSheet.setArguments(args);
        bottomSheet.setListener(bottomSheetOption -> onAttachmentOptionSelected(bottomSheetOption));
        bottomSheet.show(getChildFragmentManager(), bottomSheet.getTag());
    }

    /**
     * Matches by comparing the option name with the localized strings, so the names used in
     * showAttachmentOptions and here must stay the same; an empty name is ignored.
     */
    private void onAttachmentOptionSelected(OptionsBottomSheetDialogFragment.BottomSheetOption option) {
        final String name = option.getName();

        if (TextUtils.isEmpty(name)) {
            return;
        }

        if (name.equals(getString(R.string.take_picture))) {
            capturePhoto();

        } else if (name.equals(getString(R.string.record_video))) {
            captureVideo();

        } else if (name.equals(getString(R.string.photo_and_video_library))) {
            openMediaPicker(MediaUtils.getMimeTypes());

        } else if (name.equals(getString(R.string.paste_link))) {
            pasteLink();

        } else if (name.equals(getString(R.string.share_document))) {
            Toast.makeText(getContext(), "sending files will come soon", Toast.LENGTH_LONG).show();
        }

    }




    /**
     * Skipped when detached. The dialog opens with its microphone off, and its listener restores
     * the speaker-mode record panel and toggles playback.
     */
    private void showVoiceRecordDialog() {
        if (getActivity() != null) {

            RecordingDialog dialog = RecordingDialog.newInstance(getConversationId());
            dialog.show(getChildFragmentManager(), RecordingDialog.class.getSimpleName());
            dialog.setMicEnabled(false);
            dialog.setListener(data -> onVoiceRecordDone(data));
        }
    }

    private void onVoiceRecordDone(final Object data) {
        recordButton.setVisibility(View.VISIBLE);
        helperText.setVisibility(View.VISIBLE);
        playbackController.togglePlayPause();
    }

    private void pasteLink() {

        final String webUrl = readClipboardText();
        if (TextUtils.isEmpty(webUrl) || (!webUrl.startsWith("http://") && !webUrl.startsWith("https://"))) {
            Toast.makeText(getActivity(), "Copy a valid url", Toast.LENGTH_LONG).show();
            return;
        }

        final RichLinkFragment fragment = new RichLinkFragment();
        Bundle args = new Bundle();
        args.putString("KEY_WEB_URL", webUrl);
        fragment.setArguments(args);

        fragment.setListener(new RichLinkFragment.FragmentListener() {
            @Override
            public void onPreviewLoaded() {
            }

            @Override
            public void onPreviewFailed(String error) {
                showLinkPreview(fragment);

            }

            @Override
            public void onSend() {
                // The link is sent before the preview is removed.
                sendLinkMessage(webUrl);
                showLinkPreview(fragment);

            }

            @Override
            public void onCancel() {
                showLinkPreview(fragment);

            }
        });
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.add(R.id.conversation_parent, fragment);
        transaction.addToBackStack(fragment.getTag());
        transaction.commit();

    }

    /**
     * Builds a placeholder sender message with an HTML attachment for the link, shows it as
     * UPLOADING, saves it to the database and then syncs it.
     */
    private void sendLinkMessage(final String link) {
        SenderMessage senderMessage = new SenderMessage(
                MessageHelper.createPlaceholderMessage(conversation));
        senderMessage.setGroup(conversation.isGroup());
        final Attachments attachments = attachmentHelper.createHtmlAttachments(senderMessage
                .getMessageId(), link);
        senderMessage.setAttachments(attachments);

        senderMessage.setMessageProcessingStatus(MessageProcessingStatus.UPLOADING);
        addNewMessage(senderMessage);
        MessageDbUpdater.addSenderMessage(senderMessage);
        TalkUtils.syncSenderMessage(senderMessage);

    }

    /**
     * Removes the preview fragment; commitAllowingStateLoss lets this run even after the state was
     * saved.
     */
    private void showLinkPreview(final RichLinkFragment fragment) {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.remove(fragment);
        transaction.commitAllowingStateLoss();
    }

    /**
     * Returns the first clip item's text only for plain-text clips, else null; an item without
     * text becomes the string null, which pasteLink rejects because it does not start with http.
     */
    private String readClipboardText() {
        final ClipboardManager clipboard = (ClipboardManager) getActivity()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard.hasPrimaryClip()) {
            final ClipDescription description = clipboard.getPrimaryClipDescription();
            final ClipData data = clipboard.getPrimaryClip();
            if (data != null && description != null &&
                    description.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
                final CharSequence text = data.getItemAt(0).getText();
                return String.valueOf(text);
            }
        }

        return null;
    }

    /**
     * open camera by intent to capture video
     */
    public void captureVideo() {
        // Without a camera only a toast appears. The output file is named by the current time in
        // the public DCIM Camera folder, and its path is kept in pendingVideoPath for
        // onActivityResult.
        PackageManager packageManager = getActivity().getPackageManager();
        boolean hasCamera = packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA);
        if (hasCamera) {
            final Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            File baseDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");

            File videoPath = new File(baseDir, "Commons_" + timeStamp + ".mp4");
            pendingVideoPath = videoPath.getAbsolutePath();
            // From Android N on, the file is shared as a FileProvider content URI under the
            // ai.pop.talk authority, because file URIs given to other apps are refused there;
            // older versions use a file URI.
            Uri videoUri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? FileProvider.getUriForFile(AppGlobals.application, "ai.pop.talk", videoPath) : Uri.fromFile(videoPath);
            takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, videoUri);
            takeVideoIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);

            // The recording stops at 30 seconds, the same limit trimOrSendMedia applies to shared
            // videos; request 102 routes the result to pendingVideoPath.
            takeVideoIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 30);
            startActivityForResult(takeVideoIntent, 102);
        } else {
            Toast.makeText(getActivity(), "No Camera", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * open camera by intent to capture photo
     */
    private void capturePhoto() {
        // Names the file with the current milliseconds in the Pictures folder, keeps the path for
        // request 101 and shares it through FileProvider with read permission granted.
        String imagePath = Environment.getExternalStorageDirectory().getAbsolutePath()
                + File.separator + Environment.DIRECTORY_PICTURES + File.separator +
                System.currentTimeMillis() + "_popimage.jpg";

        pendingImagePath = imagePath;
        File imageFile = new File(imagePath);
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Uri photoUri = FileProvider.getUriForFile(AppGlobals.application, "ai.pop.talk", imageFile);
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivityForResult(takePictureIntent, 101);
    }

    /**
     * Allows up to 32 items in portrait, shows the receiver's name, ID and images, and returns the
     * picks under request code 23.
     */
    private void openMediaPicker(Set<MediaUtils> mediaTypes) {
        AnalyticsEvents.logTapOnAttachPhoto();
        MediaPicker.from(this)
                .mimeTypes(mediaTypes, false)
                .countable(true)
                .capture(true)
                .captureStrategy(new CaptureStrategy(true, "ai.pop.talk"))
                .maxSelectable(32)
                .gridExpectedSize(getResources().getDimensionPixelSize(R.dimen
                        .grid_expected_size))
                .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                .thumbnailScale(0.85f)
                .showSingleMediaType(true)
                .imageEngine(new ImageLoaderEngine())
                .receiverContactInfo(new ReceiverContactInfo(conversation.getName(),
                        conversation.getConversationId(), conversation.getImageUrl(), imageUrl))
                .forResult(23);


    }

    private String imageUrl;

    /**
     * Groups open GroupProfileActivity and are logged; a single contact gets ProfileFragment
     * inside this screen, with proximity released first so raising the phone does not start
     * playback behind the profile.
     */
    private void openProfile() {
        if (conversation.isGroup()) {
            final Intent intent = new Intent(getActivity(), GroupProfileActivity.class);
            intent.putExtra("conversationId", conversation.getConversationId());
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            final Map<String, String> params = new HashMap<>();
            params.put("context", "conversationScreen");
            params.put("group", String.valueOf(conversation.isGroup()));
            AnalyticsEvents.logEventWithProperties("TapOnProfile", params);
        } else {
            releaseProximity();
            profileFragmentLayout.setVisibility(View.VISIBLE);
            final ProfileFragment profileFragment = ProfileFragment.newInstance(conversation,
                    "profileConversationContext");
            final FragmentManager supportFragmentManager = getChildFragmentManager();
            supportFragmentManager.beginTransaction()
                    .setCustomAnimations(R.anim.fui_slide_in_right, R.anim.fui_slide_out_left)
                    .add(profileFragmentLayout.getId(), profileFragment)
                    .addToBackStack(ProfileFragment.class.getName())
                    .commit();

            // Undone on dismiss: the container is hidden, proximity re-registered and the fragment
            // removed.
            profileFragment.setDismissListener(() -> onProfileClosed(profileFragment,
                    supportFragmentManager));

        }
    }

    /**
     * The container is hidden before registerProximityHelper because that method will not register
     * while it is visible.
     */
    private void onProfileClosed(ProfileFragment
                                         result, FragmentManager supportFragmentManager) {
        profileFragmentLayout.setVisibility(View.GONE);
        registerProximityHelper();

        result.removeFrom(supportFragmentManager);


    }

    private LinearLayout placeholderLayout;


    /**
     * Registers only with a proximity sensor, the profile hidden and a reachable conversation. An
     * unreachable conversation instead stores the speaker profile as current; a missing sensor or
     * an open profile changes nothing.
     */
    private void registerProximityHelper() {
        Logger2.debug("# registerProximityHelper");
        if (TalkUtils.hasProximitySensor() && profileFragmentLayout.getVisibility() != View.VISIBLE
                && TalkUtils.isConversationReachable(conversation)) {
            proximityHelper = new ProximityDetector(event -> onProximityChanged(event));
            proximityHelper.registerListeners();
        } else if (!TalkUtils.isConversationReachable(conversation)) {
            AppContextHolder.put(PreferenceKeys.audioProfile, audioModeHelper.getProfileForMode(AudioMode.SPEAKER));
        }
    }

    /**
     * In handset mode with a gyroscope, shows the record animation instead of the button and puts
     * the speaker icon on the switch. In other modes, shows the record button, an icon from the
     * current profile's mode, and helper text that mentions raising to the ear when a gyroscope
     * exists.
     */
    private void updateRecordingUi() {
        if (isHandsetMode()) {
            if (!TalkUtils.hasGyroscope()) {
                recordButton.setVisibility(View.VISIBLE);
            } else {
                avatarView.setVisibility(View.VISIBLE);
                recordButton.setVisibility(View.GONE);
                timerLabel.setVisibility(View.INVISIBLE);
                helperText.setText(ResourceUtils.getFormattedString(R.string.tutorial_record_message));
                UiUtils.setResourceImage(avatarView, R.drawable.record_gif);
            }

            switchButtonImage.setBackground(ResourceUtils.getDrawable(R.drawable.audio_mode_speaker));
        } else {
            // Modes without an entry keep the icon already set.
            Map<AudioMode, Integer> modeIcons = com.facebook.common.internal.ImmutableMap.of(AudioMode.HANDSET,
                    Integer.valueOf(R.drawable.audio_mode_speaker),
                    AudioMode.SPEAKER,
                    Integer.valueOf(R.drawable.audio_mode_private),
                    AudioMode.WIRED_HEADSET,
                    Integer.valueOf(R.drawable.audio_mode_headset),
                    AudioMode.BLUETOOTH,
                    Integer.valueOf(R.drawable.audio_mode_bluetooth));
            AudioProfile currentProfile = AppContextHolder.get(PreferenceKeys.audioProfile);
            Integer modeIcon = modeIcons.get(currentProfile.getAudioMode());
            if (modeIcon != null) {
                switchButtonImage.setBackground(ResourceUtils.getDrawable(modeIcon));
            }

            avatarView.setVisibility(View.GONE);
            recordButton.setVisibility(View.VISIBLE);
            timerLabel.setVisibility(View.INVISIBLE);
            helperText.setText(ResourceUtils.getFormattedString(isProximitySupported() ? R.string.tap_or_raise_to_ear_to_record_message : R.string.tap_to_record_message));
        }
    }

    /**
     * Raising to the ear turns auto-play on, routes volume keys to the voice call stream and plays
     * the current item, else the prompted content, else the whole queue led by a prompt. Lowering
     * turns auto-play off, returns volume keys to music, refills the queue if a prompt is up,
     * toggles playback, resets rows and closes prompts.
     */
    private void onProximityChanged(ProximityDetector.ProximityEvent event) {
        if (event.getState() == ProximityDetector.EarState.MOVED_TO) {
            // phone raised to the ear: play through the earpiece
            unheardQueue.setAutoPlayEnabled(true);
            getActivity().setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
            if (audioPlayer.currentItem() != null) {
                playbackController.play(audioPlayer.currentItem());
            } else if (isPromptShowing()) {
                if (promptType.equals(PromptType.HEARD_MESSAGE)) {
                    // For a tapped heard message, replays the stored lastMessage from its audio
                    // file.
                    playbackController.play(AudioFileManager.getInstance().getAudioItem(lastMessage));
                } else {
                    playbackController.playQueue();
                }
            } else {
                playbackController.play(unheardQueue.withPrompt(AudioPrompt.create(true)));
            }
        } else {
            unheardQueue.setAutoPlayEnabled(false);
            getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
            if (isPromptShowing() && org.apache.commons.collections4.CollectionUtils.isNotEmpty(unheardMessages)) {
                unheardQueue.setMessages(unheardMessages);
            }
            playbackController.togglePlayPause();
            messageAdapter.resetPlayback();
            dismissAllPrompts();
        }
    }


    /**
     * Every new row, sent or received, goes through here.
     */
    private void addNewMessage(Message message) {
        TaskRunner.runBackground("# updateNewMessages", () -> insertMessageRow(message));
    }

    /**
     * Does nothing while the conversation has no ID. Hides the empty placeholder and the announcer
     * hint, which an invitee announcement keeps; the row is built in another task, then the list
     * scrolls to the newest row and may show the rating dialog.
     */
    private void insertMessageRow(final Message message) {
        if (conversation.getConversationId() != null) {
            placeholderLayout.setVisibility(View.GONE);
            if (!message.isInviteeAnnouncementMessage()) {
                announcerHintLayout.setVisibility(View.GONE);
            }

            final MessageItem messageItem = new MessageItem();
            messageItem.setMessage(message);

            TaskRunner.runBackground(tag, () -> appendMessageRow(messageItem));
            messageList.post(new Runnable() {
                @Override
                public void run() {
                    messageList.scrollToPosition(0);
                    AppNavigator.showAppRatingDialog();
                }
            });

        }
    }

    private void appendMessageRow(final MessageItem messageItem) {
        final List<AdapterItem> rows = buildRowsForMessage(messageItem);
        messageAdapter.addItems(rows, true);
    }

    /**
     * Runs only when this app is the default SMS app.
     */
    private void markSmsAsRead() {
        if (TalkUtils.isDefaultSmsApp()) {
            TaskRunner.run("make sms messages as read", () -> markSmsReadNow());
        }
    }

    /**
     * Marks the address read, sets the unread SMS count to zero and broadcasts a refresh so other
     * screens update.
     */
    private void markSmsReadNow() {
        SmsMessageQuery.markReadByAddress(getContext(), conversation.getSmsAddress());
        conversation.setUnreadSmsCount(0);
        ConversationBroadcaster.sendConversationRefresh(conversation, null);
    }

    /**
     * True at the first unread message; an empty list gives false.
     */
    private boolean hasUnreadSms(List<SmsMessage> smsMessages) {
        for (SmsMessage message : smsMessages) {
            if (!message.isRead()) {
                return true;
            }
        }

        return false;
    }

    /**
     * load SMS messages for the conversation
     */
    private void loadMessages() {
        TaskRunner.run("load messages", () -> loadMessagesAsync());
    }

    /**
     * SMS are read only for one-to-one conversations while this is the default SMS app; otherwise
     * an empty list is merged.
     */
    private void loadMessagesAsync() {
        List<SmsMessage> smsMessages = new ArrayList<>();
        if (!conversation.isGroup() && TalkUtils.isDefaultSmsApp()) {
            smsMessages = loadSmsMessages();
        }

        final List<SmsMessage> finalSmsMessages = smsMessages;
        TaskRunner.runBackground("loadMessage", () -> onMessagesLoaded(finalSmsMessages));
    }

    private void onMessagesLoaded(List<SmsMessage> smsMessages) {
        displayMessages(smsMessages);
    }


    private void displayMessages(final List<SmsMessage> undismissedSmsMessages) {
        // mark SMS read only if there are unread ones
        if (hasUnreadSms(undismissedSmsMessages)) {
            markSmsAsRead();
        }

        final Map<String, Message> messages =
                database.getMessagesForConversation(conversation.getConversationId());
        final List<Message> unSortedMessages = new ArrayList<>(messages.values());

        // Counts are taken before merging because mergeMessages removes entries from both lists
        // until they are empty.
        final int smsMessageCount = undismissedSmsMessages.size();
        final int popMessageCount = unSortedMessages.size();
        messageList.setVisibility(View.VISIBLE);
        placeholderLayout.setVisibility(View.GONE);
        // Layout manager and adapter are set again before the history rows arrive.
        messageList.setLayoutManager(layoutManager);
        messageList.setAdapter(messageAdapter);
        mergeMessages(undismissedSmsMessages, unSortedMessages);
        // Content shared into the app is sent after the stored history is merged.
        handleSharedData(getActivity());
        if (!messages.isEmpty()) {
            // The prompts, announcement and inviter hint depend only on stored app messages and on
            // isInviterConversation, which mergeMessages has just set.
            showUnheardMessages(messages);
            if (shouldShowAnnouncementHint()) {
                sendAnnouncement();
            }
            if (isInviterConversation && unheardCounter.get() == 0) {
                announcerHintLayout.setVisibility(View.VISIBLE);
            }
        }
        // The placeholder shows only when both sources are empty; insertMessageRow hides it when a
        // row arrives.
        if (smsMessageCount == 0 && popMessageCount == 0) {
            placeholderLayout.setVisibility(View.VISIBLE);
        }

        fetchUnheardMessages();//at last make request to unheard call

    }

    /**
     * Consumes both lists, so they must be mutable. With equal times the app message goes first,
     * because only a strictly later SMS wins.
     */
    private void mergeMessages(List<SmsMessage> undismissedSmsMessages, List<Message> unSortedMessages) {
        List<AdapterItem> buildingList = new ArrayList<>();


        // Of the two head messages the later one is added first; rows reach the adapter in batches of 5.
        while (!undismissedSmsMessages.isEmpty() || !unSortedMessages.isEmpty()) {

            SmsMessage smsMessage = undismissedSmsMessages.size() > 0 ? undismissedSmsMessages.get(0) : null;
            Message popMessage = unSortedMessages.size() > 0 ? unSortedMessages.get(0) : null;
            // Any loaded invitee announcement marks an inviter conversation.
            if (popMessage != null && !isInviterConversation && popMessage.isInviteeAnnouncementMessage()
                    && conversation.isInviterConversation()) {
                isInviterConversation = true;
            }


            if (smsMessage != null && popMessage != null) {

                Date smsDate = TimeFormatter.parseTimeStamp(smsMessage.getMessageTime());
                Date popMessageDate = TimeFormatter.parseTimeStamp(popMessage.getMessageTime
                        ());

                if (smsDate.compareTo(popMessageDate) > 0) {
                    MessageItem messageItem = new MessageItem();
                    messageItem.setMessage(smsMessage);
                    buildingList.addAll(buildRowsWithDate(messageItem));
                    undismissedSmsMessages.remove(0);
                } else {
                    MessageItem messageItem = new MessageItem();
                    messageItem.setMessage(popMessage);
                    buildingList.addAll(buildRowsWithDate(messageItem));
                    unSortedMessages.remove(0);
                }
            } else {
                if (popMessage == null && smsMessage != null) {
                    MessageItem messageItem = new MessageItem();
                    messageItem.setMessage(smsMessage);
                    buildingList.addAll(buildRowsWithDate(messageItem));
                    undismissedSmsMessages.remove(0);
                } else if (popMessage != null) {
                    MessageItem messageItem = new MessageItem();
                    messageItem.setMessage(popMessage);
                    buildingList.addAll(buildRowsWithDate(messageItem));
                    unSortedMessages.remove(0);
                }
            }

            // Batches are posted once they reach 5 rows; a message with a time label adds 2 rows,
            // so three labelled messages make one batch of 6.
            if (buildingList.size() >= 5) {
                final List<AdapterItem> buildingList2 = new ArrayList<>(buildingList);
                buildingList.clear();

                messageList.post(new Runnable() {
                    @Override
                    public void run() {
                        messageAdapter.addItems(buildingList2, false);
                    }
                });
            }
        }

        // The remainder is posted last, and updateLastMessageTime after it, so it runs after every
        // batch since posts to the same view run in order.
        if (buildingList.size() > 0) {
            final List<AdapterItem> buildingList2 = new ArrayList<>(buildingList);
            buildingList.clear();
            messageList.post(() -> appendMessages(buildingList2));
        }
        messageList.post(() -> updateLastMessageTime());
    }

    private void appendMessages(final List<AdapterItem> buildingList) {
        messageAdapter.addItems(buildingList, false);
    }

    /**
     * Adds the closing time header, then resets lastMessageTime and lastMessageMillis to the
     * adapter's first message so later single inserts measure against it; a parse failure keeps
     * the old millis.
     */
    private void updateLastMessageTime() {
        messageAdapter.addDateHeaderAtEnd();
        MessageItem messageItem = messageAdapter.getFirstMessageItem();
        if (messageItem != null) {
            lastMessageTime = messageItem.getMessage().getMessageTime();
            try {
                lastMessageMillis = dateFormat.parse(messageItem.getMessage().getMessageTime()).getTime();
            } catch (ParseException e) {
                Logger2.verbose(e);
            }
        }
    }

    /**
     * For history rows, a label carrying the previous message's time goes before this message when
     * the two are more than 10 minutes apart: 12 minutes is 720000 ms, above 600000, so a label is
     * added, while 9 minutes, 540000 ms, adds none.
     */
    private List<AdapterItem> buildRowsWithDate(MessageItem messageItem) {
        List<AdapterItem> buildingList = new ArrayList<>();

        // The first message seen becomes its own reference, so it gets no label here.
        if (lastMessageTime == null) {
            lastMessageTime = messageItem.getMessage().getMessageTime();
            try {
                lastMessageMillis = dateFormat.parse(messageItem.getMessage().getMessageTime()).getTime();
                firstMessageMillis = lastMessageMillis;
            } catch (ParseException e) {
                Logger2.warn(e);
            }
        }
        try {
            Date currentDate = dateFormat.parse(messageItem.getMessage().getMessageTime());


            if (Math.abs(lastMessageMillis - currentDate.getTime()) > (10 * 60 * 1000)) {
                LabelItem labelItem = new LabelItem();
                buildingList.add(labelItem);
                labelItem.setValue(lastMessageTime);
            }
            lastMessageMillis = currentDate.getTime();
            lastMessageTime = messageItem.getMessage().getMessageTime();
        } catch (ParseException e) {
            Logger2.warn(e);
        }
        buildingList.add(messageItem);
        return buildingList;
    }




    /**
     * For new rows the message comes first and its label after it, see addDateSeparator.
     */
    private List<AdapterItem> buildRowsForMessage(MessageItem messageItem) {
        List<AdapterItem> buildingList = new ArrayList<>();

        if (lastMessageTime == null) {
            lastMessageTime = messageItem.getMessage().getMessageTime();
            try {
                lastMessageMillis = dateFormat.parse(messageItem.getMessage().getMessageTime()).getTime();
                firstMessageMillis = lastMessageMillis;
            } catch (ParseException e) {
                Logger2.warn(e);
            }
        }

        buildingList.add(messageItem);
        addDateSeparator(messageItem, buildingList);
        return buildingList;
    }

    /**
     * Adds a label with this message's own time when it is more than 10 minutes from the reference
     * or the adapter is empty, so the first row gets a time. The reference then moves to this
     * message.
     */
    private void addDateSeparator(MessageItem messageItem, List<AdapterItem> buildingList) {
        try {
            Date currentDate = dateFormat.parse(messageItem.getMessage().getMessageTime());


            if (Math.abs(lastMessageMillis - currentDate.getTime()) > (10 * 60 * 1000) || messageAdapter.getItemCount() == 0) {
                LabelItem labelItem = new LabelItem();
                buildingList.add(labelItem);
                labelItem.setValue(messageItem.getMessage().getMessageTime());
            }
            lastMessageMillis = currentDate.getTime();
            lastMessageTime = messageItem.getMessage().getMessageTime();
        } catch (ParseException e) {
            Logger2.warn(e);
        }
    }


    /**
     * Shows an ANNOUNCEMENT control message as WAITING, reveals the announcer hint and saves and
     * sends it in a task.
     */
    private void sendAnnouncement() {
        SenderMessage result = MessageHelper.createMessageFor(conversation);
        result.setType(ControlMessageType.ANNOUNCEMENT);
        result.setMessageProcessingStatus(MessageProcessingStatus.WAITING);
        result.setMessageContext(MessageContext.APP);
        addOutgoingMessage(result);
        announcerHintLayout.setVisibility(View.VISIBLE);
        AnalyticsEvents.logSendAnnouncement();

        TaskRunner.run("announce button tap", ()-> sendAndSave(result));
    }


    /**
     * Saves to the database before sending.
     */
    private static void sendAndSave(SenderMessage result) {

        MessageDbUpdater.addSenderMessage(result);

        //now send this message to server
        MessageHelper.sendMessage(result);

    }

    /**
     * Reverses the map's value order before filtering unheard audio messages. The count is stored
     * even while hidden, but the queue is filled and the prompt shown only while the fragment is
     * visible.
     */
    private void showUnheardMessages(Map<String, Message> messages) {
        List<Message> allMessages = new ArrayList<>();
        for (Map.Entry<String, Message> entry : messages.entrySet()) {
            allMessages.add(entry.getValue());
        }
        Collections.reverse(allMessages);
        unheardMessages = TalkUtils.getUnheardAudioMessages(allMessages, "conversationDetailView", false);
        unheardCounter.set(org.apache.commons.collections4.CollectionUtils.size(unheardMessages));
        if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(unheardMessages) && isVisible()) {
            Logger2.debug("unheardAudioMessages size: %s", unheardMessages.size());
            unheardQueue.setMessages(unheardMessages);
            showUnheardPrompt(unheardMessages.size(), PromptType.UNHEARD_MESSAGES);
        }
    }

    /**
     * Sends data shared into the app, either a single link or a set of files.
     */
    private void handleSharedData(FragmentActivity activity) {
        // Acts only when the intent's insightsContext is Share in any case, removing that extra
        // first so later loads do not send the same content again. A single URI starting with http
        // is sent as a link; anything else is copied to files for onSharedFilesReady.
        Intent intent = activity.getIntent();
        if (intent != null) {
            String sharedContext = intent.getStringExtra("insightsContext");
            if (!TextUtils.isEmpty(sharedContext) && sharedContext.equalsIgnoreCase("Share")) {
                intent.removeExtra("insightsContext");
                ArrayList<Uri> sharedUris = intent.getParcelableArrayListExtra("dataFromShare");
                if (sharedUris != null && sharedUris.size() == 1
                        && (sharedUris.get(0).toString().startsWith("http")
                        || sharedUris.get(0).toString().startsWith("https"))) {
                    sendLinkMessage(sharedUris.get(0).toString());
                } else {
                    ShareFileHelper.copySharedFiles(activity, sharedUris, files -> onSharedFilesReady(files));
                }
            }
        } else {
            Logger2.warn(new RuntimeException("intent is null"));
        }
    }

    /**
     * A null list means copying failed, so only a toast and a log follow.
     */
    private void onSharedFilesReady(List<File> files) {
        if (files != null) {
            TaskRunner.runBackground(tag, () -> processSharedFiles(files));
        } else {
            UiUtils.showToast("Failed to share selected data", getActivity());
            Logger2.error("Failed to share selected data");
        }
    }

    private void processSharedFiles(List<File> files) {
        trimOrSendMedia(toMediaFileInfos(files));
    }

    /**
     * Videos longer than 30 seconds are trimmed first; the files are sent once none is left to trim.
     */
    private void trimOrSendMedia(List<MediaFileInfo> mediaFiles) {
        // Finds the first video over 30 seconds: the duration in ms divided by 1000 must exceed
        // 30, so 30900 ms gives 30 and is sent as is, while 31000 ms gives 31 and is trimmed. The
        // loop stops there to show the trimmer, whose callbacks replace or drop that entry and run
        // this method again on the same list.
        if (mediaFiles != null && mediaFiles.size() > 0) {
            boolean readyToSend = true;
            int index = 0;
            for (MediaFileInfo info : mediaFiles) {
                String mediaFilePath = info.getMediaFilePath();
                if (MediaUtils.isVideo(Uri.parse(mediaFilePath))
                        && TalkUtils.getVideoDuration(new File(mediaFilePath)) / 1000L > 30L) {
                    final FragmentManager fragmentManager = getChildFragmentManager();
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    final VideoTrimmerFragment trimmer = new VideoTrimmerFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("KEY_VIDEO_URI", mediaFilePath);
                    bundle.putInt("KEY_MAX_DURATION_IN_SEC", 30);
                    bundle.putString("KEY_OUTPUT_DESTINATION_PATH", new File(mediaFilePath).getParent());
                    trimmer.setArguments(bundle);
                    final int position = index;
                    trimmer.setTrimListener(new VideoTrimmerFragment.TrimListener() {
                        @Override
                        public void onTrimmed(Uri uri) {
                            fragmentManager.beginTransaction().remove(trimmer).commitAllowingStateLoss();
                            // Puts the trimmed file at the long video's index; a result without a
                            // path just drops the entry.
                            mediaFiles.remove(position);
                            String path = uri.getPath();
                            if (path != null) {
                                try {
                                    mediaFiles.add(position, new MediaFileInfo(new File(path).toURI().toURL(), path, uri, "Library"));
                                } catch (MalformedURLException e) {
                                    Logger2.warn(e);
                                }
                            }
                            videoTrimLayout.setVisibility(View.GONE);
                            trimOrSendMedia(mediaFiles);
                        }

                        @Override
                        public void onCancelled() {
                            videoTrimLayout.setVisibility(View.GONE);
                            fragmentManager.beginTransaction().remove(trimmer).commitAllowingStateLoss();
                            // Cancelling drops the video; if no files remain, the empty list sends
                            // nothing.
                            mediaFiles.remove(position);
                            trimOrSendMedia(mediaFiles);
                        }
                    });
                    videoTrimLayout.setVisibility(View.VISIBLE);
                    transaction.setCustomAnimations(R.anim.fui_slide_in_right, R.anim.fui_slide_out_left);
                    transaction.add(R.id.video_trim_layout, trimmer);
                    transaction.addToBackStack("videoTrimmer");
                    transaction.commitAllowingStateLoss();
                    readyToSend = false;
                    break;
                }
                index++;
            }
            if (readyToSend) {
                sendAttachments(mediaFiles);
            }
        }
    }

    /**
     * Shows the speaking line while the conversation reports someone speaking; in groups it names
     * the status sender from phone contacts.
     */
    private void updateSpeakingLabel() {
        if (conversation != null) {
            Logger2.info("********** conversation hash %s", conversation.hashCode());
            if (conversation.isSpeaking()) {
                speakingLabel.setVisibility(View.VISIBLE);
                int textRes;
                Object[] formatArgs;
                if (conversation.isGroup()) {
                    textRes = R.string.is_speaking_2;
                    formatArgs = new Object[]{PhoneContactHelper.getDisplayName(conversation.getStatusSenderId())};
                } else {
                    textRes = R.string.is_speaking;
                    formatArgs = new Object[0];
                }
                String text = ResourceUtils.getFormattedString(textRes, formatArgs);
                speakingLabel.setText(text);
            } else {
                speakingLabel.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Restores what onPause released, namely proximity, the audio watcher and the receiver message
     * subscription, then toggles playback.
     */
    @Override
    public void onResume() {
        super.onResume();
        Logger2.debug("# onResume");
        if (isConversationMissing()) {
            return;
        }
        ConversationResumeHandler.onConversationResumed();
        setupActionBar();
        updateSpeakingLabel();
        registerProximityHelper();
        audioModeHelper.start();
        resumeSubscription = MessageDbUpdater.receiverMessageSubject.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(message -> onReceiverMessageUpdated(message));
        if (playbackController != null) {
            playbackController.togglePlayPause();
        }
    }

    /**
     * Only rows of this conversation are refreshed, matched by exact ID.
     */
    private void onReceiverMessageUpdated(ReceiverMessage message) throws Exception {
        if (message.getConversationId().equals(conversation.getConversationId())) {
            messageAdapter.refreshReceiverMessage(message);
        }
    }

    /**
     * Only in the pick favorites flow: a non-cancelable confirmation closed after 3000 ms, whose
     * dismissal presses back and leaves this screen.
     */
    private void showAnnouncerFinishedDialog() {
        if (isPickFavoritesContext()) {
            String name = conversation.getName();
            Context activity = getActivity();
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            View view = LayoutInflater.from(activity)
                    .inflate(R.layout.announcer_finished_message_sent_dialog, null);
            String explanation = activity.getString(R.string.announcer_finished_explanation, name);
            ((TextView) view.findViewById(R.id.announcer_finished_explanation_text_view)).setText(explanation);
            builder.setView(view);
            builder.setCancelable(false);
            builder.setOnDismissListener(dialogInterface -> onAnnouncerDialogDismissed(dialogInterface));
            AlertDialog dialog = builder.create();
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialog.show();
            TaskRunner.runOnceAfter("inviter finished", () -> dismissDialog(dialog), 3000L);
        }
    }

    private void onAnnouncerDialogDismissed(DialogInterface dialogInterface) {
        getActivity().onBackPressed();
    }

    private static void dismissDialog(AlertDialog dialog) {
        dialog.dismiss();
    }

    private void dismissTutorialIfDone() {
        dismissSpeakerPrompt();
    }

    /**
     * Builds the UI state once, with the action bar hidden and indicator and logo shown, and
     * reuses it on later resumes.
     */
    @Override
    public void setupActionBar() {
        if (uiState == null) {
            uiState = new UiState(UiState.ActionBarState.ActionBarHidden, UiState.IndicatorState.IndicatorShown,
                    UiState.LogoState.LogoShown, null, null, null);
        }
        notifyActivity(uiState);
    }

    /**
     * Releases what the view phase set up, plus the SMS and deletion subscriptions from onCreate;
     * the adapter is nulled after resetting playback so late deletion callbacks skip it.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Logger2.info("# onDestroyView");
        if (isConversationMissing()) {
            return;
        }
        if (messageAdapter != null) {
            messageAdapter.resetPlayback();
        }
        messageAdapter = null;
        releaseProximity();
        playbackController.release();
        speakingSubscription.dispose();
        confirmationSubscription.dispose();
        announcementSubscription.dispose();
        deletedSubscription.dispose();
        receiverRegistry.unregister();
        smsSubscription.dispose();
        popControlBar.releaseKeyboardListener();
    }

    /**
     * Nulling the field makes repeated calls do nothing.
     */
    private void releaseProximity() {
        if (proximityHelper != null) {
            proximityHelper.release();
            proximityHelper = null;
            Logger2.debug("# proximityHelper unRegistered");
        }
    }

    /**
     * Undoes the proximity, watcher and subscription set up in onResume.
     */
    @Override
    public void onPause() {
        super.onPause();
        Logger2.debug("# onPause");
        if (isConversationMissing()) {
            return;
        }
        releaseProximity();
        audioModeHelper.stop();
        resumeSubscription.dispose();
    }

    /**
     * Remembers the tapped message for a later raise to ear. A heard message gets the
     * HEARD_MESSAGE prompt with count 0; an unheard one starts auto-play from it.
     */
    @Override
    public void onPlayInHandset(Message message) {
        lastMessage = message;
        conversation.setHeardMessageContext("TapToListen");
        if (getActivity() != null) {
            if (message.isHeard()) {
                showUnheardPrompt(0, PromptType.HEARD_MESSAGE);
            } else {
                playFromMessage(message);
            }
        }
    }

    private void playFromMessage(Message message) {
        TaskRunner.runOnce("handleAutoPlayFromThisMessage", () -> handleAutoPlay(message));
    }

    /**
     * Queues the unheard messages the database returns for this message. In speaker modes the
     * player starts at once, logging failures; in handset mode the prompt with their count is
     * shown instead.
     */
    private void handleAutoPlay(Message message) {
        List<Message> messages = PopDatabaseHelper.getInstance().getUnheardAvailableMessages(message);
        unheardQueue.setMessages(messages);
        if (!isHandsetMode()) {
            try {
                audioPlayer.start();
            } catch (Exception e) {
                Logger2.info(e, "handleAutoPlayFromThisMessage");
            }
        } else {
            showUnheardPrompt(messages.size(), PromptType.UNHEARD_MESSAGES);
        }
    }

    /**
     * A received message with any attachment file missing goes to saveReceiverMessage first. Then
     * one video opens the video player, one other item opens the browser at position 0 and several
     * open the photo feed; a failed start is logged.
     */
    @Override
    public void onMessageClicked(Message message) {
        if (!message.isSent() && !MediaStorage.allAttachmentsExist(message.getAttachments().getItems())) {
            saveReceiverMessage((ReceiverMessage) message);
        }
        AnalyticsEvents.logAttachmentEvent("attachment",
                AttachmentUtils.getAnalyticsType((Attachment) message.getAttachments().getItems().get(0)), message);
        TalkUtils.markAttachmentOpened(message, conversation);
        SelectionSpec.reset();
        ArrayList<Uri> uris = ChatUiUtils.attachmentsToUris(message.getAttachments().getItems());
        Intent intent;
        if (message.getAttachments().getItems().size() == 1) {
            String uri = uris.get(0).toString();
            if (MediaUtils.isVideo(Uri.parse(uri))) {
                intent = new Intent(getActivity(), VideoPlayerActivity.class);
                intent.putExtra("KEY_VIDEO_URL", uri);
            } else {
                intent = new Intent(getActivity(), BrowseAttachmentsActivity.class);
                intent.putExtra("selected_position", 0);
            }
        } else {
            intent = new Intent(getActivity(), PhotoFeedViewScreen.class);
        }
        intent.setAction("display_attachments");
        try {
            intent.putParcelableArrayListExtra("extra_result_selection", uris);
            intent.putExtra("receiver_contact_info",
                    new ReceiverContactInfo(conversation.getName(), conversation.getConversationId(),
                            conversation.getImageUrl(), imageUrl));
            startActivity(intent);
        } catch (Exception e) {
            Logger2.info(e, "Failed to send preview/photo feed intent");
        }
    }

    @Override
    public void onMessageHeard(Message message) {
        playFromMessage(message);
    }

    private boolean isPromptShowing() {
        return isTutorialShowing() || isUnheardDialogShowing();
    }

    private void dismissAllPrompts() {
        dismissLinkDialog();
        dismissSpeakerPrompt();
    }

    /**
     * Stops the first row's pending animation and closes the link dialog before adding the row.
     */
    private void addOutgoingMessage(Message message) {
        messageAdapter.stopFirstPendingAnimation();
        dismissLinkDialog();
        addNewMessage(message);
    }

    public String getConversationId() {
        return conversation.getConversationId();
    }

    public PlaybackController getPlaybackController() {
        return playbackController;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("pendingImagePath", pendingImagePath);
        outState.putString("pendingVideoPath", pendingVideoPath);
    }

    /**
     * 23 is the media picker, 101 the photo capture and 102 the video capture; cancelled results
     * are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 23 && resultCode == Activity.RESULT_OK) {
            sendAttachments(MediaPicker.obtainResult(data));
        } else if (requestCode == 101 && resultCode == Activity.RESULT_OK) {
            sendCapturedFile(pendingImagePath);
        } else if (requestCode == 102 && resultCode == Activity.RESULT_OK) {
            sendCapturedFile(pendingVideoPath);
        }
    }

    /**
     * Wraps the captured path as one Camera file; a path that cannot form a URL is logged and
     * nothing is sent.
     */
    private void sendCapturedFile(String path) {
        List<MediaFileInfo> fileInfos = new ArrayList<>();
        try {
            fileInfos.add(new MediaFileInfo(new File(path).toURI().toURL(), path, Uri.parse(path), "Camera"));
            sendAttachments(fileInfos);
        } catch (MalformedURLException e) {
            Logger2.debug(e);
        }
    }

    /**
     * Sets the group flag before the media upload starts.
     */
    private void prepareOutgoing(final SenderMessage message) {
        message.setGroup(conversation.isGroup());
        MessageWorkflow.uploadMediaFiles(message);
    }

    /**
     * An empty list sends nothing (the first file is read for analytics). Reachable
     * conversations show an uploading message at once and send it after the local save. Others go
     * out as MMS.
     */
    private void sendAttachments(final List<MediaFileInfo> fileInfos) {
        if (fileInfos.isEmpty()) {
            return;
        }
        AnalyticsEvents.logPhotosSelected(fileInfos.size(), fileInfos.get(0)
                .getAttachmentSource());
        try {
            if (TalkUtils.isConversationReachable(conversation)) {
                final SenderMessage senderMessage = new SenderMessage(
                        MessageHelper.createPlaceholderMessage(conversation));
                senderMessage.setGroup(conversation.isGroup());
                final Attachments attachments = attachmentHelper
                        .buildAttachments(senderMessage.getMessageId(), fileInfos);
                senderMessage.setAttachments(attachments);

                SenderMessage dbMessage = new SenderMessage(Message.dummyMessage());
                dbMessage.setAttachments(attachments);

                senderMessage.setMessageProcessingStatus(MessageProcessingStatus.UPLOADING);
                addNewMessage(senderMessage);

                // The message is sent only after the local save; a null path from the save means
                // it is not sent.
                attachmentHelper
                        .saveAttachmentsLocally(attachments.getItems(), (path) -> sendMessage
                                (senderMessage, path));

            } else {
                //we will handle send SMS as a MMS and image.
                TaskRunner.run("send mms", () -> sendMmsWithImages(fileInfos));
            }
        } catch (Exception e) {
            Logger2.warn(new RuntimeException(e));
        }

    }

    private void sendMessage(final SenderMessage senderMessage, String path) {
        if (path != null) {
            sendMessage(senderMessage);
        }
    }

    /**
     * Loads each file as a bitmap and waits for it, skipping files that fail; when at least one
     * loads, they go out as one MMS to the receiver ID and a matching row is added.
     */
    private void sendMmsWithImages(List<MediaFileInfo> fileInfos) {
        List<Bitmap> imagesBitmap = new ArrayList<>();

        for (MediaFileInfo mediaFile : fileInfos) {
            String path = mediaFile.getMediaFilePath();
            try {
                Bitmap bitmap = (Bitmap) com.bumptech.glide.Glide.with(AppContextHolder.getContext()).asBitmap().load(path).submit().get();
                imagesBitmap.add(bitmap);
            } catch (InterruptedException | ExecutionException e) {

            }
        }
        if (imagesBitmap.size() > 0) {
            final Context context = AppContextHolder.getContext();
            final String conversationId = conversation.getReceiver().getUserId();
            WidgetMessageHelper.sendMms(context, conversationId, imagesBitmap);
            Message message = WidgetMessageHelper.createMmsMessage(context, conversationId,
                    imagesBitmap);
            addNewMessage(message);
        }
    }

    /**
     * This method will send message and save in db
     *
     * @param message sender message which need to be saved and send
     */
    public void sendMessage(SenderMessage message) {
        // Passes the message through the sender state machine from CreatedHandler, then uploads
        // its media in a task.
        SenderMessageDispatcher.dispatch(new CreatedHandler(), message);

        final String tag = "uploading attachments";
        TaskRunner.run(tag, () -> prepareOutgoing(message));
    }

    private void hideAudioModeSwitcher() {
        switcherModeLayout.setVisibility(View.GONE);
        audioModeAdapter = null;
    }

    /**
     * The gyroscope check stands in for proximity support here, and isHandsetMode and
     * updateRecordingUi both depend on it.
     */
    private boolean isProximitySupported() {
        return TalkUtils.hasGyroscope();
    }

    /**
     * Skips a message whose parent ID is already pending in AttachmentManager, so the same parent
     * is not processed twice while pending.
     */
    private void saveReceiverMessage(ReceiverMessage receiverMessage) {
        if (!AttachmentManager.pendingParentMessageIds.contains(receiverMessage.getParentMessageId())) {
            new AttachmentManager().processReceivedMessage(receiverMessage);
        } else {
            Logger2.verbose("### receiverMessage " + receiverMessage.getStatus() + "..." +
                    AttachmentManager.pendingParentMessageIds.contains(receiverMessage.getParentMessageId
                            ()));
        }

    }

    /**
     * Returns to MainActivity, clearing activities above it.
     */
    private void openMainScreen() {
        Intent intent = new Intent(getActivity(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    /**
     * Files whose URL cannot be formed are skipped; the rest are tagged Share.
     */
    private List<MediaFileInfo> toMediaFileInfos(List<File> files) {
        ArrayList<MediaFileInfo> mediaFileInfo = new ArrayList<>();

        for (int i = 0; i < files.size(); i++) {
            try {
                File file = files.get(i);
                mediaFileInfo.add(new MediaFileInfo(file.toURI().toURL(), file.getAbsolutePath(),
                        Uri.fromFile(file), "Share"));
            } catch (MalformedURLException e) {
                Logger2.warn(e);
            }
        }
        return mediaFileInfo;
    }

    /**
     * Records the prompt type. In speaker modes it updates the open speaker dialog or, when
     * resumed, shows a new one in the child fragment manager. In handset mode it updates a visible
     * tutorial with the size of unheardMessages, or shows a new tutorial in the activity's
     * fragment manager when the app is in the foreground, a gyroscope exists and the fragment is
     * resumed.
     */
    void showUnheardPrompt(int unheardCount, PromptType alreadyHeard) {
        if (getActivity() != null && !getActivity().isFinishing()) {
            promptType = alreadyHeard;
            if (!isHandsetMode()) {
                if (isUnheardDialogShowing()) {
                    unheardDialog.updatePlayerUi(unheardCount, conversation.getConversationId());
                } else if (isResumed()) {
                    unheardDialog = SpeakerModePromptDialogFragment.newInstance(conversation.getConversationId(), unheardCount);
                    unheardDialog.show(getChildFragmentManager(), SpeakerModePromptDialogFragment.class.getSimpleName
                            ());

                }
            } else {
                if (isTutorialShowing()) {
                    tutorialDialog.showUnheardCount(conversation, unheardMessages.size());
                } else if (ApplicationObserver.ForegroundState2.isForeground() && TalkUtils.hasGyroscope()) {
                    //Popup is only shown if the app is in the foreground.
                    conversation.setHeardMessageContext("UnheardPrompt");
                    boolean resumed = isResumed();
                    if (resumed) {
                        tutorialDialog = UnheardMessageTutorialDialog.newInstance(conversation.getConversationId(), unheardCount);
                        tutorialDialog.show(getActivity().getSupportFragmentManager(), UnheardMessageTutorialDialog.class.getName());
                        tutorialDialog.setListener(ConversationFragment::onUnheardPromptDismissed);
                    }
                } else {
                    Logger2.info("RaiseToEarTutorial may already been shown, foreground: %s",
                            ApplicationObserver.ForegroundState2.isForeground());
                }
            }
        } else {
            Logger2.debug("Failed to show RaiseToEarTutorial");
        }
    }

    private static void onUnheardPromptDismissed(UnheardMessageTutorialDialog tutorial) {
        Logger2.verbose("### RaiseToEarTutorial dismissed ");
        AnalyticsEvents.logSimpleEvent("DismissUnheardMessagePrompt");
    }

    /**
     * Runs after a played message: when the queue is empty, the speaker dialog is up and auto-play
     * is off, it closes the dialog and shows the record button and overlay for a reply.
     */
    private void startRecordingInSpeakerMode() {
        if (unheardQueue.getUnheardCount() == 0 && isUnheardDialogShowing() == true && unheardQueue.isAutoPlayEnabled() == false) {
            Logger2.verbose("#### start recording in speaker mode");
            dismissUnheardDialog();
            recordButton.setVisibility(View.VISIBLE);
            overlayView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only for a one-to-one conversation with no unheard messages that is not an inviter
     * conversation, when the stored acquirer info marks the user as acquired and its acquirer ID
     * equals the conversation's hashed receiver ID.
     */
    protected boolean shouldShowAnnouncementHint() {
        final AcquirerInfo info = AppContextHolder.get(PreferenceKeys.acquirerInfo);
        boolean isAcquired = info != null && info.isAcquiredUser();
        boolean isGroup = conversation.isGroup();
        int unheardCount = unheardCounter.get();

        if (isGroup || unheardCount > 0 || isInviterConversation) {
            return false;
        }

        if (isAcquired) {
            return conversation.getHashedReceiverId().equals(
                    info.getAcquirerId());
        }

        return false;

    }

    /**
     * Needs both the HANDSET profile and a gyroscope; HANDSET without one is not handset mode.
     */
    private boolean isHandsetMode() {
        AudioProfile profile = AppContextHolder.get(PreferenceKeys.audioProfile);
        return profile.getAudioMode() == AudioMode.HANDSET && isProximitySupported();
    }

    private enum PromptType {
        UNHEARD_MESSAGES, HEARD_MESSAGE
    }

    protected void setConversation(final Conversation conversation) {
        this.conversation = conversation;
    }

    /**
     * Loads the SMS thread for the conversation's SMS address and returns it when done; callers
     * run it in a task.
     */
    private List<SmsMessage> loadSmsMessages() {
        final String smsAddress = conversation.getSmsAddress();
        final Context context = AppContextHolder.getContext();
        final MessageListLoader loader = new MessageListLoader(context, smsAddress);
        loader.load();
        return loader.getMessages();
    }

    private void subscribeDeletedMessages() {
        deletedSubscription = EventBus.INSTANCE.eventsOf(DeletedMessage.class).subscribe(message -> onMessageDeleted(message));
    }

    /**
     * Drops the message from unheardMessages and the queue and updates or closes the speaker
     * dialog, recounts the badge, then removes the row for a permanent deletion or redraws it
     * otherwise.
     */
    private void onMessageDeleted(DeletedMessage deleted) throws Exception {
        Logger2.debug("Conversation: deleted message id %s ", deleted.getMessage().getMessageId());

        if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(unheardMessages)) {
            unheardMessages.remove(deleted.getMessage());
            unheardQueue.removeMessage(deleted.getMessage());
            refreshUnheardDialog();
        }
        fetchUnheardMessages();//at last make request to unheard call

        TaskRunner.runBackground("deleted", () -> updateAdapterForDeletion(deleted));
    }

    private void updateAdapterForDeletion(DeletedMessage deleted) {
        if (messageAdapter != null) {
            if (deleted.isPermanentlyDeleted()) {
                messageAdapter.removeMessage(deleted.getMessage());
            } else {
                messageAdapter.updateMessage(deleted.getMessage());
            }
        }
    }

    /**
     * Updates the speaker dialog with the messages left, or closes it when none are left.
     */
    private void refreshUnheardDialog() {
        if (isUnheardDialogShowing()) {

            int count = unheardMessages.size();
            if (count > 0) {
                unheardDialog.updatePlayerUi(count, conversation.getConversationId());

            } else {
                dismissUnheardDialog();

            }
        }
    }


}

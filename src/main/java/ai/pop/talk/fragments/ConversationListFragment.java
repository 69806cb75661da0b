/*
 * Builds and keeps up the main list of conversations. onCreateView wires the header controls,
 * shows the loading label and calls refreshConversations, then subscribes to local broadcasts, a
 * contacts content observer and event-bus streams; each of these triggers either another full
 * refresh or a single-row update. refreshConversations reads conversations from the database
 * helper and schedules shortcut creation. If the app is the default SMS app, it merges them with
 * SMS summaries on a background task; otherwise it shows them at once and then appends suggested
 * contacts found in device logs. Both paths reach bindAdapter on the UI thread, which rebuilds the
 * adapter and the swipe-to-archive touch listener, and onDestroyView releases what onCreateView
 * registered.
 */
package ai.pop.talk.fragments;

import ai.pop.talk.MainActivity;
import ai.pop.talk.R;
import ai.pop.talk.UserProfileActivity;
import ai.pop.talk.adapters.ConversationAdapter2;
import ai.pop.talk.adapters.CustomHeaderAdapter;
import ai.pop.talk.adapters.ItemHeaderDelegate;
import ai.pop.talk.adapters.PopIntroVideoView;
import ai.pop.talk.app2.BaseFragment;
import ai.pop.talk.app2.EventBus;
import ai.pop.talk.app2.TaskRunner;
import ai.pop.talk.app2.UiState;
import ai.pop.talk.conversation2.ContactChangeObserver;
import ai.pop.talk.conversation2.ConversationCache;
import ai.pop.talk.conversation2.ProfileImageLoader;
import ai.pop.talk.database.PopDatabaseHelper;
import ai.pop.talk.groups.ui.CreateNewChatActivity;
import ai.pop.talk.model.Contact;
import ai.pop.talk.model.Conversation;
import ai.pop.talk.model.DeletedMessage;
import ai.pop.talk.model.ItemHeader;
import ai.pop.talk.sms.SmsMessage;
import ai.pop.talk.sms.SmsMessageQuery;
import ai.pop.talk.statemachine.sender.SenderMessageState;
import ai.pop.talk.ui.BindingContext;
import ai.pop.talk.ui.CircleImageView;
import ai.pop.talk.ui.ConversationAdapter;
import ai.pop.talk.ui.ListItem;
import ai.pop.talk.utils.AnalyticsEvents;
import ai.pop.talk.utils.AppNavigator;
import ai.pop.talk.utils.ContactsRepository;
import ai.pop.talk.utils.DeveloperOptionsUnlocker;
import ai.pop.talk.utils.MediaUrls;
import ai.pop.talk.utils.PermissionUtils;
import ai.pop.talk.utils.PhoneContactHelper;
import ai.pop.talk.utils.RecentContactsSource;
import ai.pop.talk.utils.ResourceUtils;
import ai.pop.talk.utils.ShortcutHelper;
import ai.pop.talk.utils.TalkUtils;
import ai.pop.talk.utils.TimeFormatter;
import ai.pop.talk.utils.UiUtils;
import ai.pop.talk.utils.UserUtils;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.appscope.prefs.AppContextHolder;

import logging.core.Logger2;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Acts as the BindingContext handed to every ConversationAdapter that bindAdapter creates.
 */
public class ConversationListFragment extends BaseFragment implements BindingContext {
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private ImageView profileImage;
    private AutoCompleteTextView searchEdit;
    private LinearLayout headerLayout;
    private TextView loadingView;
    private ConversationAdapter adapter;
    private ImageView newGroupButton;
    private RelativeLayout popVideoHeaderLayout;
    private PopIntroVideoView introVideoView;

    /**
     * These three subscriptions are kept so onDestroyView can dispose each one made in
     * onCreateView.
     */
    private Disposable profileDisposable;
    private Disposable smsDisposable;
    private Disposable deletedMessageDisposable;

    /**
     * TAG is used here only in the load-duration log line at the end of bindAdapter.
     */
    private static final String TAG = "ai.pop.talk.fragments.b";
    private ContactChangeObserver contactsObserver;

    /**
     * Set once in onCreate, so every later bindAdapter logs the time since the fragment was
     * created, not the time since that refresh began.
     */
    long startTime = 0;
    private PopDatabaseHelper conversationDao;
    /**
     * Holds the size of the database list from the latest refresh, and SMS conversations are not
     * counted. It decides whether the recents header is added and which text the suggested header
     * gets.
     */
    private int conversationCount;
    /**
     * Rebuilt on each refresh and placed directly above the matched suggestions in
     * buildSuggestedItems.
     */
    private ItemHeader suggestedHeader;
    /**
     * Replaced on each bindAdapter; the old listener is removed first so only one listener handles
     * row touches.
     */
    private SwipeTouchListener swipeTouchListener;
    /**
     * Set by a row touch-down and cleared by the next onSwipe; while it is set, that onSwipe does
     * not open the conversation.
     */
    private boolean archiveSwipePending = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Timing starts before super.onCreate, so the logged duration includes the base fragment's
        // setup.
        startTime = System.currentTimeMillis();
        super.onCreate(savedInstanceState);
        // The helper must be set here, before onCreateView, because the first refreshConversations
        // reads from it.
        conversationDao = PopDatabaseHelper.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.conversation_list, container,false);
        // setupViews must run first: showLoadingThenRefresh uses loadingView, and bindAdapter
        // later uses recyclerView and layoutManager.
        setupViews(view);
        showLoadingThenRefresh();
        // Receivers and the contacts observer are registered after the first refresh has been
        // started.
        registerReceivers();
        // Both subscriptions are made with each view and are disposed in onDestroyView. Each
        // event triggers a full refreshConversations.
        subscribeSmsMessages();
        subscribeDeletedMessages();

        // Each profile update reloads the header image; observeOn moves the load to the main
        // thread because it touches an ImageView.
        profileDisposable = UserProfileActivity.profileUpdates
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(this::loadProfileImage);
        return view;
    }

    /**
     * The emitted flag is ignored; the image is always reloaded from the URL built from the
     * current user id.
     */
    private void loadProfileImage(Boolean changed) throws Exception {
        ProfileImageLoader.getInstance().loadProfileImage(profileImage,
                MediaUrls.profileImageUrl(UserUtils.getUserId()), false, UserUtils.getUserName(), CircleImageView.Size.SMALL.getSizeDp(), true);
    }

    @Override
    public void refresh() {
        // uiState is built only on the first call and reused afterwards; it asks for a hidden
        // action bar, a shown logo, the app name as title, and the settings and search menu items.
        if (uiState == null) {
            List<Integer> menuItems = new ArrayList<>();
            menuItems.add(R.id.menu_settings);
            menuItems.add(R.id.menu_search);
            uiState = new UiState(UiState.ActionBarState.ActionBarHidden,
                    UiState.IndicatorState.IndicatorHidden,
                    UiState.LogoState.LogoShown,
                    ResourceUtils.getFormattedString(R.string.app_name),
                    null,
                    menuItems);
        }
        // onResume calls refresh, so this state is re-sent to the activity on every resume.
        notifyActivity(uiState);
    }

    private void setupViews (View view) {
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView = (RecyclerView) view.findViewById(R.id.rvContacts);
        loadingView = (TextView) view.findViewById(R.id.loading_conversations);

        ImageView profileSettingsIcon = (ImageView) view.findViewById(R.id.profile_settings_icon);
        ImageView searchIcon = (ImageView) view.findViewById(R.id.search_icon);
        newGroupButton = (ImageView) view.findViewById(R.id.start_new_group);

        profileSettingsIcon.setOnClickListener(this::onProfileClick);
        searchIcon.setOnClickListener(this::onSearchClick);
        newGroupButton.setOnClickListener(this::onNewGroupClick);

        // Read here for the welcome label further down.
        SharedPreferences prefs = UserUtils.getUserPrefs(getActivity());

        headerLayout = (LinearLayout) view.findViewById(R.id.header_with_search_layout);
        LinearLayout gridMenuSearchLayout = (LinearLayout) view.findViewById(R.id.search_layout);
        gridMenuSearchLayout.setOnClickListener(this::onSearchLayoutClick);

        // Check if share the title only should be shown in the header
        Intent intent = getActivity().getIntent();

        // The pick-contact header shows only when the launching intent's insightsContext equals
        // "Share", ignoring case. For example, "share" shows it, while a missing extra or "Home"
        // hides it and leaves searchEdit unset until toggleSearch assigns it.
        if (TextUtils.isEmpty(intent.getStringExtra("insightsContext"))
                || !intent.getStringExtra("insightsContext").equalsIgnoreCase("Share")) {
            headerLayout.setVisibility(View.GONE);
        } else {
            headerLayout.setVisibility(View.VISIBLE);

            TextView headerName = (TextView) headerLayout.findViewById(R.id.txtHeaderName);
            headerName.setText(R.string.title_pick_contact);

            searchEdit = (AutoCompleteTextView) headerLayout.findViewById(R.id.contactsFilterEdit);
            searchEdit.setHint(R.string.search_contact);

            RelativeLayout closeBtn = (RelativeLayout) headerLayout.findViewById(R.id.btnClose);
            closeBtn.setOnClickListener(this::onCloseSearchClick);

            // setupSearchField needs searchEdit and headerLayout to be assigned, which the two
            // lines above do.
            setupSearchField();
        }

        popVideoHeaderLayout = (RelativeLayout) view.findViewById(R.id.popVideoPlayerHeaderLayout);
        // The intro video header starts hidden; dismissIntroVideo hides it again when the video
        // view asks.
        popVideoHeaderLayout.setVisibility(View.GONE);

        introVideoView = (PopIntroVideoView) view.findViewById(R.id.popIntroVideoPlayerView);
        TextView userName = (TextView) view.findViewById(R.id.userNameLabel);

        introVideoView.setOnDismissVideoHeaderListener(this::dismissIntroVideo);
        // Cleared here and set to true in onPause, so the video view knows it is back in the
        // foreground.
        introVideoView.setVideoWentToBackground(false);

        // The welcome title is filled in only when a stored name exists; otherwise the label keeps
        // its layout text.
        String userNameLabel = prefs.getString("user_name", "");
        if (!TextUtils.isEmpty(userNameLabel)) {
            userName.setText(getActivity().getResources().getString(R.string.welcome_msg_title,
                    userNameLabel));
        }

        profileImage = (ImageView) view.findViewById(R.id.imgProfile);
        profileImage.setOnClickListener(this::onProfileImageClick);
        ImageView newGroupImage = (ImageView) view.findViewById(R.id.newGroup);
        newGroupImage.setOnClickListener(this::onNewGroupImageClick);

        // Load profile image

        String userId = UserUtils.getUserId();
        String userName1 = UserUtils.getUserName();

        // First load of the avatar; later changes arrive through the profileUpdates subscription
        // made in onCreateView.
        ProfileImageLoader.getInstance().loadProfileImage(profileImage, MediaUrls.profileImageUrl(userId), false,
                userName1, CircleImageView.Size.SMALL.getSizeDp(), true);
        View appIcon = view.findViewById(R.id.appIcon);
        // A static method reference, since each tap only needs to be counted by
        // DeveloperOptionsUnlocker and uses no fragment state.
        appIcon.setOnClickListener(ConversationListFragment::onAppIconClick);
        TextView editProfile = (TextView) view.findViewById(R.id.editProfileLabel);
        editProfile.setOnClickListener(this::onEditProfileClick);
    }

    private void onProfileClick(View v) {
        openProfile();
    }

    private void onSearchClick(View v) {
        toggleSearch();
    }

    private void onNewGroupClick(View v) {
        openNewConversation();
    }

    private void onSearchLayoutClick(View v) {
        toggleSearch();
    }

    private void onCloseSearchClick(View v) {
        returnToMain();
    }

    private void dismissIntroVideo() {
        Logger2.verbose("Dismiss intro video");
        popVideoHeaderLayout.setVisibility(View.GONE);
    }

    private void onProfileImageClick(View v) {
        openProfile();
    }

    private void onNewGroupImageClick(View v) {
        openNewConversation();
    }

    private static void onAppIconClick(View v) {
        DeveloperOptionsUnlocker.getInstance().registerTap();
    }

    private void onEditProfileClick(View v) {
        startActivity(new Intent(getActivity(), UserProfileActivity.class));
    }

    /**
     * Unlike onEditProfileClick, which opens the same screen, this path also logs a TapOnProfile
     * event with context mainScreen.
     */
    private void openProfile() {
        startActivity(new Intent(getActivity(), UserProfileActivity.class));
        Map<String, String> properties = new HashMap<>();
        properties.put("context", "mainScreen");
        AnalyticsEvents.logEventWithProperties("TapOnProfile", properties);
    }

    private void toggleSearch() {
        // Hiding the header also clears the text, which resets the adapter filter through the text
        // watcher, and then hides the keyboard. It relies on searchEdit having been set by an
        // earlier show.
        if (headerLayout.getVisibility() == View.VISIBLE) {
            headerLayout.setVisibility(View.GONE);
            searchEdit.setText("");
            UiUtils.hideKeyboard(getActivity(), searchEdit);
        } else {
            headerLayout.setVisibility(View.VISIBLE);

            // When search is opened from the main screen, the new-message header and the close
            // button are hidden, so only the search field shows.
            RelativeLayout messageLayout = (RelativeLayout) headerLayout.findViewById(R.id.new_message_header);
            messageLayout.setVisibility(View.GONE);

            searchEdit = (AutoCompleteTextView) headerLayout.findViewById(R.id.contactsFilterEdit);
            searchEdit.setHint(R.string.search_contact);

            RelativeLayout closeBtn = (RelativeLayout) headerLayout.findViewById(R.id.btnClose);
            closeBtn.setVisibility(View.GONE);
            setupSearchField();
        }
    }


    private void registerReceivers() {

        IntentFilter intentFilter = new IntentFilter();
        // "refresh" and "status_message" both go to conversationReceiver, which tells them apart
        // by the intent action.
        intentFilter.addAction("refresh");
        // To receive the status of the message
        intentFilter.addAction("status_message");

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(conversationReceiver, intentFilter);

        // "refresh_conversation" goes to statusReceiver, which updates a single row by
        // conversation id.
        LocalBroadcastManager.getInstance(getActivity()).
            registerReceiver(statusReceiver, new IntentFilter("refresh_conversation"));
        // Contact changes reach refreshHandler, which only acts on messages whose what is 1.
        contactsObserver = new ContactChangeObserver(refreshHandler);
        // Passing true also reports changes under sub-URIs of the contacts URI.
        getActivity().getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI,
                true, contactsObserver);

    }

    private void updateConversationWithNames() {
        // Name resolution runs as a database task, so it can finish after the refresh that the
        // caller starts right away.
        TaskRunner.runDatabaseTask("updateConversationWithNames", this::resolveContactNames);
    }

    /**
     * Only conversation names made entirely of digits are treated as phone numbers and looked up.
     * For example, "5551234" is resolved, while "" and "Anna" are skipped, and so is "+15551234"
     * because of the plus sign.
     */
    private void resolveContactNames() {
        List<Conversation> recentConversations = conversationDao.getConversations();
        for (Conversation recentConversation : recentConversations) {
            String phoneNumber = recentConversation.getName();
            if (!TextUtils.isEmpty(phoneNumber) && TextUtils.isDigitsOnly(phoneNumber)) {
                Contact contact = PhoneContactHelper.getContactForNumber(getActivity(), phoneNumber);
                conversationDao.updateConversationContact(recentConversation, contact);
            }
        }
    }

    private void refreshConversations(boolean logCount) {
        // conversationItems is reset first, so until showRecentConversations replaces it,
        // updateConversation and addSuggestedItems see an empty list.
        conversationItems = new ArrayList<>();
        List<Conversation> displayedConversations = toDisplayConversations(conversationDao.getConversations());
        // This count includes only database conversations. On the SMS path, a user with no
        // database conversations but some SMS threads gets no recents header.
        conversationCount = displayedConversations.size();
        // Avatars are decoded for the shortcuts, so they are made off the main thread, in order.
        List<Conversation> forShortcuts = new ArrayList<>(displayedConversations);
        // The serial task captures the application context rather than the activity.
        Context appContext = getActivity().getApplicationContext();
        TaskRunner.runSerial("createShortcuts", () -> new ShortcutHelper(appContext).createShortcuts(forShortcuts));
        // With a count of 3, the header reads as the suggested title; with 0, it becomes the
        // pick-contact prompt.
        suggestedHeader = new ItemHeader(ResourceUtils.getFormattedString((conversationCount > 0) ?
            R.string.suggested : R.string.conversation_pick_contact));
        // As default SMS app, database and SMS conversations are merged on a background task and
        // no suggestions are loaded. Otherwise database conversations show at once and suggestions
        // are appended later.
        if (TalkUtils.isDefaultSmsApp()) {
            prepareSuggestedContacts(displayedConversations, logCount);
        } else {
            showRecentConversations(displayedConversations);
            loadSuggestedContacts(displayedConversations);
        }

        // Posting to the RecyclerView runs the rating dialog check on the UI thread after the
        // current work, once per refresh.
        recyclerView.post(AppNavigator::showAppRatingDialog);
    }

    private void prepareSuggestedContacts(List<Conversation> pops, boolean logEvents) {
        // logEvents is the refresh's logCount. Only the first load from showLoadingThenRefresh
        // passes false, so that is the only time sortAndShowConversations logs the main-screen
        // event.
        TaskRunner.runInBackground("prepareSuggestedContactsInBackground", () -> sortAndShowConversations(pops, logEvents));
    }

    private void sortAndShowConversations(List pops, boolean logEvents) {
        List<Conversation> sortedConversations = new ArrayList();
        List<Conversation> smsConversations = SmsMessageQuery.getConversationSummaries(pops);
        sortedConversations.addAll(pops);
        sortedConversations.addAll(smsConversations);
        Logger2.verbose("Conversations: recents size %s and sms conversations size %s ", pops.size(), smsConversations.size());
        // Sorted newest first, because the comparator compares c2's time to c1's. For example, an
        // 11:00 message is placed before a 10:00 one.
        Collections.sort(sortedConversations, ConversationListFragment::compareByMessageTime);
        showRecentConversations(sortedConversations);

        // The main-screen analytics event is sent only when logEvents is false, which is the
        // initial load.
        if (!logEvents) {
            int smsCount = smsConversations.size();
            int popsUserCount = pops.size();

            // pendingNumber is the count of conversation ids stored in the database.
            List<String> pendingConversationDetails = conversationDao.getConversationIds();
            int pendingNumber = pendingConversationDetails.size();

            AnalyticsEvents.logMainScreenShown(smsCount, popsUserCount, SmsMessageQuery.getUnknownContactCount(), pendingNumber);
        }
    }

    /**
     * The order is descending by parsed message time. requireNonNull makes an unparsable time on
     * c2 throw a NullPointerException, which ends the Collections.sort call.
     */
    private static int compareByMessageTime(Conversation c1, Conversation c2) {
        return Objects.requireNonNull(TimeFormatter.parseTimeStamp(c2.getMessageTime())).compareTo(
                TimeFormatter.parseTimeStamp(c1.getMessageTime()));
    }

    /**
     * May run off the UI thread. It builds a new list, stores it in conversationItems, and
     * populateList moves the adapter work to the UI thread.
     */
    private void showRecentConversations(List pops) {
        List<ListItem> items = new ArrayList<>();
        // The recents header depends on conversationCount, not on the size of pops, so on the SMS
        // path merged SMS rows can appear without a header.
        if (conversationCount > 0) {
            String recentsHeader = ResourceUtils.getFormattedString(R.string.recents);
            items.add(new ItemHeader(recentsHeader));
        }
        items.addAll(ListItem.createRecentConversationList(pops));
        // The same list object is stored here and passed to populateList, so positions in
        // conversationItems match what bindAdapter receives.
        conversationItems = items;
        populateList(items);
    }

    private void subscribeSmsMessages() {
        // Every SmsMessage event triggers a full refresh with logCount true, so it never logs the
        // main-screen event.
        smsDisposable = EventBus.INSTANCE.eventsOf(SmsMessage.class)
            .subscribe(this::onSmsReceived);
    }

    private void onSmsReceived(SmsMessage s) throws Exception {
        Logger2.verbose("Conversation: received sms %s ", s.getMessageBody());
        refreshConversations(true);
    }

    private void subscribeDeletedMessages() {
        // Every DeletedMessage event likewise rebuilds the whole list instead of removing a single
        // row.
        deletedMessageDisposable = EventBus.INSTANCE.eventsOf(DeletedMessage.class)
            .subscribe(this::onMessageDeleted);
    }

    private void onMessageDeleted(DeletedMessage deletedMessage) throws Exception {
        Logger2.debug("Conversation: deleted message %s ", deletedMessage.getMessage().getMessageId());
        refreshConversations(true);
    }

    private void populateList(List<ListItem> items) {
        Logger2.debug("# updateUI");
        // Callers may be on a background task, so adapter and view work is moved to the UI thread
        // here.
        TaskRunner.runOnUiThread("### populateList, updating list", () -> bindAdapter(items));
    }

    private void bindAdapter(List items) {
        // The loading label is hidden even when items is null and nothing gets bound.
        loadingView.setVisibility(View.GONE);
        if (items != null) {
            // A new adapter is built on every bind with three binders: plain headers, custom
            // headers and conversation rows.
            adapter = new ConversationAdapter(items, getActivity(), this)
                    .registerBinder(new ItemHeaderDelegate())
                    .registerBinder(new CustomHeaderAdapter())
                    .registerBinder(new ConversationAdapter2(new ConversationAdapter2.ConversationListener() {
                        @Override
                        public void onTouchDown(int position) {
                            // A touch-down shows that row's profile image and marks the gesture so
                            // the following onSwipe will not open the conversation.
                            adapter.showProfileImage(position);
                            archiveSwipePending = true;
                        }
                    }));
            recyclerView.setAdapter(adapter);
            recyclerView.setLayoutManager(layoutManager);
            // The previous listener is detached before a new one is built, so touches never reach
            // two swipe listeners.
            if (swipeTouchListener != null) {
                recyclerView.removeOnItemTouchListener(swipeTouchListener);
            }
            swipeTouchListener = new SwipeTouchListener(getActivity(), recyclerView);
            swipeTouchListener.setCallback(new SwipeTouchListener.Callback() {
                @Override
                public void onSwipe(int position) {
                    // The conversation opens only if no touch-down was marked since the last
                    // swipe; the flag is cleared after each swipe either way.
                    if (!archiveSwipePending) {
                        adapter.openConversation(position);
                    }
                    archiveSwipePending = false;
                }

                @Override
                public void onSwipeMoved(int position, int x) {

                }
            })
                .setIgnoredIds(new Integer[]{R.id.archive})
                .setHiddenLayout(R.id.archived_layout)
                .setRowViews(R.id.row_foreground, R.id.row_background, new SwipeTouchListener.RowActionListener() {
                    @Override
                    public void onRowAction(int rowResId, int position) {
                        if (rowResId == R.id.archive) {
                            // The id is read when the archive action fires, from the adapter that
                            // is current at that moment.
                            String conversationId = adapter.getReceivedId(position);
                            swipeTouchListener.setUndoHandler(new Handler() {
                                @Override
                                public void handleMessage(Message msg) {
                                    // With no conversation id, the undo handler does nothing.
                                    if (conversationId != null) {
                                        TalkUtils.removePendingId(conversationId);
                                        recyclerView.post(() -> notifyRowChanged(position));
                                    }
                                }

                                private void notifyRowChanged(int position) {
                                    adapter.notifyItemChanged(position);
                                }
                            });
                            // The id is marked pending before the delayed removal; undo removes
                            // the mark and refreshes the row.
                            TalkUtils.addPendingId(conversationId);
                            // position is captured at swipe time. The delayed removal uses that
                            // same index, and only while the adapter has not been rebuilt.
                            ConversationAdapter swipedAdapter = adapter;
                            new Handler().postDelayed(() -> {
                                // Example: a row is archived at 0 ms and an SMS rebuilds the
                                // adapter at 400 ms. At 1000 ms the adapter no longer equals
                                // swipedAdapter, so the stale position is not removed.
                                if (adapter == swipedAdapter) {
                                    removeAfterArchive(position);
                                }
                            }, 1000);
                        }
                    }

                    private void removeAfterArchive(int position) {
                        adapter.removeConversation(position);
                        // The swipe state is reset only after the row has been removed.
                        swipeTouchListener.resetSwipe();
                    };
                });
            // The listener is attached with swiping turned off.
            swipeTouchListener.setSwipeEnabled(false);
            recyclerView.addOnItemTouchListener(swipeTouchListener);
        }
        // Measures from startTime in onCreate, so the value grows with every later rebind.
        Logger2.debug("Loading completed for %s with duration of: %s", TAG,
                (System.currentTimeMillis() - startTime));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resumes a video that onPause paused.
        if (introVideoView.isPaused()) {
            introVideoView.play();
        }
        refresh();
    }

    private void showLoadingThenRefresh() {
        // The label stays visible until bindAdapter hides it; passing false marks this as the
        // initial load for analytics.
        loadingView.setVisibility(View.VISIBLE);
        refreshConversations(false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Logger2.debug("# onDestroyView");
        // Each subscription and receiver from onCreateView is released here. The activity is still
        // attached, so getActivity can be used to unregister.
        profileDisposable.dispose();
        smsDisposable.dispose();
        deletedMessageDisposable.dispose();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(conversationReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(statusReceiver);
        // The observer is unregistered only if registerReceivers created it.
        if (contactsObserver != null) {
            getActivity().getContentResolver().unregisterContentObserver(contactsObserver);
        }
    }

    @SuppressLint("HandlerLeak")
    private final Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Messages with any what other than 1 are ignored.
            if (msg.what == 1) {
                Logger2.verbose("### conversation screen update ");
                // Get the names of the conversation
                updateConversationWithNames();
                // Reloads the contacts data of phone numbers
                ContactsRepository.getInstance().reloadContacts();
                // Device recents are cleared and contacts reloaded before the refresh, so
                // suggestions can be rebuilt from fresh data.
                RecentContactsSource.getInstance().clearDeviceRecents();
                refreshConversations(true);
            }
        }
    };

    /**
     * A single row is updated when the conversation is found in conversationItems; otherwise the
     * whole list is rebuilt.
     */
    private void updateConversation(String conversationId) {
        try {
            if (conversationItems != null) {
                // The index comes from indexOf on a fresh ListItem built from the cached
                // conversation, so a match depends on ListItem equality.
                int pos = conversationItems.indexOf(findConversationItem(conversationId));
                Logger2.info("#### updating conversation %s ", pos);
                // Not found gives -1 and falls back to a full refresh, as does any exception; when
                // conversationItems is null, nothing happens.
                if (pos != -1) {
                    adapter.notifyItemChanged(pos);
                } else {
                    Logger2.debug("conversation not existed");
                    refreshConversations(true);
                }
            }
        } catch (Exception e) {
            Logger2.error(e);
            refreshConversations(true);
        }
    }

    private ListItem<Conversation> findConversationItem(String conversationId) {
        // The cache lookup result is passed on as is, including null.
        Conversation conversation = ConversationCache.getInstance().getConversation(conversationId);
        return ListItem.createConversation(conversation);
    }

    private void returnToMain() {
        // If the fragment is detached, nothing happens.
        if (getActivity() != null) {
            Intent intent = new Intent(getActivity(), MainActivity.class);
            // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity to the front and clears
            // the activities above it, and then this activity finishes.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            getActivity().finish();
        }
    }

    private void focusSearchField(View v) {
        // A tap on the field makes its cursor visible.
        searchEdit.setCursorVisible(true);
    }

    private void setupSearchField() {
        searchEdit.setOnClickListener(this::focusSearchField);
        final RelativeLayout searchCancelBtn = (RelativeLayout) headerLayout.findViewById(R.id.search_cancel);
        searchCancelBtn.setOnClickListener(this::clearSearchText);

        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The cancel button follows the text length. For example, typing "a" shows it and
                // filters by "a", and clearing the text hides it and filters with an empty string.
                if (s.length() == 0) {
                    searchCancelBtn.setVisibility(View.GONE);
                } else {
                    searchCancelBtn.setVisibility(View.VISIBLE);
                }
                // Text typed before the first bindAdapter has no adapter to filter, so it is only
                // logged.
                if (adapter != null) {
                    adapter.getFilter().filter(s);
                } else {
                    Logger2.error(new RuntimeException("Contacts are not yet loaded, but searching with string"));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    private void clearSearchText(View v) {
        searchEdit.setText("");
    }

    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The conversationId extra goes straight to updateConversation and its cache lookup,
            // including when it is null.
            String conversationId = intent.getStringExtra("conversationId");
            updateConversation(conversationId);
        }
    };

    private final BroadcastReceiver conversationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger2.debug("# conversationReceiver, onReceive");

            ai.pop.talk.model.Message message = intent.getParcelableExtra("message");
            if (message != null) {
                // Only a status_message carrying the DELIVERED_ACKNOWLEDGED or HEARD_ACKNOWLEDGED
                // status updates a single row. Other status messages and "refresh" intents with a
                // message take the else branch.
                if ("status_message".equals(intent.getAction())
                        && (message.getStatus() == SenderMessageState.DELIVERED_ACKNOWLEDGED.getValue()
                        || message.getStatus() == SenderMessageState.HEARD_ACKNOWLEDGED.getValue())) {
                    Logger2.debug("update status for message with conversationId: "+ message.getConversationId() + "  with status " + message.getStatus());
                    // Update conversation with the latest message and status
                    Conversation conversation = ConversationCache.getInstance().getConversation(message
                            .getConversationId());
                    // A conversation that is not in the cache is left alone, and no refresh
                    // happens.
                    if (conversation != null) {
                        conversation.setLatestMessage(message);
                        updateConversation(message.getConversationId());
                    }
                } else {
                    // In the else branch, only a received message, a SENT message or a
                    // MEDIA_FILES_UPLOAD_FAILED message causes a full refresh; any other status is
                    // dropped.
                    if (message.isReceived() || message.getStatus() == SenderMessageState.SENT.getValue()
                            || message.getStatus() == SenderMessageState.MEDIA_FILES_UPLOAD_FAILED.getValue()) {
                        refreshConversations(true);
                    }
                }
            } else {
                // An intent without a message extra always triggers a full refresh, whatever its
                // action.
                Logger2.info("# conversationReceiver, no message is available");
                refreshConversations(true);
            }
        }
    };

    /**
     * Maps each conversation through TalkUtils.updateLocalConversation, keeping the same order and
     * size.
     */
    public List<Conversation> toDisplayConversations(List<Conversation> pops) {
        List<Conversation> updated = new ArrayList<>();
        for (Conversation popMessage : pops) {
            updated.add(TalkUtils.updateLocalConversation(popMessage));
        }
        return updated;
    }

    /**
     * Null until the first refresh; it mirrors the adapter's items so that positions found here
     * can be used for adapter notifications.
     */
    private List<ListItem> conversationItems = null;

    private void loadSuggestedContacts(List pops) {
        // Runs in the background under the same task name that prepareSuggestedContacts uses.
        TaskRunner.runInBackground(
                "prepareSuggestedContactsInBackground",
                () -> buildSuggestions(pops));
    }

    private void buildSuggestions(List pops) {
        updateSuggestedContacts(buildSuggestedItems(pops));
    }

    private List<ListItem> buildSuggestedItems(List<Conversation> popUsers) {
        List<ListItem> list = new ArrayList<>();
        List<Conversation> matchedPops = new ArrayList<>();
        // Without the contacts permission, matchedPops stays empty and the result is an empty list
        // with no header.
        if (PermissionUtils.hasContactsPermission(AppContextHolder.getContext())) {
            matchedPops = RecentContactsSource.getInstance().addSuggestedContactsFromDeviceLogs(popUsers);
            AnalyticsEvents.logSuggestedContacts(RecentContactsSource.getInstance().getCallLogCountInfo());
        }
        // With two matches the result has three items: the suggested header followed by the two
        // rows.
        if (matchedPops.size() > 0) {
            list.add(suggestedHeader);
            list.addAll(ListItem.createRecentConversationList(matchedPops));
        }

        return list;
    }

    private void updateSuggestedContacts(List<ListItem> suggestedItems) {
        Logger2.debug("updateSuggestedContactsUI");
        TaskRunner.runOnUiThread("updateSuggestedContactsUI", () -> addSuggestedItems(suggestedItems));
    }

    private void addSuggestedItems(List<ListItem> suggestedItems) {
        // Suggestions are dropped if the adapter or list is not ready yet. They are appended to
        // both, so updateConversation's indices stay aligned with adapter positions.
        if (adapter != null && conversationItems != null) {
            conversationItems.addAll(suggestedItems);
            adapter.addItems(suggestedItems);
        }
    }

    private void openNewConversation() {
        // The event is logged before the new-chat screen starts.
        AnalyticsEvents.logSimpleEvent("TapOnNewConversation");
        startActivity(new Intent(getActivity(), CreateNewChatActivity.class));
    }

    @Override
    public void onPause() {
        super.onPause();

        // The video view is marked as in the background before a playing video is paused; onResume
        // plays it again if it is paused.
        introVideoView.setVideoWentToBackground(true);
        if (introVideoView.isPlaying()) {
            introVideoView.pause();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}

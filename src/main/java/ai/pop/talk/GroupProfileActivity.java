package ai.pop.talk;

import ai.pop.talk.adapters.ParticipantsAdapter;
import ai.pop.talk.app2.AppGlobals;
import ai.pop.talk.conversation2.ConversationCache;
import ai.pop.talk.fragments.profile.LanguagePresenter;
import ai.pop.talk.fragments.profile.ProfileContract;
import ai.pop.talk.fragments.profile.TranscriptAdapter;
import ai.pop.talk.language.SpeechLanguage;
import ai.pop.talk.model.Conversation;
import ai.pop.talk.model.Message;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import timber.log.Timber;

/**
 * Shows a group conversation's participants and a sliding panel for choosing the transcript
 * language.
 */
public class GroupProfileActivity extends HomeActivity implements ProfileContract.View2 {

    private TextView languageValue;
    private LinearLayout profileHeader;
    private RecyclerView transcriptRecycler;
    private Conversation conversation;
    private LanguagePresenter transcriptSelector;
    private ParticipantsAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_profle);
        String conversationId = getIntent().getStringExtra("conversationId");
        // Looked up from the cache by the "conversationId" extra. The adapter and presenter below
        // receive this same instance.
        conversation = ConversationCache.getInstance().getConversation(conversationId);
        RecyclerView conversationList = findViewById(R.id.conversation_list);
        profileHeader = findViewById(R.id.profile_header_layout);
        transcriptRecycler = findViewById(R.id.transcription_recycler);
        LinearLayout transcriptLayout = findViewById(R.id.transcript_layout);
        languageValue = findViewById(R.id.transcript_language_value);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        conversationList.setLayoutManager(linearLayoutManager);
        conversationList.setItemAnimator(new DefaultItemAnimator());
        adapter = new ParticipantsAdapter(this, conversation);
        conversationList.setAdapter(adapter);
        adapter.scheduleRefresh();

        transcriptSelector = new LanguagePresenter(this, SpeechLanguage.values(),  conversation);
        SpeechLanguage selectedTranscriptLanguage = transcriptSelector.getSelectedLanguage();
        languageValue.setText(selectedTranscriptLanguage.getLocalizedName());
        transcriptLayout.setOnClickListener(view -> onTranscriptLanguageClick(view));

        IntentFilter filter = new IntentFilter();
        filter.addAction("refresh");
        // Both receivers registered here are unregistered in onDestroy, so the two lists must stay
        // in step.
        LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver, filter);
        LocalBroadcastManager.getInstance(this).registerReceiver(stateReceiver, new IntentFilter("refresh_conversation"));
    }

    private void onTranscriptLanguageClick(View view) {
        transcriptSelector.onBack();

    }

    private boolean isRefreshFor(Message message) {
        // Matches only messages that have a type and belong to this screen's conversation.
        return message != null && message.getType() != null && message.getConversationId().equals(conversation.getConversationId());
    }

    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Timber.d( "# refreshConversationDetailsReceiver onReceive");
            String action = intent.getAction();
            Message message = intent.getParcelableExtra("message");
            if ("refresh".equals(action) && isRefreshFor(message)) {
                // Fetched again from the cache so the adapter receives the conversation object the
                // cache now holds.
                conversation = ConversationCache.getInstance().getConversation(message.getConversationId());
                adapter.updateConversation(conversation);
            }
        }
    };

    /**
     * Any "refresh_conversation" broadcast re-sends the current field to the adapter. It neither
     * re-reads the cache nor checks which conversation changed.
     */
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Timber.v("### conversation state 2 " + conversation.getConversationState() + " hash code " + conversation.hashCode());
            adapter.updateConversation(conversation);
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(stateReceiver);
    }

    @Override
    public void openSearch() {
        showTranscriptPanel(this);
    }

    @Override
    public void showLanguage(SpeechLanguage language) {
        languageValue.setText(language.getLocalizedName());
        stopPanels();
    }

    // Slides the transcript panel out and restores the conversation name in the header
    private void stopPanels() {
        // One animation instance drives both views, so its end listener hides both together. The
        // header title is restored at once, before the slide-out finishes.
        Animation animation = AnimationUtils.loadAnimation(AppGlobals.application, R.anim.fui_slide_out_right);
        transcriptRecycler.startAnimation(animation);
        profileHeader.startAnimation(animation);
        TextView title = profileHeader.findViewById(R.id.nameTxt);
        title.setText(conversation.getName());

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                transcriptRecycler.setVisibility(View.GONE);
                profileHeader.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    private void showTranscriptPanel(Context context) {
        // Both views are made visible before the slide-in starts, since a GONE view is not drawn
        // and the animation would not be seen.
        transcriptRecycler.setVisibility(View.VISIBLE);
        profileHeader.setVisibility(View.VISIBLE);
        profileHeader.findViewById(R.id.profile_header_back)
                .setOnClickListener(this::onTranscriptBackClicked);
        TextView title = profileHeader.findViewById(R.id.nameTxt);
        title.setText(R.string.transcript_selection_header);

        Animation animation = AnimationUtils.loadAnimation(AppGlobals.application, R.anim.fui_slide_in_right);
        transcriptRecycler.startAnimation(animation);
        profileHeader.startAnimation(animation);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        transcriptRecycler.setLayoutManager(linearLayoutManager);
        // A new layout manager and adapter are set every time the panel opens.
        transcriptRecycler.setAdapter(new TranscriptAdapter(context, transcriptSelector));
    }

    private void onTranscriptBackClicked(View view) {
        stopPanels();
    }
}

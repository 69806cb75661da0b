/*
 * Receiver missed-call widget that can appear over the lock screen and holds a single
 * MissedCallWidgetFragment for AppGlobals.conversation. The conversation id is saved across
 * recreation and looked up again in ConversationCache, and the activity finishes if the cache no
 * longer has it. A KeyboardAdjuster is attached in onResume, detached in onPause and released in
 * onDestroy. Voice is not supported.
 */
package ai.pop.talk.widget.missedcallwidget;

import ai.pop.talk.app2.AppGlobals;
import ai.pop.talk.conversation2.ConversationCache;
import ai.pop.talk.conversation2.KeyboardAdjuster;
import ai.pop.talk.fragments.BaseWidgetFragment;
import ai.pop.talk.utils.UiUtils;
import ai.pop.talk.widget.BaseWidgetActivity;
import ai.pop.talk.widget.WidgetType;

import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import com.appscope.prefs.AppContextHolder;

import java.util.ArrayList;
import java.util.List;

public class ReceiverMissedCallWidgetActivity extends BaseWidgetActivity {

    private KeyboardAdjuster lifecycleHelper;

    public static void launch() {
        Intent intent = new Intent(AppContextHolder.getContext(), ReceiverMissedCallWidgetActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        AppContextHolder.getContext().startActivity(intent);
    }

    @Override
    protected List<BaseWidgetFragment> createCards() {
        List<BaseWidgetFragment> fragments = new ArrayList<>();
        fragments.add(MissedCallWidgetFragment.newInstance(AppGlobals.conversation));
        return fragments;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a recreated activity restores state; the key must match the one written in
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            String conversationId = savedInstanceState.getString("conversationStateKey");
            AppGlobals.conversation = ConversationCache.getInstance().getConversation(conversationId);
            if(AppGlobals.conversation == null){
                finish();
            }
        }

        // A locked device gets a fullscreen wallpaper theme so the lock screen shows behind the
        // widget.
        if (UiUtils.isKeyguardLocked()) {
            setTheme(android.R.style.Theme_Wallpaper_NoTitleBar_Fullscreen);
        }

        // Show the widget above the lock screen
        getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
        // These flags show the window over the lock screen and ask the system to dismiss a
        // non-secure keyguard.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        // Created here so it exists before onResume attaches it.
        lifecycleHelper = new KeyboardAdjuster(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Needs AppGlobals.conversation to be set when state is saved, since its id is read here.
        outState.putString("conversationStateKey", AppGlobals.conversation.getConversationId());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void updateConversation() {
        super.updateConversation();
        // Calls the fragment's onWidgetHidden, which rebuilds the reply layout for the new
        // conversation.
        if (currentConversation() != null) {
            currentCard().onWidgetHidden();
        }
    }

    @Override
    public WidgetType getWidgetType() {
        return WidgetType.INCOMING_MISSED_CALL;
    }

    @Override
    protected void onResume() {
        super.onResume();
        lifecycleHelper.attach();
    }

    @Override
    protected void onPause() {
        super.onPause();
        lifecycleHelper.detach();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        lifecycleHelper.release();
    }

    @Override
    public boolean supportsVoice() {
        return false;
    }
}

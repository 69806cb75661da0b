/*
 * Launches a widget activity whose only card is a MissedCallWidget fragment built from the global
 * AppGlobals.conversation, reporting itself as an outgoing missed-call widget that supports voice.
 * After the base class updates the conversation, the current card's onWidgetHidden is called so
 * the card can react.
 */
package ai.pop.talk.widget.missedcallwidget;

import ai.pop.talk.app2.AppGlobals;
import ai.pop.talk.fragments.BaseWidgetFragment;
import ai.pop.talk.fragments.MissedCallWidget;
import ai.pop.talk.widget.BaseWidgetActivity;
import ai.pop.talk.widget.WidgetType;

import android.content.Intent;

import com.appscope.prefs.AppContextHolder;

import java.util.ArrayList;
import java.util.List;

public class MissedCallWidgetActivity extends BaseWidgetActivity {

    public static void launch() {
        Intent intent = new Intent(AppContextHolder.getContext(), MissedCallWidgetActivity.class);
        // NEW_TASK is required because the activity is started from the application context rather
        // than from an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        AppContextHolder.getContext().startActivity(intent);
    }

    @Override
    protected List<BaseWidgetFragment> createCards() {
        List<BaseWidgetFragment> fragments = new ArrayList<>();
        fragments.add(MissedCallWidget.newInstance(AppGlobals.conversation));
        return fragments;
    }

    @Override
    protected void updateConversation() {
        super.updateConversation();
        // The card is only notified when the base update left a conversation in place.
        if (currentConversation() != null) {
            currentCard().onWidgetHidden();
        }
    }

    @Override
    public WidgetType getWidgetType() {
        return WidgetType.OUT_GOING_MISSED_CALL;
    }

    @Override
    public boolean supportsVoice() {
        return true;
    }
}

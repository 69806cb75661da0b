package ai.pop.talk;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import ai.pop.talk.fragments.ConversationFragment;
import ai.pop.talk.fragments.OptionsBottomSheetDialogFragment;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * The conversation screen of the media tests, opened as the list opens it
 * (ConversationDetailsActivity hosting ConversationFragment), with the attach button's options.
 * Use in the RegisteredUser sandbox after RegisteredUser.signIn.
 */
public final class ConversationScreen {

    public final ConversationDetailsActivity activity;

    private ConversationScreen(ConversationDetailsActivity activity) {
        this.activity = activity;
    }

    public static ConversationScreen open(String conversationId) {
        return open(new Intent().putExtra("insightsContext", "Recents"), conversationId);
    }

    /** Opens the conversation with the extras of intent (e.g. files shared into the app). */
    public static ConversationScreen open(Intent extras, String conversationId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConversationDetailsActivity.class)
                .putExtras(extras)
                .putExtra("conversationId", conversationId);
        ConversationScreen screen = new ConversationScreen(
                Robolectric.buildActivity(ConversationDetailsActivity.class, intent).setup().visible().get());
        RegisteredUser.waitFor("the conversation screen", () -> screen.fragment() != null);
        return screen;
    }

    public ConversationFragment fragment() {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ConversationFragment && fragment.isResumed()) {
                return (ConversationFragment) fragment;
            }
        }
        return null;
    }

    /** The message list. */
    public RecyclerView thread() {
        return activity.findViewById(R.id.conversationList);
    }

    /** Taps the attach button, then the option with the given name (a string resource). */
    public void chooseAttachmentOption(int nameRes) {
        activity.findViewById(R.id.gallerySelectionButton).performClick();
        RegisteredUser.waitFor("the attachment options", () -> options() != null);
        RecyclerView options = options().getView().findViewById(R.id.bottom_sheet_options_recycler);
        if (options.getChildCount() == 0) {
            // The sheet's window has not been laid out yet.
            options.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
            options.layout(0, 0, options.getMeasuredWidth(), options.getMeasuredHeight());
        }
        String name = activity.getString(nameRes);
        for (int i = 0; i < options.getAdapter().getItemCount(); i++) {
            View row = options.findViewHolderForAdapterPosition(i).itemView;
            if (name.equals(((TextView) row.findViewById(R.id.option_name)).getText().toString())) {
                row.performClick();
                RegisteredUser.waitFor("the options to close", () -> options() == null);
                return;
            }
        }
        throw new AssertionError("no option " + name);
    }

    /** The activity the screen started for a result last, which must exist. */
    public ShadowActivity.IntentForResult startedForResult() {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull("nothing was started for a result", started);
        // Also consumes it from the list of all started activities.
        while (shadowOf(activity).getNextStartedActivity() != null) {
        }
        return started;
    }

    /** Hands the screen the result of an activity it started. */
    public void deliverResult(ShadowActivity.IntentForResult started, int resultCode, Intent data) {
        shadowOf(activity).receiveResult(started.intent, resultCode, data);
        RegisteredUser.waitFor("the result", () -> true);
    }

    private OptionsBottomSheetDialogFragment options() {
        ConversationFragment conversation = fragment();
        for (Fragment fragment : conversation.getChildFragmentManager().getFragments()) {
            if (fragment instanceof OptionsBottomSheetDialogFragment && fragment.getView() != null) {
                return (OptionsBottomSheetDialogFragment) fragment;
            }
        }
        return null;
    }
}

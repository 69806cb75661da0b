/*
 * Starts app screens and outside intents from static helpers. These open a conversation or a
 * contact, launch the stress test, check which conversation is showing and show an app rating
 * dialog whose buttons lead to an email draft or the store listing. openContact turns a contact
 * into a Conversation and hands it to openConversation, which opens the details screen either at
 * once or after ConversationCache refreshes it in the background; each of its paths ends in
 * startConversationActivity. Several methods read the shared AppGlobals.activity instead of taking
 * an activity argument, so it must hold a live activity when they run.
 */
package ai.pop.talk.utils;

import ai.pop.talk.ConversationDetailsActivity;
import ai.pop.talk.R;
import ai.pop.talk.app2.AppGlobals;
import ai.pop.talk.app2.BaseFragment;
import ai.pop.talk.app2.FragmentNavigator;
import ai.pop.talk.app2.PreferenceKeys;
import ai.pop.talk.conversation2.ConversationCache;
import ai.pop.talk.foreground.ApplicationObserver;
import ai.pop.talk.fragments.ConversationFragment;
import ai.pop.talk.model.Contact;
import ai.pop.talk.model.Conversation;
import ai.pop.talk.model.PopchatPhoneNumber;
import ai.pop.talk.stresstest.StressTestActivity;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import logging.core.Logger2;
import com.appscope.prefs.AppContextHolder;

public class AppNavigator {

    public static void openConversation(Conversation conversation, FragmentActivity activity, String insightsContext) {
        conversation.getConversationId();
        // There are three cases. A conversation that can already be sent to opens at once; when
        // the app is the default SMS app it opens at once and its cache entry is refreshed in the
        // background with the flag true; otherwise nothing opens until the background refresh,
        // with the flag false, calls back.
        if (TalkUtils.canSendToConversation(conversation)) {
            startConversationActivity(conversation, activity, insightsContext);
        } else if (TalkUtils.isDefaultSmsApp()) {
            startConversationActivity(conversation, activity, insightsContext);
            ConversationCache.getInstance().updateConversationInBackground(conversation, true, null);
        } else {
            ConversationCache.getInstance().updateConversationInBackground(conversation, false, (Conversation updatedConversation) ->
                        onConversationFetched(conversation, activity, insightsContext, updatedConversation)
            );

        }
    }

    /**
     * This is the callback of the background refresh, so the details screen appears only after
     * ConversationCache reports back.
     */
    private static void onConversationFetched(final Conversation conversation, FragmentActivity activity, String insightsContext, final Conversation updatedConversation) {
        startConversationActivity(conversation, activity, insightsContext);
    }

    private static void startConversationActivity(Conversation conversation, FragmentActivity activity, String insightsContext) {
        Intent intent = new Intent(activity, ConversationDetailsActivity.class);
        String conversationId = conversation.getConversationId();
        intent.putExtra("conversationId", conversationId);
        // SINGLE_TOP stops a details screen already on top of the stack from being duplicated,
        // because the new intent goes to that instance.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // The share test reads insightsContext from the calling activity's own launch intent, not
        // from the argument; on a match the argument is replaced by the share marker.
        String dataFromShare = "Share";
        //If opened from a share, forward the shared data and close this screen
        if (dataFromShare.equals(activity.getIntent().getStringExtra("insightsContext" ))) {
            //put all attributes into intent
            intent.putExtra("insightsContext", dataFromShare);
            // The shared items are forwarded as a parcelable list under the key they arrived with,
            // and the caller is finished so it does not stay in the back stack behind the details
            // screen.
            intent.putExtra("dataFromShare", activity.getIntent().getParcelableArrayListExtra("dataFromShare"));
            activity.startActivity(intent);
            activity.finish();
        } else {
            intent.putExtra("insightsContext", insightsContext);
            activity.startActivity(intent);
        }
    }

    public static void launchStressTest(
            Conversation conversation,
            FragmentActivity activity) {
        Logger2.logFormatted("launching stress test for %s", conversation.getConversationId());
        String conversationId = conversation.getConversationId();
        // TextUtils.isEmpty treats null and "" alike, so a conversation without an id stops here
        // with a toast built on the application context, and no screen starts.
        if (TextUtils.isEmpty(conversationId)) {
            Toast.makeText(AppContextHolder.getContext(), R.string.stress_test_must_be_in_recents, Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(activity, StressTestActivity.class);
        intent.putExtra("conversationId", conversationId);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    public static void openContact(Contact contact, FragmentActivity activity, String insightsContext) {
        Conversation conversation;
        String id = contact.getConversationId();
        PopchatPhoneNumber phoneNumber = PhoneContactHelper.parsePhoneNumber(contact.getContactNumber());
        // A contact with no stored conversation id but a valid number is looked up by the number's
        // user id. Every other case, including an invalid number with no id, passes the id to
        // getConversation as it is.
        if (TextUtils.isEmpty(id) && phoneNumber.isValid()) {
            ConversationCache conversationCache = ConversationCache.getInstance();
            String contactKey = phoneNumber.asUserId();
            conversation = conversationCache.getConversationByContactKey(contactKey);
            if (conversation != null && !TextUtils.isEmpty(conversation.getConversationId())) {
                // A cached match with a real id is written back to the contact, so later calls go
                // straight to getConversation.
                contact.setConversationId(conversation.getConversationId());
            } else {
                String user =  phoneNumber.asUserId();
                // With no usable cached match, a new conversation is built with a null id, the
                // contact's name and image, and participants made from the number's user id.
                conversation = new Conversation(null, contact.getContactName(), contact.getContactImage(), null, false, TalkUtils.createParticipants(user));
            }
        } else {
            conversation = ConversationCache.getInstance().getConversation(id);
        }
        openConversation(conversation, activity, insightsContext);
    }

    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            // Integer.MAX_VALUE asks for the running services without a cap, and matching is by
            // fully qualified class name; on newer platform releases this call lists only the
            // caller's own services.
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (serviceClass.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }

    // Check the conversation in foreground or background
    public static boolean isConversationForeground(String conversionWithWhom) {
        boolean status = false;
        // Only a foreground app checks the current fragment, so a background app always yields
        // false. A match needs the exact ConversationFragment class, because subclasses fail the
        // name test, and a subtitle equal to conversionWithWhom.
        if (ApplicationObserver.ForegroundState2.isForeground()) {
            // The cast needs AppGlobals.activity to be a FragmentActivity, and a null
            // conversionWithWhom would throw at the equals below.
            BaseFragment fragment = FragmentNavigator.getCurrentFragment((FragmentActivity) AppGlobals.activity);
            if (fragment != null && fragment.getClass().getName().equals(ConversationFragment.class.getName())) {
                status = conversionWithWhom.equals(fragment.getSubtitle());
            }
        } else {
            Logger2.logMessage("# checkIfConversationIsForeground, conversation/app is background");
        }
        return status;
    }

    public static void showAppRatingDialog() {
        if (UserUtils.shouldShowRatingDialog()) {
            // The shown flag is saved before the dialog appears, so the prompt counts as shown
            // even if the user leaves without tapping either button.
            AppContextHolder.put(PreferenceKeys.isAppRatingDialogShown, true);
            Dialog dialog = new Dialog(AppGlobals.activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // Outside taps do not close it, but back still cancels it because setCancelable is not
            // changed.
            dialog.setCanceledOnTouchOutside(false);
            // set transparent background on default custom dialog
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setContentView(R.layout.fragment_app_rating_dialog);
            // Dialog size
            int dialogWindowWidth = (int) (AppGlobals.activity.getResources().getDisplayMetrics().widthPixels * 0.85);
            int dialogWindowHeight = (int) (AppGlobals.activity.getResources().getDisplayMetrics().heightPixels * 0.85);
            dialog.getWindow().setLayout(dialogWindowWidth, dialogWindowHeight);
            Button noButton = (Button) dialog.findViewById(R.id.no_button);
            // Each button dismisses the dialog before leaving it: No opens an email draft and Yes
            // opens the store listing.
            noButton.setOnClickListener(view -> sendFeedbackEmail(dialog, view));
            Button yesButton = (Button) dialog.findViewById(R.id.yes_button);
            yesButton.setOnClickListener(view -> openStorePage(dialog, view));
            dialog.show();
        } else {
            Logger2.logMessage("We can't show app rating dialog at this movement");
        }
    }

    private static void sendFeedbackEmail(Dialog dialog, View v) {
        dialog.dismiss();
        // The email subject is a fixed prefix followed by UserUtils.getUniqueId().
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:feedback@app.example?subject=User Feedback - " + UserUtils.getUniqueId()));
        AppGlobals.activity.startActivity(intent);
    }

    private static void openStorePage(Dialog dialog, View v) {
        dialog.dismiss();
        //An intent to open Play Store
        try {
            // The market scheme needs an installed store app to handle it; if none can,
            // ActivityNotFoundException falls back to the same listing on the web, found by this
            // app's package name.
            AppGlobals.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + AppGlobals.activity.getPackageName())));
        } catch (ActivityNotFoundException anfe) {
            AppGlobals.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + AppGlobals.activity.getPackageName())));
        }
    }

}

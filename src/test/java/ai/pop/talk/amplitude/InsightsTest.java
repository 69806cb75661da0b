/*
 * Checks that analytics events and user properties reach the AmplitudeSdk record only after the
 * terms are accepted, and that they carry the expected values. Each test starts from a signed-in
 * user with one freshly cached conversation and an emptied record. The first test walks the intro,
 * verification and permission screens and then replies from a notification. The second sets the
 * accepted-terms preference directly and changes two counters. The third replies without accepting
 * anything. Shared helpers drive a reply through the notification receiver and wait for it to
 * finish, and pick the newest identify that holds the full property set.
 */
package ai.pop.talk.amplitude;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.pop.talk.LaunchScreen;
import ai.pop.talk.R;
import ai.pop.talk.RegisteredUser;
import ai.pop.talk.TestDevice;
import ai.pop.talk.VerificationActivity;
import ai.pop.talk.app2.AppGlobals;
import ai.pop.talk.app2.PreferenceKeys;
import ai.pop.talk.conversation2.ConversationCache;
import ai.pop.talk.model.Conversation;
import ai.pop.talk.notification.PopTextMessageNotificationReceiver;
import ai.pop.talk.permissions.RequestPermissionsActivity;
import ai.pop.talk.utils.UserUtils;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Looper;

import com.appscope.prefs.AppContextHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBroadcastPendingResult;
import org.robolectric.shadows.ShadowBroadcastReceiver;

/**
 * Analytics (issue 12, item 1): events and user properties reach the Amplitude SDK only once the
 * user has accepted the terms on the intro screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = RegisteredUser.SANDBOX)
public class InsightsTest {
    /**
     * Used to look up the broadcast receivers the app has registered, so a reply can be waited on.
     */
    private Application app;
    /**
     * The conversation each test replies to, and whose id the SendMessage event must carry.
     */
    private Conversation conversation;

    @Before
    public void registeredUserWithAConversation() throws Exception {
        RegisteredUser.signIn();
        app = RuntimeEnvironment.getApplication();
        AmplitudeSdk.offline();
        AmplitudeSdk.clear();
        // System.nanoTime in the id gives every test its own conversation id, so a conversation
        // left by an earlier test in the same sandbox is never the one replied to.
        conversation = RegisteredUser.conversation("c-insights-" + System.nanoTime(), "Dee Ross", "14155550151",
                "20240102T100000.000Z", "Are you coming?");
        // The conversation goes into the cache before any reply names its id.
        ConversationCache.getInstance().updateCaches(conversation);
    }

    @Test
    public void acceptingTermsThenSendingMessageLogsEventsWithProperties() throws Exception {
        Activity intro = Robolectric.buildActivity(LaunchScreen.class).setup().get();
        // Per the class comment, pressing proceed on the intro is what accepts the terms, and it
        // starts the verification screen.
        intro.findViewById(R.id.proceed).performClick();
        Intent toVerification = shadowOf(intro).getNextStartedActivity();
        VerificationActivity verification = Robolectric.buildActivity(VerificationActivity.class, toVerification).setup().get();
        // Verification asks for permissions before going on, so the gate is passed here before any
        // event is expected.
        passPermissionGate(verification);

        // Waits for the launch event rather than reading the record at once, so a launch logged in
        // the background still counts.
        JSONObject launch = AmplitudeSdk.awaitEvent("App Launch");
        assertEquals("organic", launch.getJSONObject("event_properties").getString("launch type"));
        assertEquals(UserUtils.getUniqueId(), launch.getString("user_id"));

        // A reply is what produces the SendMessage event checked below.
        replyFromNotification("On my way");

        JSONObject sent = AmplitudeSdk.awaitEvent("SendMessage").getJSONObject("event_properties");
        assertEquals(conversation.getConversationId(), sent.getString("conversationID"));
        assertEquals("app", sent.getString("context"));
        assertEquals(false, sent.getBoolean("group"));
        // Takes the newest identify that has appVersion, because a single-property identify may
        // come after the full one.
        JSONObject userProperties = newestFullIdentify();
        assertEquals(AppGlobals.mode, userProperties.getInt("appVersion"));
        assertEquals(AppContextHolder.get(PreferenceKeys.userInstallDate), userProperties.getString("userInstallDate"));
        assertEquals(1, userProperties.getInt("popMessagesReceivedCount"));
    }

    /** Preferences tagged "amplitudeSynced" are mirrored as user properties as they change; others are not. */
    @Test
    public void taggedPreferencesAreMirroredAsUserProperties() throws Exception {
        // Sets the accepted-terms preference directly instead of going through the intro screen,
        // then empties the record so that only identifies caused by the two changes below are
        // inspected.
        AppContextHolder.put(PreferenceKeys.acceptedTermsOfService, true);
        Insights.getInstance().reset();
        AmplitudeSdk.clear();

        // An earlier test's invite may still be counting, so the expected index comes from the counter.
        int expected = AppContextHolder.get(PreferenceKeys.inviteIndex, 0) + 1;
        // Per the method comment, the invite index is tagged and is mirrored; the total invites
        // count is not tagged and must not be sent. For example, with a stored index of 2,
        // expected is 3 and the test looks for the set {"inviteIndex":3}.
        UserUtils.incrementInviteIndex();
        UserUtils.incrementTotalInvitesCount();

        // The change is sent on its own; a full refresh running in the background may come too.
        List<String> sets = new ArrayList<>();
        // Each identify's $set object is turned into a string so that whole sets can be compared.
        for (JSONObject identify : AmplitudeSdk.identifies()) {
            sets.add(identify.getJSONObject("user_properties").getJSONObject("$set").toString());
        }
        // Matching the whole string proves the index went out alone in its own set, not merely
        // inside a full refresh.
        assertTrue(sets.toString(), sets.contains("{\"inviteIndex\":" + expected + "}"));
        // No recorded set may mention the untagged counter, whether alone or in a full refresh.
        assertTrue(sets.toString(), !sets.toString().contains("totalInvitesCount"));
    }

    @Test
    public void beforeTermsAreAcceptedNothingIsSent() throws Exception {
        // The intro screen is built but proceed is never pressed, so the terms stay unaccepted.
        Robolectric.buildActivity(LaunchScreen.class).setup();
        Insights.getInstance().reset();

        replyFromNotification("On my way");
        // Even an explicit request to refresh the user properties must not reach the record before
        // the terms are accepted.
        Insights.getInstance().updateUserProperties();

        // The recorded events are used as the failure message, so a failing run shows what leaked.
        assertTrue(AmplitudeSdk.events().toString(), AmplitudeSdk.events().isEmpty());
        assertTrue(AmplitudeSdk.identifies().isEmpty());
    }

    /**
     * The user property values of the newest identify that holds the full set (it has appVersion):
     * an invite's work may mirror a single property after it.
     */
    private static JSONObject newestFullIdentify() throws Exception {
        List<JSONObject> identifies = AmplitudeSdk.identifies();
        // Scans from the newest identify back to the oldest and returns the first $set holding
        // appVersion; if none has it, the error lists every identify that was sent.
        for (int i = identifies.size() - 1; i >= 0; i--) {
            JSONObject set = identifies.get(i).getJSONObject("user_properties").getJSONObject("$set");
            if (set.has("appVersion")) {
                return set;
            }
        }
        throw new AssertionError("user properties sent: " + identifies);
    }

    /**
     * Takes the for-result request that verification started, builds the permissions screen from
     * that intent, and hands its result intent back to verification as RESULT_OK. It then idles
     * the main looper so verification handles the result before the test goes on.
     */
    private void passPermissionGate(Activity verification) {
        ShadowActivity.IntentForResult gate = shadowOf(verification).getNextStartedActivityForResult();
        RequestPermissionsActivity permissions = Robolectric.buildActivity(RequestPermissionsActivity.class, gate.intent).setup().get();
        shadowOf(verification).receiveResult(gate.intent, Activity.RESULT_OK, shadowOf(permissions).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The user answers the conversation's message notification; returns once the reply is handled. */
    private void replyFromNotification(String text) throws Exception {
        TestDevice.replyFromNotification(conversation.getConversationId(), text);
        // Idling the main looper delivers the reply broadcast to the registered receivers.
        shadowOf(Looper.getMainLooper()).idle();
        for (ShadowApplication.Wrapper registered : shadowOf(app).getRegisteredReceivers()) {
            BroadcastReceiver receiver = registered.getBroadcastReceiver();
            if (receiver instanceof PopTextMessageNotificationReceiver) {
                ShadowBroadcastReceiver shadow = shadowOf(receiver);
                // The receiver's original pending result completes when the receiver finishes its
                // work, so waiting on its future (up to 10 seconds, otherwise get throws) means
                // the reply has been fully handled.
                ShadowBroadcastPendingResult pending = Shadow.extract(shadow.getOriginalPendingResult());
                pending.getFuture().get(10, TimeUnit.SECONDS);
                return;
            }
        }
        // Reached when no notification reply receiver is registered, so the reply could not be
        // observed.
        throw new AssertionError("no reply receiver registered");
    }
}

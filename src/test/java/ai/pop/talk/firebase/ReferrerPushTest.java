/*
 * Feeds install-referrer pushes to AppFirebaseMessagingService and checks three results: the
 * stored AcquirerInfo, the Install event recorded by the Amplitude SDK, and the "InviteeInstalled"
 * event the local backend receives for the inviter. setUp signs in a fresh user who accepted the
 * terms, clears both event sources, and resets the backend. Each test then pushes one referrer
 * string and waits for the service to stop itself. The cases cover a message invite, a shared
 * link, reordered pairs, and a referrer without content.
 */
package ai.pop.talk.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.pop.talk.RegisteredUser;
import ai.pop.talk.amplitude.AmplitudeSdk;
import ai.pop.talk.amplitude.Insights;
import ai.pop.talk.app2.PreferenceKeys;
import ai.pop.talk.model.AcquirerInfo;

import android.content.Intent;

import com.appscope.prefs.AppContextHolder;
import com.google.gson.JsonObject;

import java.net.URLEncoder;

import localbackend.LocalBackend;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The install referrer (issue 12, item 2): a push carrying "referrer" tells the app who invited
 * this user; the app stores the acquirer, logs the Install event and puts "InviteeInstalled" on
 * the inviter's timeline through Amplitude's HTTP API (the local backend).
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = RegisteredUser.SANDBOX)
public class ReferrerPushTest {
    private static final String INVITER = "14155550170";

    private LocalBackend backend;

    @Before
    public void newUserWhoAcceptedTheTerms() throws Exception {
        RegisteredUser.signIn("14155550181", "Eve");
        AppContextHolder.put(PreferenceKeys.acceptedTermsOfService, true);
        // The SDK is kept offline, so its events are only collected locally for awaitEvent, never
        // uploaded.
        AmplitudeSdk.offline();
        Insights.getInstance().reset();
        AmplitudeSdk.clear();
        backend = LocalBackend.start();
        backend.reset();
    }

    @Test
    public void referrerPushStoresAcquirerAndTellsTheInviter() throws Exception {
        // The content value nests its own pairs (userId, inviteeId, timestamp, messageId,
        // generation). push URL-encodes the whole string, so it reaches the app as one extra.
        push("source=i&content=userId=" + INVITER + "&inviteeId=invitee-hash&timestamp=20240102T100000.000Z"
                + "&messageId=m-1&generation=2");

        AcquirerInfo acquirer = AppContextHolder.get(PreferenceKeys.acquirerInfo);
        assertEquals(INVITER, acquirer.getAcquirerId());
        // Source "i" gives the MessageInvite channel, and the messageId and generation come from
        // the nested content.
        assertEquals("MessageInvite", acquirer.getAcquirerChannel());
        assertEquals("m-1", acquirer.getAcquirerMessageId());
        assertEquals(2, acquirer.getGeneration());
        JSONObject install = AmplitudeSdk.awaitEvent("Install").getJSONObject("event_properties");
        // An install with an inviter is "Acquired", credited to that inviter.
        assertEquals("Acquired", install.getString("installType"));
        assertEquals(INVITER, install.getString("acquirerId"));
        JsonObject onTimeline = awaitTimelineEvent();
        assertEquals("InviteeInstalled", onTimeline.get("event_type").getAsString());
        // The event goes on the inviter's timeline, so its user_id is the inviter, not the new
        // user.
        assertEquals(INVITER, onTimeline.get("user_id").getAsString());
        assertEquals("pop-local-amplitude-key", onTimeline.get("api_key").getAsString());
        JsonObject properties = onTimeline.getAsJsonObject("event_properties");
        // The invitee's id from the content is reported as the receiver.
        assertEquals("invitee-hash", properties.get("receiver").getAsString());
        assertEquals("m-1", properties.get("messageId").getAsString());
    }

    /** A shared link carries only the inviter's id: a share acquirer of generation 0. */
    @Test
    public void sharedLinkReferrerWithBareUserIdIsAShareAcquirer() throws Exception {
        // Source "i_f" with a bare id and no nested pairs.
        push("source=i_f&content=" + INVITER);

        AcquirerInfo acquirer = AppContextHolder.get(PreferenceKeys.acquirerInfo);
        assertEquals(INVITER, acquirer.getAcquirerId());
        assertEquals("Share", acquirer.getAcquirerChannel());
        // Without a generation in the content, the acquirer's generation is 0.
        assertEquals(0, acquirer.getGeneration());
        assertEquals(INVITER, awaitTimelineEvent().get("user_id").getAsString());
    }

    /** The pairs may come in any order: content before source still names the inviter. */
    @Test
    public void referrerWithContentBeforeSourceStillNamesTheInviter() throws Exception {
        // The same values as the first test's message invite, with the pairs swapped.
        push("content=userId=" + INVITER + "&source=i");

        AcquirerInfo acquirer = AppContextHolder.get(PreferenceKeys.acquirerInfo);
        assertEquals(INVITER, acquirer.getAcquirerId());
        assertEquals("MessageInvite", acquirer.getAcquirerChannel());
    }

    /** Without invite content nobody invited the user: an organic install, nothing on any timeline. */
    @Test
    public void referrerWithoutContentIsAnOrganicInstall() throws Exception {
        push("source=i");

        // No acquirer is stored at all.
        assertNull(AppContextHolder.get(PreferenceKeys.acquirerInfo));
        JSONObject install = AmplitudeSdk.awaitEvent("Install").getJSONObject("event_properties");
        assertEquals("Organic", install.getString("installType"));
        // An organic install is credited to "Self".
        assertEquals("Self", install.getString("acquirerId"));
        // Checked after the Install event is recorded; at that point nothing has reached the
        // backend for any inviter.
        assertTrue(backend.amplitudeEvents().isEmpty());
    }

    /** The push as it reaches the app (the messaging service's start, data as extras); returns once handled. */
    private static void push(String referrer) throws Exception {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("from", "sender-id")
                .putExtra("referrer", URLEncoder.encode(referrer, "UTF-8"));
        AppFirebaseMessagingService service = Robolectric.buildService(AppFirebaseMessagingService.class, intent)
                .create().startCommand(0, 1).get();
        // The service handles the push asynchronously and stops itself when finished. Waiting for
        // that ensures the stored acquirer is read after it is written.
        RegisteredUser.waitFor("the push handled", () -> shadowOf(service).isStoppedBySelf());
    }

    private JsonObject awaitTimelineEvent() {
        // Returns the first event once at least one has arrived; later events are not checked.
        RegisteredUser.waitFor("an event on the inviter's timeline", () -> !backend.amplitudeEvents().isEmpty());
        return backend.amplitudeEvents().get(0);
    }
}

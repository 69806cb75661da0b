/*
 * Each test starts ConversationDetailsActivity straight from an outside intent and checks where
 * that intent leads. setUp signs the user in before every test, and most tests seed the address
 * book through DeviceContacts and, where a conversation should already exist, a stored
 * conversation. The activity is built by start, and the outcome is read from the intents it goes
 * on to start. Because the app does part of its work on its own threads, most checks poll with
 * waitFor instead of asserting at once.
 */
package ai.pop.talk;

import static ai.pop.talk.RegisteredUser.texts;
import static ai.pop.talk.RegisteredUser.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.pop.talk.conversation2.ConversationCache;
import ai.pop.talk.fragments.ConversationFragment;
import ai.pop.talk.model.Conversation;
import ai.pop.talk.utils.TalkUtils;

import android.content.Intent;
import android.net.Uri;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import localbackend.LocalBackend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import timber.log.Timber;

/**
 * The ways into a conversation from outside the list: "send a message to" links from other apps
 * (SEND/SENDTO with an address or an sms/smsto URI) and a tapped notification.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi", instrumentedPackages = RegisteredUser.SANDBOX)
public class ConversationDetailsActivityTest {

    @Before
    public void setUp() throws Exception {
        RegisteredUser.signIn();
    }

    /**
     * setClass makes the intent explicit while keeping its action, data and extras;
     * setup().visible() runs the activity through create, start and resume and attaches its window
     * before the test inspects it.
     */
    private static ConversationDetailsActivity start(Intent intent) {
        intent.setClass(RuntimeEnvironment.getApplication(), ConversationDetailsActivity.class);
        return Robolectric.buildActivity(ConversationDetailsActivity.class, intent).setup().visible().get();
    }

    @Test
    public void smsLinkToNewNumberCreatesTheConversationAndOpensIt() throws Exception {
        // Only this test starts the local backend, because a number with no known conversation has
        // to be registered on the server; the reference is kept to read back the stored
        // conversation.
        LocalBackend backend = LocalBackend.start();
        DeviceContacts.install().add("Sam Link", "+1 415-555-1301");

        // The URI percent-encodes "+1 415-555-1301", the contact's number with the same digits, so
        // the link must still resolve to that contact.
        ConversationDetailsActivity activity = start(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:%2B1%20415-555-1301")));

        // Registered with the server (POST /conversation), then opened by its new id.
        Intent[] opened = new Intent[1];
        // The one-element array lets the lambda keep the intent it found, since
        // getNextStartedActivity removes each intent it returns and a second call would not see it
        // again.
        waitFor("the conversation screen", () -> (opened[0] = shadowOf(activity).getNextStartedActivity()) != null);
        String conversationId = opened[0].getStringExtra("conversationId");
        assertEquals(ConversationDetailsActivity.class.getName(), opened[0].getComponent().getClassName());
        assertEquals("SmsDeeplink", opened[0].getStringExtra("insightsContext"));
        JsonObject stored = backend.conversation(conversationId);
        assertNotNull(stored);
        // The server copy must hold the digits-only form of the number and the signed-in user,
        // whatever formatting the link used.
        assertTrue(stored.toString(), stored.toString().contains("\"14155551301\"") && stored.toString().contains(RegisteredUser.ME));
        Conversation conversation = ConversationCache.getInstance().getConversation(conversationId);
        assertEquals("Sam Link", conversation.getName());

        // Starting the activity again with the intent it produced shows that this intent opens a
        // screen naming the contact.
        ConversationDetailsActivity screen = start(opened[0]);
        assertTrue(texts(screen.getWindow().getDecorView()).contains("Sam Link"));
    }

    @Test
    public void sendWithAddressOfKnownConversationOpensIt() {
        DeviceContacts.install().add("Kim Known", "+1 415-555-1302");
        // The stored conversation has the digits-only number, while the SEND extra below adds a
        // leading plus, so the two forms must be matched.
        RegisteredUser.conversation("link-kim", "Kim Known", "14155551302", "20240102T090000.000Z", "hey");

        ConversationDetailsActivity activity = start(new Intent(Intent.ACTION_SEND).putExtra("address", "+14155551302"));

        Intent[] opened = new Intent[1];
        waitFor("the conversation screen", () -> (opened[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals("link-kim", opened[0].getStringExtra("conversationId"));
    }

    @Test
    public void linkWithoutNumberFallsBackToTheMainScreen() {
        ConversationDetailsActivity activity = start(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:")));

        // There is no waitFor here, so the fallback to MainActivity must already have started by
        // the end of setup.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void tappedNotificationOpensConversationAndIsLogged() {
        DeviceContacts.install().add("Ann Lee", "+1 415-555-1303");
        RegisteredUser.conversation("note-ann", "Ann Lee", "14155551303", "20240102T090000.000Z", "ping");
        List<String> logged = new CopyOnWriteArrayList<>(); // the app logs from its own threads too
        Timber.Tree tree = new Timber.Tree() {
            @Override
            protected void log(int priority, String tag, String message, Throwable t) {
                logged.add(message);
            }
        };
        // The tree is planted before the activity starts so the tap's log line is caught, and it
        // is uprooted in finally so later tests do not keep it.
        Timber.plant(tree);
        try {
            ConversationDetailsActivity activity = start(new Intent("NotificationTapped")
                    .putExtra("conversationId", "note-ann").putExtra("type", "text").putExtra("context", "LocalNotification"));
            waitFor("the message", () -> texts(activity.getWindow().getDecorView()).contains("ping"));

            assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ConversationFragment);
            // Passing logged as the message prints every captured line when no line mentions the
            // tap.
            assertTrue(logged.toString(), logged.stream().anyMatch(line -> line.contains("NotificationTapped")));
        } finally {
            Timber.uproot(tree);
        }
    }
}

package ai.pop.talk.fragments;

import static ai.pop.talk.RegisteredUser.texts;
import static ai.pop.talk.RegisteredUser.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.pop.talk.ConversationDetailsActivity;
import ai.pop.talk.DeviceContacts;
import ai.pop.talk.MainActivity;
import ai.pop.talk.R;
import ai.pop.talk.RegisteredUser;
import ai.pop.talk.TestDevice;
import ai.pop.talk.database.PopDatabaseHelper;
import ai.pop.talk.model.Message;
import ai.pop.talk.model.StatusMessage;
import ai.pop.talk.sms.DeviceMessages;
import ai.pop.talk.statemachine.sender.SenderMessageState;
import ai.pop.talk.utils.json.JsonUtils;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import localbackend.LocalBackend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelephony;

/**
 * The conversation screen (ConversationDetailsActivity hosting ConversationFragment), opened as the
 * list opens it: the thread from the database with its date labels, the header, and text messages
 * to and from the other device through the local backend.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp-mdpi", instrumentedPackages = RegisteredUser.SANDBOX)
public class ConversationFragmentTest {

    private ConversationDetailsActivity activity;
    private RecyclerView thread;

    @Before
    public void setUp() throws Exception {
        RegisteredUser.signIn();
    }

    private void open(String conversationId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConversationDetailsActivity.class)
                .putExtra("conversationId", conversationId)
                .putExtra("insightsContext", "Recents");
        activity = Robolectric.buildActivity(ConversationDetailsActivity.class, intent).setup().visible().get();
        thread = activity.findViewById(R.id.conversationList);
    }

    @Test
    public void openingConversationShowsItsMessagesNewestAtTheBottomWithDateLabels() throws Exception {
        DeviceContacts.install().add("Ann Lee", "+1 415-555-1211");
        RegisteredUser.conversation("thread-ann", "Ann Lee", "14155551211", "20240102T090000.000Z",
                "are you up?", "breakfast?");
        PopDatabaseHelper.getInstance().saveMessage(new Message("thread-ann-late", null, null, "20240102T120000.000Z",
                "14155551211", null, 3, "thread-ann", null, null, null, 1, "lunch then"));

        open("thread-ann");
        waitFor("the three messages", () -> texts(thread).contains("lunch then") && texts(thread).contains("are you up?"));

        assertEquals("Ann Lee", ((TextView) activity.findViewById(R.id.txtHeaderName)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.txtIsSpeaking).getVisibility());
        // Top to bottom: the oldest message first, a date label before each block of messages more
        // than ten minutes from the one before.
        List<String> shown = onScreen(thread);
        assertEquals(shown.toString(), 5, shown.size());
        assertTrue(shown.toString(), shown.get(0).contains("Jan 2"));
        assertEquals(Arrays.asList("are you up?", "breakfast?"), shown.subList(1, 3));
        assertTrue(shown.toString(), shown.get(3).contains("Jan 2") && !shown.get(3).equals(shown.get(0)));
        assertEquals("lunch then", shown.get(4));
    }

    @Test
    public void missingConversationFallsBackToTheMainScreen() {
        open("no-such-conversation");

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void textSentReachesTheOtherDeviceAndTheirReplyAppears() throws Exception {
        LocalBackend backend = TestDevice.connect();
        String peer = TestDevice.newPeer();
        DeviceContacts.install().add("Pat Peer", "+" + peer);
        String conversationId = TestDevice.createConversationOnServer(backend, peer);
        RegisteredUser.conversation(conversationId, "Pat Peer", peer, "20240102T090000.000Z", "hi there");
        open(conversationId);
        waitFor("the thread", () -> texts(thread).contains("hi there"));

        EditText field = activity.findViewById(R.id.text_message);
        field.setText("On my way");
        activity.findViewById(R.id.send_text_message).performClick();

        JsonObject delivered = TestDevice.awaitDeliveryTo(backend, peer);
        assertEquals("On my way", delivered.get("text").getAsString());
        assertEquals(conversationId, delivered.get("conversationId").getAsString());
        waitFor("the sent row", () -> texts(thread).contains("On my way"));
        String sentId = delivered.get("messageId").getAsString();
        TestDevice.await("SENT", () -> TestDevice.statusOf(sentId) == SenderMessageState.SENT.getValue());

        // The other device starts recording (the header says so), then its text arrives.
        RegisteredUser.otherDevice(peer, "popchat/status/conversation/" + conversationId, new StatusMessage(conversationId, peer,
                SenderMessageState.BEGIN_RECORDING.getValue(), null, null, null));
        TextView speaking = activity.findViewById(R.id.txtIsSpeaking);
        TestDevice.await("the speaking label", () -> speaking.getVisibility() == View.VISIBLE);
        assertEquals("is speaking…", speaking.getText().toString());
        RegisteredUser.otherDevice(peer, "popchat/message", TestDevice.textFrom(peer, conversationId, "See you soon"));
        TestDevice.await("the reply's row", () -> texts(thread).contains("See you soon"));
    }

    @Test
    public void textToSomeoneWithoutTheAppGoesAsSms() throws Exception {
        LocalBackend.start();
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(RuntimeEnvironment.getApplication().getPackageName());
        DeviceMessages.install();
        DeviceMessages.installSmsService();
        DeviceContacts.install().add("Sue Sms", "+1 415-555-1220");
        RegisteredUser.conversation("sms-sue", "Sue Sms", "14155551220", "20240102T090000.000Z", "call me");
        open("sms-sue");
        waitFor("the thread", () -> texts(thread).contains("call me"));

        EditText field = activity.findViewById(R.id.text_message);
        field.setText("Running late");
        activity.findViewById(R.id.send_text_message).performClick();

        waitFor("the SMS row", () -> texts(thread).contains("Running late"));
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        waitFor("the SMS", () -> sms.getLastSentMultipartTextMessageParams() != null || sms.getLastSentTextMessageParams() != null);
        String sentTo = sms.getLastSentMultipartTextMessageParams() != null
                ? sms.getLastSentMultipartTextMessageParams().getDestinationAddress()
                : sms.getLastSentTextMessageParams().getDestinationAddress();
        String sentText = sms.getLastSentMultipartTextMessageParams() != null
                ? String.join("", sms.getLastSentMultipartTextMessageParams().getParts())
                : sms.getLastSentTextMessageParams().getText();
        assertTrue(sentTo, sentTo.replaceAll("[^0-9]", "").endsWith("4155551220"));
        assertEquals("Running late", sentText);
    }

    /** The texts of the list's rows, top to bottom on screen. */
    private static List<String> onScreen(RecyclerView list) {
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        rows.sort((a, b) -> Integer.compare(a.getTop(), b.getTop()));
        List<String> shown = new ArrayList<>();
        for (View row : rows) {
            shown.addAll(texts(row));
        }
        return shown;
    }
}

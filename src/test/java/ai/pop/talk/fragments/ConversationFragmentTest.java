/*
 * Robolectric tests for the conversation screen, each starting the details activity through open
 * the way the list starts it. Threads are seeded in the database through
 * RegisteredUser.conversation. Each test then checks what the screen draws, or what leaves the
 * device: a delivery to a peer on the local backend, or an SMS recorded by the SMS manager shadow.
 * Incoming traffic is simulated by publishing on the other device's topics, or by broadcasting an
 * SMS_DELIVER intent that carries a PDU built by deliverPdu. onScreen and texts turn the list into
 * strings, and every check on asynchronous work waits first with waitFor or TestDevice.await.
 */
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

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Telephony;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.RemoteInput;
import android.support.v7.widget.RecyclerView;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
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

    /**
     * Both fields are set by open; tests call open only after seeding the data the screen should
     * load.
     */
    private ConversationDetailsActivity activity;
    private RecyclerView thread;

    @Before
    public void setUp() throws Exception {
        RegisteredUser.signIn();
    }

    /**
     * The same two extras the conversation list puts on its intent. The activity is made visible
     * so its list lays out child rows that can be read.
     */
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
        // A third message stored straight in the database, hours after the first two. The time gap
        // is what forces a second date label.
        PopDatabaseHelper.getInstance().saveMessage(new Message("thread-ann-late", null, null, "20240102T120000.000Z",
                "14155551211", null, 3, "thread-ann", null, null, null, 1, "lunch then"));

        open("thread-ann");
        // Both the first and the last message must be bound before the order is checked.
        waitFor("the three messages", () -> texts(thread).contains("lunch then") && texts(thread).contains("are you up?"));

        assertEquals("Ann Lee", ((TextView) activity.findViewById(R.id.txtHeaderName)).getText().toString());
        // The speaking label starts hidden, since no status has arrived.
        assertEquals(View.GONE, activity.findViewById(R.id.txtIsSpeaking).getVisibility());
        // Top to bottom: the oldest message first, a date label before each block of messages more
        // than ten minutes from the one before.
        List<String> shown = onScreen(thread);
        // Five entries: three message texts plus two date labels. Label, two morning messages,
        // label, the later message.
        assertEquals(shown.toString(), 5, shown.size());
        assertTrue(shown.toString(), shown.get(0).contains("Jan 2"));
        assertEquals(Arrays.asList("are you up?", "breakfast?"), shown.subList(1, 3));
        // The second label is a different string from the first, though both name the same day.
        assertTrue(shown.toString(), shown.get(3).contains("Jan 2") && !shown.get(3).equals(shown.get(0)));
        assertEquals("lunch then", shown.get(4));
    }

    @Test
    public void missingConversationFallsBackToTheMainScreen() {
        open("no-such-conversation");

        // When the id matches no stored conversation, the screen starts the main activity with
        // FLAG_ACTIVITY_CLEAR_TOP set.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void textSentReachesTheOtherDeviceAndTheirReplyAppears() throws Exception {
        // A backend with a connected test device; newPeer gives the other side's id, which also
        // serves as its number.
        LocalBackend backend = TestDevice.connect();
        String peer = TestDevice.newPeer();
        DeviceContacts.install().add("Pat Peer", "+" + peer);
        // The conversation is created on the server first so that the backend knows both
        // participants when the text is sent.
        String conversationId = TestDevice.createConversationOnServer(backend, peer);
        RegisteredUser.conversation(conversationId, "Pat Peer", peer, "20240102T090000.000Z", "hi there");
        open(conversationId);
        waitFor("the thread", () -> texts(thread).contains("hi there"));

        EditText field = activity.findViewById(R.id.text_message);
        field.setText("On my way");
        activity.findViewById(R.id.send_text_message).performClick();

        // The delivered payload is read as JSON, and its text and conversationId must match what
        // was typed and the open thread.
        JsonObject delivered = TestDevice.awaitDeliveryTo(backend, peer);
        assertEquals("On my way", delivered.get("text").getAsString());
        assertEquals(conversationId, delivered.get("conversationId").getAsString());
        waitFor("the sent row", () -> texts(thread).contains("On my way"));
        String sentId = delivered.get("messageId").getAsString();
        // The stored status of the sent message must reach SENT, as reported through the backend.
        TestDevice.await("SENT", () -> TestDevice.statusOf(sentId) == SenderMessageState.SENT.getValue());

        // The other device starts recording (the header says so), then its text arrives.
        RegisteredUser.otherDevice(peer, "popchat/status/conversation/" + conversationId, new StatusMessage(conversationId, peer,
                SenderMessageState.BEGIN_RECORDING.getValue(), null, null, null));
        // The label turns visible only after the BEGIN_RECORDING status published above is
        // handled.
        TextView speaking = activity.findViewById(R.id.txtIsSpeaking);
        TestDevice.await("the speaking label", () -> speaking.getVisibility() == View.VISIBLE);
        assertEquals("is speaking…", speaking.getText().toString());
        // The reply comes in on the message topic, not the status topic, and gets its own row in
        // the thread.
        RegisteredUser.otherDevice(peer, "popchat/message", TestDevice.textFrom(peer, conversationId, "See you soon"));
        TestDevice.await("the reply's row", () -> texts(thread).contains("See you soon"));
    }

    @Test
    public void textToSomeoneWithoutTheAppGoesAsSms() throws Exception {
        LocalBackend.start();
        // Making this app the default SMS package, together with the device message store and SMS
        // service installed next, lets the app send and store SMS.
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
        // Either shadow record may be filled, depending on whether the text went out in one part
        // or several, so the wait and both reads accept either.
        waitFor("the SMS", () -> sms.getLastSentMultipartTextMessageParams() != null || sms.getLastSentTextMessageParams() != null);
        String sentTo = sms.getLastSentMultipartTextMessageParams() != null
                ? sms.getLastSentMultipartTextMessageParams().getDestinationAddress()
                : sms.getLastSentTextMessageParams().getDestinationAddress();
        String sentText = sms.getLastSentMultipartTextMessageParams() != null
                ? String.join("", sms.getLastSentMultipartTextMessageParams().getParts())
                : sms.getLastSentTextMessageParams().getText();
        // Comparing only the trailing digits lets the check pass whatever prefix or punctuation
        // the sender put on the number.
        assertTrue(sentTo, sentTo.replaceAll("[^0-9]", "").endsWith("4155551220"));
        assertEquals("Running late", sentText);
    }

    @Test
    public void arrivingSmsIsStoredShownInItsConversationAndAnsweredFromItsNotification() throws Exception {
        LocalBackend.start();
        Context app = RuntimeEnvironment.getApplication();
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        DeviceMessages device = DeviceMessages.install();
        DeviceMessages.installSmsService();
        DeviceContacts.install().add("Sam Sms", "+1 415-555-1221");
        RegisteredUser.conversation("sms-sam", "Sam Sms", "14155551221", "20240102T090000.000Z", "call me");
        open("sms-sam");
        waitFor("the thread", () -> texts(thread).contains("call me"));

        // The broadcast carries one PDU plus the format extra, as an arriving SMS does.
        app.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION)
                .putExtra("pdus", new Object[]{deliverPdu("+14155551221", "Are you home?")}).putExtra("format", "3gpp"));

        waitFor("the SMS row", () -> texts(thread).contains("Are you home?"));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The first active notification is the one for this SMS, the only one posted at this
        // point.
        StatusBarNotification posted = notifications.getActiveNotifications()[0];
        assertEquals("SmsTextMessage", posted.getTag());
        PendingIntent reply = posted.getNotification().actions[0].actionIntent;
        PendingIntent tap = posted.getNotification().contentIntent;
        // The reply action's saved intent carries the id of the SMS row written to the device
        // store, as a string. The next three checks read that row back as an inbox message with
        // the sender's body and address.
        long stored = Long.parseLong(shadowOf(reply).getSavedIntent().getStringExtra("ARG_MESSAGE_ID"));
        assertEquals(String.valueOf(Telephony.Sms.MESSAGE_TYPE_INBOX), device.smsColumn(stored, Telephony.Sms.TYPE));
        assertEquals("Are you home?", device.smsColumn(stored, Telephony.Sms.BODY));
        assertEquals("+14155551221", device.smsColumn(stored, Telephony.Sms.ADDRESS));

        Intent typed = new Intent();
        Bundle results = new Bundle();
        results.putCharSequence("KEY_REPLY", "Yes, come over");
        // Fills the intent with a typed reply under the same key the reply action reads, as the
        // system does when the user answers inline.
        RemoteInput.addResultsToIntent(new RemoteInput[]{new RemoteInput.Builder("KEY_REPLY").build()}, typed, results);
        reply.send(app, 0, typed);
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        // Only the multipart record is awaited here, so the reply is expected to go out through
        // the multipart call.
        waitFor("the SMS", () -> sms.getLastSentMultipartTextMessageParams() != null);
        assertEquals("+14155551221", sms.getLastSentMultipartTextMessageParams().getDestinationAddress());
        assertEquals("Yes, come over", String.join("", sms.getLastSentMultipartTextMessageParams().getParts()));

        // A later SMS from an unknown number, in another second (the notification id is the time in
        // seconds): tapping Sam's notification still opens Sam's conversation.
        Thread.sleep(1000);
        app.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION)
                .putExtra("pdus", new Object[]{deliverPdu("+16505550142", "Who is this?")}).putExtra("format", "3gpp"));
        waitFor("the second notification", () -> Arrays.stream(notifications.getActiveNotifications())
                .anyMatch(n -> "Who is this?".equals(String.valueOf(n.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT)))));
        // Clears any started intents queued earlier, so the next one read is the one the tapped
        // notification starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        tap.send();
        assertEquals("sms-sam", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("conversationId"));
    }

    /**
     * A GSM SMS-DELIVER PDU as the radio hands it over: no SMSC, the international sender, text in
     * the 7-bit default alphabet (the same as ASCII for letters, digits, space and , ?).
     */
    private static byte[] deliverPdu(String from, String text) {
        // The caller passes a number with a leading plus, which is dropped; only the digits that
        // follow are encoded.
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        String digits = from.substring(1);
        // The third byte is the number of digits, not the number of bytes the digits take up.
        pdu.write(new byte[]{0x00, 0x04, (byte) digits.length(), (byte) 0x91}, 0, 4);
        // Digits go in pairs with the second digit in the high nibble. An odd last digit is padded
        // with 0xF, so the eleven digits 14155551221 become 41 51 55 15 22 F1.
        for (int i = 0; i < digits.length(); i += 2) {
            int high = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF;
            pdu.write(high << 4 | digits.charAt(i) - '0');
        }
        // PID 0, DCS 0 (7-bit), sent 2024-01-02 09:00:00 UTC (semi-octets swapped), the length in characters
        pdu.write(new byte[]{0x00, 0x00, 0x42, 0x10, 0x20, (byte) 0x90, 0x00, 0x00, 0x00, (byte) text.length()}, 0, 10);
        // Bits still waiting to be written, and how many there are. Each character adds seven bits
        // above the ones already held.
        int bits = 0;
        int packed = 0;
        for (char c : text.toCharArray()) {
            packed |= c << bits;
            bits += 7;
            // Each full byte is written from the low end and shifted out. Packing "Hi" (72 and
            // 105): after H, seven bits are held and nothing is written. After i, the value held
            // is 0x34C8 with fourteen bits, so 0xC8 is written and 0x34 remains with six bits.
            for (; bits >= 8; bits -= 8, packed >>>= 8) {
                pdu.write(packed & 0xFF);
            }
        }
        // The remaining bits fill a final byte with zeros above them, as 0x34 does for "Hi". write
        // keeps only the low eight bits.
        if (bits > 0) {
            pdu.write(packed);
        }
        return pdu.toByteArray();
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

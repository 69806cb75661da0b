/*
 * Tests of reading the device's messages through DeviceMessages. Before each test the user is
 * marked registered in shared preferences, the user id and country code are set, and a new, empty
 * store is installed. Each test seeds SMS and MMS at times counted back from NOW. It then drives
 * the main conversation list, MessageListLoader or SmsMessageQuery, and checks ordering, matching
 * of one number written in different formats, and read state.
 */
package ai.pop.talk.sms;

import static ai.pop.talk.RegisteredUser.texts;
import static ai.pop.talk.RegisteredUser.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.pop.talk.ConversationDetailsActivity;
import ai.pop.talk.MainActivity;
import ai.pop.talk.R;
import ai.pop.talk.app2.PreferenceKeys;
import ai.pop.talk.database.PopDatabaseHelper;
import ai.pop.talk.model.Conversation;
import ai.pop.talk.model.Message;
import ai.pop.talk.model.Participant;
import ai.pop.talk.widget.smswidget.MessageListLoader;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Telephony;
import android.support.v7.widget.RecyclerView;

import com.appscope.prefs.AppContextHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTelephony;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class SmsReadingTest {

    /**
     * The user's own number, also used as a participant of the saved conversation.
     */
    static final String ME = "14155550100";
    /**
     * Taken once when the class loads; every seeded time is an offset from it, in milliseconds.
     */
    static final long NOW = System.currentTimeMillis();
    static final long HOUR = 3600_000L;

    private DeviceMessages device;

    @Before
    public void registeredUserWithDeviceMessages() {
        // commit writes synchronously, so the flag is stored before any activity reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("user_prefs", 0).edit()
                .putBoolean("isUserRegistered", true).putString("user_name", "Me").commit();
        AppContextHolder.put(PreferenceKeys.userId, ME);
        AppContextHolder.put(PreferenceKeys.countryCode, "us");
        device = DeviceMessages.install();
    }

    @Test
    public void conversationListShowsSmsThreadsNewestFirstAmongConversationsWhenDefaultSmsApp() {
        // Makes this app the default SMS app, which this test needs for SMS threads to be listed.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Granted at install on a device (the conversation screen watches Bluetooth headsets).
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_CONNECT);
        // Alice's conversation is two hours old, between Bob's newest SMS (one hour) and Carol's
        // (three hours), so it has to sort into the middle.
        savePopConversation("c-alice", "Alice", "14155550102", NOW - 2 * HOUR);
        device.addSms("+14155550103", "bob newest", NOW - HOUR, Telephony.Sms.MESSAGE_TYPE_INBOX, false);
        device.addSms("(415) 555-0104", "carol old", NOW - 3 * HOUR, Telephony.Sms.MESSAGE_TYPE_INBOX, true);
        // Same exact address as Bob's newest, so it lands in the same thread; it is sent and read,
        // so it adds nothing to the unread count.
        device.addSms("+14155550103", "bob older", NOW - 4 * HOUR, Telephony.Sms.MESSAGE_TYPE_SENT, true);

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup().visible();
        MainActivity activity = main.get();
        RecyclerView list = activity.findViewById(R.id.rvContacts);
        // Four adapter items: the header plus three rows.
        waitFor("the four conversations", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4);

        // Header, then one row per conversation or SMS thread, newest first: Bob's thread by its
        // newest SMS (with its one unread SMS), Alice's conversation, Carol's thread.
        List<List<String>> rows = new ArrayList<>();
        for (int i = 1; i < list.getChildCount(); i++) {
            rows.add(texts(list.getChildAt(i)));
        }
        assertEquals(3, rows.size());
        // Bob's "+14155550103" is shown without the plus, and Carol's "(415) 555-0104" as
        // "14155550104".
        assertEquals("14155550103", rows.get(0).get(0));
        // "1" is the unread count: Bob's one received SMS that is still unread.
        assertTrue(rows.get(0).toString(), rows.get(0).containsAll(Arrays.asList("bob newest", "1")));
        assertEquals("Alice", rows.get(1).get(0));
        assertEquals("14155550104", rows.get(2).get(0));
        // Carol's only SMS is read, so her row shows no "1".
        assertTrue(rows.get(2).toString(), rows.get(2).contains("carol old") && !rows.get(2).contains("1"));

        // Bob's thread opens on the conversation screen with its SMS.
        list.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The click records the intent, which is then used to build the conversation screen.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        ActivityController<ConversationDetailsActivity> thread = Robolectric.buildActivity(ConversationDetailsActivity.class, opened).setup().visible();
        Activity screen = thread.get();
        waitFor("bob's messages", () -> texts(screen.getWindow().getDecorView()).containsAll(Arrays.asList("bob newest", "bob older")));
        // Both activities are taken through their lifecycle to destroyed before the test ends.
        thread.pause().stop().destroy();
        main.pause().stop().destroy();
    }

    @Test
    public void threadLoadsItsSmsAndLast90DaysOfMmsNewestFirstWhateverTheNumberFormat() {
        String bob = "+14155550103";
        device.addSms(bob, "sms newest", NOW - HOUR, Telephony.Sms.MESSAGE_TYPE_INBOX, false);
        device.addSms("(415) 555-0103", "sms sent", NOW - 5 * HOUR, Telephony.Sms.MESSAGE_TYPE_SENT, true);
        device.addSms("+14155550199", "someone else", NOW - 2 * HOUR, Telephony.Sms.MESSAGE_TYPE_INBOX, false);
        // A draft dated NOW, newer than all else, which must not show up in the list.
        device.addSms(bob, "draft", NOW, Telephony.Sms.MESSAGE_TYPE_DRAFT, true);
        device.addMms(bob, "mms read", NOW - 3 * HOUR, Telephony.Mms.MESSAGE_BOX_INBOX, true);
        device.addMms(bob, "mms unread", NOW - 4 * HOUR, Telephony.Mms.MESSAGE_BOX_INBOX, false);
        // 91 days old, just outside the 90-day window that MMS are read from.
        device.addMms(bob, "mms too old", NOW - 91 * 24 * HOUR, Telephony.Mms.MESSAGE_BOX_INBOX, true);

        // Given ten digits with no country code, the loader still has to match "+14155550103" and
        // "(415) 555-0103".
        MessageListLoader loader = new MessageListLoader(RuntimeEnvironment.getApplication(), "4155550103");
        loader.load();

        List<String> texts = new ArrayList<>();
        for (SmsMessage message : loader.getMessages()) {
            String text = message instanceof MmsMessage ? ((MmsMessage) message).getParts().get(0).getText() : message.getMessageBody();
            texts.add(text + (message.isRead() ? " (read)" : "") + (message.isReceived() ? "" : " (sent)"));
        }
        // Newest first by time: SMS at one hour, MMS at three and four hours, sent SMS at five.
        // The draft, the other number and the old MMS are left out.
        assertEquals(Arrays.asList("sms newest", "mms read (read)", "mms unread", "sms sent (read) (sent)"), texts);
    }

    @Test
    public void unreadCountAndMarkReadCoverOnlyTheAddressesReceivedUnreadSms() {
        long fromBob = device.addSms("+14155550103", "a", NOW - HOUR, Telephony.Sms.MESSAGE_TYPE_INBOX, false);
        long fromBobLocal = device.addSms("4155550103", "b", NOW - 2 * HOUR, Telephony.Sms.MESSAGE_TYPE_INBOX, false);
        long toBob = device.addSms("+14155550103", "c", NOW - 3 * HOUR, Telephony.Sms.MESSAGE_TYPE_SENT, false);
        long fromCarol = device.addSms("+14155550104", "d", NOW - 4 * HOUR, Telephony.Sms.MESSAGE_TYPE_INBOX, false);
        // Three received unread SMS (the two from Bob and the one from Carol); the unread SMS Bob
        // was sent doesn't count.
        assertEquals(3, SmsMessageQuery.countUnread());
        // Bob's two received SMS match across the "+1" and local formats.
        assertEquals(2, SmsMessageQuery.countUnreadFromAddress("14155550103"));

        SmsMessageQuery.markReadByAddress(RuntimeEnvironment.getApplication(), "14155550103");

        assertEquals("1", device.smsColumn(fromBob, Telephony.Sms.READ));
        // The local-format SMS is matched too, and both read and seen are set.
        assertEquals("1", device.smsColumn(fromBobLocal, Telephony.Sms.SEEN));
        assertEquals("0", device.smsColumn(toBob, Telephony.Sms.READ));
        assertEquals("0", device.smsColumn(fromCarol, Telephony.Sms.READ));
        // Only Carol's SMS remains unread.
        assertEquals(1, SmsMessageQuery.countUnread());
    }

    private static void savePopConversation(String id, String name, String other, long timeMillis) {
        // Both the conversation and its message get this time as a UTC timestamp, which places the
        // conversation in the list's order.
        String time = ai.pop.talk.utils.TimeFormatter.formatUtcTimestamp(new java.util.Date(timeMillis));
        List<Participant> participants = Arrays.asList(new Participant(ME, 'o', ME), new Participant(other, 'o', ME));
        PopDatabaseHelper.getInstance().saveConversation(new Conversation(id, name, null, time, false, participants));
        PopDatabaseHelper.getInstance().saveMessage(new Message(id + "-m1", null, null, time, other, null, 3, id, null, null, null, 0, "hi from " + name));
    }
}

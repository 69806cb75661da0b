/*
 * Exercises PopDatabaseHelper on its own SQLite files and on the shared store. Two tests build the
 * first version's tables by hand, fill them, and call onUpgrade directly, then read the migrated
 * columns back with raw SQL. The others use the signed-in store: one checks that an arriving
 * message updates the cached conversation's time, the other checks which messages
 * getPendingMessages returns. setUp signs in before each test, because the expected conversation
 * ids and the sender checks depend on TestDevice.ME.
 */
package ai.pop.talk.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import ai.pop.talk.TestDevice;
import ai.pop.talk.conversation2.ConversationCache;
import ai.pop.talk.model.ControlMessageType;
import ai.pop.talk.model.Conversation;
import ai.pop.talk.model.Message;
import ai.pop.talk.model.Participant;
import ai.pop.talk.model.User;
import ai.pop.talk.statemachine.receiver.ReceiverMessageState;
import ai.pop.talk.statemachine.sender.SenderMessageState;
import ai.pop.talk.utils.TalkUtils;
import ai.pop.talk.utils.TimeFormatter;
import ai.pop.talk.utils.json.JsonUtils;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = TestDevice.SANDBOX)
public class PopDatabaseHelperTest {

    @Before
    public void setUp() {
        // Every test needs the signed-in user: it is one side of each conversation id and the
        // sender of pending messages.
        TestDevice.signIn();
    }

    /**
     * A store from the first version (messages addressed by receiver, conversations keyed by the
     * other user, users in user_details) is upgraded to the current one: each message gets the
     * conversation id of its pair of users (the smaller id first) and is its own parent, each
     * conversation gets that id and its two participants, and the users move to Room.
     */
    @Test
    public void upgradeFromFirstVersionKeepsMessagesConversationsAndUsers() {
        String peer = "14155550123";
        // A fresh random file name keeps each run's old-version database separate from any earlier
        // one.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pop-v1-" + UUID.randomUUID());
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        try {
            createFirstVersionTables(db);
            // Only this test needs user_details, the first version's user table that the upgrade
            // moves out.
            db.execSQL("CREATE TABLE user_details(id TEXT PRIMARY KEY, data TEXT)");
            // A message from the peer to this user, already heard and acknowledged, with a
            // first-version "0:03" duration.
            db.execSQL("INSERT INTO messages(id, sender_id, receiver_id, media_url, duration, status) VALUES (?, ?, ?, ?, ?, ?)",
                    new Object[]{"m1", peer, TestDevice.ME, "m1.m4a", "0:03", ReceiverMessageState.HEARD_ACKNOWLEDGED.getValue()});
            db.execSQL("INSERT INTO conversations(receiver_id, contact_name) VALUES (?, ?)", new Object[]{peer, "Bob"});
            // The user row holds the whole User as Gson JSON in its data column.
            db.execSQL("INSERT INTO user_details(id, data) VALUES (?, ?)", new Object[]{peer,
                    JsonUtils.getGson().toJson(new User(peer, "token", "Bob", null, null, null, null, 1, "android"))});

            // The upgrade runs inside a transaction, the way SQLiteOpenHelper calls onUpgrade.
            // Without setTransactionSuccessful before endTransaction, every change would roll
            // back.
            db.beginTransaction();
            PopDatabaseHelper.getInstance().onUpgrade(db, 1, 15);
            db.setTransactionSuccessful();
            db.endTransaction();

            // The expected id is ME followed by the peer. Under the smaller-id-first rule, this
            // holds only while TestDevice.ME sorts before this peer's id.
            String conversationId = TestDevice.ME + peer;
            try (Cursor message = db.rawQuery("SELECT conversation_id, parent_message_id FROM messages WHERE id = 'm1'", null)) {
                assertTrue(message.moveToFirst());
                assertEquals(conversationId, message.getString(0));
                // After the upgrade, the message is its own parent.
                assertEquals("m1", message.getString(1));
            }
            try (Cursor conversation = db.rawQuery("SELECT conversation_id, name, participantList FROM conversations", null)) {
                assertTrue(conversation.moveToFirst());
                assertEquals(conversationId, conversation.getString(0));
                assertEquals("Bob", conversation.getString(1));
                // participantList holds a JSON array. The anonymous TypeToken subclass keeps the
                // List<Participant> element type for Gson.
                List<Participant> participants = JsonUtils.getGson().fromJson(conversation.getString(2),
                        new TypeToken<List<Participant>>() {
                        }.getType());
                // Compared as sets, so the order of the two participants does not matter.
                assertEquals(new HashSet<>(Arrays.asList(TestDevice.ME, peer)), userIds(participants));
            }
            // The user must still be readable through the helper once the upgrade has moved the
            // users.
            assertEquals("Bob", PopDatabaseHelper.getInstance().getUser(peer).getName());
        } finally {
            db.close();
        }
    }

    /**
     * A control message stored before version 14 added the text column gets its conversation's
     * details in control_message_json when the upgrade passes version 8.
     */
    @Test
    public void upgradeFromVersionSevenFillsControlMessageJson() {
        String peer = "14155550124";
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pop-v7-" + UUID.randomUUID());
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        try {
            createFirstVersionTables(db);
            db.execSQL("INSERT INTO messages(id, sender_id, receiver_id) VALUES ('m1', ?, ?)", new Object[]{peer, TestDevice.ME});
            db.execSQL("INSERT INTO conversations(receiver_id, contact_name) VALUES (?, ?)", new Object[]{peer, "Bob"});
            // The first step stops at 7 so that the message can be marked as a control message
            // before the step past 8 runs. The UPDATE below needs the type column that this step
            // brings.
            PopDatabaseHelper.getInstance().onUpgrade(db, 1, 7);
            // There is only one row, so every message becomes a CONVERSATION_CREATED control
            // message.
            db.execSQL("UPDATE messages SET type = ?", new Object[]{ControlMessageType.CONVERSATION_CREATED.name()});

            PopDatabaseHelper.getInstance().onUpgrade(db, 7, 15);

            try (Cursor message = db.rawQuery("SELECT control_message_json FROM messages WHERE id = 'm1'", null)) {
                assertTrue(message.moveToFirst());
                assertNotNull("control_message_json", message.getString(0));
                // The JSON parses as a Message whose name comes from the conversation's
                // contact_name.
                assertEquals("Bob", JsonUtils.getGson().fromJson(message.getString(0), Message.class).getName());
            }
        } finally {
            db.close();
        }
    }

    /** A message arriving in a cached conversation gives that conversation its time, by which the list sorts. */
    @Test
    public void arrivingMessageGivesTheCachedConversationItsTime() throws Exception {
        String peer = TestDevice.newPeer();
        String conversationId = "conversation-" + UUID.randomUUID();
        // The cached time is a minute old, so a message arriving now is later and must replace it.
        String minuteAgo = TimeFormatter.formatUtcTimestamp(new Date(System.currentTimeMillis() - 60000));
        ConversationCache.getInstance().updateCaches(new Conversation(conversationId, "Peer", null, minuteAgo, false,
                TalkUtils.createParticipants(peer)));
        Message received = TestDevice.textFrom(peer, conversationId, "Hi");

        // Runs the same update an arriving message goes through, against the shared helper and
        // cache.
        TalkUtils.updateConversationForMessage(PopDatabaseHelper.getInstance(), received);

        assertEquals(received.getMessageTime(), ConversationCache.getInstance().getConversation(conversationId).getMessageTime());
    }

    /**
     * Resync takes this user's messages that were created or had their media uploaded (or failed
     * to) but were not sent, and messages awaiting confirmation for more than five seconds.
     */
    @Test
    public void pendingMessagesAreOwnUnsentOnesAndStaleAwaitingOnes() throws Exception {
        // The random id lets the loops below pick out this test's rows from a store that other
        // tests also fill.
        String conversationId = "pending-" + UUID.randomUUID();
        String now = TimeFormatter.nowUtcTimestamp();
        String minuteAgo = TimeFormatter.formatUtcTimestamp(new Date(System.currentTimeMillis() - 60000));
        List<Message> messages = new ArrayList<>();
        // Expected: created, uploaded and uploadFailed are pending; sent and delivered are not.
        messages.add(message("created", TestDevice.ME, SenderMessageState.CREATED, now, conversationId));
        messages.add(message("uploaded", TestDevice.ME, SenderMessageState.MEDIA_FILES_UPLOADED, now, conversationId));
        messages.add(message("uploadFailed", TestDevice.ME, SenderMessageState.MEDIA_FILES_UPLOAD_FAILED, now, conversationId));
        messages.add(message("sent", TestDevice.ME, SenderMessageState.SENT, now, conversationId));
        messages.add(message("delivered", TestDevice.ME, SenderMessageState.DELIVERED_ACKNOWLEDGED, now, conversationId));
        // Awaiting confirmation since now is under the five-second limit, so it is not pending.
        // The one a minute old (60 s > 5 s) is pending.
        messages.add(message("awaitingNow", TestDevice.ME, SenderMessageState.AWAITING_USER_CONFIRMATION, now, conversationId));
        messages.add(message("awaitingStale", TestDevice.ME, SenderMessageState.AWAITING_USER_CONFIRMATION, minuteAgo, conversationId));
        // A received message stored at status -1 is not this user's to send.
        messages.add(message("received", "14155550999", SenderMessageState.CREATED, now, conversationId));
        PopDatabaseHelper.getInstance().saveMessages(messages);
        try {
            Set<String> pending = new HashSet<>();
            for (Message message : PopDatabaseHelper.getInstance().getPendingMessages()) {
                if (conversationId.equals(message.getConversationId())) {
                    // Ids are "<conversationId>-<name>", so skipping the id and the dash leaves
                    // the name: "pending-<uuid>-created" gives "created".
                    pending.add(message.getMessageId().substring(conversationId.length() + 1));
                }
            }

            assertEquals(new HashSet<>(Arrays.asList("created", "uploaded", "uploadFailed", "awaitingStale")), pending);
        } finally {
            // The store outlives this test (TestDevice); a later resync must not meet these.
            for (Message message : messages) {
                // Deleted in finally, so the rows are removed even when the assertion fails.
                PopDatabaseHelper.getInstance().deleteMessage(message);
            }
        }
    }

    /** The messages and conversations tables as the first version made them. */
    private static void createFirstVersionTables(SQLiteDatabase db) {
        // The types and defaults are the first version's, so the upgrade meets the columns it was
        // written for.
        db.execSQL("CREATE TABLE messages(id TEXT PRIMARY KEY, sender_id TEXT, receiver_id TEXT, media_url TEXT,"
                + " timestamp DATETIME DEFAULT CURRENT_TIMESTAMP, duration TEXT, status INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE conversations(receiver_id TEXT PRIMARY KEY, contact_name TEXT, profile_image TEXT,"
                + " timestamp DATETIME DEFAULT CURRENT_TIMESTAMP)");
    }

    private static Message message(String name, String senderId, SenderMessageState state, String time, String conversationId) {
        // The conversation id in front keeps message ids unique across runs in the shared store.
        String id = conversationId + "-" + name;
        // The sender state's integer goes into the status field, the same field a received message
        // fills with its receiver state.
        return new Message(id, id, null, time, senderId, null, state.getValue(), conversationId, null, null, null, 1, "text");
    }

    private static Set<String> userIds(List<Participant> participants) {
        // Collects each participant's user id so the result can be compared without regard to
        // order.
        Set<String> ids = new HashSet<>();
        for (Participant participant : participants) {
            ids.add(participant.getUserId());
        }
        return ids;
    }
}

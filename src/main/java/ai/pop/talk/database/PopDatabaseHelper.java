/*
 * Keeps the app's messages, conversations and attachments in one local SQLite database through a
 * single shared helper, and passes user details to a separate Room store. Writers turn model
 * objects into ContentValues, and Gson turns participant lists and typed (control) messages into
 * JSON. Readers run raw SQL and rebuild Message, Conversation and Attachment objects through
 * readMessage, readMessageWithControl and readAttachments, which all query the database handle
 * passed in by the caller. Most public methods are synchronized on the one instance and open the
 * database in try-with-resources, so the handle is closed when the call returns. onUpgrade changes
 * the schema one version at a time, and many queries filter on the current user id from UserUtils
 * and on status codes such as 4, -4, 5 and 1000.
 */
package ai.pop.talk.database;

import ai.pop.talk.app2.AppGlobals;
import ai.pop.talk.model.Attachment;
import ai.pop.talk.model.Attachments;
import ai.pop.talk.model.Contact;
import ai.pop.talk.model.ControlMessageType;
import ai.pop.talk.model.Conversation;
import ai.pop.talk.model.Message;
import ai.pop.talk.model.Participant;
import ai.pop.talk.model.StatusMessage;
import ai.pop.talk.model.User;
import ai.pop.talk.statemachine.receiver.ReceiverMessage;
import ai.pop.talk.statemachine.sender.SenderMessage;
import ai.pop.talk.utils.TalkUtils;
import ai.pop.talk.utils.TimeFormatter;
import ai.pop.talk.utils.UserUtils;
import ai.pop.talk.utils.json.JsonUtils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.appscope.prefs.AppContextHolder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

public class PopDatabaseHelper extends SQLiteOpenHelper {

    /**
     * onUpgrade runs one step for each version after the installed one, up to this value, so
     * raising it needs a matching case in the switch.
     */
    private static final int DATABASE_VERSION = 15;
    private static final String DATABASE_NAME = "pop";
    /**
     * Created eagerly when the class is first loaded, using whatever context AppContextHolder
     * returns at that moment; every caller shares this one helper and its locks.
     */
    private static final PopDatabaseHelper instance = new PopDatabaseHelper(AppContextHolder.getContext());

    public static PopDatabaseHelper getInstance() {
        return instance;
    }

    /**
     * Private so the static instance is the only helper; a null CursorFactory makes queries return
     * the default cursor type.
     */
    private PopDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * The key is the pair (messageId, id), so one attachment id may appear under several messages;
     * attachment_index stores list position, so readAttachments can return items in their original
     * order.
     */
    private final String attachmentsTableSql = "CREATE TABLE attachments(id TEXT," +
            "messageId TEXT," +
            "name TEXT," +
            "url TEXT," +
            "thumbnail_url TEXT," +
            "content_type TEXT," +
            "size int," +
            "attachment_index int," +
            "uploaded boolean," +
            "timestamp DATETIME DEFAULT CURRENT_TIMESTAMP," +
            "PRIMARY KEY (messageId,id))";

    /**
     * id is the primary key, so insertOrThrow fails when a message id is stored twice.
     * control_message_json is filled only for typed messages and holds the whole Message as Gson
     * JSON.
     */
    private final String messagesTableSql =  "CREATE TABLE messages(id TEXT PRIMARY KEY," +
            "parent_message_id TEXT," +
            "sender_id TEXT," +
            "receiver_id TEXT," +
            "media_url TEXT," +
            "timestamp DATETIME DEFAULT CURRENT_TIMESTAMP," +
            "duration TEXT," +
            "status INTEGER DEFAULT 0," +
            "opened_timestamp DATETIME DEFAULT NULL," +
            "delivery_mode TEXT," +
            "conversation_id TEXT," +
            "type TEXT," +
            "control_message_json TEXT," +
            "invite_type TEXT," +
            "text TEXT)";

    /**
     * participantList holds a JSON array of Participant. receiver_id is not written by
     * saveConversation; it is read only by getUpgradeConversations for rows carried over from
     * older schemas.
     */
    private final String conversationsTableSql = "CREATE TABLE conversations(conversation_id TEXT PRIMARY KEY," +
            "name TEXT," +
            "profile_image TEXT," +
            "participantList TEXT," +
            "timestamp DATETIME DEFAULT CURRENT_TIMESTAMP," +
            "is_group boolean DEFAULT 0," +
            "receiver_id TEXT)";

    /**
     * Runs only on a fresh install and builds all three tables at the current schema, so onUpgrade
     * is not called.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(messagesTableSql);
        db.execSQL(conversationsTableSql);
        db.execSQL(attachmentsTableSql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // start is increased before the switch, so case N performs the step from N-1 to N. For old
        // 6 and new 15 the loop visits 7 through 15, and 10, 11 and 13 fall to the empty default.
        int start = oldVersion;
        int end = newVersion;
        timber.log.Timber.d("\n\n/******************** DB onUpgrade **********************/\n\n");
        timber.log.Timber.d("old version: " + oldVersion);
        timber.log.Timber.d("new version: " + newVersion);

        while (start < end) {
            switch (++start) {
                case 2: {
                    db.execSQL("ALTER TABLE messages ADD COLUMN opened_timestamp DATETIME DEFAULT NULL");
                    break;
                }
                case 3: {
                    db.execSQL("ALTER TABLE messages ADD COLUMN delivery_mode TEXT DEFAULT NULL");
                    break;
                }
                case 4: {
                    db.execSQL(attachmentsTableSql);
                    break;
                }
                // Case 5 gives every message a conversation id by joining the two user ids with
                // the numerically smaller one first. With sender 42 and receiver 7 both directions
                // get "742", so the two sides of a chat share one id.
                case 5: {
                    db.execSQL("ALTER TABLE messages ADD COLUMN conversation_id TEXT DEFAULT NULL");
                    db.execSQL("UPDATE messages SET conversation_id = " +
                            "CASE WHEN CAST(receiver_id as Long) < CAST(sender_id as Long)" +
                            " THEN (receiver_id || sender_id)" +
                            " ELSE (sender_id || receiver_id) end");
                    // The old conversations table is renamed, rebuilt from conversationsTableSql
                    // and refilled. Only receiver_id, contact_name (stored as name), profile_image
                    // and timestamp are copied, so any other old column is lost when
                    // tmp_conversations is dropped.
                    db.execSQL("ALTER TABLE conversations RENAME TO  tmp_conversations");
                    db.execSQL(conversationsTableSql);
                    db.execSQL("INSERT INTO conversations" +
                            "(receiver_id,name,profile_image,timestamp)" +
                            "SELECT receiver_id,contact_name,profile_image,timestamp" +
                            " FROM tmp_conversations");
                    db.execSQL("DROP TABLE tmp_conversations");
                    // This uses the same smaller-id-first rule as the messages update, so each
                    // conversation id matches its messages. The current user id is written into
                    // the SQL unquoted, as a number.
                    db.execSQL("UPDATE conversations SET conversation_id = " +
                            "CASE WHEN CAST(receiver_id as Long) < CAST(" + UserUtils.getUserId() + " as Long)" +
                            " THEN (receiver_id || " + UserUtils.getUserId() + ")" +
                            " ELSE (" + UserUtils.getUserId() + " || receiver_id) end");
                    break;
                }
                case 6: {
                    db.execSQL("ALTER TABLE messages ADD COLUMN type TEXT DEFAULT NULL");
                    db.execSQL("ALTER TABLE messages ADD COLUMN parent_message_id TEXT DEFAULT NULL");
                    // Existing messages become their own parent, so later lookups by parent id and
                    // attachment reads by parent id still find them.
                    db.execSQL("UPDATE messages SET parent_message_id=id");
                    // Fills participantList for every conversation. This runs after the 5 step, so
                    // receiver_id is already set on migrated rows.
                    updateParticipantsInfoForOneToOne(db);
                    break;
                }
                case 7: {
                    // The column check skips the ALTER when the column is already present, because
                    // adding a column that exists throws and would abort the upgrade.
                    if (!columnExists(db, "attachments", "attachment_index")) {
                        db.execSQL("ALTER TABLE attachments ADD COLUMN attachment_index int");
                    }
                    break;
                }
                case 8: {
                    // The column must exist before the backfill, which reads typed messages and
                    // writes their JSON into it.
                    db.execSQL("ALTER TABLE messages ADD COLUMN control_message_json TEXT DEFAULT NULL");
                    updateControlMessageJsonForExisting(db);
                    break;
                }
                case 9: {
                    if (!columnExists(db, "attachments", "timestamp")) {
                        // On upgraded databases this column is TEXT with a NULL default, while
                        // fresh installs get DATETIME defaulting to CURRENT_TIMESTAMP, so the
                        // default differs between the two paths.
                        db.execSQL("ALTER TABLE attachments ADD COLUMN timestamp TEXT DEFAULT NULL");
                        timber.log.Timber.i("timestamp is added to attachments table");
                    }
                    break;
                }
                case 12: {
                    if (!columnExists(db, "messages", "invite_type")) {
                        db.execSQL("ALTER TABLE messages ADD COLUMN invite_type TEXT DEFAULT NULL");
                    }
                    break;
                }
                case 14:
                    if (!columnExists(db, "messages", "text")) {
                        db.execSQL("ALTER TABLE messages ADD COLUMN text TEXT DEFAULT NULL");
                    }
                    break;
                case 15:
                    // Copies rows from a user_details table into the Room store;
                    // migrateUserDetails ignores an SQLiteException such as a missing table.
                    migrateUserDetails(db);
                    break;
                default: {
                    break;
                }
            }
            // Logged for every version visited, including versions whose case does nothing.
            timber.log.Timber.d("upgrade result from version: " + (start - 1) + " to version: " + start);
        }
    }


    /**
     * A LIMIT 0 query returns no rows, but the cursor still lists the table's column names, so
     * getColumnIndex returns -1 when the column is absent. Any exception, such as an unknown
     * table, also gives false. The table name is concatenated into the SQL, so it must be a known
     * literal.
     */
    public boolean columnExists(SQLiteDatabase db,String tablename, String columnname)
    {
        Cursor cursor = null;
        String query = "select * from " + tablename + " LIMIT 0";
        try
        {
            cursor = db.rawQuery(query, null);
            int index = cursor.getColumnIndex(columnname);
            if(index == -1)
            {
                return false;
            }
        }
        catch (Exception e)
        {
            timber.log.Timber.i(e,"error in checkIfColumnExists");
            return false;
        }
        finally
        {
            if(cursor!=null) {
                cursor.close();
            }
        }
        return true;
    }

    /**
     * For every typed message, copies its conversation's name, participants, image and group flag
     * into the Message, then stores the whole object as JSON. When a conversation row is missing,
     * getConversation returns null and the dereference throws; that message is logged and skipped,
     * and the loop moves on.
     */
    private void updateControlMessageJsonForExisting(SQLiteDatabase db) {
        for (Message message : getMessagesWithType(db)) {
            try {
                Conversation conversation = getConversation(message.getConversationId(), db);
                message = applyConversationToMessage(message, conversation);
                ContentValues values = new ContentValues();
                // This JSON is what readMessageWithControl later parses to restore name, image and
                // participants.
                values.put("control_message_json", JsonUtils.getGson().toJson(message));
                boolean updateSuccess = db.update("messages",
                        values,
                        "id=?",
                        new String[]{message.getMessageId()}) > 0;
                if (!updateSuccess) {
                    timber.log.Timber.w(new RuntimeException("updateControlMessageJsonForExisting for message"));
                }
            } catch (Exception e) {
                timber.log.Timber.e("updateControlMessageJsonForExisting failed for message");
            }
        }
    }

    /**
     * Changes the given message in place and returns the same object, so the caller's reassignment
     * points to the same instance.
     */
    private Message applyConversationToMessage(Message message, Conversation conversation) {
        message.setName(conversation.getName());
        message.setParticipants(conversation.getParticipants());
        message.setImageUrl(conversation.getImageUrl());
        message.setGroup(conversation.isGroup());
        return message;
    }

    /**
     * Uses the caller's handle rather than opening one, because it runs inside onUpgrade. Rows
     * that readMessage turns into null, because of an empty id or a read error, are left out.
     */
    private List<Message> getMessagesWithType(SQLiteDatabase db) {
        Cursor cursor = null;
        List<Message> messages = new ArrayList();
        String query = "SELECT * FROM messages where type is not null";
        try {
            cursor = db.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                do {
                    Message message = readMessage(cursor, db);
                    if (message != null) {
                        messages.add(message);
                    }
                } while (cursor.moveToNext());
            }
            timber.log.Timber.d("# Total messages grouped by conversationId: %s ", messages.size());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return messages;
    }

    /**
     * Returns null when no row has this id. An empty or null participantList gives a null
     * participant list. It uses the caller's handle so that upgrade steps and readers that already
     * hold the database can call it.
     */
    private Conversation getConversation(String conversationId, SQLiteDatabase db) {
        Cursor cursor = null;
        Conversation conversation = null;
        String query = "SELECT * FROM conversations where conversation_id=?";
        try {
            cursor = db.rawQuery(query, new String[]{String.valueOf(conversationId)});
            if (cursor.moveToFirst()) {
                // The anonymous TypeToken subclass keeps the generic List<Participant> type, which
                // Gson needs to build Participant elements instead of maps.
                Type type = new TypeToken<List<Participant>>() {
                }.getType();
                String participantStr = cursor.getString(cursor.getColumnIndex("participantList"));
                List<Participant> participantList = TextUtils.isEmpty(participantStr) ? null :
                        (List<Participant>) JsonUtils.getGson().fromJson(participantStr, type);
                conversation = new Conversation(
                        cursor.getString(cursor.getColumnIndex("conversation_id")),
                        cursor.getString(cursor.getColumnIndex("name")),
                        cursor.getString(cursor.getColumnIndex("profile_image")),
                        cursor.getString(cursor.getColumnIndex("timestamp")),
                        (cursor.getInt(cursor.getColumnIndex("is_group")) > 0),
                        participantList);
                conversation.setRecentConversation(true);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return conversation;
    }

    /**
     * Writes participant JSON for each conversation and, for a one-to-one chat without a name,
     * uses the legacy receiver id as the name. Each failure is logged and does not stop the rest.
     */
    private void updateParticipantsInfoForOneToOne(SQLiteDatabase db) {
        List<UpgradeConversation> conversations = getUpgradeConversations(db);
        for (UpgradeConversation conversation : conversations) {
            try {
                List<Participant> participants = conversation.getParticipants();
                ContentValues values = new ContentValues();
                // Group conversations and conversations that already have a name keep their name;
                // only participantList changes for them.
                if (!conversation.isGroup() && TextUtils.isEmpty(conversation.getName())) {
                    values.put("name", conversation.getLegacyId());
                }
                values.put("participantList", JsonUtils.getGson().toJson(participants));
                boolean updateSuccess = db.update(
                        "conversations",
                        values,
                        "conversation_id=?",
                        new String[]{conversation.getConversationId()}) > 0;
                if (!updateSuccess) {
                    timber.log.Timber.w(new RuntimeException("updateParticipantsInfoForOnetoOne with participantList"));
                }
            } catch (Exception e) {
                timber.log.Timber.e("updateParticipantsInfoForOnetoOne failed for conversation");
            }
        }
    }

    /**
     * Inserts one by one with no enclosing transaction, so messages before a failing one stay
     * stored. The first failure is logged and rethrown, which ends the loop.
     */
    public synchronized void saveMessages(List<Message> messages) throws Exception {
        SQLiteDatabase db = this.getWritableDatabase();
        for (Message item : messages) {
            try {
                insertMessage(db, item);
                timber.log.Timber.d("added bulk message: %s", JsonUtils.getGson().toJson(item));
            } catch (Throwable t) {
                timber.log.Timber.i(t, "saveMessagesAndUpdateExistingUsers");
                throw t;
            }
        }
        db.close();
    }

    /**
     * Every failure, including a duplicate id rejected by insertOrThrow, is logged with the
     * message JSON and not passed to the caller.
     */
    public synchronized void saveMessage(Message message) {
        try (SQLiteDatabase db = this.getWritableDatabase()) {
            insertMessage(db, message);
        } catch (Throwable e) {
            timber.log.Timber.i(e, "Failed to save message : %s ", JsonUtils.getGson().toJson(message));
        }
    }

    /**
     * receiver_id, delivery_mode and invite_type are not set here, so new rows keep their column
     * defaults. Attachments are written after the message row on the same handle, so a failed
     * message insert also skips its attachments.
     */
    private void insertMessage(SQLiteDatabase db, Message message) throws Exception {
        ContentValues item = new ContentValues();
        item.put("id", message.getMessageId());
        item.put("parent_message_id", message.getParentMessageId());
        item.put("sender_id", message.getSenderId());
        item.put("media_url", message.getMediaUrl());
        item.put("timestamp", message.getMessageTime());
        item.put("duration", message.getDuration());
        item.put("status", message.getStatus());
        item.put("opened_timestamp", message.getOpenedTimeStamp());
        item.put("conversation_id", message.getConversationId());
        item.put("text", message.getText());
        // Only typed messages get type and control_message_json; plain messages leave both null,
        // which the "type is null" filters in the count and unheard queries depend on.
        if (message.getType() != null) {
            item.put("type", message.getType().name());
            item.put("control_message_json", JsonUtils.getGson().toJson(message));
        }
        db.insertOrThrow("messages", null, item);
        if (message.hasAttachments()) {
            insertAttachments(message.getAttachments().getItems(), db);
        }
    }

    /**
     * CONFLICT_REPLACE deletes an existing row with the same conversation_id and inserts a new
     * one, so columns not set here, such as receiver_id, go back to their defaults.
     */
    public synchronized void saveConversation(Conversation conversation) throws SQLiteException {
        try (SQLiteDatabase db = this.getWritableDatabase()) {
            ContentValues value = new ContentValues();
            value.put("conversation_id", conversation.getConversationId());
            value.put("name", conversation.getName());
            value.put("profile_image", conversation.getImageUrl());
            value.put("participantList", JsonUtils.getGson().toJson(conversation.getParticipants()));
            value.put("timestamp", conversation.getMessageTime());
            value.put("is_group", conversation.isGroup());
            db.insertWithOnConflict("conversations", null, value, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    /**
     * A null conversation does nothing. A null message time, image or name leaves that stored
     * column unchanged, but participantList is written on every call. If no row matches, nothing
     * is inserted; a warning is logged.
     */
    public synchronized void updateConversation(Conversation conversation) {
        ContentValues values = new ContentValues();
        if (conversation != null) {
            if (conversation.getMessageTime() != null) {
                values.put("timestamp", conversation.getMessageTime());
            }
            if (conversation.getImageUrl() != null) {
                values.put("profile_image", conversation.getImageUrl());
            }
            if (conversation.getName() != null) {
                values.put("name", conversation.getName());
            }
            values.put("participantList", JsonUtils.getGson().toJson(conversation.getParticipants()));

            try (SQLiteDatabase db = this.getWritableDatabase()) {
                boolean updateSuccess = db.update("conversations",
                        values,
                        "conversation_id=?",
                        new String[]{conversation.getConversationId()}) > 0;
                if (!updateSuccess) {
                    timber.log.Timber.w(new RuntimeException("updateConversation error"));
                }
            }
        }
    }


    /**
     * Opens and closes its own handle; insertMessage calls insertAttachments directly to reuse the
     * handle it already has.
     */
    public synchronized void saveAttachments(List<Attachment> attachments) {
        try (SQLiteDatabase db = this.getWritableDatabase()) {
            insertAttachments(attachments, db);
        }
    }

    /**
     * attachment_index is the item's position in the given list, so index 0 is the first
     * attachment readAttachments returns. insert returns -1 instead of throwing on a key conflict,
     * so a repeated (messageId, id) pair is skipped without an error.
     */
    private void insertAttachments(List<Attachment> attachments, SQLiteDatabase db) {
        for (int i = 0; i < attachments.size(); i++) {
            Attachment attachment = attachments.get(i);
            ContentValues value = new ContentValues();
            value.put("id", attachment.getId());
            value.put("name", attachment.getName());
            value.put("url", attachment.getUrl());
            value.put("content_type", attachment.getContentType());
            value.put("size", attachment.getSize());
            value.put("uploaded", attachment.isUploaded());
            value.put("messageId", attachment.getMessageId());
            value.put("timestamp", attachment.getAttachmentTime());
            value.put("attachment_index", i);
            db.insert("attachments", null, value);
        }
    }

    /**
     * Lists conversations newest timestamp first, with an unread count and latest message for
     * each. Each row runs two more queries, and a conversation is left out when
     * getLatestMessageForConversation returns null.
     */
    public synchronized List<Conversation> getConversations() {
        Cursor cursor = null;
        List<Conversation> conversations = new ArrayList();
        String query = "SELECT * FROM conversations order by timestamp DESC";
        try (SQLiteDatabase db = this.getReadableDatabase()) {
            cursor = db.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                do {
                    Type type = new TypeToken<List<Participant>>() {
                    }.getType();
                    String participantStr = cursor.getString(cursor.getColumnIndex("participantList"));
                    List<Participant> participantList = TextUtils.isEmpty(participantStr) ? null :
                            (List<Participant>) JsonUtils.getGson().fromJson(participantStr, type);
                    String conversationId = cursor.getString(cursor.getColumnIndex("conversation_id"));
                    // The aggregate query behind this returns a row of nulls when nothing matches;
                    // readMessage turns that into null through its empty-id check, which is what
                    // filters out empty conversations.
                    Message latestMessage = getLatestMessageForConversation(conversationId);
                    // limiting to conversations with atleast one message
                    if (latestMessage != null) {
                        Conversation conversation = new Conversation(
                                conversationId,
                                cursor.getString(cursor.getColumnIndex("name")),
                                cursor.getString(cursor.getColumnIndex("profile_image")),
                                cursor.getString(cursor.getColumnIndex("timestamp")),
                                (cursor.getInt(cursor.getColumnIndex("is_group")) > 0),
                                participantList);
                        conversation.setRecentConversation(true);
                        conversation.setUnreadPopCount(getUnheardMessageCount(conversation.getConversationId()));
                        conversation.setLatestMessage(latestMessage);
                        conversations.add(conversation);
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return conversations;
    }

    /**
     * Used only during an upgrade, on the caller's handle. When a row has no participant JSON, a
     * list is built from its legacy receiver_id through TalkUtils.createParticipants, so every
     * result carries participants.
     */
    private synchronized List<UpgradeConversation> getUpgradeConversations(SQLiteDatabase db) {
        Cursor cursor = null;
        List<UpgradeConversation> conversations = new ArrayList();
        String query = "SELECT * FROM conversations order by timestamp DESC";
        try {
            cursor = db.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                do {
                    String legacyReceiverId = cursor.getString(cursor.getColumnIndex("receiver_id"));
                    Type type = new TypeToken<List<Participant>>() {
                    }.getType();
                    String participantStr = cursor.getString(cursor.getColumnIndex("participantList"));
                    // Empty means null or an empty string, so rows from before participantList
                    // existed get a list built from the receiver id.
                    List<Participant> participantList = TextUtils.isEmpty(participantStr) ?
                            TalkUtils.createParticipants(legacyReceiverId) :
                            (List<Participant>) JsonUtils.getGson().fromJson(participantStr, type);
                    UpgradeConversation conversation = new UpgradeConversation(
                            cursor.getString(cursor.getColumnIndex("conversation_id")),
                            cursor.getString(cursor.getColumnIndex("name")),
                            cursor.getString(cursor.getColumnIndex("profile_image")),
                            cursor.getString(cursor.getColumnIndex("timestamp")),
                            (cursor.getInt(cursor.getColumnIndex("is_group")) > 0),
                            legacyReceiverId,
                            participantList);
                    conversation.setRecentConversation(true);
                    conversations.add(conversation);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return conversations;
    }

    /**
     * Only the id column is selected, so index 0 reads it directly. The order is newest timestamp
     * first.
     */
    public synchronized List<String> getConversationIds() {
        Cursor cursor = null;
        List<String> conversationIds = new ArrayList();
        String query = "SELECT conversation_id FROM conversations order by timestamp DESC";
        try (SQLiteDatabase db = this.getReadableDatabase()) {
            cursor = db.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                do {
                    conversationIds.add(cursor.getString(0));
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return conversationIds;
    }


    /**
     * Builds COUNT queries for countRows; each returns one numeric column. The current user id is
     * inserted as a quoted string literal.
     */
    public static class QueryStrings {
        /**
         * Counts the user's own plain messages, meaning no type and no invite_type, in
         * conversations whose is_group is 0.
         */
        public static String countNonGroupConversationMessagesQuery() {
            return "SELECT  COUNT(*) " +
                    "FROM messages WHERE sender_id='" + UserUtils.getUserId() + "'" +
                    " and invite_type is null and type is null " +
                    " and conversation_id IN (\n" +
                    "select conversation_id from conversations where is_group = 0)";
        }

        /**
         * A conversation is counted once when the user has sent in it and some other sender has
         * also sent in it, that is, when messages went both ways.
         */
        public static String twoWayConversationsCountQuery() {
            return "SELECT COUNT(DISTINCT(conversation_id)) twoWayConversationsCount from messages " +
                    "WHERE sender_id='" + UserUtils.getUserId() + "'" +
                    " and conversation_id IN(SELECT conversation_id from messages " +
                    "WHERE sender_id!='" + UserUtils.getUserId() + "')";
        }

        /**
         * Counts plain messages from anyone other than the current user, whatever their status.
         */
        public static String countNonSenderUntypedQuery() {
            return "SELECT  COUNT(*) FROM messages " +
                    "WHERE sender_id!='" + UserUtils.getUserId() + "'" +
                    " and type is null";
        }

        /**
         * Counts plain messages from other senders whose status is 4, -4 or 5, the same set the
         * unread queries exclude.
         */
        public static String countSentSuccessfulQuery() {
            return "SELECT  COUNT(*) FROM messages " +
                    "WHERE sender_id!='" + UserUtils.getUserId() + "'" +
                    " and status IN (4, -4, 5)" +
                    " and type is null";
        }
    }


    /**
     * Returns true only when the cursor has a row and the count is zero; if no row comes back the
     * result stays false.
     */
    public synchronized boolean hasNoSentMessages() {
        String selectQuery = "SELECT COUNT(*) FROM messages WHERE sender_id='" + UserUtils.getUserId() + "' and type is null";
        try (SQLiteDatabase db = this.getReadableDatabase()) {
            Cursor statsCursor = db.rawQuery(selectQuery, null);
            boolean hasNoSentMessages = false;
            try {
                if (statsCursor.moveToFirst()) {
                    if (statsCursor.getInt(0) == 0) {
                        hasNoSentMessages = true;
                    }
                }
            } finally {
                if (statsCursor != null)
                    statsCursor.close();
            }
            return hasNoSentMessages;
        }
    }

    /**
     * The inner query finds each conversation's largest timestamp and the join keeps the rows
     * holding it. Two messages with the same top timestamp in a conversation both appear.
     * Timestamps are stored as text, so max and ordering compare them as strings.
     */
    public synchronized List<Message> getLatestMessagePerConversation() {
        Cursor cursor = null;
        List<Message> messages = new ArrayList();
        String selectQuery =
                "select l.* from messages l inner join (" +
                        "select conversation_id, max(timestamp) as RECENT from messages group by conversation_id" +
                        ") r on l.timestamp = r.RECENT and l.conversation_id = r.conversation_id order by " +
                        "timestamp" + "  desc";
        try (SQLiteDatabase db = this.getReadableDatabase()) {
            cursor = db.rawQuery(selectQuery, null);
            if (cursor.moveToFirst()) {
                do {
                    Message latestMessage = readMessage(cursor, db);
                    if (latestMessage != null) {
                        messages.add(latestMessage);
                    }
                } while (cursor.moveToNext());
            }
            timber.log.Timber.d("# Total messages grouped by conversationId:  %s", messages.size());
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return messages;
    }

    /**
     * The id matches either a message's own id or its parent id. When several rows match, the
     * first row the query returns is used. A control message comes back with its participants,
     * name and image.
     */
    public synchronized Message getMessageById(String messageId) {
        Message message = null;
        String selectQuery = "SELECT * FROM messages WHERE id=? or parent_message_id=?";
        try (SQLiteDatabase db = this.getReadableDatabase()) {
            Cursor cursor = db.rawQuery(selectQuery,
                    new String[]{String.valueOf(messageId), String.valueOf(messageId)});
            if (cursor.moveToFirst()) {
                message = readMessageWithControl(cursor, db);
            }
            if (cursor != null)
                cursor.close();
        }
        return message;
    }

    /**
     * Counts plain messages from other senders whose status is not 4, -4 or 5. Typed messages are
     * excluded by "type is null".
     */
    public synchronized int getUnreadMessageCount() {
        int msgCount = 0;
        String countQuery = "SELECT  COUNT(*) FROM messages WHERE sender_id!='" + UserUtils.getUserId() + "' and type is null and status NOT IN (4, -4, 5)";
        try (SQLiteDatabase db = this.getReadableDatabase()) {
            Cursor cursor = db.rawQuery(countQuery, null);
            if (cursor.moveToFirst()) {
                msgCount = cursor.getInt(0);
            }
            cursor.close();
        }
        return msgCount;
    }

    /**
     * Like getUnreadMessageCount but limited to one conversation, and status 1000 is also
     * excluded.
     */
    public synchronized int getUnheardMessageCount(String conversationId) {
        int msgCount = 0;
        String countQuery = "SELECT COUNT(*) FROM messages WHERE conversation_id=? and sender_id!='" + UserUtils.getUserId() + "' and type is null and status NOT IN (4, -4, 5, 1000)";
        try (SQLiteDatabase db = this.getReadableDatabase()) {
            Cursor cursor = db.rawQuery(countQuery, new String[]{String.valueOf(conversationId)});
            if (cursor.moveToFirst()) {
                msgCount = cursor.getInt(0);
            }
            cursor.close();
        }
        return msgCount;
    }

    /**
     * Results are keyed by message id in query order, newest first. A null from
     * readMessageWithControl makes getMessageId throw; that row is logged and skipped, so one bad
     * row does not empty the map.
     */
    public synchronized LinkedHashMap<String, Message> getMessagesForConversation(String conversationId) {
        Cursor cursor = null;
        LinkedHashMap<String, Message> messageList = new LinkedHashMap<>();
        String selectQuery = "SELECT  * FROM messages WHERE conversation_id=? order by timestamp DESC";

        try (SQLiteDatabase db = this.getReadableDatabase()) {
            cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(conversationId)});
            if (cursor.moveToFirst()) {
                do {
                    try {
                        Message message = readMessageWithControl(cursor, db);
                        messageList.put(message.getMessageId(), message);
                    } catch (Exception e) {
                        timber.log.Timber.i(e, "Failed to construct message from DB");
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        timber.log.Timber.d("### getAllMessagesForThisConversation, for contact: " + conversationId + " messageList size: " + messageList.size());
        return messageList;
    }


    /**
     * Groups incoming messages that have media, are not in status 4, -4 or 5 and are not older
     * than the given timestamp. Each list is newest first. Groups keep the order in which they
     * were first seen, so the conversation with the newest message comes first.
     */
    public synchronized LinkedHashMap<String, List<Message>> getUnheardMessagesByConversation(
            String timestamp) {
        Cursor cursor = null;
        LinkedHashMap<String, List<Message>> allUnheardMessagesLinkedHashMap = new LinkedHashMap<>();
        String selectQuery = "select * from messages where sender_id != " + UserUtils.getUserId() +
                " and timestamp >= ?" +
                " and media_url is not null" +
                " and status not in (4, -4, 5) order by timestamp DESC";
        try (SQLiteDatabase db = this.getReadableDatabase()) {
            cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(timestamp)});
            if (cursor.moveToFirst()) {
                do {
                    try {
                        Message message = readMessage(cursor, db);
                        if (message != null) {
                            String conversationId = message.getConversationId();
                            timber.log.Timber.d("conversationId : %s", conversationId);
                            // add item to existing list else create new list item
                            if (allUnheardMessagesLinkedHashMap.containsKey(conversationId)) {
                                // Arrays.asList returns a fixed-size list, so the stored list is
                                // copied into an ArrayList before a message is added.
                                List<Message> messagesList = new ArrayList(allUnheardMessagesLinkedHashMap.get(conversationId));
                                messagesList.add(message);
                                allUnheardMessagesLinkedHashMap.put(conversationId, messagesList);
                            } else {
                                allUnheardMessagesLinkedHashMap.put(conversationId, Arrays.asList(message));
                            }
                        }
                    } catch (Exception e) {
                        timber.log.Timber.i(e, "Failed to update allUnheardMessagesLinkedHashMap in getAllUnheardMessagesGroupedByConversationIdPostToThisTimeStamp");
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        timber.log.Timber.d("### getAllUnheardMessagesGroupedByConversationIdPostToThisTimeStamp, allUnheardMessagesLinkedHashMap size: %s", allUnheardMessagesLinkedHashMap.size());
        return allUnheardMessagesLinkedHashMap;
    }

    /**
     * Returns each conversation that has a plain incoming message at or after the timestamp whose
     * status is outside 4, -4, 5 and 1000, with one id per conversation through the group by.
     */
    public synchronized List<String> getUnheardConversationIds(String timestamp) {
        String selectQuery = "select conversation_id from messages where sender_id != " + UserUtils.getUserId() +
                " and timestamp >= ?" +
                " and type is null" +
                " and status not in (4, -4, 5, 1000) group by conversation_id " + "order by timestamp DESC";
        return queryConversationIds(selectQuery, new String[]{String.valueOf(timestamp)});
    }

    /**
     * Rows whose conversation_id cannot be read are logged and skipped; the others are still
     * returned.
     */
    private synchronized List<String> queryConversationIds(String selectQuery, String[] selectionArgs) {
        Cursor cursor = null;
        List<String> allUnheardConversations = new ArrayList();
        try (SQLiteDatabase db = this.getReadableDatabase()) {
            cursor = db.rawQuery(selectQuery, selectionArgs);
            if (cursor.moveToFirst()) {
                do {
                    try {
                        allUnheardConversations.add(cursor.getString(cursor.getColumnIndex("conversation_id")));
                    } catch (Exception e) {
                        timber.log.Timber.i(e, "Failed to update getAllUnheardConversations, cursor details");
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return allUnheardConversations;
    }

    /**
     * Walks incoming media messages in the given message's conversation, oldest first, from that
     * message's time onward, and stops at the first one whose local file is not available. If the
     * first two have files and the third does not, two are returned even when the fourth has a
     * file. Rows that read as null are skipped without stopping.
     */
    public synchronized List<Message> getUnheardAvailableMessages(Message message) {
        Cursor cursor = null;
        List<Message> allUnheardAvailableMessagesPostToThisTimeStamp = new ArrayList();
        String selectQuery = "select * from messages where sender_id != " + UserUtils.getUserId() +
                " and timestamp >= ?" +
                " and conversation_id=?" +
                " and media_url is not null" +
                " and status not in (4, -4, 5, 1000) order by timestamp";
        try (SQLiteDatabase db = this.getReadableDatabase()) {
            cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(message.getMessageTime()),
                    String.valueOf(message.getConversationId())});
            if (cursor.moveToFirst()) {
                do {
                    try {
                        Message unheardMessage = readMessage(cursor, db);
                        if (unheardMessage != null) {
                            if (unheardMessage.isLocalFileAvailable()) {
                                allUnheardAvailableMessagesPostToThisTimeStamp.add(unheardMessage);
                            } else {
                                break;
                            }
                        }
                    } catch (Exception e) {
                        timber.log.Timber.i(e, "Failed to update allUnheardAvailableMessagesPostToThisTimeStamp in getAllUnheardAvailableMessagesPostToThisTimeStamp");
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        timber.log.Timber.d("### getAllUnheardAvailableMessagesPostToThisTimeStamp, allUnheardAvailableMessagesPostToThisTimeStamp size: %s", allUnheardAvailableMessagesPostToThisTimeStamp.size());
        return allUnheardAvailableMessagesPostToThisTimeStamp;
    }

    /**
     * Copies the contact's name and image onto the conversation row. The timestamp is set to now
     * only when the conversation has no message time. Returns whether any row matched the id.
     */
    public synchronized boolean updateConversationContact(Conversation conversation, Contact contact) {
        boolean updateSuccessful = false;
        ContentValues values = new ContentValues();
        values.put("name", contact.getContactName());
        values.put("profile_image", contact.getContactImage());
        if (conversation.getMessageTime() == null) {
            values.put("timestamp", TimeFormatter.nowUtcTimestamp());
        }
        try (SQLiteDatabase db = this.getWritableDatabase()) {
            updateSuccessful = db.update(
                    "conversations",
                    values,
                    "conversation_id=?",
                    new String[]{conversation.getConversationId()}) > 0;
            if (!updateSuccessful) {
                timber.log.Timber.w(new RuntimeException("updateConversationInDb conversation"));
            }
            timber.log.Timber.v("#### conversation update");
        }
        return updateSuccessful;
    }

    /**
     * A message id with no row changes nothing and only logs a warning.
     */
    public synchronized void updateMessageStatus(int status, String messageId) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        try (SQLiteDatabase db = this.getWritableDatabase()) {
            boolean updateSuccess = db.update("messages",
                    values,
                    "id=?",
                    new String[]{messageId}) > 0;
            if (!updateSuccess) {
                timber.log.Timber.w(new RuntimeException("updateMessageStatus with status"));
            }
        }
    }

    /**
     * Matches on id alone, so every attachment row with that id is updated, under any messageId.
     */
    public synchronized void updateAttachmentUploaded(boolean uploaded, String attchId) {
        ContentValues values = new ContentValues();
        values.put("uploaded", uploaded);
        try (SQLiteDatabase db = this.getWritableDatabase()) {
            boolean updateSuccess = db.update("attachments",
                    values,
                    "id=?",
                    new String[]{attchId}) > 0;
            if (!updateSuccess) {
                timber.log.Timber.w(new RuntimeException("updateMessageStatus with status"));
            }
        }
    }

    /**
     * Sets status and media_url together in one update, so the two values change at the same
     * moment.
     */
    public synchronized void updateMessageStatusAndMediaUrl(int status, String mediaUrl, String messageId) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        values.put("media_url", mediaUrl);
        try (SQLiteDatabase db = this.getWritableDatabase()) {
            boolean updateSuccess = db.update("messages",
                    values,
                    "id=?",
                    new String[]{messageId}) > 0;
            if (!updateSuccess) {
                timber.log.Timber.w(new RuntimeException("updateMessageStatusAndMediaUrl with status"));
            }
        }
    }

    /**
     * Selects the user's own messages in status -1, -2, -6 or 6, plus messages from any sender in
     * status 100 that are more than five seconds old. That age test compares the stored text
     * against a strftime string, so it depends on stored timestamps using the same layout. Results
     * are oldest first.
     */
    public synchronized List<Message> getPendingMessages() {
        Cursor cursor = null;
        List<Message> pendingMessages = new ArrayList();
        String selectQuery = "select * from messages where (" +
                "sender_id='" + UserUtils.getUserId() + "' and status IN (-1, -2, -6, 6))" +
                " or (status IN (100) " +
                "and timestamp < strftime('%Y%m%dT%H%M%S.%fZ', 'now', '-5 seconds'))" +
                " order by timestamp";
        try (SQLiteDatabase db = this.getReadableDatabase()) {
            cursor = db.rawQuery(selectQuery, null);
            if (cursor.moveToFirst()) {
                do {
                    try {
                        Message message = readMessage(cursor, db);
                        if (message != null) {
                            pendingMessages.add(message);
                        }
                    } catch (Exception e) {
                        timber.log.Timber.i(e, "Failed to construct message from DB");
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return pendingMessages;
    }

    /**
     * Returns null for an empty id or for any exception while reading. Attachments are looked up
     * by parent id, or by the row's own id when the parent is null. The text column is read only
     * when the cursor has it; otherwise text is null.
     */
    private Message readMessage(Cursor cursor, SQLiteDatabase db) {
        Message message = null;
        try {
            String messageId = cursor.getString(cursor.getColumnIndex("id"));
            if (TextUtils.isEmpty(messageId)) {
                return null;
            }

            String parentId = cursor.getString(cursor.getColumnIndex("parent_message_id"));
            String senderId = cursor.getString(cursor.getColumnIndex("sender_id"));
            String mediaLink = cursor.getString(cursor.getColumnIndex("media_url"));
            String msgTimestamp = cursor.getString(cursor.getColumnIndex("timestamp"));
            String duration = cursor.getString(cursor.getColumnIndex("duration"));
            int status = cursor.getInt(cursor.getColumnIndex("status"));
            String deliveryMode = cursor.getString(cursor.getColumnIndex("delivery_mode"));

            String conversationId = cursor.getString(cursor.getColumnIndex("conversation_id"));
            Attachments attachments = readAttachments(parentId == null ? messageId : parentId, db);
            String type = cursor.getString(cursor.getColumnIndex("type"));
            // valueOf throws on an unknown type name; the catch then returns null for the whole
            // row.
            ControlMessageType controlMessageType = TextUtils.isEmpty(type) ? null : ControlMessageType.valueOf(type);
            // The mode comes from the shared AppGlobals value at read time, not from the stored
            // row.
            int mode = AppGlobals.mode;
            String text = cursor.getColumnIndex("text") == -1 ? null : cursor.getString(cursor.getColumnIndex("text"));
            message = new Message(messageId, parentId, mediaLink,
                    msgTimestamp, senderId, duration,
                    status, conversationId, deliveryMode, attachments, controlMessageType, mode, text);
            if (cursor.getString(cursor.getColumnIndex("opened_timestamp")) != null) {
                message.setOpenedTimeStamp(cursor.getString(cursor.getColumnIndex("opened_timestamp")));
            }
        } catch (Exception e) {
            timber.log.Timber.i(e, "# caught error: for message");
        }
        return message;
    }

    /**
     * Writes the opened time and status together. Returns false and logs a warning when no row has
     * this id.
     */
    public synchronized boolean updateOpenedTimestamp(int status, String messageId,
                                                      String openedTimestamp) {
        boolean updateSuccessful = false;
        ContentValues values = new ContentValues();
        values.put("opened_timestamp", openedTimestamp);
        values.put("status", status);
        try (SQLiteDatabase db = this.getWritableDatabase()) {
            updateSuccessful = db.update("messages",
                    values,
                    "id=?",
                    new String[]{messageId}) > 0;
            if (!updateSuccessful) {
                timber.log.Timber.w(new RuntimeException("updateOpenedMessageTimeStamp with status"));
            }
        }
        return updateSuccessful;
    }

    /**
     * Wraps getMessageById, so a match on parent_message_id also counts and a missing row gives
     * null.
     */
    public synchronized ReceiverMessage getReceiverMessage(String messageId) {
        Message message = getMessageById(messageId);
        return message == null ? null : new ReceiverMessage(message);
    }

    /**
     * A status without a parent id gives null without touching the database.
     */
    public synchronized SenderMessage getSenderMessageForParent(StatusMessage statusMessage) {
        if (statusMessage.getParentMessageId() != null) {
            Message message = getMessageById(statusMessage.getParentMessageId());
            return message == null ? null : new SenderMessage(message);
        }
        return null;
    }

    public synchronized SenderMessage getSenderMessage(String messageId) {
        Message message = getMessageById(messageId);
        return message == null ? null : new SenderMessage(message);
    }

    /**
     * Works on the caller's handle and returns null when there are no rows, which is why
     * insertMessage and isFilteredMessage check hasAttachments before reading items. Rows that
     * fail to read are logged and skipped.
     */
    private Attachments readAttachments(String parentId, SQLiteDatabase db) {
        List<Attachment> items = new ArrayList<>();
        Cursor attachmentCursor = null;
        String attchQuery = "select * from attachments where messageId = ? order by attachment_index ASC";
        attachmentCursor = db.rawQuery(attchQuery, new String[]{String.valueOf(parentId)});

        if (attachmentCursor.moveToFirst()) {
            do {
                try {
                    String id = attachmentCursor.getString(attachmentCursor.getColumnIndex("id"));
                    String messageId = attachmentCursor.getString(attachmentCursor.getColumnIndex("messageId"));
                    String name = attachmentCursor.getString(attachmentCursor.getColumnIndex("name"));
                    String contentUrl = attachmentCursor.getString(attachmentCursor.getColumnIndex("url"));
                    String contentType = attachmentCursor.getString(attachmentCursor.getColumnIndex("content_type"));
                    long size = attachmentCursor.getLong(attachmentCursor.getColumnIndex("size"));
                    boolean uploadStatus = attachmentCursor.getInt(attachmentCursor.getColumnIndex("uploaded")) > 0;
                    String timestamp = attachmentCursor.getString(attachmentCursor.getColumnIndex("timestamp"));
                    items.add(new Attachment(id, contentType, name, size, messageId, uploadStatus, contentUrl, timestamp));
                } catch (Exception e) {
                    timber.log.Timber.i(e, "Failed to construct attachment from DB");
                }
            } while (attachmentCursor.moveToNext());
        }

        if (attachmentCursor != null) {
            attachmentCursor.close();
        }

        return items.isEmpty() ? null : new Attachments(items);
    }

    /**
     * Opens its own handle around getConversation and returns null when there is no row with this
     * id.
     */
    public synchronized Conversation getConversationById(String id) {
        Conversation conversation = null;
        try (SQLiteDatabase db = this.getReadableDatabase()) {
            conversation = getConversation(id, db);
        }
        return conversation;
    }

    /**
     * Shared by the narrow update methods below. A missing row only logs a warning.
     */
    private synchronized void updateConversationValues(String conversationId, ContentValues value) {
        try (SQLiteDatabase db = this.getWritableDatabase()) {
            boolean updateSuccessful = db.update("conversations",
                    value,
                    "conversation_id=?",
                    new String[]{conversationId}) > 0;
            if (!updateSuccessful) {
                timber.log.Timber.w(new RuntimeException("updateConversationWithArgs for conversation"));
            }
            timber.log.Timber.d("#### conversation updated");
        }
    }

    public synchronized void updateConversationTimestamp(String conversationId, String timestamp) {
        ContentValues values = new ContentValues();
        values.put("timestamp", timestamp);
        updateConversationValues(conversationId, values);
    }

    /**
     * Writes every field, including nulls, so a null name or image clears the stored value.
     * updateConversation instead skips null fields.
     */
    public synchronized void updateConversationDetails(Conversation conversation) {
        ContentValues values = new ContentValues();
        values.put("name", conversation.getName());
        values.put("profile_image", conversation.getImageUrl());
        values.put("participantList", JsonUtils.getGson().toJson(conversation.getParticipants()));
        values.put("timestamp", conversation.getMessageTime());
        values.put("is_group", conversation.isGroup());
        updateConversationValues(conversation.getConversationId(), values);
    }

    /**
     * For typed messages, restores image, name and participants from the stored JSON. It then
     * takes the group flag from the conversation. If the conversation row is missing, the
     * exception is caught and the message is returned with the fields set so far; a null from
     * readMessage stays null.
     */
    private Message readMessageWithControl(Cursor cursor, SQLiteDatabase db) {
        Message message = null;
        try {
            message = readMessage(cursor, db);
            if (message != null) {
                if (message.getType() != null) {
                    message.setControlMessageJson(cursor.getString(cursor.getColumnIndex("control_message_json")));
                    //control message json is for control messages only
                    Message controlMessage = JsonUtils.getGson().fromJson(message.getControlMessageJson(), Message.class);
                    message.setImageUrl(controlMessage.getImageUrl());
                    message.setName(controlMessage.getName());
                    message.setParticipants(controlMessage.getParticipants());
                }
                Conversation conversation = getConversation(message.getConversationId(), db);
                message.setGroup(conversation.isGroup());
            }
        } catch (Exception e) {
            timber.log.Timber.i(e, "# caught  error: for message");
        }
        return message;
    }

    /**
     * In SQLite, bare columns selected next to MAX come from the row that holds the maximum, so
     * this returns the newest message outside status 1000. With no matching rows the aggregate
     * still returns one all-null row, which readMessageWithControl turns into null.
     */
    private synchronized Message getLatestMessageForConversation(String conversationId) {
        Cursor cursor = null;
        Message message = null;
        String selectQuery = "SELECT *, MAX(timestamp) FROM messages WHERE conversation_id=? and status NOT IN (1000)";

        try (SQLiteDatabase db = this.getReadableDatabase()) {
            cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(conversationId)});
            if (cursor.moveToFirst()) {
                message = readMessageWithControl(cursor, db);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return message;
    }

    /**
     * Only the messages row is deleted; attachment rows stored under its id are left in place.
     */
    public synchronized void deleteMessage(Message message) {
        try (SQLiteDatabase db = this.getWritableDatabase()) {
            boolean deleteSuccess = db.delete("messages", "id=?", new String[]{message.getMessageId()}) > 0;
            if (!deleteSuccess) {
                timber.log.Timber.w(new RuntimeException("deleteMessage error"));
            }
        }
    }

    /**
     * LIMIT 1 fetches only the newest plain incoming message from the last seven days with status
     * outside 4, -4, 5 and 1000. If isFilteredMessage rejects it, the result is false even when
     * older messages would pass.
     */
    public synchronized boolean hasRecentUnhandledMessages() {
        Cursor cursor = null;
        List<Message> allUnheardMessagePostToThisTimeStamp = new ArrayList<>();
        String selectQuery = "select * from messages where sender_id != " + UserUtils.getUserId() +
                " and timestamp >= '" + TimeFormatter.sevenDaysAgoTimestamp() + "'" +
                " and type is null" +
                " and status not in (4, -4, 5, 1000) order by timestamp DESC LIMIT 1";
        try (SQLiteDatabase db = this.getReadableDatabase()) {
            cursor = db.rawQuery(selectQuery, null);
            if (cursor.moveToFirst()) {
                do {
                    Message msg = readMessage(cursor, db);
                    if (!isFilteredMessage(msg)) {
                        allUnheardMessagePostToThisTimeStamp.add(msg);
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return allUnheardMessagePostToThisTimeStamp.size() > 0;
    }

    /**
     * A message is filtered when it is null, is text, is audio without a local file, or has a
     * weblink or video as its first attachment. Only the first attachment's type is checked.
     */
    protected boolean isFilteredMessage(Message msg) {
        return msg == null || msg.isTextMessage() ||
                (msg.isAudioMessage() && !msg.isLocalFileAvailable()) ||
                (msg.hasAttachments() && (msg.getAttachments().getItems().get(0).getAttachmentType() ==
                        Attachment.AttachmentType.WEBLINK ||
                        msg.getAttachments().getItems().get(0).getAttachmentType() ==
                                Attachment.AttachmentType.VIDEO));
    }

    /**
     * Returns plain incoming messages in one conversation at or after the timestamp, oldest first.
     * Unlike getUnheardAvailableMessages, this skips filtered messages and continues instead of
     * stopping at the first one.
     */
    public synchronized List<Message> getUnheardMessages(String conversationId, String timestamp) {
        Cursor cursor = null;
        List<Message> unHeardMessages = new ArrayList<>();
        String selectQuery = "SELECT * FROM messages WHERE conversation_id=?" +
                " and sender_id!='" + UserUtils.getUserId() + "'" +
                " and timestamp >= ?" +
                " and type is null and status NOT IN (4, -4, 5, 1000) order by timestamp";
        timber.log.Timber.v("#### Unheard messages query %s ", selectQuery);
        try (SQLiteDatabase db = this.getReadableDatabase()) {
            cursor = db.rawQuery(selectQuery,
                    new String[]{String.valueOf(conversationId), String.valueOf(timestamp)});
            if (cursor.moveToFirst()) {
                do {
                    Message msg = readMessage(cursor, db);
                    if (!isFilteredMessage(msg)) {
                        unHeardMessages.add(msg);
                    }
                } while (cursor.moveToNext());
            }

        } finally {
            if (cursor != null)
                cursor.close();
        }
        return unHeardMessages;
    }


    /**
     * Exceptions are logged and not passed on, so callers cannot tell a failed write from a
     * successful one.
     */
    public synchronized void updateInviteType(String type, String id) {
        try {
            ContentValues values = new ContentValues();
            values.put("invite_type", type);
            try (SQLiteDatabase db = this.getWritableDatabase()) {
                boolean updateSuccess = db.update("messages",
                        values,
                        "id=?",
                        new String[]{id}) > 0;
                if (!updateSuccess) {
                    timber.log.Timber.w(new RuntimeException("updateMessageStatus with status"));
                }
            }
        } catch (Exception e) {
            timber.log.Timber.i(e, "# updateStatusForMessageInDB");
        }
    }

    /**
     * Expects a query whose first column is a count, such as those built by QueryStrings; a query
     * with no result row gives 0.
     */
    public synchronized int countRows(String query) {
        int nRowCount = 0;
        try (SQLiteDatabase db = this.getReadableDatabase()) {
            Cursor statsCursor = db.rawQuery(query, null);
            if (statsCursor.moveToFirst()) {
                nRowCount = statsCursor.getInt(0);
            }
            statsCursor.close();
        }
        return nRowCount;
    }

    /**
     * Runs on the upgrade's handle and copies each user_details row into Room, keyed by its id
     * column, with the stored data text unchanged. An SQLiteException, for example from a missing
     * table, ends the copy quietly, so the upgrade continues.
     */
    private void migrateUserDetails(SQLiteDatabase db) {
        UserDetailsDao userDetailsDao = PopRoomDatabase.getInstance().userDetailsDao();
        try (Cursor cursor = db.rawQuery("SELECT * FROM user_details", null)) {
            while (cursor != null && cursor.moveToNext()) {
                String userId = cursor.getString(cursor.getColumnIndex("id"));
                String userDetails = cursor.getString(cursor.getColumnIndex("data"));
                userDetailsDao.saveUser(new UserDetailEntity(userId, userDetails));
            }
        } catch (SQLiteException ignored) {
        }
    }

    /**
     * The user is keyed by phone number and stored in Room as Gson JSON; getUser reads it back
     * with the same key.
     */
    public synchronized void saveUser(User user) {
        String userId = user.getPhoneNumber();
        String userDetails = JsonUtils.getGson().toJson(user);
        PopRoomDatabase.getInstance().userDetailsDao().saveUser(new UserDetailEntity(userId, userDetails));
    }

    /**
     * Returns null when Room has no entry for the id; otherwise it parses the stored JSON back
     * into a User.
     */
    public synchronized User getUser(String userId) {
        UserDetailEntity userDetail = PopRoomDatabase.getInstance().userDetailsDao().findUser(userId);
        return userDetail == null ? null : JsonUtils.getGson().fromJson(userDetail.getData(), User.class);
    }


    /**
     * Uses the same filter as hasNoSentMessages, the user's own plain messages, but returns the
     * count itself.
     */
    public synchronized int getSentMessageCount() {
        int sentMessages = 0;
        String countQuery = "SELECT COUNT(*) FROM messages WHERE sender_id='" + UserUtils.getUserId() + "' and type is null";
        try (SQLiteDatabase db = this.getReadableDatabase()) {
            Cursor cursor = db.rawQuery(countQuery, null);
            if (cursor.moveToFirst()) {
                sentMessages = cursor.getInt(0);
            }
            cursor.close();
        }
        return sentMessages;
    }


}

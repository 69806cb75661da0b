/*
 * One provider instance serves the sms, mms and mms-sms authorities, with its state in an
 * in-memory SQLite database created in onCreate. install builds the provider through Robolectric,
 * which calls onCreate and registers "sms", then registers the same instance for the other two
 * authorities. The set-up helpers write straight to the tables. The provider methods turn a URI
 * path into a table plus an optional row id, which is ANDed with the caller's selection. Both SMS
 * and MMS rows take their thread id from the shared threads table. installSmsService is separate
 * and needed only by code that divides messages for sending.
 */
package ai.pop.talk.sms;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Binder;
import android.os.IInterface;
import android.provider.Telephony;

import java.lang.reflect.Proxy;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowServiceManager;

/**
 * The device's SMS and MMS store for tests: the parts of the Telephony provider (authorities "sms",
 * "mms" and "mms-sms") that the app and android-smsmms use, on an in-memory SQLite database.
 * Robolectric has no Telephony provider. Selections, arguments and sort orders go to SQLite as given.
 * <ul>
 *   <li>content://sms[/inbox|/sent|/outbox][/id]: query, insert (the box sets the type), update, delete</li>
 *   <li>content://mms: query of the messages (pdu); content://mms/{id}/addr: their addresses;
 *       content://mms/part: their parts</li>
 *   <li>content://mms-sms/threadID?recipient=...: the thread id of a recipient, made when new</li>
 * </ul>
 */
public class DeviceMessages extends ContentProvider {

    /**
     * Null until onCreate runs; install guarantees that it has, and every install makes a new,
     * empty database.
     */
    private SQLiteDatabase db;

    /** Registers a new, empty store for the three authorities and returns it. */
    public static DeviceMessages install() {
        // create("sms") registers the provider under that authority and runs onCreate.
        DeviceMessages provider = Robolectric.buildContentProvider(DeviceMessages.class).create("sms").get();
        ShadowContentResolver.registerProviderInternal("mms", provider);
        ShadowContentResolver.registerProviderInternal("mms-sms", provider);
        return provider;
    }

    /**
     * Gives the device an SMS service ("isms", every call answered with its type's default, so the
     * preferred subscription is 0). Robolectric records what SmsManager sends but has no such
     * service, and SmsManager.divideMessage asks it for the subscription.
     */
    @SuppressWarnings("unchecked")
    public static void installSmsService() {
        try {
            // Loaded by name through reflection; if the class is absent, the AssertionError fails
            // the test at once.
            Class<? extends IInterface> sms = (Class<? extends IInterface>) Class.forName("com.android.internal.telephony.ISms");
            Binder binder = new Binder();
            Object service = Proxy.newProxyInstance(sms.getClassLoader(), new Class<?>[]{sms},
                    (proxy, method, args) -> "asBinder".equals(method.getName()) ? binder : defaultValue(method.getReturnType()));
            ShadowServiceManager.addBinderService("isms", sms, (IInterface) service);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * A proxy that returns null for a primitive return type throws on unboxing, so boolean, int
     * and long get their zero values; void and object types get null.
     */
    private static Object defaultValue(Class<?> type) {
        if (type == boolean.class) return false;
        if (type == int.class) return 0;
        if (type == long.class) return 0L;
        if (type.isPrimitive() && type != void.class) return 0;
        return null;
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, address TEXT,"
                + " body TEXT, date INTEGER, date_sent INTEGER DEFAULT 0, type INTEGER, read INTEGER DEFAULT 0,"
                + " seen INTEGER DEFAULT 0, status INTEGER DEFAULT -1, sub_id INTEGER DEFAULT -1, creator TEXT,"
                + " error_code INTEGER DEFAULT 0, locked INTEGER DEFAULT 0, person INTEGER, protocol INTEGER,"
                + " reply_path_present INTEGER, subject TEXT, service_center TEXT)");
        db.execSQL("CREATE TABLE pdu (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, date INTEGER,"
                + " msg_box INTEGER, read INTEGER DEFAULT 0, seen INTEGER DEFAULT 0, m_type INTEGER, sub TEXT)");
        db.execSQL("CREATE TABLE addr (_id INTEGER PRIMARY KEY AUTOINCREMENT, msg_id INTEGER, address TEXT,"
                + " type INTEGER, charset INTEGER)");
        db.execSQL("CREATE TABLE part (_id INTEGER PRIMARY KEY AUTOINCREMENT, mid INTEGER, seq INTEGER DEFAULT 0,"
                + " ct TEXT, name TEXT, chset INTEGER, cid TEXT, cl TEXT, _data TEXT, text TEXT)");
        // recipient is UNIQUE and matched as exact text, so "+14155550103" and "(415) 555-0103"
        // get different thread ids.
        db.execSQL("CREATE TABLE threads (_id INTEGER PRIMARY KEY AUTOINCREMENT, recipient TEXT UNIQUE)");
        return true;
    }

    // ---- test set-up ----

    /** Stores an SMS in the recipient's thread and returns its id. */
    public long addSms(String address, String body, long dateMillis, int type, boolean read) {
        ContentValues values = new ContentValues();
        // Creates the recipient's thread if it is new.
        values.put("thread_id", threadId(address));
        values.put("address", address);
        values.put("body", body);
        values.put("date", dateMillis);
        values.put("type", type);
        values.put("read", read ? 1 : 0);
        // seen follows read, so an unread test SMS is also unseen.
        values.put("seen", read ? 1 : 0);
        return db.insert("sms", null, values);
    }

    /** Stores a text-only MMS (date kept in seconds, as the provider does) and returns its id. */
    public long addMms(String address, String text, long dateMillis, int box, boolean read) {
        ContentValues values = new ContentValues();
        values.put("thread_id", threadId(address));
        // Seconds, as the provider keeps them: 1_700_000_123_456 ms is stored as 1_700_000_123.
        values.put("date", dateMillis / 1000);
        values.put("msg_box", box);
        values.put("read", read ? 1 : 0);
        long id = db.insert("pdu", null, values);
        ContentValues addr = new ContentValues();
        addr.put("msg_id", id);
        addr.put("address", address);
        // The address type depends on the box: an inbox message gets one value, a message in any
        // other box the other.
        addr.put("type", box == Telephony.Mms.MESSAGE_BOX_INBOX ? 137 : 151);
        db.insert("addr", null, addr);
        ContentValues part = new ContentValues();
        part.put("mid", id);
        part.put("ct", "text/plain");
        // A single text part; seq takes its default of 0.
        part.put("text", text);
        db.insert("part", null, part);
        return id;
    }

    /** One column of the SMS row with this id, as a string. */
    public String smsColumn(long id, String column) {
        try (Cursor cursor = db.query("sms", new String[]{column}, "_id = ?", new String[]{String.valueOf(id)}, null, null, null)) {
            // Null when no row has that id.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    // ---- provider ----

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> path = uri.getPathSegments();
        String authority = uri.getAuthority();
        // Answers a one-row cursor with column "_id", and creates the thread the first time a
        // recipient is asked for.
        if ("mms-sms".equals(authority) && !path.isEmpty() && "threadID".equals(path.get(0))) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id"});
            cursor.addRow(new Object[]{threadId(uri.getQueryParameter("recipient"))});
            return cursor;
        }
        if ("sms".equals(authority)) {
            Long id = idAt(path, path.size() - 1);
            // For id 5 and selection "read = 0" the clause is "_id = 5 AND (read = 0)".
            String where = id == null ? selection : and("_id = " + id, selection);
            return db.query("sms", projection, where, selectionArgs, null, null, sortOrder);
        }
        if ("mms".equals(authority)) {
            if (path.size() == 2 && "addr".equals(path.get(1))) {
                return db.query("addr", projection, and("msg_id = " + Long.parseLong(path.get(0)), selection), selectionArgs, null, null, sortOrder);
            }
            if (!path.isEmpty() && "part".equals(path.get(0))) {
                Long id = idAt(path, 1);
                return db.query("part", projection, id == null ? selection : and("_id = " + id, selection), selectionArgs, null, null, sortOrder);
            }
            Long id = idAt(path, 0);
            // Any other mms path reads pdu rows, with the id taken from the first segment if it is
            // numeric.
            return db.query("pdu", projection, id == null ? selection : and("_id = " + id, selection), selectionArgs, null, null, sortOrder);
        }
        // Any other authority returns null.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Only SMS rows can be inserted; other authorities return null.
        if (!"sms".equals(uri.getAuthority())) {
            return null;
        }
        // Copied so the defaults added below don't change the caller's values.
        ContentValues row = new ContentValues(values);
        List<String> path = uri.getPathSegments();
        if (!path.isEmpty() && !row.containsKey("type")) {
            row.put("type", boxType(path.get(0)));
        }
        if (!row.containsKey("thread_id") && row.containsKey("address")) {
            row.put("thread_id", threadId(row.getAsString("address")));
        }
        long id = db.insert("sms", null, row);
        return id < 0 ? null : ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Any authority other than sms writes to pdu, including mms-sms.
        String table = "sms".equals(uri.getAuthority()) ? "sms" : "pdu";
        Long id = idAt(uri.getPathSegments(), uri.getPathSegments().size() - 1);
        return db.update(table, values, id == null ? selection : and("_id = " + id, selection), selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String table = "sms".equals(uri.getAuthority()) ? "sms" : "pdu";
        Long id = idAt(uri.getPathSegments(), uri.getPathSegments().size() - 1);
        return db.delete(table, id == null ? selection : and("_id = " + id, selection), selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    private long threadId(String recipient) {
        try (Cursor cursor = db.query("threads", new String[]{"_id"}, "recipient = ?", new String[]{recipient}, null, null, null)) {
            if (cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        }
        ContentValues values = new ContentValues();
        values.put("recipient", recipient);
        return db.insert("threads", null, values);
    }

    private static int boxType(String box) {
        switch (box) {
            case "inbox":
                return Telephony.Sms.MESSAGE_TYPE_INBOX;
            case "sent":
                return Telephony.Sms.MESSAGE_TYPE_SENT;
            case "outbox":
                return Telephony.Sms.MESSAGE_TYPE_OUTBOX;
            default:
                return Telephony.Sms.MESSAGE_TYPE_ALL;
        }
    }

    /**
     * Returns null for an index out of range or a segment that is not a number, so callers treat
     * the path as having no id.
     */
    private static Long idAt(List<String> path, int index) {
        if (index < 0 || index >= path.size()) {
            return null;
        }
        try {
            return Long.parseLong(path.get(index));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String and(String condition, String selection) {
        // The parentheses keep an OR in the caller's selection inside the id condition: "a OR b"
        // becomes "_id = 5 AND (a OR b)".
        return selection == null || selection.isEmpty() ? condition : condition + " AND (" + selection + ")";
    }
}

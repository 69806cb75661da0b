package ai.pop.talk.callstate;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.pop.talk.ReadOnlyProvider;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.telephony.TelephonyManager;

import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBroadcastPendingResult;
import org.robolectric.shadows.ShadowBroadcastReceiver;

/**
 * The phone's calls for tests: the system's phone-state broadcasts a call sends (and the
 * outgoing-call broadcast with the dialled number), and the call log the phone writes when the call
 * ends (a provider under CallLog.AUTHORITY answering CallLog.Calls queries with SQLite).
 */
public final class PhoneCalls {
    private static CallLogProvider callLog;
    private static int nextId = 1;

    private PhoneCalls() {
    }

    /** Installs an empty call log for this test. */
    public static void install() {
        ProviderInfo info = new ProviderInfo();
        info.authority = CallLog.AUTHORITY;
        callLog = Robolectric.buildContentProvider(CallLogProvider.class).create(info).get();
    }

    /**
     * number rings and stops ringing unanswered; the phone logs a missed call. Returns once the app
     * has handled the call's end.
     */
    public static void missedCall(String number) {
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, number);
        log(number, CallLog.Calls.MISSED_TYPE, 0);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, number);
        awaitCallEndHandled();
    }

    /**
     * The user calls number and hangs up after durationSeconds (0: nobody answered). Returns once
     * the app has handled the call's end.
     */
    public static void outgoingCall(String number, long durationSeconds) {
        Intent dialled = new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number);
        broadcast(dialled);
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        log(number, CallLog.Calls.OUTGOING_TYPE, durationSeconds);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        awaitCallEndHandled();
    }

    /** CallStateReceiver finishes the broadcast of a call's end once it has read the call log. */
    private static void awaitCallEndHandled() {
        for (ShadowApplication.Wrapper registered : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (registered.getBroadcastReceiver() instanceof CallStateReceiver) {
                ShadowBroadcastReceiver receiver = shadowOf(registered.getBroadcastReceiver());
                assertTrue("the call's end is handled in the background", receiver.wentAsync());
                ShadowBroadcastPendingResult pending = Shadow.extract(receiver.getOriginalPendingResult());
                try {
                    pending.getFuture().get(10, TimeUnit.SECONDS);
                } catch (Exception e) {
                    throw new AssertionError("the call's end was not handled", e);
                }
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no CallStateReceiver registered");
    }

    private static void phoneState(String state, String number) {
        Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state);
        if (number != null) {
            intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
        }
        broadcast(intent);
    }

    private static void broadcast(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void log(String number, int type, long durationSeconds) {
        ContentValues values = new ContentValues();
        values.put(CallLog.Calls._ID, nextId++);
        values.put(CallLog.Calls.NUMBER, number);
        values.put(CallLog.Calls.TYPE, type);
        values.put(CallLog.Calls.DURATION, durationSeconds);
        values.put(CallLog.Calls.DATE, System.currentTimeMillis());
        callLog.db.insert("calls", null, values);
    }

    /** The call log: CallLog.Calls rows, queried with projection, selection and order applied. */
    public static class CallLogProvider extends ReadOnlyProvider {
        SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE calls(" + CallLog.Calls._ID + " INTEGER, " + CallLog.Calls.NUMBER + " TEXT, "
                    + CallLog.Calls.TYPE + " INTEGER, " + CallLog.Calls.DURATION + " INTEGER, "
                    + CallLog.Calls.DATE + " INTEGER)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return uri.equals(CallLog.Calls.CONTENT_URI)
                    ? db.query("calls", projection, selection, selectionArgs, null, null, sortOrder) : null;
        }

    }
}

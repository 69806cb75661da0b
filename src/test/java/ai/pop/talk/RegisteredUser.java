package ai.pop.talk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.pop.talk.app2.AppGlobals;
import ai.pop.talk.app2.PreferenceKeys;
import ai.pop.talk.database.PopDatabaseHelper;
import ai.pop.talk.model.Conversation;
import ai.pop.talk.model.Message;
import ai.pop.talk.model.Participant;
import ai.pop.talk.model.ServerEnv;
import ai.pop.talk.statemachine.receiver.ReceiverMessageState;
import ai.pop.talk.utils.TalkUtils;
import ai.pop.talk.utils.TimeFormatter;
import ai.pop.talk.utils.json.JsonUtils;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.appscope.prefs.AppContextHolder;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.robolectric.RuntimeEnvironment;

/**
 * The state the start screens leave behind for a user who has verified a number, registered and
 * passed the permission gate (VerificationActivity, RequestPermissionsActivity): the manifest's
 * permissions granted, the user id in the preference store and the registration flag and name in
 * "user_prefs". Plus the stored conversations, waits and screen reading the main-screen, contact
 * and group tests share.
 *
 * The app keeps process-wide objects (its database helper, conversation cache, contact caches and
 * MQTT client) for as long as the Robolectric sandbox lives, so these tests run in a sandbox of
 * their own ({@code @Config(instrumentedPackages = RegisteredUser.SANDBOX)}), always as ME; signIn
 * empties the stored conversations and messages and the contact caches, and each test uses
 * conversation ids and numbers of its own.
 */
public final class RegisteredUser {
    /** Names the sandbox of the main-screen tests (no such package exists). */
    public static final String SANDBOX = "ai.pop.talk.mainscreen";
    public static final String ME = "14155550170";

    private RegisteredUser() {
    }

    /** ME, signed in with nothing stored yet. */
    public static void signIn() throws PackageManager.NameNotFoundException {
        signIn(ME, "Me");
        // Under the helper's lock, as the app's own database calls open and close it.
        synchronized (PopDatabaseHelper.getInstance()) {
            android.database.sqlite.SQLiteDatabase db = PopDatabaseHelper.getInstance().getWritableDatabase();
            for (String table : new String[]{"attachments", "messages", "conversations"}) {
                db.delete(table, null, null);
            }
            db.close();
        }
        ai.pop.talk.utils.PhoneContactHelper.clearCaches();
        ai.pop.talk.utils.ContactsRepository.getInstance().getContacts().clear();
        ai.pop.talk.utils.RecentContactsSource.getInstance().clearDeviceRecents();
    }

    /**
     * A one-to-one conversation of ME and other, stored as the app stores one it learns of
     * (TalkUtils.updateLocalConversation, PopDatabaseHelper.saveConversation), with one text from
     * other per entry of texts, a minute apart from time on (yyyyMMdd'T'HHmmss.SSS'Z').
     */
    public static Conversation conversation(String id, String name, String other, String time, String... texts) {
        Conversation conversation = new Conversation(id, name, null, time, false,
                new ArrayList<>(Arrays.asList(new Participant(ME, 'o', ME), new Participant(other, 'o', ME))));
        PopDatabaseHelper.getInstance().saveConversation(TalkUtils.updateLocalConversation(conversation));
        Date start = TimeFormatter.parseTimeStamp(time);
        for (int i = 0; i < texts.length; i++) {
            String at = TimeFormatter.formatUtcTimestamp(new Date(start.getTime() + i * 60_000L));
            PopDatabaseHelper.getInstance().saveMessage(new Message(id + "-" + i, null, null, at, other, null,
                    ReceiverMessageState.DELIVERY_ACKNOWLEDGED.getValue(), id, null, null, null, 1, texts[i]));
        }
        return conversation;
    }

    public static void signIn(String userId, String name) throws PackageManager.NameNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(info.requestedPermissions);
        AppContextHolder.put(PreferenceKeys.userId, userId);
        AppGlobals.userId = userId;
        app.getSharedPreferences("user_prefs", 0).edit()
                .putBoolean("isUserRegistered", true).putString("user_name", name).commit();
    }

    /**
     * Runs the main looper, its clock keeping pace with real time (so delayed posts come due),
     * until the condition holds; fails after 20 s.
     */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /** The texts of the visible TextViews under view, in layout order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            out.add(((TextView) view).getText().toString().trim());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** The other user's phone publishes on the message server as the app does (MqttSender). */
    public static void otherDevice(String userId, String topic, Object json) throws MqttException {
        MqttClient device = new MqttClient("tcp://" + ServerEnv.getServerHost() + ":" + ServerEnv.MQTT_PORT,
                userId + "-test", new MemoryPersistence());
        device.connect();
        try {
            device.publish(topic, JsonUtils.getGson().toJson(json).getBytes(StandardCharsets.UTF_8), 1, false);
        } finally {
            device.disconnect();
            device.close();
        }
    }
}

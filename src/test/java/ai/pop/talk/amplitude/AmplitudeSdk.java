package ai.pop.talk.amplitude;

import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.HandlerThread;

import com.amplitude.api.Amplitude;
import com.amplitude.api.AmplitudeClient;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * What the served Amplitude SDK (com.amplitude:android-sdk) holds: the SDK stores each event and
 * identify in its database on its log thread and uploads them later to Amplitude's servers, which
 * can't be reached from this machine, so the tests put it offline and read its store (package-private
 * members, reached by reflection).
 */
public final class AmplitudeSdk {
    private AmplitudeSdk() {
    }

    /** Keeps the SDK from uploading; what the app logs stays in its store. */
    public static void offline() {
        Amplitude.getInstance().setOffline(true);
    }

    /** Forgets what the SDK has stored so far. */
    public static void clear() {
        drain();
        Object db = database();
        if (db != null) {
            invoke(db, "removeEvents", Long.MAX_VALUE);
            invoke(db, "removeIdentifys", Long.MAX_VALUE);
        }
    }

    /** The stored events (event_type, event_properties, user_id, ...), oldest first. */
    public static List<JSONObject> events() {
        return stored("getEvents");
    }

    /** The stored identifies: user properties under "user_properties" -> "$set". */
    public static List<JSONObject> identifies() {
        return stored("getIdentifys");
    }

    /** The newest stored event of this type, or null. */
    public static JSONObject event(String type) {
        JSONObject found = null;
        for (JSONObject event : events()) {
            if (type.equals(event.optString("event_type"))) {
                found = event;
            }
        }
        return found;
    }

    /** Waits (10 s at most) until an event of this type is stored, and returns it. */
    public static JSONObject awaitEvent(String type) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        JSONObject event;
        while ((event = event(type)) == null) {
            assertTrue("no " + type + " event in " + events(), System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
        return event;
    }

    /** Returns once the SDK's log thread has done everything handed to it so far. */
    public static void drain() {
        HandlerThread logThread = (HandlerThread) field(Amplitude.getInstance(), "logThread");
        CountDownLatch done = new CountDownLatch(1);
        new Handler(logThread.getLooper()).post(done::countDown);
        try {
            assertTrue("Amplitude's log thread is stuck", done.await(10, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static List<JSONObject> stored(String method) {
        drain();
        Object db = database();
        return db == null ? new ArrayList<>() : (List<JSONObject>) invoke(db, method, -1L, -1L);
    }

    /** The SDK's database; null until the client is initialised. */
    private static Object database() {
        return field(Amplitude.getInstance(), "dbHelper");
    }

    private static Object field(AmplitudeClient client, String name) {
        try {
            Field field = AmplitudeClient.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(client);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Object invoke(Object target, String name, long... args) {
        try {
            Class<?>[] types = new Class<?>[args.length];
            Object[] values = new Object[args.length];
            for (int i = 0; i < args.length; i++) {
                types[i] = long.class;
                values[i] = args[i];
            }
            Method method = target.getClass().getDeclaredMethod(name, types);
            method.setAccessible(true);
            return method.invoke(target, values);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}

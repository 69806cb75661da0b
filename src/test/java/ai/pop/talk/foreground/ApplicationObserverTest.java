/*
 * Drives HomeActivity through start, stop, and start again. ProcessLifecycleOwner turns these into
 * process foreground and background changes, and ApplicationObserver logs them as "App
 * Foreground"/"App Background". On the first foreground, the test also expects a connection to the
 * message server, a call-history request, and the upload of a phone log left waiting on disk. The
 * instrumented package is its own, so the process-wide lifecycle owner and message client start
 * fresh for this class.
 */
package ai.pop.talk.foreground;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.pop.talk.HomeActivity;
import ai.pop.talk.TestDevice;
import ai.pop.talk.amplitude.AmplitudeSdk;
import ai.pop.talk.amplitude.Insights;
import ai.pop.talk.app2.AppGlobals;
import ai.pop.talk.app2.PreferenceKeys;
import ai.pop.talk.utils.MediaStorage;

import android.arch.lifecycle.ProcessLifecycleOwnerInitializer;
import android.os.Looper;

import com.appscope.prefs.AppContextHolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import localbackend.LocalBackend;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The app going to the foreground and the background (issue 12, item 4), as ProcessLifecycleOwner
 * reports it to the ApplicationObserver PopApplication registers. A sandbox of its own: the
 * process-wide lifecycle owner and message-server client start fresh.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "ai.pop.talk.foregroundtest")
public class ApplicationObserverTest {

    @Test
    public void backgroundAndBackLogsBothAndReconnects() throws Exception {
        TestDevice.signIn();
        AppContextHolder.put(PreferenceKeys.acceptedTermsOfService, true);
        AmplitudeSdk.offline();
        Insights.getInstance().reset();
        AmplitudeSdk.clear();
        LocalBackend backend = LocalBackend.start();
        backend.reset();
        // A phone log left in the log directory must be sent when the app comes to the foreground;
        // its file is removed once sent.
        File waiting = new File(MediaStorage.getPhoneLogDir(), "1.json");
        Files.write(waiting.toPath(), "{\"type\":\"MISSED\",\"number\":\"14155550161\",\"date\":1}".getBytes(StandardCharsets.UTF_8));
        // Android starts the lifecycle owner with the process (the manifest's provider).
        Robolectric.buildContentProvider(ProcessLifecycleOwnerInitializer.class).create();

        // setup() takes the activity through create, start and resume, which brings the process to
        // the foreground.
        ActivityController<HomeActivity> screen = Robolectric.buildActivity(HomeActivity.class).setup();

        assertTrue(ApplicationObserver.ForegroundState2.isForeground());
        TestDevice.await("connected to the message server", () -> AppGlobals.getSpeechHandler().isReadyToPublish());
        TestDevice.await("call history synced", () -> requested(backend, "GET /conversation/statushistory/" + TestDevice.ME));
        // The file disappearing is the sign that the upload finished; the backend must have kept
        // its "MISSED" type.
        TestDevice.await("waiting phone log sent", () -> !waiting.exists());
        assertEquals("MISSED", backend.phoneActivityLogs().get(0).getAsJsonObject().get("type").getAsString());

        screen.pause().stop();
        // ProcessLifecycleOwner reports the stop only after a short delay, so the main looper is
        // run 1 s ahead before background is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(ApplicationObserver.ForegroundState2.isBackground());
        // Starting again is reported at once, without the delay a stop has.
        screen.start().resume();
        assertTrue(ApplicationObserver.ForegroundState2.isForeground());

        // Each change is logged exactly once, in order; other events are filtered out by
        // lifecycleEvents.
        assertEquals(List.of("App Foreground", "App Background", "App Foreground"), lifecycleEvents());
        // The connection is still usable after the round trip through the background.
        assertTrue(AppGlobals.getSpeechHandler().isReadyToPublish());
    }

    private static boolean requested(LocalBackend backend, String prefix) {
        for (String request : backend.requests()) {
            // Matches by prefix, because a request line may carry more after the path.
            if (request.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    private static List<String> lifecycleEvents() {
        List<String> names = new ArrayList<>();
        for (JSONObject event : AmplitudeSdk.events()) {
            String name = event.optString("event_type");
            // Keeps only the app-lifecycle events, in the order the SDK recorded them.
            if (name.startsWith("App ")) {
                names.add(name);
            }
        }
        return names;
    }
}

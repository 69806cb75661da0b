package ai.pop.talk.app;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Instrumentation;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.robolectric.TestLifecycleApplication;

/**
 * The app as each test starts it (Robolectric uses a "Test" + application class of the same package
 * in place of the manifest's one): PopApplication itself, in a fresh process as on a device. The
 * support library's LocalBroadcastManager is a static singleton, and Robolectric keeps static state
 * between the tests of one sandbox, so without this the receivers of earlier tests' screens (a
 * conversation list refreshing from the database, say) would still hear this test's broadcasts.
 * For the same reason the screens a test leaves open are closed when it ends, as a user leaving
 * them would: a conversation screen left alive still hears the next test's recordings (the app's
 * static VoiceRecordingSession.recordingStates) and would take over sending them.
 * Android names the app's process after its package; Robolectric's parse of a manifest whose
 * application has meta-data leaves that name out, and WorkManager would then take this for a
 * secondary process and run no work, so the name is given here.
 */
public class TestPopApplication extends PopApplication implements TestLifecycleApplication {

    /** The activities created in this test and not destroyed yet, oldest first. */
    private final List<Activity> open = new ArrayList<>();
    private final Set<Activity> started = new HashSet<>();
    private final Set<Activity> resumed = new HashSet<>();

    @Override
    public void onCreate() {
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        if (getApplicationInfo().processName == null) {
            getApplicationInfo().processName = getPackageName();
        }
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                open.add(activity);
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                open.remove(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
                started.add(activity);
            }

            @Override
            public void onActivityResumed(Activity activity) {
                resumed.add(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
                resumed.remove(activity);
            }

            @Override
            public void onActivityStopped(Activity activity) {
                started.remove(activity);
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }
        });
        super.onCreate();
    }

    @Override
    public void beforeTest(Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }

    /** Closes the screens still open, newest first. */
    @Override
    public void afterTest(Method method) {
        Instrumentation instrumentation = ActivityThread.currentActivityThread().getInstrumentation();
        for (int i = open.size() - 1; i >= 0; i--) {
            Activity activity = open.get(i);
            if (resumed.contains(activity)) {
                instrumentation.callActivityOnPause(activity);
            }
            if (started.contains(activity)) {
                instrumentation.callActivityOnStop(activity);
            }
            instrumentation.callActivityOnDestroy(activity);
        }
    }
}

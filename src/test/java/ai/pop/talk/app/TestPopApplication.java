package ai.pop.talk.app;

import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;

/**
 * The app as each test starts it (Robolectric uses a "Test" + application class of the same package
 * in place of the manifest's one): PopApplication itself, in a fresh process as on a device. The
 * support library's LocalBroadcastManager is a static singleton, and Robolectric keeps static state
 * between the tests of one sandbox, so without this the receivers of earlier tests' screens (a
 * conversation list refreshing from the database, say) would still hear this test's broadcasts.
 * Android names the app's process after its package; Robolectric's parse of a manifest whose
 * application has meta-data leaves that name out, and WorkManager would then take this for a
 * secondary process and run no work, so the name is given here.
 */
public class TestPopApplication extends PopApplication {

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
        super.onCreate();
    }
}

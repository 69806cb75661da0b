/*
 * Checks that a refreshed push token reaches the local backend through
 * AppFirebaseInstanceIDService. setUp signs in a registered user whose saved token, "old-token",
 * differs from the current one, with the terms accepted and the version marker equal to
 * AppGlobals.mode. refreshToken starts the service the way a token event does and waits until the
 * service stops itself. await polls until a condition holds. The second test runs three refreshes
 * and expects exactly one POST /user.
 */
package ai.pop.talk.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.pop.talk.app2.AppGlobals;
import ai.pop.talk.app2.PreferenceKeys;
import ai.pop.talk.utils.UserUtils;

import android.content.Intent;
import android.content.SharedPreferences;

import com.appscope.prefs.AppContextHolder;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonObject;

import java.util.function.BooleanSupplier;

import localbackend.LocalBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** A new push token reaches the server (J10). */
@RunWith(RobolectricTestRunner.class)
public class AppFirebaseInstanceIDServiceTest {
    private static final String USER_ID = "16502530000";

    private LocalBackend backend;
    private SharedPreferences userPrefs;

    @Before
    public void setUp() {
        backend = LocalBackend.start();
        backend.reset();
        AppContextHolder.put(PreferenceKeys.userId, USER_ID);
        AppContextHolder.put(PreferenceKeys.acceptedTermsOfService, true);
        // The stored version equals the current one, so only the token counts as a change until a
        // test lowers it.
        AppContextHolder.put(PreferenceKeys.appVersionCodeLastValue, AppGlobals.mode);
        userPrefs = UserUtils.getUserPrefs(RuntimeEnvironment.getApplication());
        // The saved token differs from the current one, so a refresh sees a new token.
        userPrefs.edit().putBoolean("isUserRegistered", true).putString("user_name", "Ada")
                .putString("saved_fcm_id", "old-token").commit();
    }

    @After
    public void tearDown() {
        backend.reset();
    }

    @Test
    public void newTokenIsSentToTheServer() throws Exception {
        String token = FirebaseInstanceId.getInstance().getToken();
        refreshToken();
        // The saved token is replaced only once the service has handled the new one, so the test
        // waits for it before reading the backend.
        await(() -> token.equals(userPrefs.getString("saved_fcm_id", null)));
        JsonObject stored = backend.user(USER_ID);
        // The backend keeps the push token in the user's udid field.
        assertEquals(token, stored.get("udid").getAsString());
        assertEquals("Ada", stored.get("name").getAsString());
    }

    /**
     * The user is sent again only when the token or the app version changed, and only once the
     * terms were accepted.
     */
    @Test
    public void userIsSentOnlyWhenTokenOrAppVersionChanged() throws Exception {
        String token = FirebaseInstanceId.getInstance().getToken();
        // Refresh 1: the saved token equals the current one and the version is unchanged, so
        // nothing is sent.
        userPrefs.edit().putString("saved_fcm_id", token).commit();
        refreshToken();
        // Refresh 2: the token differs, but the terms are not accepted, so nothing is sent.
        AppContextHolder.put(PreferenceKeys.acceptedTermsOfService, false);
        userPrefs.edit().putString("saved_fcm_id", "old-token").commit();
        refreshToken();

        AppContextHolder.put(PreferenceKeys.acceptedTermsOfService, true);
        userPrefs.edit().putString("saved_fcm_id", token).commit();
        // Refresh 3: the token matches, but the stored version is one below the current one, so
        // the user is sent and the version marker is brought up to AppGlobals.mode.
        AppContextHolder.put(PreferenceKeys.appVersionCodeLastValue, AppGlobals.mode - 1);
        refreshToken();
        await(() -> AppContextHolder.get(PreferenceKeys.appVersionCodeLastValue) == AppGlobals.mode);

        // Across the three refreshes, only the third may have posted.
        assertEquals(1, backend.requests().stream().filter("POST /user"::equals).count());
        assertEquals(token, backend.user(USER_ID).get("udid").getAsString());
    }

    /** Android announces a new token by starting the service; it stops itself when done. */
    private static void refreshToken() throws InterruptedException {
        // The intent action is the one a token event starts the service with. startCommand passes
        // flags 0 and start id 1.
        ServiceController<AppFirebaseInstanceIDService> service = Robolectric.buildService(
                AppFirebaseInstanceIDService.class, new Intent("com.google.firebase.INSTANCE_ID_EVENT"))
                .create().startCommand(0, 1);
        // The service does its work off the calling thread and calls stopSelf when done, so the
        // test waits before destroying it.
        await(() -> shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms and fails with "timed out" once 10 seconds have passed.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }
}

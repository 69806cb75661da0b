/*
 * Drives RegisterActivity against LocalBackend in two clicks: the first with an empty name, the
 * second with a name while the backend fails POST /user with 500. setUp starts and resets the
 * backend and stores a user id. tearDown resets it again so the forced failure does not carry
 * over.
 */
package ai.pop.talk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ai.pop.talk.app2.PreferenceKeys;
import ai.pop.talk.utils.UserUtils;

import android.widget.EditText;

import com.appscope.prefs.AppContextHolder;

import localbackend.LocalBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The error paths of the last onboarding step (the way through is in VerificationActivityTest). */
@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {
    private LocalBackend backend;

    @Before
    public void setUp() {
        backend = LocalBackend.start();
        backend.reset();
        AppContextHolder.put(PreferenceKeys.userId, "16502530000");
    }

    @After
    public void tearDown() {
        backend.reset();
    }

    /**
     * Nothing is registered without a name or when the server refuses; the user stays on the
     * screen and can try again.
     */
    @Test
    public void registrationNeedsNameAndServer() throws Exception {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        EditText name = register.findViewById(R.id.register_name);

        register.findViewById(R.id.register_button).performClick();
        // An empty name puts the hint text on the field as its error. The backend's request log
        // then shows that nothing was sent.
        assertEquals(register.getString(R.string.register_name_hint), name.getError().toString());

        assertFalse(backend.requests().contains("POST /user"));

        name.setText("Ada");
        // From here on the backend answers POST /user with 500, so the request is sent and logged
        // but refused.
        backend.failRequests("POST", "/user", 500);
        register.findViewById(R.id.register_button).performClick();
        // The toast only appears after the server answers, so the looper is run until one is shown
        // before the log is checked.
        TestDevice.await("a toast", () -> ShadowToast.shownToastCount() >= 1);
        assertTrue(backend.requests().contains("POST /user"));

        assertEquals(register.getString(R.string.register_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(UserUtils.isUserRegistered());
        assertFalse(register.isFinishing());
    }
}

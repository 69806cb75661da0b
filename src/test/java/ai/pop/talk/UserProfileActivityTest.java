/*
 * Tests the user's own profile screen under Robolectric with a signed-in user: each test builds
 * UserProfileActivity, finds its first EditText by walking the view tree, types a name and fires
 * the Done editor action, then checks the local backend and the locally stored name. The first
 * test listens on profileUpdates to know when the save has finished. The second test checks that a
 * blank name and the unchanged name both leave no "POST /user" request.
 */
package ai.pop.talk;

import static ai.pop.talk.RegisteredUser.waitFor;
import static org.junit.Assert.assertEquals;

import ai.pop.talk.utils.UserUtils;

import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

import localbackend.LocalBackend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The user's own profile, opened from the main screen: a new display name goes to the server and
 * is announced to the list (profileUpdates).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi", instrumentedPackages = RegisteredUser.SANDBOX)
public class UserProfileActivityTest {

    @Before
    public void setUp() throws Exception {
        // Each test starts signed in; the name field is then expected to show "Me", as the first
        // test asserts before editing.
        RegisteredUser.signIn();
    }

    @Test
    public void newNameIsSavedOnTheServerAndAnnounced() throws Exception {
        LocalBackend backend = LocalBackend.start();
        List<Boolean> updates = new ArrayList<>();
        // Subscribed before the activity is built so no announcement during the save is missed;
        // disposed in finally so the listener does not outlive the test even when an assertion
        // fails.
        Disposable subscription = UserProfileActivity.profileUpdates.subscribe(updates::add);
        try {
            UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class).setup().visible().get();
            EditText name = findEditText(profile.getWindow().getDecorView());
            assertEquals("Me", name.getText().toString());

            name.setText("Maria");
            name.onEditorAction(EditorInfo.IME_ACTION_DONE);

            // Any emission counts, whatever its value; the server and local name are only read
            // after it, since the save does not finish on the test thread.
            waitFor("the announcement", () -> !updates.isEmpty());
            assertEquals("Maria", backend.user(RegisteredUser.ME).get("name").getAsString());
            assertEquals("Maria", UserUtils.getUserName());
        } finally {
            subscription.dispose();
        }
    }

    /**
     * Depth-first search in child order that returns the first EditText found, or null when the
     * tree has none; the tests take that first field to be the name.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void emptyOrUnchangedNameIsNotSent() throws Exception {
        LocalBackend backend = LocalBackend.start();
        // Reset so the request count below sees only this test's requests.
        backend.reset();
        UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class).setup().visible().get();
        EditText name = findEditText(profile.getWindow().getDecorView());

        name.setText("  ");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        name.setText("Me");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitFor("the screen", () -> true);

        // Zero "POST /user" requests means neither the blank "  " nor the unchanged "Me" was sent.
        assertEquals(0, backend.requests().stream().filter(r -> r.startsWith("POST /user")).count());
        assertEquals("Me", UserUtils.getUserName());
    }
}

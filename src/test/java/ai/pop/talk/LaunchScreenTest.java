/*
 * Starts the launcher activity named by the manifest and checks the intro's rotating title and
 * description switchers, a tab tap and the proceed button. Every test goes through launch, which
 * asserts that the app is a PopApplication and the launcher is LaunchScreen, and keeps the
 * controller so tearDown can destroy it. waitForRotation sleeps in real time because the rotation
 * is driven by a real timer thread.
 */
package ai.pop.talk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.pop.talk.app.PopApplication;
import ai.pop.talk.app2.PreferenceKeys;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.appscope.prefs.AppContextHolder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;

/** The app's start: the manifest's launcher activity (the intro) under the manifest's Application class. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealViewAnimator.class)
public class LaunchScreenTest {
    /**
     * Stays null until launch runs, so tearDown skips destroy for a test that failed before
     * launching.
     */
    private ActivityController<LaunchScreen> controller;

    @After
    public void tearDown() {
        if (controller != null) {
            controller.destroy(); // stops the rotation timer
        }
    }

    private LaunchScreen launch() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof PopApplication);
        // getLaunchIntentForPackage resolves the manifest's MAIN/LAUNCHER entry. The next line
        // fails if another activity is made the launcher.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(LaunchScreen.class.getName(), intent.getComponent().getClassName());
        // The package manager's intent is passed on, so the activity receives what Android would
        // give it at launch.
        controller = Robolectric.buildActivity(LaunchScreen.class, intent).setup().visible();
        return controller.get();
    }

    private static String title(LaunchScreen screen) {
        // The title switcher carries the id description, and the description text sits under
        // description_second_part_text.
        return shown(screen.findViewById(R.id.description));
    }

    private static String description(LaunchScreen screen) {
        return shown(screen.findViewById(R.id.description_second_part_text));
    }

    private static String shown(TextSwitcher switcher) {
        // Reads the child the switcher currently displays, not the next one that setText would
        // fill.
        return ((TextView) switcher.getCurrentView()).getText().toString();
    }

    private static String[] array(int id) {
        return RuntimeEnvironment.getApplication().getResources().getStringArray(id);
    }

    /** Lets the 5 s rotation timer (a real thread) tick, then runs what it posted to the UI thread. */
    private static void waitForRotation() {
        try {
            // 5600 ms leaves a 600 ms margin over the 5 s period, enough for one tick but not a
            // second one at 10 s.
            Thread.sleep(5600);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startsAtTheLauncherAndShowsTheFirstTitle() {
        LaunchScreen screen = launch();
        // Index 0 of each array is what shows before any tick; four entries of each match the four
        // tabs checked in the tap test.
        assertEquals(4, array(R.array.LaunchScreenTitles).length);
        assertEquals(4, array(R.array.LaunchScreenDescriptions).length);
        assertEquals(array(R.array.LaunchScreenTitles)[0], title(screen));
        assertEquals(array(R.array.LaunchScreenDescriptions)[0], description(screen));
        String terms = ((TextView) screen.findViewById(R.id.txtTerms)).getText().toString();
        assertTrue(terms, terms.contains("Terms of Service"));
    }

    @Test
    public void theTabsRotateByThemselves() {
        LaunchScreen screen = launch();
        waitForRotation();
        assertEquals(array(R.array.LaunchScreenTitles)[1], title(screen));
        assertEquals(array(R.array.LaunchScreenDescriptions)[1], description(screen));
    }

    @Test
    public void aTabTapShowsItsTextsAndStopsTheRotation() {
        LaunchScreen screen = launch();
        ViewGroup tabs = screen.findViewById(R.id.tablayout);
        assertEquals(4, tabs.getChildCount());
        // Tapping the third tab (index 2) shows entry 2 at once. Waiting a full period afterwards
        // then shows that the rotation no longer moves on to index 3.
        tabs.getChildAt(2).performClick();
        assertEquals(array(R.array.LaunchScreenTitles)[2], title(screen));
        assertEquals(array(R.array.LaunchScreenDescriptions)[2], description(screen));
        waitForRotation();
        assertEquals(array(R.array.LaunchScreenTitles)[2], title(screen));
    }

    @Test
    public void proceedOpensVerificationAndAcceptsTheTerms() {
        LaunchScreen screen = launch();
        // Passes when the flag is null or FALSE, so a fresh store counts as terms not yet
        // accepted.
        assertTrue(!Boolean.TRUE.equals(AppContextHolder.get(PreferenceKeys.acceptedTermsOfService)));
        screen.findViewById(R.id.proceed).performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(VerificationActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Boolean.TRUE, AppContextHolder.get(PreferenceKeys.acceptedTermsOfService));
        // Shows that the intro finishes itself after starting verification.
        assertTrue(screen.isFinishing());
    }
}

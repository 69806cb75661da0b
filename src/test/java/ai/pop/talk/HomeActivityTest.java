/*
 * Checks the main screen's action bar for a signed-in user. Each test starts MainActivity and uses
 * RegisteredUser.waitFor to run the main looper until the contact list view exists and then until
 * the search menu item exists. Only after both waits does it read the menu items or the action
 * bar's display options.
 */
package ai.pop.talk;

import static ai.pop.talk.RegisteredUser.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/**
 * The main screen's menu, built by HomeActivity from the list's UiState.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi", instrumentedPackages = RegisteredUser.SANDBOX)
public class HomeActivityTest {

    @Before
    public void setUp() throws Exception {
        // This grants the manifest's permissions and stores ME's id and registration flag. It also
        // empties the stored conversations, messages and contact caches, so each test starts from
        // the same state in the shared sandbox.
        RegisteredUser.signIn();
    }

    @Test
    public void menuOfTheListOffersSettingsAndSearch() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        waitFor("the list", () -> main.findViewById(R.id.rvContacts) != null);
        ShadowActivity shadow = shadowOf(main);

        // The menu HomeActivity built into the (hidden) action bar.
        Toolbar actionBar = main.findViewById(android.support.v7.appcompat.R.id.action_bar);
        // findItem returns null while the menu is not yet filled, so the test waits for the search
        // item instead of reading the menu as soon as the list exists.
        waitFor("the menu", () -> actionBar.getMenu().findItem(R.id.menu_search) != null);
        Menu menu = actionBar.getMenu();
        assertTrue(menu.findItem(R.id.menu_settings).isVisible());
        assertTrue(menu.findItem(R.id.menu_search).isVisible());
        assertFalse(menu.findItem(R.id.menu_history).isVisible());

        // Each click queues one started intent, and getNextStartedActivity takes them off in
        // order. That is why the search intent is read before settings is clicked.
        shadow.clickMenuItem(R.id.menu_search);
        assertEquals(SearchActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        shadow.clickMenuItem(R.id.menu_settings);
        assertEquals(UserProfileActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void listAsksForTheLogoAndTheActionBarShowsIt() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        waitFor("the list", () -> main.findViewById(R.id.rvContacts) != null);
        Toolbar actionBar = main.findViewById(android.support.v7.appcompat.R.id.action_bar);
        waitFor("the menu", () -> actionBar.getMenu().findItem(R.id.menu_search) != null);

        // The list's UiState has LogoShown, so the home/logo area is enabled.
        int options = main.getSupportActionBar().getDisplayOptions();
        // Masking with DISPLAY_SHOW_HOME isolates that one flag. On failure, the binary string in
        // the message shows every bit that was set.
        assertTrue("display options " + Integer.toBinaryString(options), (options & ActionBar.DISPLAY_SHOW_HOME) != 0);
    }
}

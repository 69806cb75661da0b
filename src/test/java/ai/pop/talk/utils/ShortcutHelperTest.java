/*
 * Checks that opening the main screen turns the newest conversations into the app's dynamic
 * launcher shortcuts, each one opening its conversation. Each test signs in, puts contacts in the
 * device address book and stores conversations with set timestamps, then builds MainActivity. It
 * then polls the system ShortcutManager with waitFor until shortcuts exist, and reads their
 * labels, ranks and intents.
 */
package ai.pop.talk.utils;

import static ai.pop.talk.RegisteredUser.waitFor;
import static org.junit.Assert.assertEquals;

import ai.pop.talk.ConversationDetailsActivity;
import ai.pop.talk.DeviceContacts;
import ai.pop.talk.MainActivity;
import ai.pop.talk.RegisteredUser;

import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Launcher shortcuts (issue 11, item 5): when the main screen loads the conversations, the four
 * newest become the app's dynamic shortcuts, each opening its conversation.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi", instrumentedPackages = RegisteredUser.SANDBOX)
public class ShortcutHelperTest {

    /**
     * Five conversations are stored but only four shortcuts are expected, so the oldest must be
     * left out.
     */
    @Test
    public void shortcutsAppearForTheLatestConversations() throws Exception {
        RegisteredUser.signIn();
        DeviceContacts.install().add("Ann Lee", "+1 415-555-1301").add("Bob Stone", "+1 415-555-1302")
                .add("Cy Young", "+1 415-555-1303").add("Di Ross", "+1 415-555-1304").add("Ed Park", "+1 415-555-1305");
        // The timestamps fall on one day at 10:00, 11:00, 09:00, 12:00 and 08:00. Newest first,
        // that gives short-di (12:00), short-bob (11:00), short-ann (10:00) and short-cy (09:00),
        // and short-ed (08:00) is dropped.
        RegisteredUser.conversation("short-ann", "Ann Lee", "14155551301", "20240102T100000.000Z", "a");
        RegisteredUser.conversation("short-bob", "Bob Stone", "14155551302", "20240102T110000.000Z", "b");
        RegisteredUser.conversation("short-cy", "Cy Young", "14155551303", "20240102T090000.000Z", "c");
        RegisteredUser.conversation("short-di", "Di Ross", "14155551304", "20240102T120000.000Z", "d");
        RegisteredUser.conversation("short-ed", "Ed Park", "14155551305", "20240102T080000.000Z", "e");
        // Taken before the activity starts, so the same manager is polled for the shortcuts it
        // publishes.
        ShortcutManager shortcuts = RuntimeEnvironment.getApplication().getSystemService(ShortcutManager.class);

        Robolectric.buildActivity(MainActivity.class).setup().visible();

        // Polled rather than read right after setup, and stops as soon as any shortcut exists.
        waitFor("the shortcuts", () -> !shortcuts.getDynamicShortcuts().isEmpty());
        List<ShortcutInfo> made = new ArrayList<>(shortcuts.getDynamicShortcuts());
        // Sorting by rank makes the check independent of the order the manager returns them in;
        // rank 0 should be the newest conversation.
        made.sort((a, b) -> Integer.compare(a.getRank(), b.getRank()));
        List<String> labels = new ArrayList<>();
        for (ShortcutInfo shortcut : made) {
            labels.add(shortcut.getShortLabel().toString());
        }
        // This is the newest-first order traced from the timestamps above, shown by each contact's
        // display name.
        assertEquals(Arrays.asList("Di Ross", "Bob Stone", "Ann Lee", "Cy Young"), labels);
        // The first shortcut after sorting is the 12:00 conversation, so its intent must target
        // that conversation.
        Intent opens = made.get(0).getIntent();
        assertEquals(ConversationDetailsActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals("short-di", opens.getStringExtra("conversationId"));
        // The extra marks where the conversation was opened from.
        assertEquals("ShortCut", opens.getStringExtra("insightsContext"));
    }

    /** Two people of the same name: each conversation keeps its own shortcut. */
    @Test
    public void conversationsWithTheSameNameGetAShortcutEach() throws Exception {
        // Both contacts share one display name, so their shortcut labels would be equal; the test
        // tells them apart by the conversationId each shortcut opens.
        RegisteredUser.signIn();
        DeviceContacts.install().add("Ann Lee", "+1 415-555-1301").add("Ann Lee", "+1 415-555-1306");
        RegisteredUser.conversation("short-ann", "Ann Lee", "14155551301", "20240102T100000.000Z", "a");
        RegisteredUser.conversation("short-ann-2", "Ann Lee", "14155551306", "20240102T110000.000Z", "b");
        ShortcutManager shortcuts = RuntimeEnvironment.getApplication().getSystemService(ShortcutManager.class);

        Robolectric.buildActivity(MainActivity.class).setup().visible();

        waitFor("the shortcuts", () -> !shortcuts.getDynamicShortcuts().isEmpty());
        List<String> opened = new ArrayList<>();
        for (ShortcutInfo shortcut : shortcuts.getDynamicShortcuts()) {
            opened.add(shortcut.getIntent().getStringExtra("conversationId"));
        }
        // Natural string order, so the check does not depend on the order of the shortcuts.
        opened.sort(null);
        assertEquals(Arrays.asList("short-ann", "short-ann-2"), opened);
    }
}

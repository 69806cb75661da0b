/*
 * Tests that open a preference panel the way a user does it. openFromProfile builds the profile
 * activity, clicks the view showing the entry's title, checks that the started intent names the
 * expected panel, and builds that panel from the intent. Each test first seeds the stored
 * preference through AppContextHolder, then reads the SwitchPreference from the panel's
 * PreferenceFragment and checks that it starts from the stored value. It then taps the switch's
 * list row and checks both the switch and the stored value. The main looper is idled after opening
 * and after each tap, so posted work has run before the assertions.
 */
package ai.pop.talk.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.pop.talk.R;
import ai.pop.talk.UserProfileActivity;
import ai.pop.talk.app2.PreferenceKeys;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.appscope.prefs.AppContextHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The settings panels (issue 12, item 6), opened from the profile screen's entries: a switch
 * writes the preference the app reads, and a panel starts from the stored value.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void widgetSwitchTurnsVoiceMessagesOn() {
        // Seeded before the panel is built, so the unchecked state asserted below has to come from
        // the store.
        AppContextHolder.put(PreferenceKeys.widgetVoiceMessages, false);
        Activity panel = openFromProfile(R.string.pref_widget_category, WidgetPreferencesActivity.class);
        // Looked up by preference key; the cast throws ClassCastException if that key is bound to
        // a preference that is not a switch.
        SwitchPreference voiceMessages = (SwitchPreference) fragment(panel).findPreference("voiceMessagesKey");
        assertFalse(voiceMessages.isChecked());

        // The switch is toggled through the list's item-click path rather than by calling
        // setChecked, so the wiring that writes the store is exercised too.
        tapRow(panel, 1);

        assertTrue(voiceMessages.isChecked());
        // Read back from AppContextHolder, which proves the tap changed the stored preference and
        // not only the view.
        assertTrue(AppContextHolder.get(PreferenceKeys.widgetVoiceMessages));
    }

    /** The notifications panel shows the stored smart-response value, and switching it off stores false. */
    @Test
    public void notificationsSwitchStartsFromStoredValueAndTurnsSmartResponseOff() {
        // Seeded true, the reverse of the first test, so a panel that ignored the store and
        // started unchecked would fail the next assertion.
        AppContextHolder.put(PreferenceKeys.smartResponse, true);
        Activity panel = openFromProfile(R.string.pref_notifications_category, NotificationsPreferencesActivity.class);
        SwitchPreference smartResponse = (SwitchPreference) fragment(panel).findPreference("smartResponseKey");
        assertTrue(smartResponse.isChecked());

        tapRow(panel, 1);

        assertFalse(smartResponse.isChecked());
        assertFalse(AppContextHolder.get(PreferenceKeys.smartResponse));
    }

    /**
     * If no view shows the entry's title, findText returns null and the click fails with a
     * NullPointerException; a click that starts some other activity fails the assertEquals.
     */
    private static Activity openFromProfile(int entryTitle, Class<? extends Activity> panel) {
        Application app = RuntimeEnvironment.getApplication();
        Activity profile = Robolectric.buildActivity(UserProfileActivity.class).setup().get();
        View entry = findText(profile.getWindow().getDecorView(), app.getString(entryTitle));
        entry.performClick();
        // Robolectric records the intent instead of launching it, so the panel is built from this
        // intent below, extras included.
        Intent started = shadowOf(profile).getNextStartedActivity();
        assertEquals(panel.getName(), started.getComponent().getClassName());
        Activity opened = Robolectric.buildActivity(panel, started).setup().get();
        // Runs work posted during setup before the caller looks up the panel's fragment.
        shadowOf(Looper.getMainLooper()).idle();
        return opened;
    }

    private static PreferenceFragment fragment(Activity panel) {
        // Expects the panel to have added its PreferenceFragment in the content container; returns
        // null if nothing is there.
        return (PreferenceFragment) panel.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** A tap on a row of the panel's list (row 0 is the category title). */
    private static void tapRow(Activity panel, int position) {
        ListView list = fragment(panel).getView().findViewById(android.R.id.list);
        // With a null convertView the adapter builds a fresh row; it is only handed to
        // performItemClick, which passes it to the item-click listener.
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, list.getAdapter().getItemId(position));
        // Lets any work the click posted finish before the test reads the switch and the store.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search in child order that returns the first match or null. contentEquals
     * compares any CharSequence, so styled text matches as well.
     */
    private static View findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}

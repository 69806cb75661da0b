/*
 * Walks the onboarding permission screen through a denial, a retry, a permanent denial and a grant
 * made on the settings page, under Robolectric. answerSystemDialog plays the system's permission
 * dialog: it takes the request the activity started for a result and answers it the way the
 * platform does, through an activity result carrying names and results extras. Grants are set on
 * the shadow application. The rationale flag decides whether Retry asks the system again or opens
 * the app's settings page. Results are also checked in the stored preferences.
 */
package ai.pop.talk.permissions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.pop.talk.R;
import ai.pop.talk.app2.PreferenceKeys;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.appscope.prefs.AppContextHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** The permission gate of onboarding (issue 4). */
@RunWith(RobolectricTestRunner.class)
public class RequestPermissionsActivityTest {
    /**
     * The permissions the screen requests, in the exact order the request must list them.
     */
    private static final String[] ASKED = {
            Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_CONTACTS,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Extras the platform's permission request uses for the permission names and their grant
     * results.
     */
    private static final String EXTRA_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private static final String EXTRA_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";
    /**
     * Short names for the result arrays; each position answers the permission at the same position
     * in ASKED.
     */
    private static final int G = PackageManager.PERMISSION_GRANTED;
    private static final int D = PackageManager.PERMISSION_DENIED;

    /**
     * Denied permissions: the missing groups are listed with Retry. Retry asks the system again
     * while it still may; once denied for good, Retry opens the app's settings page, and coming
     * back with everything granted passes the gate.
     */
    @Test
    public void deniedPermissionsShowTheMissingGroupsWithRetry() {
        Application app = RuntimeEnvironment.getApplication();
        // Only the microphone is granted before the screen starts.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ActivityController<RequestPermissionsActivity> controller = Robolectric.buildActivity(RequestPermissionsActivity.class).setup();
        RequestPermissionsActivity gate = controller.get();
        // The screen stays hidden while the system dialog is pending.
        assertEquals(View.GONE, gate.findViewById(R.id.request_perimssions_screen).getVisibility());

        // Microphone granted, the other four denied.
        answerSystemDialog(gate, G, D, D, D, D);
        assertEquals(View.VISIBLE, gate.findViewById(R.id.request_perimssions_screen).getVisibility());
        ListView missing = gate.findViewById(R.id.permission_request_list_view);
        // The four denials fall into two groups: contacts and phone state in one row, the two
        // storage permissions in the other.
        assertEquals(2, missing.getAdapter().getCount());
        assertEquals(app.getString(R.string.permissions_request_item_name_phone_and_contacts), rowName(missing, 0));
        assertEquals(app.getString(R.string.permissions_request_item_name_storage), rowName(missing, 1));
        assertEquals(app.getString(R.string.permissions_request_retry),
                ((TextView) gate.findViewById(R.id.permissions_request_button)).getText().toString());
        // Each group's outcome is also stored as a preference: microphone allowed, phone not.
        assertTrue(AppContextHolder.get(PreferenceKeys.permissionAllowedMicrophone));
        assertFalse(AppContextHolder.get(PreferenceKeys.permissionAllowedPhone));
        assertFalse(gate.isFinishing());

        // Retry while the system still shows its dialog: asked again, and denied again.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS, true);
        // With the rationale flag set, Retry requests the permissions again.
        gate.findViewById(R.id.permissions_request_button).performClick();
        // Cleared before answering, so this second denial counts as denied for good.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS, false);
        answerSystemDialog(gate, G, D, D, D, D);

        // Denied for good: Retry opens the settings page, where the user grants the rest.
        gate.findViewById(R.id.permissions_request_button).performClick();
        // The settings intent points at this package's details page through a package: URI.
        Intent settings = shadowOf(gate).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        shadowOf(app).grantPermissions(ASKED);
        // Pausing and resuming stands for coming back from settings; with every permission
        // granted, the screen must finish with RESULT_OK.
        controller.pause().resume();

        assertTrue(gate.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(gate).getResultCode());
        assertTrue(AppContextHolder.get(PreferenceKeys.permissionsAllGranted));
    }

    /** The system's permission dialog answers through the activity's result, as on Android. */
    private static void answerSystemDialog(Activity gate, int... results) {
        // Takes the request the activity last started for a result and checks it asked for exactly
        // ASKED, in order.
        ShadowActivity.IntentForResult dialog = shadowOf(gate).getNextStartedActivityForResult();
        String[] names = dialog.intent.getStringArrayExtra(EXTRA_NAMES);
        assertArrayEquals(ASKED, names);
        Intent answer = new Intent().putExtra(EXTRA_NAMES, names).putExtra(EXTRA_RESULTS, results);
        // Delivered as RESULT_OK, with the answers carried in the extras.
        shadowOf(gate).receiveResult(dialog.intent, Activity.RESULT_OK, answer);
    }

    private static String rowName(ListView list, int position) {
        // The row is built straight from the adapter, so its text can be read without a layout
        // pass.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.permission_request_item_name)).getText().toString();
    }
}

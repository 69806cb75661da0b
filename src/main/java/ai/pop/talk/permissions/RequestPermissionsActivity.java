/*
 * Drives the startup permission flow for five runtime permissions. On create and on each retry it
 * either finishes at once when all are granted, shows the system dialog when the app has never
 * asked or a rationale applies, or opens the app's settings page when the dialog would no longer
 * appear. onResume re-checks so that a return from settings with everything granted also finishes.
 * After a dialog result it saves each grant state and either finishes with RESULT_OK or shows a
 * list of the permission groups still missing.
 */
package ai.pop.talk.permissions;

import ai.pop.talk.R;
import ai.pop.talk.amplitude.Insights;
import ai.pop.talk.app2.PreferenceKeys;
import ai.pop.talk.utils.AnalyticsEvents;
import ai.pop.talk.utils.UserUtils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.appscope.prefs.AppContextHolder;

import java.util.ArrayList;
import java.util.List;

public class RequestPermissionsActivity extends BasePermissionsActivity {

    /**
     * The caller receives RESULT_OK under its own request code once everything is granted; backing
     * out leaves Android's default RESULT_CANCELED.
     */
    public static void start(Activity activity, int requestCodeDefault) {
        Intent intent = new Intent(activity, RequestPermissionsActivity.class);
        activity.startActivityForResult(intent, requestCodeDefault);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.permissions_request_activity);
        // Retry runs the same decision again, so after a "don't ask again" denial it leads to the
        // settings page.
        findViewById(R.id.permissions_request_button).setOnClickListener(this::onRetryClicked);
        checkPermissions();
    }

    private void onRetryClicked(View v) {
        checkPermissions();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also runs on return from the settings page, which is how grants made there end the flow.
        if (getPermissionHelper().hasAllPermissions(buildRequestList())) {
            finishGranted();
        }
    }

    private void setScreenVisible(boolean isVisible) {
        // Hidden while the system dialog is up and shown again only after a denial.
        findViewById(R.id.request_perimssions_screen).setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    private void showPermissionList() {
        List<PermissionItem> permissionItems = buildMissingItems();
        ListView listView =  findViewById(R.id.permission_request_list_view);
        PermissionItemAdapter adapter = new PermissionItemAdapter(this, permissionItems);
        listView.setAdapter(adapter);
    }

    /**
     * All five use the one-argument constructor, so each has minSdk -1 and optional true.
     */
    private List<PermissionHelper.PermissionRequest> buildRequestList() {

        List<PermissionHelper.PermissionRequest> requestPermissions = new ArrayList<>();
        requestPermissions.add(new PermissionHelper.PermissionRequest(PermissionHelper.recordAudioPermission));
        requestPermissions.add(new PermissionHelper.PermissionRequest(PermissionHelper.contactsPermission));
        requestPermissions.add(new PermissionHelper.PermissionRequest(PermissionHelper.phoneStatePermission));
        requestPermissions.add(new PermissionHelper.PermissionRequest(PermissionHelper.readStoragePermission));
        requestPermissions.add(new PermissionHelper.PermissionRequest(PermissionHelper.writeStoragePermission));

        return requestPermissions;
    }

    private void checkPermissions() {
        List<PermissionHelper.PermissionRequest> requestPermissions = buildRequestList();

        if (getPermissionHelper().hasAllPermissions(buildRequestList())) {
            finishGranted();
        }
        else {
            // True when the app has never asked, or when the system would show a rationale for any
            // of the five; false means an earlier denial will no longer bring up the dialog.
            boolean shouldAsk = getPermissionHelper().shouldAskPermissions(requestPermissions);
            if (shouldAsk) {
                AnalyticsEvents.logSimpleEvent("PermissionsPromptShown");
                setScreenVisible(false);
                requestPermissionList(requestPermissions);
            }
            else {
                AnalyticsEvents.logSimpleEvent("PermissionsOsSettingsLaunched");
                // The system dialog cannot be shown here, so the user is sent to grant the
                // permissions by hand.
                openAppSettings();
            }
        }
    }

    private void openAppSettings() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // A "package" URI with this app's own name makes the settings screen open on this app's
        // details.
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    /**
     * Stores the all-granted flag, sets RESULT_OK and closes; the analytics event is sent only
     * while no user id is saved.
     */
    private void finishGranted() {
        if (!UserUtils.isUserIdSaved()) {
            // log analytics only if user has not logged in
            AnalyticsEvents.logSimpleEvent("PermissionsAllGranted");
        }
        AppContextHolder.put(PreferenceKeys.permissionsAllGranted, true);
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onPermissionResult(boolean isGranted) {
        // Runs before the branch, so the stored states match the latest answer even on a partial
        // grant.
        saveGrantStates();
        Insights.getInstance().updateUserProperties();

        if (isGranted) {
            finishGranted();
        }
        else {
            // The list is rebuilt from the current grants, so it shows only groups that are still
            // missing.
            showPermissionList();
            setScreenVisible(true);
        }
    }


    // Simple Item adapter
    private static class PermissionItemAdapter extends ArrayAdapter<PermissionItem> {
        public PermissionItemAdapter(Context context, List<PermissionItem> permissionItems) {
            super(context, 0, permissionItems);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PermissionItem item = getItem(position);

            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.permissions_request_list_item, parent, false);
            }

            TextView name = convertView.findViewById(R.id.permission_request_item_name);
            TextView explanation = convertView.findViewById(R.id.permission_request_item_explanation);

            name.setText(item.getNameRes());
            explanation.setText(item.getExplanationRes());

            return convertView;
        }
    }

    /**
     * Holds two string resource ids, a group name and its explanation, for one list row.
     */
    private static class PermissionItem {
        private final int nameRes;
        private final int explanationRes;

        public PermissionItem(int nameRes, int explanationRes) {
            this.nameRes = nameRes;
            this.explanationRes = explanationRes;
        }

        public int getNameRes() {
            return nameRes;
        }

        public int getExplanationRes() {
            return explanationRes;
        }
    }

    private boolean hasMicrophonePermission() {
         return getPermissionHelper().isPermissionGranted(PermissionHelper.recordAudioPermission);
    }

    /**
     * Phone and contacts share one list row, so both must be granted for that row to disappear.
     */
    private boolean hasPhoneAndContactsPermission() {
        return hasPhonePermission() && hasContactsPermission();
    }

    private boolean hasPhonePermission() {
        return getPermissionHelper().isPermissionGranted(PermissionHelper.phoneStatePermission);
    }

    private boolean hasContactsPermission() {
        return getPermissionHelper().isPermissionGranted(PermissionHelper.contactsPermission);
    }

    /**
     * Storage counts as granted only when both read and write are granted.
     */
    private boolean hasStoragePermission() {
        return getPermissionHelper().isPermissionGranted(PermissionHelper.writeStoragePermission) &&
                getPermissionHelper().isPermissionGranted(PermissionHelper.readStoragePermission);
    }

    /**
     * Example: with only contacts denied, the microphone and storage checks pass and the result is
     * the single phone-and-contacts item.
     */
    private List<PermissionItem> buildMissingItems() {
        List<PermissionItem> permissionItems = new ArrayList<>();

        if (!hasMicrophonePermission()) {
            permissionItems.add(new PermissionItem(R.string.permissions_request_item_name_microphone,
                    R.string.permissions_request_item_explanation_microphone));
        }

        if (!hasPhoneAndContactsPermission()) {
            permissionItems.add(new PermissionItem(R.string.permissions_request_item_name_phone_and_contacts,
                    R.string.permissions_request_item_explanation_phone_and_contacts));
        }

        if (!hasStoragePermission()) {
            permissionItems.add(new PermissionItem(R.string.permissions_request_item_name_storage,
                    R.string.permissions_request_item_explanation_storage));
        }
        return permissionItems;
    }

    private void saveGrantStates() {
        AppContextHolder.put(PreferenceKeys.permissionAllowedMicrophone, hasMicrophonePermission());
        AppContextHolder.put(PreferenceKeys.permissionAllowedPhone, hasPhonePermission());
        AppContextHolder.put(PreferenceKeys.permissionAllowedContacts, hasContactsPermission());
        // SMS is never requested in this flow, so its stored state is always false.
        AppContextHolder.put(PreferenceKeys.permissionAllowedSms, false);
        AppContextHolder.put(PreferenceKeys.permissionAllowedStorage, hasStoragePermission());
    }
}

/*
 * Gives each subclass its own PermissionHelper, created in onCreate, and forwards the system's
 * permission and activity results to it. Subclasses start a request with requestPermissionList and
 * get the combined outcome in the overridable onPermissionResult hook, so requests only work after
 * onCreate has run.
 */
package ai.pop.talk.permissions;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;

import java.util.List;

/**
 * Base Activity class that allows its subclasses to make
 * permission requests.
 */
public abstract class BasePermissionsActivity extends AppCompatActivity {

    private PermissionHelper permissionHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        permissionHelper = new PermissionHelper(this);
    }

    protected void requestPermissionList(List<PermissionHelper.PermissionRequest> permissionList) {
        // The helper allows one pending request, so calling this again before the result arrives
        // throws IllegalStateException.
        permissionHelper.requestPermissions(permissionList, this::onPermissionResult);
    }

    protected void onPermissionResult(boolean isGranted) {
    }

    public PermissionHelper getPermissionHelper() {
        return permissionHelper;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        permissionHelper.handlePermissionResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        permissionHelper.handleActivityResult(requestCode, resultCode, data);
    }
}

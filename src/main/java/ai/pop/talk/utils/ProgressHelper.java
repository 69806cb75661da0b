/*
 * Shows, updates and hides one indeterminate progress dialog for an activity. Each public call is
 * posted through TaskRunner.runOnMainThread, so the dialog field is only touched from those tasks.
 */
package ai.pop.talk.utils;

import android.app.ProgressDialog;

import ai.pop.talk.app2.TaskRunner;

public class ProgressHelper {

    private ProgressDialog progressDialog;
    private final android.support.v4.app.FragmentActivity activity;

    public ProgressHelper(android.support.v4.app.FragmentActivity pActivity){
        activity = pActivity;
    }

    public void dismissProgress() {
        TaskRunner.runOnMainThread("dismiss progressbar", () -> dismissDialog());

    }

    private void dismissDialog(){
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            // Clearing the field makes the next showDialog build a fresh dialog.
            progressDialog = null;
        }
    }

    public void showProgress(String message) {
        TaskRunner.runOnMainThread("show progress", () -> showDialog(message));
    }

    private void showDialog(String message){
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setIndeterminate(true);
            // Neither back nor an outside touch cancels it, so only dismissProgress closes it.
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
        }
        progressDialog.setMessage(message);
        // A finishing activity gets no new window; the dialog and its message are still kept for a
        // later call.
        if (!activity.isFinishing()) {
            progressDialog.show();
        }
    }

    public void updateProgressMessage(String message) {
        TaskRunner.runOnMainThread("updateMessage", () -> setDialogMessage(message));
    }

    private void setDialogMessage(String message){
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.setMessage(message);
        }
    }
}

/*
 * Runs first-launch onboarding: once the splash step ends it marks the splash done, resets
 * Insights and starts RequestPermissionsActivity, whose result comes back to onActivityResult. On
 * success routeUser picks one of three paths: detect the phone number when no userId is stored, go
 * to MainActivity when already registered, or register. Detection tries the SIM, showing a picker
 * when there are several subscriptions, and falls back to Firebase phone verification whenever no
 * usable number is found. A verified number is stored as the userId, then registration runs
 * through CognitoAuthManager on TaskRunner and ends either in RegisterActivity or in a retry
 * dialog that recreates the activity.
 */
package ai.pop.talk;

import ai.pop.talk.amplitude.EventBuilder;
import ai.pop.talk.amplitude.Insights;
import ai.pop.talk.app.PopApplication;
import ai.pop.talk.app2.PreferenceKeys;
import ai.pop.talk.app2.TaskRunner;
import ai.pop.talk.auth.CognitoAuthManager;
import ai.pop.talk.model.PopchatPhoneNumber;
import ai.pop.talk.permissions.RequestPermissionsActivity;
import ai.pop.talk.telephony.DeviceIdentity;
import ai.pop.talk.utils.AnalyticsEvents;
import ai.pop.talk.utils.PhoneContactHelper;
import ai.pop.talk.utils.ProgressHelper;
import ai.pop.talk.utils.ResourceUtils;
import ai.pop.talk.utils.TalkUtils;
import ai.pop.talk.utils.UserUtils;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import logging.core.Logger2;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUser;
import com.digits.sdk.android.models.PhoneNumber;
import com.firebase.ui.auth.AuthUI;
import com.google.firebase.auth.FirebaseAuth;
import com.appscope.prefs.AppContextHolder;

import java.util.Collections;
import java.util.List;

public class VerificationActivity extends AppCompatActivity {

    /**
     * The three request codes are how onActivityResult tells results apart, so each value must
     * differ from the others.
     */
    private static final int REQUEST_PERMISSIONS_CODE = 10001;
    private static final int REQUEST_SMS_DEFAULT = 10002;
    private static final int RC_FIREBASE_PHONE_VERIFICATION = 100;

    private ProgressHelper progressDialog;
    /**
     * Run by onActivityResult after the default-SMS result has been recorded.
     */
    private Runnable afterResultAction;
    /**
     * SIM number chosen either automatically or from the picker; saveDetectedNumber validates and
     * stores it.
     */
    private PhoneNumber detectedNumber;
    /**
     * Label sent with the "Phone Number Verified" event: AUTO_ONE for a single detected number and
     * AUTO_PICK_ONE for a picker choice; saveDetectedNumber falls back to AUTO_ONE when it is
     * still null.
     */
    private String verificationSource;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger2.warn("VerificationActivity: onCreate()");
        setContentView(R.layout.splash);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        // Both branches call onSplashComplete, so these two flags do not change the path taken.
        if (!UserUtils.isUserRegistered() && !AppContextHolder.<Boolean>get(PreferenceKeys.splashCompleted)) {
            onSplashComplete();
        } else {
            onSplashComplete();
        }
    }

    private void onSplashComplete() {
        // The flag is stored before permissions are requested, so it is already set by the time
        // the permission result returns.
        AppContextHolder.put(PreferenceKeys.splashCompleted, true);
        Insights.getInstance().reset();
        Runnable nextAction = this::requestAppPermissions;
        nextAction.run();
    }

    private void requestAppPermissions() {
        RequestPermissionsActivity.start(this, REQUEST_PERMISSIONS_CODE);
    }

    private void routeUser() {
        // The helper is created here, and the later steps in saveDetectedNumber,
        // onFirebasePhoneNumber and onRegistrationResult use it, so they depend on routeUser
        // running first.
        progressDialog = new ProgressHelper(this);
        new EventBuilder()
                .setEventName("App Launch")
                .setLaunchType("organic")
                .send();
        SharedPreferences prefs = UserUtils.getUserPrefs(this);
        String message = getString(R.string.please_wait);
        // An empty userId means no number has been verified yet; a stored userId without the
        // isUserRegistered preference means a verified number whose registration has not yet
        // finished.
        if (TextUtils.isEmpty(AppContextHolder.get(PreferenceKeys.userId))) {
            detectPhoneNumber();
            Insights.getInstance().updateUserProperties();
            //userId is null
        } else if (prefs.getBoolean("isUserRegistered", false)) {
            //check if there is previous history pending
            if (UserUtils.isFirstTimeHistoryPending()) {
                progressDialog.showProgress(message);
                // The pending history is fetched inside a TaskRunner task named getMessageHistory,
                // and the progress stays up until moveToNextScreen dismisses it.
                TaskRunner.runTask("getMessageHistory", () -> moveToNextScreen());
            } else {
                startMainActivity();
            }
        } else {
            progressDialog.showProgress(message);
            registerUser();
        }
    }

    private void moveToNextScreen() {
        // A failed history fetch is only logged; the finally block always dismisses progress and
        // opens MainActivity, so a history error never stops entry.
        try {
            UserUtils.fetchFirstTimeHistory();
        } catch (Exception e) {
            Logger2.info("# moveToNextScreen, %s", e.getMessage());
        } finally {
            progressDialog.dismissProgress();
            startMainActivity();
        }
    }

    private void startMainActivity() {
        startActivity(new Intent(VerificationActivity.this, MainActivity.class));
        // Finishing removes this activity from the back stack, so back from MainActivity does not
        // return here.
        finish();
    }

    private void startFirebasePhoneVerification() {
        // Only the phone provider is offered, and the outcome returns under
        // RC_FIREBASE_PHONE_VERIFICATION.
        startActivityForResult(
                AuthUI.getInstance()
                        .createSignInIntentBuilder()
                        .setTheme(R.style.CustomFirebaseUiTheme)
                        .setAvailableProviders(
                                Collections.singletonList(new AuthUI.IdpConfig.Builder(AuthUI.PHONE_VERIFICATION_PROVIDER).build()))
                        .build(),
                RC_FIREBASE_PHONE_VERIFICATION);
        new EventBuilder()
                .setEventName("ShowFirebaseVerificationScreen")
                .send();
    }

    private void detectPhoneNumber() {
        // Each failed check falls back to Firebase verification: no phone-state permission, no
        // SIM, no subscriptions, or a single number with an empty string all end there, while two
        // or more subscriptions open the picker.
        if (hasReadPhoneStatePermission()) {
            boolean hasSim = TalkUtils.hasSim(this);
            Logger2.debug("#### Is sim card available %s", hasSim);
            if (hasSim) {
                Logger2.debug("#### this device has sim card");
                boolean dualSimEnabled = DeviceIdentity.isDualSimReady();
                if (dualSimEnabled) {
                    Logger2.debug("#### this is a dual sim phone");
                    List<PhoneNumber> subscriptions = TalkUtils.getSubscriptionNumbers(this);
                    // A null or empty subscription list on a dual-SIM device is handled the same
                    // way as a missing number.
                    if (subscriptions != null && !subscriptions.isEmpty()) {
                        if (subscriptions.size() > 1) {
                            Logger2.debug("#### user had dual numbers");
                            // Registration continues once the user picks a number
                            showPhoneNumberPicker(subscriptions);
                        } else {
                            detectedNumber = subscriptions.get(0);
                            Logger2.debug("#### user had only one number and that is %s", detectedNumber);
                            if (detectedNumber != null && !TextUtils.isEmpty(detectedNumber.getPhoneNumber())) {
                                verificationSource = "AUTO_ONE";
                                saveDetectedNumber();
                            } else {
                                startFirebasePhoneVerification();
                                Logger2.warn("#### from dual phone number not existed");
                            }
                        }
                    } else {
                        startFirebasePhoneVerification();
                    }
                } else {
                    detectedNumber = TalkUtils.getCurrentPhoneNumber(this);
                    if (detectedNumber != null && !TextUtils.isEmpty(detectedNumber.getPhoneNumber())) {
                        verificationSource = "AUTO_ONE";
                        saveDetectedNumber();
                    } else {
                        startFirebasePhoneVerification();
                        Logger2.warn("##### not able to detect phone number");
                    }
                }
            } else {
                startFirebasePhoneVerification();
                Logger2.warn("#### this device didn't have sim card");
            }
        } else {
            startFirebasePhoneVerification();
            Logger2.warn("#### telephone permission not available");
        }
    }

    private void saveDetectedNumber() {
        SharedPreferences prefs = UserUtils.getUserPrefs(this);
        if (detectedNumber != null && !TextUtils.isEmpty(detectedNumber.getPhoneNumber())) {
            PopchatPhoneNumber number = PhoneContactHelper.parsePhoneNumber(detectedNumber.getPhoneNumber());
            // A number detected from the SIM but failing to parse as valid still goes to Firebase,
            // so only valid numbers become a userId.
            if (!number.isValid()) {
                Logger2.warn("##### bad number found so go to fire base authentical flow");
                startFirebasePhoneVerification();
                return;
            }
            // The userId comes from the parsed number, while selectedPhoneNumber keeps the raw
            // PhoneNumber object that was detected.
            AppContextHolder.put(PreferenceKeys.userId, number.asUserId());
            AppContextHolder.put(PreferenceKeys.selectedPhoneNumber, detectedNumber);
            Logger2.info("# digits authentication with userId: %s", number.asUserId());
            prefs.edit()
                    .putBoolean("is_first_time_setup_user", true)
                    .apply();
            // The label is filled in here because saveDetectedNumber is reached by more than one
            // path.
            if (verificationSource == null) {
                verificationSource = "AUTO_ONE";
            }
            AnalyticsEvents.logEventWithValue("Phone Number Verified", verificationSource);
            Insights.getInstance().updateUserProperties();
            // The progress shown here stays up until onRegistrationResult dismisses it, or until
            // showRegistrationFailed does on failure.
            progressDialog.showProgress(getString(R.string.please_wait));
            registerUser();
        } else {
            Logger2.warn("##### not able to detect phone number to startRegistration");
            startFirebasePhoneVerification();
        }
    }

    private boolean hasReadPhoneStatePermission() {
        return android.support.v4.content.ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
    }

    private void registerUser() {
        // Registration runs inside a TaskRunner task, and its outcome comes back through
        // onRegistrationResult.
        TaskRunner.runTask("#### register user", () -> requestUserRegistration());
    }

    private void requestUserRegistration() {
        CognitoAuthManager.getInstance().registerUser(this::onRegistrationResult);
    }

    private void onRegistrationResult(CognitoUser user) {
        // A null user marks failure; only the failure path is posted to the UI thread with
        // runOnUiThread before the dialog is shown.
        if (user != null) {
            progressDialog.dismissProgress();
            startActivity(new Intent(this, RegisterActivity.class));
            finish();
        } else {
            runOnUiThread(this::showRegistrationFailed);
        }
    }

    private void showRegistrationFailed() {
        progressDialog.dismissProgress();
        showRetryDialog(VerificationError.UserRegistrationFailed);
    }

    private void showPhoneNumberPicker(List<PhoneNumber> subscriptions) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The dialog cannot be cancelled, so onboarding continues only after the user picks a
        // number.
        builder.setCancelable(false);
        AlertDialog alertDialog = builder.create();
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.phone_number_list, null);
        ListView phoneNumbersLv = (ListView) view.findViewById(R.id.phone_numbers_lv);
        // The listener captures alertDialog so onPhoneNumberSelected can dismiss it before saving
        // the choice.
        phoneNumbersLv.setOnItemClickListener((parent, view1, position, id) -> onPhoneNumberSelected(subscriptions, alertDialog, parent, view1, position, id));
        phoneNumbersLv.setAdapter(new ArrayAdapter<PhoneNumber>(this, R.layout.phone_number_list_item_row, subscriptions) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled row view is reused when one is passed in; a row is inflated only when
                // convertView is null.
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.phone_number_list_item_row, null);
                }
                TextView phoneNumberTxt = (TextView) convertView.findViewById(R.id.phone_number_txt);
                // Row text is formatted from the subscriptions list at the same position that
                // onPhoneNumberSelected later reads.
                phoneNumberTxt.setText(TalkUtils.formatPhoneNumber(subscriptions.get(position)));
                return convertView;
            }
        });
        alertDialog.setView(view);
        alertDialog.show();
    }

    private void onPhoneNumberSelected(List<PhoneNumber> subscriptions, AlertDialog alertDialog, AdapterView<?> parent, View view, int position, long id) {
        Logger2.debug("#### selected number %s", subscriptions.get(position).getPhoneNumber());
        detectedNumber = subscriptions.get(position);
        verificationSource = "AUTO_PICK_ONE";
        alertDialog.dismiss();
        saveDetectedNumber();
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A refused permission request finishes the activity, which ends onboarding at this step.
        if (requestCode == REQUEST_PERMISSIONS_CODE) {
            if (resultCode == RESULT_OK) {
                ((PopApplication) getApplication()).startServicesIfReady();
                routeUser();
            } else {
                finish();
            }
        } else if (requestCode == REQUEST_SMS_DEFAULT) {
            boolean isDefault = TalkUtils.isDefaultSmsApp();
            AppContextHolder.put(PreferenceKeys.selectedAsDefaultSmsApp, isDefault);
            // The initial default-SMS state is stored only once
            if (!AppContextHolder.contains(PreferenceKeys.madePopDefaultSmsAppOnInitialSetup)) {
                AppContextHolder.put(PreferenceKeys.madePopDefaultSmsAppOnInitialSetup, isDefault);
            }
            if (isDefault) {
                AnalyticsEvents.logSetPopAsDefaultSMSClient();
            }
            // afterResultAction must be assigned before this result arrives.
            afterResultAction.run();
        } else if (requestCode == RC_FIREBASE_PHONE_VERIFICATION) {
            if (resultCode == RESULT_OK) {
                String phoneNumber = FirebaseAuth.getInstance().getCurrentUser().getPhoneNumber();
                // A success result that carries an empty phone number is treated the same as a
                // failed verification.
                if (!TextUtils.isEmpty(phoneNumber)) {
                    onFirebasePhoneNumber(phoneNumber);
                } else {
                    showRetryDialog(VerificationError.NotAbleToVerifyPhoneNumber);
                    Logger2.error(new RuntimeException("Verfification failed : result code " + resultCode + " empty phone number from firebase"));
                }
            } else {
                showRetryDialog(VerificationError.NotAbleToVerifyPhoneNumber);
                Logger2.error(new RuntimeException("Verfification failed : result code " + resultCode));
            }
        } else {
            // Any other request code is only logged, and onboarding does not move on from here.
            Logger2.error(new RuntimeException("Phone number verification failed - requestCode : " + requestCode + " resultCode: " + resultCode));
        }
    }

    private void onFirebasePhoneNumber(String phoneNumber) {
        // On the Firebase path the userId comes from PhoneContactHelper.toUserId, and the
        // verification source is logged as "DIGITS".
        String userId = PhoneContactHelper.toUserId(phoneNumber);
        AppContextHolder.put(PreferenceKeys.userId, userId);
        AnalyticsEvents.logEventWithValue("Phone Number Verified", "DIGITS");
        Insights.getInstance().updateUserProperties();
        progressDialog.showProgress(getString(R.string.please_wait));
        registerUser();
    }

    private void showRetryDialog(VerificationError errorType) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(ResourceUtils.getFormattedString(R.string.unable_to_register));
        // Retry recreates the activity, which runs onCreate again and restarts the whole flow from
        // the splash step.
        builder.setPositiveButton("Retry", this::onRetryClicked);
        AlertDialog dialog = builder.create();
        dialog.show();
        new EventBuilder()
                .setEventName("RetryDialog")
                .setReason(errorType.name())
                .send();
    }

    private void onRetryClicked(DialogInterface dialog, int which) {
        recreate();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The terminate event is logged only when the user is neither registered nor holds a
        // stored userId, meaning they left before any number was verified.
        if (!UserUtils.isUserRegistered() && TextUtils.isEmpty(AppContextHolder.get(PreferenceKeys.userId))) {
            Logger2.info("onDestroy! %s", getLocalClassName());
            AnalyticsEvents.logAppTerminate(getLocalClassName());
        }
    }

    /**
     * The constant's name is sent as the reason in the RetryDialog analytics event.
     */
    enum VerificationError {
        NotAbleToVerifyPhoneNumber,
        UserRegistrationFailed
    }
}

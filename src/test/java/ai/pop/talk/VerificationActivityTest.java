/*
 * Drives onboarding through the real activities under Robolectric against the local backend. Each
 * test builds VerificationActivity, either from LaunchScreen's Proceed intent or directly, and
 * answers its permission request with passPermissionGate. The phone number then comes from the
 * SIM's line number, a SIM-picker dialog, or the phone sign-in screen played by signInWithNumber.
 * awaitStarted then waits for the next screen, and the test checks the stored user id, the name
 * and what the backend holds. setUp gives every test a reset backend, granted permissions, one
 * ready US SIM and a cleared DeviceIdentity; tests adjust the telephony shadow before building the
 * activity.
 */
package ai.pop.talk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.pop.talk.app2.PreferenceKeys;
import ai.pop.talk.permissions.RequestPermissionsActivity;
import ai.pop.talk.telephony.DeviceIdentity;
import ai.pop.talk.utils.UserUtils;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.appscope.prefs.AppContextHolder;
import com.firebase.ui.auth.AuthUI;
import com.firebase.ui.auth.KickoffActivity;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;

import localbackend.LocalBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.shadows.ShadowTelephonyManager;

/**
 * Onboarding (issue 4): LaunchScreen's Proceed -> VerificationActivity -> the permission gate ->
 * the phone number (SIM, SIM picker, or phone sign-in) -> registration with the user pool ->
 * RegisterActivity -> the main screen, against the local backend.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealViewAnimator.class)
public class VerificationActivityTest {
    /**
     * Granted in setUp so RequestPermissionsActivity has nothing to ask and answers RESULT_OK
     * straight away, which passPermissionGate asserts.
     */
    private static final String[] GATE_PERMISSIONS = {
            Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_CONTACTS,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private LocalBackend backend;
    private Application app;
    /**
     * Shadow of the application's TelephonyManager; tests set a line number or a second SIM slot
     * on it before VerificationActivity is built.
     */
    private ShadowTelephonyManager telephony;

    @Before
    public void setUp() throws Exception {
        backend = LocalBackend.start();
        // Clears earlier data so backend.user(...) and requests() reflect only this test.
        backend.reset();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(GATE_PERMISSIONS);
        telephony = shadowOf(app.getSystemService(TelephonyManager.class));
        telephony.setSimCountryIso("us");
        telephony.setSimState(TelephonyManager.SIM_STATE_READY);
        // Slot 0 ready and slot 1 absent gives a one-SIM device by default; the two-SIM test
        // switches slot 1 to ready.
        telephony.setSimState(0, TelephonyManager.SIM_STATE_READY);
        telephony.setSimState(1, TelephonyManager.SIM_STATE_ABSENT);
        // The SIM slots are read once per process; each test has its own device.
        Field identity = DeviceIdentity.class.getDeclaredField("instance");
        identity.setAccessible(true);
        // Sets the static field to null; getDeclaredField throws if the field is renamed, so setUp
        // fails loudly instead of reusing stale slots.
        identity.set(null, null);
    }

    @After
    public void tearDown() {
        // Leaves the backend without this test's users and request log.
        backend.reset();
    }

    @Test
    public void newUserWithSimNumberRegistersAndLandsOnMainScreen() throws Exception {
        // The user id asserted below keeps only the digits: "+1 415-555-0100" becomes
        // "14155550100".
        telephony.setLine1Number("+1 415-555-0100");
        ActivityController<LaunchScreen> launch = Robolectric.buildActivity(LaunchScreen.class).setup();
        launch.get().findViewById(R.id.proceed).performClick();
        // The captured intent is reused to build VerificationActivity, so it receives exactly what
        // LaunchScreen put on it.
        Intent toVerification = awaitStarted(VerificationActivity.class);
        launch.pause().stop().destroy();

        VerificationActivity verification = Robolectric.buildActivity(VerificationActivity.class, toVerification).setup().get();
        passPermissionGate(verification);
        Intent toRegister = awaitStarted(RegisterActivity.class);
        // The id is already stored by the time RegisterActivity is started.
        assertEquals("14155550100", UserUtils.getUserId());
        assertTrue(verification.isFinishing());

        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, toRegister).setup().get();
        ((EditText) register.findViewById(R.id.register_name)).setText("Ada");
        register.findViewById(R.id.register_button).performClick();
        Intent toMain = awaitStarted(MainActivity.class);

        assertTrue(UserUtils.isUserRegistered());
        assertEquals("Ada", UserUtils.getUserName());
        JsonObject stored = backend.user("14155550100");
        assertNotNull(stored);
        assertEquals("Ada", stored.get("name").getAsString());
        // The stored udid must equal the Firebase instance token, and the next line rules out both
        // being empty.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), stored.get("udid").getAsString());
        assertFalse(stored.get("udid").getAsString().isEmpty());
        assertTrue(register.isFinishing());
        // The main screen must stay open once set up rather than finish itself.
        assertFalse(Robolectric.buildActivity(MainActivity.class, toMain).setup().get().isFinishing());
    }

    /** Two SIMs with numbers: the user picks one in a dialog, and that number is registered. */
    @Test
    public void twoSimNumbersAreOfferedAndThePickedOneIsUsed() throws Exception {
        telephony.setSimState(1, TelephonyManager.SIM_STATE_READY);
        // Two active subscriptions with numbers, in slots 0 and 1, make two candidates for the
        // picker.
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfoList(Arrays.asList(
                SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).setNumber("+12015550123").setCountryIso("us").buildSubscriptionInfo(),
                SubscriptionInfoBuilder.newBuilder().setId(2).setSimSlotIndex(1).setNumber("+12015550124").setCountryIso("us").buildSubscriptionInfo()));
        VerificationActivity verification = Robolectric.buildActivity(VerificationActivity.class).setup().get();
        passPermissionGate(verification);

        Dialog picker = ShadowDialog.getLatestDialog();
        ListView numbers = picker.findViewById(R.id.phone_numbers_lv);
        assertEquals(2, numbers.getAdapter().getCount());
        // getView builds the second row outside the screen; it serves both to read the shown text
        // and as the clicked view.
        View second = numbers.getAdapter().getView(1, null, numbers);
        // The raw "+12015550124" is shown in the formatted form "+1 (201) 555-0124".
        assertEquals("+1 (201) 555-0124", ((TextView) second.findViewById(R.id.phone_number_txt)).getText().toString());
        // Position 1 and id 1 select the second number.
        numbers.performItemClick(second, 1, 1);

        awaitStarted(RegisterActivity.class);
        assertFalse(picker.isShowing());
        // The user id keeps the country code ("12015550124"), while the saved selected number
        // holds only the national part ("2015550124").
        assertEquals("12015550124", UserUtils.getUserId());
        assertEquals("2015550124", AppContextHolder.get(PreferenceKeys.selectedPhoneNumber).getPhoneNumber());
    }

    /** No number on the SIM: phone sign-in asks for it, and the number entered is registered. */
    @Test
    public void withoutSimNumberPhoneSignInGivesTheNumber() throws Exception {
        VerificationActivity verification = Robolectric.buildActivity(VerificationActivity.class).setup().get();
        passPermissionGate(verification);

        // With no line number set, the request made after the gate is the sign-in request.
        Intent signIn = shadowOf(verification).getNextStartedActivityForResult().intent;
        assertEquals(AuthUI.ACTION_SIGN_IN, signIn.getAction());
        // Phone verification must be the only provider offered.
        assertEquals(Collections.singletonList(AuthUI.PHONE_VERIFICATION_PROVIDER),
                signIn.getStringArrayListExtra(AuthUI.EXTRA_PROVIDERS));
        signInWithNumber(verification, signIn, "+1 650-253-0000");

        awaitStarted(RegisterActivity.class);
        // "+1 650-253-0000" yields the id "16502530000".
        assertEquals("16502530000", UserUtils.getUserId());
    }

    /**
     * A number that is not a phone number gives no user id, so registration fails: the retry
     * dialog shows, and Retry starts over from the permission gate.
     */
    @Test
    public void failedRegistrationShowsRetryDialog() throws Exception {
        ActivityController<VerificationActivity> controller = Robolectric.buildActivity(VerificationActivity.class).setup();
        passPermissionGate(controller.get());
        Intent signIn = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        signInWithNumber(controller.get(), signIn, "+1 999 555 0100");

        AlertDialog retry = awaitRetryDialog();
        assertEquals(app.getString(R.string.unable_to_register),
                ((TextView) retry.findViewById(android.R.id.message)).getText().toString());
        // An empty user id confirms nothing was stored for the bad number.
        assertEquals("", UserUtils.getUserId());

        retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The Retry click only queues work; idling the main looper runs it, so the new gate
        // request is recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Earlier requests were already taken by passPermissionGate and the sign-in step, so the
        // next one is the gate started by Retry.
        ShadowActivity.IntentForResult gate = shadowOf(controller.get()).getNextStartedActivityForResult();
        assertEquals(RequestPermissionsActivity.class.getName(), gate.intent.getComponent().getClassName());
    }

    /**
     * A stored user id that never finished registering goes straight to registration; a
     * registered user goes to the main screen after the first-time history fetch.
     */
    @Test
    public void returningUsersSkipNumberDetection() throws Exception {
        // A stored id without the registered flag marks a user who never finished registering.
        AppContextHolder.put(PreferenceKeys.userId, "16502530000");
        passPermissionGate(Robolectric.buildActivity(VerificationActivity.class).setup().get());
        awaitStarted(RegisterActivity.class);

        // commit() writes synchronously, so the next VerificationActivity already sees the user as
        // registered.
        UserUtils.getUserPrefs(app).edit().putBoolean("isUserRegistered", true).commit();
        passPermissionGate(Robolectric.buildActivity(VerificationActivity.class).setup().get());
        awaitStarted(MainActivity.class);
        // The request log must show the first-time history fetch for that id.
        assertTrue(backend.requests().contains("GET /conversation/history/16502530000"));
    }

    /** The gate finds everything granted, answers RESULT_OK, and the answer goes back. */
    private void passPermissionGate(Activity verification) {
        // Takes the next request-for-result from the activity; it must be the permission gate.
        ShadowActivity.IntentForResult gate = shadowOf(verification).getNextStartedActivityForResult();
        assertEquals(RequestPermissionsActivity.class.getName(), gate.intent.getComponent().getClassName());
        // Setting the gate up from the captured intent runs its check; with GATE_PERMISSIONS
        // granted it finishes with RESULT_OK.
        RequestPermissionsActivity permissions = Robolectric.buildActivity(RequestPermissionsActivity.class, gate.intent).setup().get();
        assertEquals(Activity.RESULT_OK, shadowOf(permissions).getResultCode());
        // Hands the gate's code and data back to the verification activity as the result for that
        // request.
        shadowOf(verification).receiveResult(gate.intent, Activity.RESULT_OK, shadowOf(permissions).getResultIntent());
    }

    /**
     * Plays the phone sign-in screen: builds KickoffActivity from the captured request, types the
     * number into its input, presses button1 and passes the result code and data back to the
     * verification activity.
     */
    private void signInWithNumber(Activity verification, Intent signIn, String number) {
        KickoffActivity screen = Robolectric.buildActivity(KickoffActivity.class, signIn).setup().get();
        ((EditText) screen.findViewById(android.R.id.input)).setText(number);
        screen.findViewById(android.R.id.button1).performClick();
        // Finishing shows the press produced a result to pass back.
        assertTrue(screen.isFinishing());
        // Robolectric names the resolved screen in the request after filing it by its implicit form.
        signIn.setComponent(null);
        shadowOf(verification).receiveResult(signIn, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /** Registration runs in the background; waits for the screen it opens. */
    private Intent awaitStarted(Class<? extends Activity> activity) throws InterruptedException {
        // One-element array so the lambda can hand the matched intent out.
        Intent[] started = new Intent[1];
        TestDevice.await(activity.getSimpleName() + " to start", () -> {
            Intent next;
            // Drains started intents in order and drops those for other screens; a matched intent
            // is consumed too, so waiting twice for the same class needs a second start.
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                // Intents without a component are skipped, since they name no class to compare.
                if (next.getComponent() != null && activity.getName().equals(next.getComponent().getClassName())) {
                    started[0] = next;
                    return true;
                }
            }
            return false;
        });
        // Set by the lambda once the wait succeeds, as TestDevice.await returns only when the
        // condition held.
        return started[0];
    }

    private AlertDialog awaitRetryDialog() throws InterruptedException {
        // Only a showing AlertDialog counts, so the SIM picker or a dialog already dismissed is
        // not taken for the retry dialog.
        TestDevice.await("the retry dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }
}

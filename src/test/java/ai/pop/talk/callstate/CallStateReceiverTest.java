/*
 * Checks two call endings that must not open a missed-call screen: an answered outgoing call to a
 * contact, and a missed call from a number that is not in the contacts. Setup signs in, sets the
 * country code to "us", adds one contact and installs an empty call log. PhoneCalls returns only
 * after CallStateReceiver has handled each call's end, so asserting right away is sound.
 */
package ai.pop.talk.callstate;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import ai.pop.talk.DeviceContacts;
import ai.pop.talk.RegisteredUser;
import ai.pop.talk.app2.PreferenceKeys;

import android.app.Application;

import com.appscope.prefs.AppContextHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Which calls open a missed-call widget (issue 11, item 1): the call log decides (an answered call
 * opens none), and only numbers the user knows get one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = RegisteredUser.SANDBOX)
public class CallStateReceiverTest {
    private Application app;

    @Before
    public void signedInWithContactsAndCallLog() throws Exception {
        RegisteredUser.signIn();
        AppContextHolder.put(PreferenceKeys.countryCode, "us");
        app = RuntimeEnvironment.getApplication();
        // The contact is stored in formatted form, while the calls use the compact form of the
        // same digits.
        DeviceContacts.install().add("Cy Diaz", "+1 415-555-0141");
        PhoneCalls.install();
    }

    @Test
    public void answeredOutgoingCallAndStrangersMissedCallOpenNothing() {
        // A duration of 42 seconds marks the call as answered, and the call log decides that an
        // answered call opens nothing.
        PhoneCalls.outgoingCall("+14155550141", 42);
        assertNull(shadowOf(app).getNextStartedActivity());
        // Once the idle state has been handled, the receiver must no longer report a call in
        // progress.
        assertFalse(CallStateReceiver.isInCall());

        PhoneCalls.missedCall("+14155550199");
        assertNull("not in the address book", shadowOf(app).getNextStartedActivity());
    }
}

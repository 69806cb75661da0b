/*
 * Checks the reply widget a missed call from an address-book contact opens. The setup signs in,
 * adds one contact and installs the phone-call fakes. The missedCallWidget helper then fakes the
 * call, builds ReceiverMissedCallWidgetActivity from the started intent and waits for its reply
 * panel. Each test works the card's template reply, typed reply, call-back or close-on-new-call
 * path and checks the SMS shadow and the started intents.
 */
package ai.pop.talk.widget.missedcallwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.pop.talk.DeviceContacts;
import ai.pop.talk.R;
import ai.pop.talk.RegisteredUser;
import ai.pop.talk.app2.PreferenceKeys;
import ai.pop.talk.callstate.PhoneCalls;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.appscope.prefs.AppContextHolder;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

/**
 * The widget a missed call from an address-book contact opens (issue 11, item 3): the phone's
 * call-state broadcasts reach CallStateReceiver, which opens ReceiverMissedCallWidgetActivity; its
 * card answers with a template or typed SMS, or calls back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = RegisteredUser.SANDBOX)
public class MissedCallWidgetTest {
    /**
     * Set in the setup, so each test reads started activities from the same application.
     */
    private Application app;
    /**
     * Shadow of the default SmsManager; each test checks its last sent message.
     */
    private ShadowSmsManager sms;

    /**
     * Must run before any widget opens: the contact and the call fakes are what let a call from
     * the contact's number reach the widget.
     */
    @Before
    public void signedInWithContactsAndCallLog() throws Exception {
        RegisteredUser.signIn();
        AppContextHolder.put(PreferenceKeys.countryCode, "us");
        app = RuntimeEnvironment.getApplication();
        DeviceContacts.install().add("Ann Lee", "+1 415-555-0131");
        PhoneCalls.install();
        sms = shadowOf(SmsManager.getDefault());
        // Cleared so the null checks below see only what this test sends.
        sms.clearLastSentTextMessageParams();
    }

    @Test
    public void missedCallOpensReplyWidgetAndTemplateGoesOutAsSms() {
        ReceiverMissedCallWidgetActivity widget = missedCallWidget("+14155550131");
        // The card shows only the contact's first name.
        assertEquals("Ann", ((TextView) widget.findViewById(R.id.contact_name)).getText().toString());

        RecyclerView templates = widget.findViewById(R.id.respondTypesRecyclerView);
        // The first template cell stands for the first entry of the template array.
        templates.getChildAt(0).performClick();

        ShadowSmsManager.TextSmsParams sent = sms.getLastSentTextMessageParams();
        // The address is sent without the leading plus the call came with.
        assertEquals("14155550131", sent.getDestinationAddress());
        assertEquals(app.getResources().getStringArray(R.array.MissedCallWidgetRespondTypes)[0], sent.getText());
        // The widget stays open right after sending and closes once two seconds of main-looper
        // time have passed.
        assertFalse(widget.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue("closes after the reply", widget.isFinishing());
    }

    /** An empty typed reply only asks for text; typed text goes out as the SMS. */
    @Test
    public void emptyCustomReplyIsNotSent() {
        // The typed reply box starts empty, so the send button starts disabled.
        ReceiverMissedCallWidgetActivity widget = missedCallWidget("+14155550131");
        EditText reply = widget.findViewById(R.id.missed_call_response_edit_box);
        View send = widget.findViewById(R.id.send_text_message_layout);
        assertFalse(send.isEnabled());

        // A click on the disabled button still reaches its handler, which only shows the
        // empty-text hint.
        send.performClick();

        assertNull(sms.getLastSentTextMessageParams());
        assertEquals(app.getString(R.string.hint_empty_text), ShadowToast.getTextOfLatestToast());
        reply.setText("Call you at five");
        // Typing any text enables the button.
        assertTrue(send.isEnabled());
        send.performClick();
        assertEquals("Call you at five", sms.getLastSentTextMessageParams().getText());
    }

    /** Call back asks for the phone permission first when it is missing, then calls the contact. */
    @Test
    public void callBackAsksForCallPermissionThenCalls() {
        // Denied before the widget opens, so the call-back must ask first.
        shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE);
        ReceiverMissedCallWidgetActivity widget = missedCallWidget("+14155550131");

        widget.findViewById(R.id.callback_view).performClick();

        ShadowActivity.PermissionsRequest request = shadowOf(widget).getLastRequestedPermission();
        assertEquals(Manifest.permission.CALL_PHONE, request.requestedPermissions[0]);
        // The permission dialog is the only activity started; no call intent is queued after it.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(app).getNextStartedActivity().getAction());
        assertNull("no call yet", shadowOf(app).getNextStartedActivity());
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        // Robolectric does not deliver the permission result itself, so the test passes the grant
        // back to the widget by hand.
        widget.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});

        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // Dials the number the call came from, with its leading plus kept.
        assertEquals("tel:+14155550131", call.getDataString());
        assertTrue(widget.isFinishing());
    }

    /** A call coming in closes the widget. */
    @Test
    public void incomingCallClosesTheWidget() {
        ReceiverMissedCallWidgetActivity widget = missedCallWidget("+14155550131");

        // A second, different number calls in while the widget is open.
        PhoneCalls.missedCall("+14155550177");

        RegisteredUser.waitFor("the widget to close", widget::isFinishing);
        // Closing on a new call sends no reply.
        assertNull(sms.getLastSentTextMessageParams());
    }

    /** The number calls and hangs up unanswered; returns the widget it opens, with its reply panel shown. */
    private ReceiverMissedCallWidgetActivity missedCallWidget(String number) {
        // Read at once, so the widget must be queued by the time missedCall returns.
        PhoneCalls.missedCall(number);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull("a widget is opened", started);
        assertEquals(ReceiverMissedCallWidgetActivity.class.getName(), started.getComponent().getClassName());
        ReceiverMissedCallWidgetActivity widget = Robolectric.buildActivity(ReceiverMissedCallWidgetActivity.class, started)
                .setup().get();
        // The template list fills in after setup, and tests click child 0, so the helper waits
        // until at least one cell is shown.
        RegisteredUser.waitFor("the reply panel", () -> {
            RecyclerView templates = widget.findViewById(R.id.respondTypesRecyclerView);
            return templates != null && templates.isShown() && templates.getChildCount() > 0;
        });
        return widget;
    }
}

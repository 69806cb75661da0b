/*
 * Checks the widget an unanswered outgoing call opens. A faked call log entry reaches
 * CallStateReceiver, which starts MissedCallWidgetActivity for the callee. The test builds that
 * activity, records a voice message through its card and checks that the local backend receives it
 * tagged with the widget context. The order matters: sign-in, backend connection and SpeechService
 * come first, then the audio fakes, the contact and the conversation, and only then the call.
 */
package ai.pop.talk.widget.missedcallwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.pop.talk.AudioHardware;
import ai.pop.talk.DeviceContacts;
import ai.pop.talk.R;
import ai.pop.talk.RegisteredUser;
import ai.pop.talk.TestDevice;
import ai.pop.talk.app2.PreferenceKeys;
import ai.pop.talk.callstate.PhoneCalls;
import ai.pop.talk.database.PopDatabaseHelper;
import ai.pop.talk.language.VoiceInputManager;
import ai.pop.talk.model.Conversation;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.appscope.prefs.AppContextHolder;
import com.google.gson.JsonObject;

import java.time.Duration;

import localbackend.LocalBackend;
import localspeech.SpeechService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The widget an unanswered outgoing call opens (issue 11, items 1 and 2): CallStateReceiver reads
 * the call log and opens MissedCallWidgetActivity for the callee, whose card records a voice
 * message and sends it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = TestDevice.SANDBOX)
public class MissedCallWidgetActivityTest {

    @Test
    public void unansweredOutgoingCallOpensRecordingWidgetThatSendsVoiceMessage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Signs in as the device's own number so the backend can route messages for it.
        RegisteredUser.signIn(TestDevice.ME, "Me");
        AppContextHolder.put(PreferenceKeys.countryCode, "us");
        LocalBackend backend = TestDevice.connect();
        // Started before the try, so the finally block stops it even when recording or delivery
        // fails.
        SpeechService speech = SpeechService.start();
        try {
            recordAndSend(app, backend);
        } finally {
            speech.stop();
        }
    }

    /**
     * Sets up the audio fakes, a peer known both as a contact and as a conversation, and the
     * phone-call fakes. It then runs the whole call, record and send cycle against the given
     * backend.
     */
    private static void recordAndSend(Application app, LocalBackend backend) throws Exception {
        AudioHardware.speakIntoMicrophone();
        AudioHardware.installAacEncoder();
        AudioHardware.playOnlyDecodableMedia();
        String callee = TestDevice.newPeer();
        // The contact stores the number with a leading plus, while the backend conversation uses
        // the bare number; the widget must match the two.
        DeviceContacts.install().add("Bo Chen", "+" + callee);
        Conversation conversation = TestDevice.registerConversationWith(callee, "Bo Chen");
        // Must be installed before the call, so the call below reaches the app's receiver.
        PhoneCalls.install();

        PhoneCalls.outgoingCall("+" + callee, 0);

        // Read at once without waiting, so the widget must already be queued when outgoingCall
        // returns.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull("a widget is opened", started);
        assertEquals(MissedCallWidgetActivity.class.getName(), started.getComponent().getClassName());
        // Robolectric does not launch started activities itself, so the widget is built from the
        // captured intent.
        MissedCallWidgetActivity widget = Robolectric.buildActivity(MissedCallWidgetActivity.class, started).setup().get();
        TestDevice.await("the record button", () -> widget.findViewById(R.id.recordingBtn) != null
                && widget.findViewById(R.id.recordingBtn).isShown());
        // The subtitle uses only the contact's first name.
        assertEquals("Message to Bo", ((TextView) widget.findViewById(R.id.txtTutorialSubTitleTxt)).getText().toString());

        View record = widget.findViewById(R.id.recordingBtn);
        record.performClick();
        // The record prompt plays, then the recording starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The main looper was idled first because recording starts only after the prompt plays.
        TestDevice.await("recording", () -> VoiceInputManager.getInstance().isRecording());
        // Real time passes so the recording has some length before the second click stops it.
        Thread.sleep(1500);
        record.performClick();

        // The card counts down, the recording is uploaded and sent, and the card says so.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // A one-element array lets the polling lambda hand back the matching message.
        JsonObject[] delivered = new JsonObject[1];
        // The backend may hold other messages, so the search matches on the conversation id rather
        // than taking the first one.
        TestDevice.await("the voice message at the server", () -> {
            for (JsonObject message : backend.messages()) {
                if (conversation.getConversationId().equals(message.get("conversationId").getAsString())) {
                    delivered[0] = message;
                    return true;
                }
            }
            return false;
        });
        assertEquals("MISSED_CALL_WIDGET", delivered[0].get("messageContext").getAsString());
        // The sent message is also in the local database, stored as an audio message.
        assertTrue(PopDatabaseHelper.getInstance().getMessageById(delivered[0].get("messageId").getAsString()).isAudioMessage());
        // The status text is compared with the app's own string resource, so it does not depend on
        // wording.
        TestDevice.await("sent shown", () -> app.getString(R.string.message_sent)
                .equals(((TextView) widget.findViewById(R.id.messageStatusTxt)).getText().toString()));
    }
}

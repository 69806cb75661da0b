/*
 * Drives the home-screen voice widget end to end. A voice message from a peer makes the app start
 * VoiceWidgetCardActivity. The test builds that activity from the started intent, plays the
 * unheard message, records a reply and checks that the peer receives it. The AAC encoder fake, the
 * widget preference and a running SpeechService must all be in place before the message arrives,
 * and the service is stopped in the finally block.
 */
package ai.pop.talk.widget;

import static ai.pop.talk.VoiceConversation.passTimeUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import ai.pop.talk.AudioHardware;
import ai.pop.talk.R;
import ai.pop.talk.RegisteredUser;
import ai.pop.talk.VoiceConversation;
import ai.pop.talk.app2.PreferenceKeys;
import ai.pop.talk.database.PopDatabaseHelper;
import ai.pop.talk.language.VoiceInputManager;
import ai.pop.talk.model.Message;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.appscope.prefs.AppContextHolder;
import com.google.gson.JsonObject;

import localspeech.SpeechService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The home-screen voice widget (issue 11, item 4): a voice message arriving while the app is in
 * the background opens VoiceWidgetCardActivity, whose card plays it and records the reply.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = RegisteredUser.SANDBOX)
public class VoiceWidgetCardActivityTest {

    @Test
    public void voiceWidgetPlaysUnheardMessageAndSendsReply() throws Exception {
        VoiceConversation chat = VoiceConversation.withNewPeer();
        AudioHardware.installAacEncoder();
        // With this preference off, no widget is expected to open for the incoming message.
        AppContextHolder.put(PreferenceKeys.widgetVoiceMessages, true);
        Application app = RuntimeEnvironment.getApplication();
        // Started before the try, so the finally block stops it even when an assertion fails.
        SpeechService speech = SpeechService.start();
        try {
            Message message = chat.voiceMessageFromPeer();

            // A one-element array lets the lambda keep the intent, because lambdas may only
            // capture effectively final locals.
            Intent[] started = new Intent[1];
            // getNextStartedActivity removes the intent from the queue, so it is saved in the same
            // step that checks it.
            RegisteredUser.waitFor("the widget opened", () -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
            assertEquals(VoiceWidgetCardActivity.class.getName(), started[0].getComponent().getClassName());
            // Robolectric does not start activities itself, so the widget is built from the intent
            // the app started.
            VoiceWidgetCardActivity widget = Robolectric.buildActivity(VoiceWidgetCardActivity.class, started[0]).setup().get();
            passTimeUntil("the card", () -> widget.findViewById(R.id.playPauseBtn) != null
                    && widget.findViewById(R.id.playPauseBtn).isShown());
            // The card counts the one message the peer just sent.
            assertEquals("1 unheard message", ((TextView) widget.findViewById(R.id.unheardCount)).getText().toString());

            widget.findViewById(R.id.playPauseBtn).performClick();
            // Playing is confirmed through the database record of the received message, not
            // through the UI.
            passTimeUntil("heard", () -> PopDatabaseHelper.getInstance().getReceiverMessage(message.getMessageId()).isHeard());

            passTimeUntil("the record button", () -> widget.findViewById(R.id.recordingBtn).isShown());
            widget.findViewById(R.id.recordingBtn).performClick();
            passTimeUntil("recording", () -> VoiceInputManager.getInstance().isRecording());
            // Real time passes so the recording has some length before the second click stops it.
            Thread.sleep(1500);
            widget.findViewById(R.id.recordingBtn).performClick();

            // Blocks until the reply reaches the peer; its conversationId and duration show that
            // it was the recorded voice reply.
            JsonObject reply = chat.deliveredToPeer();
            assertEquals(chat.conversationId, reply.get("conversationId").getAsString());
            assertNotNull(reply.get("duration"));
        } finally {
            speech.stop();
        }
    }
}

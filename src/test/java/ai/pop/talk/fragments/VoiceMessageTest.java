/*
 * Drives voice messages between this phone and a peer that VoiceConversation sets up; the tests
 * read that object's activity, backend, peer and conversation id. Sending tests install an AAC
 * encoder, record from the screen, stop, and check what reached the peer and the audio bucket; the
 * failing-encoder test checks that only a later, working recording is stored. Receiving tests seed
 * messages from the peer, open the screen and play them by tapping a row or through the speaker
 * prompt. Each then waits until the local database marks them heard and HEARD_ACKNOWLEDGED is sent
 * on the peer's status topic.
 */
package ai.pop.talk.fragments;

import static ai.pop.talk.VoiceConversation.passTimeUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.pop.talk.AudioHardware;
import ai.pop.talk.R;
import ai.pop.talk.RegisteredUser;
import ai.pop.talk.TestDevice;
import ai.pop.talk.VoiceConversation;
import ai.pop.talk.database.PopDatabaseHelper;
import ai.pop.talk.language.VoiceInputManager;
import ai.pop.talk.model.Message;
import ai.pop.talk.statemachine.receiver.ReceiverMessageState;
import ai.pop.talk.statemachine.sender.SenderMessageState;
import ai.pop.talk.utils.MediaUrls;

import android.os.Looper;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Voice messages on the conversation screen: recorded (RecordingDialog or the control bar,
 * PlaybackController, VoiceRecordingSession, AacRecorder), counted down, uploaded to the bucket
 * store and sent through the local backend to the other phone; received ones played (a tapped row,
 * the speaker prompt's queue), which marks them heard on both phones. Needs Debian's ffmpeg
 * (AudioHardware).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi", instrumentedPackages = RegisteredUser.SANDBOX)
public class VoiceMessageTest {

    /**
     * A conversation with a new peer for each test, made in setUp before any screen opens.
     */
    private VoiceConversation chat;

    @Before
    public void setUp() throws Exception {
        chat = VoiceConversation.withNewPeer();
    }

    @Test
    public void recordedMessageIsUploadedSentAndArrivesAsPlayableAudio() throws Exception {
        // Installed before the screen opens, so the recording can produce AAC audio.
        AudioHardware.installAacEncoder();
        chat.open();

        chat.activity.findViewById(R.id.startRecording).performClick();
        // The "send a response" prompt plays, then the recording starts.
        passTimeUntil("recording", () -> VoiceInputManager.getInstance().isRecording());
        // Real time passes here, not only looper time, so the recorder captures audio and the
        // duration check below can exceed zero.
        Thread.sleep(1500);
        recordingDialog().getView().findViewById(R.id.stopRecording).performClick();

        // The row counts down, the audio is uploaded, then the message goes out.
        JsonObject delivered = chat.deliveredToPeer();
        // The delivered message carries its id, the conversation, and a media URL built from that
        // id with the .m4a extension.
        String messageId = delivered.get("messageId").getAsString();
        assertEquals(chat.conversationId, delivered.get("conversationId").getAsString());
        assertEquals("https://pop-audio/" + messageId + ".m4a", delivered.get("mediaUrl").getAsString());
        // The uploaded object is fetched back under the same key and written to a temp file so its
        // format can be read.
        File audio = AudioHardware.writeTemp(chat.backend.object(MediaUrls.getAudioFileBucketName(), messageId + ".m4a"), ".m4a");
        // Expected: AAC at 44100 Hz with one channel.
        assertEquals("aac 44100 1", AudioHardware.audioFormat(audio));
        assertTrue(AudioHardware.durationSeconds(audio) > 0);
        // The sender-side state is checked last, once delivery to the peer is known.
        TestDevice.await("SENT", () -> TestDevice.statusOf(messageId) == SenderMessageState.SENT.getValue());
    }

    @Test
    public void playingReceivedMessageMarksItHeardOnBothPhones() throws Exception {
        Message message = chat.voiceMessageFromPeer();
        chat.open();
        RegisteredUser.waitFor("the voice message row", () -> chat.receivedVoiceRow() != null);

        chat.receivedVoiceRow().findViewById(R.id.audioProfileLayout).performClick();

        // The tap starts playback; looper time advances until the receiver-side row is heard.
        passTimeUntil("heard", () -> PopDatabaseHelper.getInstance().getReceiverMessage(message.getMessageId()).isHeard());
        // After that, a HEARD_ACKNOWLEDGED status for this message id must have been sent on the
        // peer's status topic.
        TestDevice.await("the peer told", () -> TestDevice.statusSent(chat.backend, "popchat/client/status/" + chat.peer,
                message.getMessageId(), ReceiverMessageState.HEARD_ACKNOWLEDGED.getValue()));
    }

    @Test
    public void speakerPromptPlaysTheUnheardMessagesOldestFirstMarkingEachHeardAsItStarts() throws Exception {
        Message first = chat.voiceMessageFromPeer();
        Message second = chat.voiceMessageFromPeer();
        chat.open();
        RegisteredUser.waitFor("the speaker prompt", () -> speakerPrompt() != null && speakerPrompt().getView() != null);
        // The prompt's header shows the count of two unheard messages through the formatted string
        // resource.
        assertEquals(chat.activity.getString(R.string.unheard_messages_count_title, 2),
                ((TextView) speakerPrompt().getView().findViewById(R.id.unheardCount)).getText().toString());

        speakerPrompt().getView().findViewById(R.id.playPauseBtn).performClick();

        passTimeUntil("the first heard", () -> heard(first));
        // Right after the first is heard, the second is not, so each message is marked when it
        // starts, in order of arrival.
        assertFalse(heard(second));
        passTimeUntil("the second heard", () -> heard(second));
        // Both acknowledgements are checked in one condition, so the order in which they reach the
        // peer does not matter.
        TestDevice.await("the peer told of both", () -> TestDevice.statusSent(chat.backend, "popchat/client/status/"
                + chat.peer, second.getMessageId(), ReceiverMessageState.HEARD_ACKNOWLEDGED.getValue())
                && TestDevice.statusSent(chat.backend, "popchat/client/status/" + chat.peer, first.getMessageId(),
                ReceiverMessageState.HEARD_ACKNOWLEDGED.getValue()));
    }

    @Test
    public void speakerPromptNextPlaysTheFollowingMessageAndPreviousTheOneBefore() throws Exception {
        Message first = chat.voiceMessageFromPeer();
        Message second = chat.voiceMessageFromPeer();
        Message third = chat.voiceMessageFromPeer();
        chat.open();
        RegisteredUser.waitFor("the speaker prompt", () -> speakerPrompt() != null && speakerPrompt().getView() != null);
        speakerPrompt().getView().findViewById(R.id.playPauseBtn).performClick();
        passTimeUntil("the first heard", () -> heard(first));

        speakerPrompt().getView().findViewById(R.id.playerNextBtn).performClick();
        // Either message ends the wait, so a jump past the second to the third also stops here and
        // then fails the assertions.
        passTimeUntil("another heard", () -> heard(second) || heard(third));
        assertTrue(heard(second));
        assertFalse(heard(third));

        speakerPrompt().getView().findViewById(R.id.playerPreviousBtn).performClick();
        // Previous moves the player's current item back to the first message; it is read at once
        // from the screen's audio player, without advancing time.
        assertEquals(first.getMessageId(), chat.screen().getAudioPlayer().currentItem().getMessage().getMessageId());
    }

    @Test
    public void recordingThatCannotStartSendsNothingAndTheNextOneGoesOut() throws Exception {
        // With a broken encoder, the first recording cannot start.
        AudioHardware.installBrokenAacEncoder();
        chat.open();

        chat.activity.findViewById(R.id.startRecording).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the prompt plays; the encoder fails
        assertEquals(VoiceInputManager.RecordingState.ERROR, VoiceInputManager.getInstance().getState());
        // The failed recording is still stopped through the dialog's button.
        recordingDialog().getView().findViewById(R.id.stopRecording).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); // a countdown would run out

        // One message remains after the failed attempt; the working recording below raises the
        // count to two.
        assertEquals(1, PopDatabaseHelper.getInstance().getMessagesForConversation(chat.conversationId).size());
        // The next one, from the control bar's tap-to-send page, goes out.
        AudioHardware.installAacEncoder();
        // The second recording starts from the control bar's tap-to-record image and stops from
        // its stop layout, not from the dialog.
        chat.activity.findViewById(R.id.tap_record_image).performClick();
        passTimeUntil("recording", () -> VoiceInputManager.getInstance().isRecording());
        Thread.sleep(500);
        chat.activity.findViewById(R.id.stop_recording_layout).performClick();
        String sent = chat.deliveredToPeer().get("messageId").getAsString();
        assertEquals(2, PopDatabaseHelper.getInstance().getMessagesForConversation(chat.conversationId).size());
        // The stored messages are keyed by message id, so the id delivered to the peer must be one
        // of the keys.
        assertTrue(PopDatabaseHelper.getInstance().getMessagesForConversation(chat.conversationId).containsKey(sent));
    }

    /**
     * Reads the receiver-side row from the database on each call, so the waiting lambdas see its
     * latest state.
     */
    private static boolean heard(Message message) {
        return PopDatabaseHelper.getInstance().getReceiverMessage(message.getMessageId()).isHeard();
    }

    private SpeakerModePromptDialogFragment speakerPrompt() {
        // Both dialogs are looked up in the conversation fragment's child fragment manager, tagged
        // with their class's simple name; the result is null when the dialog is not shown.
        return (SpeakerModePromptDialogFragment) chat.screen().getChildFragmentManager()
                .findFragmentByTag(SpeakerModePromptDialogFragment.class.getSimpleName());
    }

    private RecordingDialog recordingDialog() {
        return (RecordingDialog) chat.screen().getChildFragmentManager()
                .findFragmentByTag(RecordingDialog.class.getSimpleName());
    }
}

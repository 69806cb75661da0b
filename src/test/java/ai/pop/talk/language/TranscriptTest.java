/*
 * Checks voice-message transcripts end to end on two simulated phones driven by VoiceConversation.
 * Set-up gives each test a fresh conversation with a new peer in chat. One test builds and uploads
 * a transcript attachment the peer's way, confirms the bucket copy does not hold the plain text,
 * then delivers the message and waits for the row to show it. The other picks a transcription
 * language in the profile screen, checks it is stored for this conversation, then records and
 * checks the recognition request a local speech service received. That service is stopped in
 * finally.
 */
package ai.pop.talk.language;

import static ai.pop.talk.VoiceConversation.passTimeUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ai.pop.talk.AudioHardware;
import ai.pop.talk.R;
import ai.pop.talk.RegisteredUser;
import ai.pop.talk.VoiceConversation;
import ai.pop.talk.app2.PreferenceKeys;
import ai.pop.talk.fragments.profile.ProfileFragment;
import ai.pop.talk.model.Attachment;
import ai.pop.talk.model.Attachments;
import ai.pop.talk.model.Message;
import ai.pop.talk.model.ServerEnv;
import ai.pop.talk.model.TranscriptedData;
import ai.pop.talk.statemachine.sender.SenderMessage;
import ai.pop.talk.utils.AttachmentManager;
import ai.pop.talk.utils.MediaUrls;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.appscope.prefs.AppContextHolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import localspeech.SpeechService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Transcripts of voice messages: the one a message carries (an attachment, encrypted in the bucket
 * store) shown under it on the other phone, and the language each conversation is transcribed in,
 * which live recognition streams with (to the speech service's local stand-in).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi", instrumentedPackages = RegisteredUser.SANDBOX)
public class TranscriptTest {

    private VoiceConversation chat;

    @Before
    public void setUp() throws Exception {
        chat = VoiceConversation.withNewPeer();
    }

    @Test
    public void transcriptSentWithAVoiceMessageIsShownUnderItOnTheOtherPhone() throws Exception {
        // The peer's phone attaches and uploads the transcript as MessageWorkflow.uploadAudioFile does.
        Message message = chat.recordedByPeer();
        Attachment transcript = new AttachmentManager().createTranscriptAttachment(message,
                new TranscriptedData("See you at noon", "en-US"));
        message.setAttachments(new Attachments(Collections.singletonList(transcript)));
        new AttachmentManager().reportUploadProgress(new SenderMessage(message), 0.9f, 15);
        assertTrue(new File(transcript.getFilePath()).delete()); // it was on the peer's phone
        // Read as ISO_8859_1 so every byte maps to one char and the plain text can be searched
        // for.
        String stored = new String(chat.backend.object(MediaUrls.getAttachmentBucketName(),
                transcript.getAttachmentFileName()), StandardCharsets.ISO_8859_1);
        assertFalse("stored encrypted", stored.contains("See you at noon"));

        // The local file was deleted, so the row can only show the transcript after this phone
        // downloads it again.
        chat.fromPeer(message);
        RegisteredUser.waitFor("the transcript downloaded", () -> new File(transcript.getFilePath()).length() > 0);
        chat.open();

        RegisteredUser.waitFor("the voice message row", () -> chat.receivedVoiceRow() != null
                && chat.receivedVoiceRow().findViewById(R.id.transcripted_content_layout).getVisibility() == View.VISIBLE);
        // The row shows the R.string.transcript label, a space, then the transcript text.
        assertEquals(chat.activity.getString(R.string.transcript) + " See you at noon",
                ((TextView) chat.receivedVoiceRow().findViewById(R.id.transcripted_text)).getText().toString());
    }

    @Test
    public void languageChosenForTheConversationIsKeptAndRecognitionStreamsInIt() throws Exception {
        SpeechService speech = SpeechService.start();
        // The try keeps speech.stop() in finally, so the service is shut down even when an
        // assertion fails.
        try {
            AudioHardware.installAacEncoder();
            chat.open();
            chat.activity.findViewById(R.id.profile_settings).performClick();
            // profile() returns null until the fragment is added, and its view is null until
            // created, hence both checks.
            RegisteredUser.waitFor("the profile", () -> profile() != null && profile().getView() != null);
            profile().getView().findViewById(R.id.transcript_layout).performClick();
            RecyclerView languages = profile().getView().findViewById(R.id.transcription_recycler);
            RegisteredUser.waitFor("the languages", () -> languages.getChildCount() > 1);

            // Child 1 matches SpeechLanguage.values()[1], which the assertions below compare
            // against.
            languages.getChildAt(1).performClick(); // the first language after "do not transcribe"

            assertEquals(SpeechLanguage.values()[1].getLocalizedName(), ((TextView) profile().getView()
                    .findViewById(R.id.transcript_language_value)).getText().toString());
            // The choice is stored in a map keyed by conversation id.
            assertEquals(SpeechLanguage.values()[1].getLocaleCode(),
                    AppContextHolder.get(PreferenceKeys.transcriptLanguageCode).get(chat.conversationId));
            passTimeUntil("the language list closed", () -> languages.getVisibility() == View.GONE);
            profile().getView().findViewById(R.id.profile_header_back).performClick();
            chat.activity.findViewById(R.id.startRecording).performClick();
            passTimeUntil("audio streamed for recognition", () -> !speech.recognitions().isEmpty()
                    && speech.recognitions().get(0).audioBytes() > 0);

            SpeechService.Recognition recognition = speech.recognitions().get(0);
            // Recognition must stream in the chosen locale at AudioHardware's sample rate.
            assertEquals(SpeechLanguage.values()[1].getLocaleCode(), recognition.languageCode);
            assertEquals(AudioHardware.SAMPLE_RATE, recognition.sampleRateHertz);
        } finally {
            speech.stop();
        }
    }

    private ProfileFragment profile() {
        // Searches the screen's child fragments; null when none is a ProfileFragment yet.
        for (Fragment fragment : chat.screen().getChildFragmentManager().getFragments()) {
            if (fragment instanceof ProfileFragment) {
                return (ProfileFragment) fragment;
            }
        }
        return null;
    }
}

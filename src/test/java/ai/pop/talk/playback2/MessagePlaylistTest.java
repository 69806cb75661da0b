/*
 * Checks MessagePlaylist's spoken prompts and play order using real audio files from
 * AudioFileManager. received writes a small file for each message it makes, so every message
 * starts out downloaded. rawId reads the raw resource id back from the last path segment of an
 * item's media URI, so prompts are compared as resource ids. setMessages replaces the list;
 * withPrompt, getUnheardItems, getUnheardCount and getNextItem then read the order it produces.
 */
package ai.pop.talk.playback2;

import static org.junit.Assert.assertEquals;

import ai.pop.talk.database.AudioFileManager;
import ai.pop.talk.model.AudioItem;
import ai.pop.talk.model.Message;
import ai.pop.talk.resources.Resources2;
import ai.pop.talk.utils.TimeFormatter;

import com.google.android.exoplayer2.source.ExtractorMediaSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The order and the prompts of what plays when a conversation's unheard messages are played. */
@RunWith(RobolectricTestRunner.class)
public class MessagePlaylistTest {
    private static final String OTHER = "14155550999";

    @Test
    public void unheardPromptCountsUpToEightMessagesThenSaysNewMessages() throws Exception {
        MessagePlaylist playlist = new MessagePlaylist();
        // For 0, 1 and 8 messages the prompt id is playing_0 plus the count; for 8 that is
        // playing_0 + 8, so the counted prompts must be consecutive resource ids.
        for (int count : new int[] {0, 1, 8}) {
            playlist.setMessages(received(count));
            assertEquals(Resources2.Raw.playing_0 + count, rawId(playlist.withPrompt(AudioPrompt.create(true))));
        }
        // Nine is past the counted range, so the generic prompt is expected.
        playlist.setMessages(received(9));
        assertEquals(Resources2.Raw.playing_new_messages, rawId(playlist.withPrompt(AudioPrompt.create(true))));
        playlist.setMessages(received(3));
        // With create(false) the generic prompt is expected even for three messages.
        assertEquals(Resources2.Raw.playing_new_messages, rawId(playlist.withPrompt(AudioPrompt.create(false))));
    }

    @Test
    public void downloadedUnheardMessagesPlayInOrderUpToTheFirstMissingOneThenTheClosingPrompt() throws Exception {
        List<Message> messages = received(5);
        messages.get(1).setStatus(5); // heard
        messages.get(2).setStatus(1000); // deleted
        // Deleting the fifth message's file leaves it unheard but not downloaded.
        Files.delete(AudioFileManager.getInstance().getAudioFileName(messages.get(4).getMessageId()).toPath());
        MessagePlaylist playlist = new MessagePlaylist();
        playlist.setMessages(messages);

        List<Message> queued = new ArrayList<>();
        for (AudioItem item : playlist.getUnheardItems()) {
            if (item.getMessage() != null) {
                queued.add(item.getMessage());
            }
        }
        // Only the first and fourth are queued: the second is heard, the third deleted, and the
        // fifth has no file.
        assertEquals(Arrays.asList(messages.get(0), messages.get(3)), queued);
        // The count still includes the fifth, which is unheard though missing: messages 0, 3 and 4
        // make three.
        assertEquals(3, playlist.getUnheardCount());
        assertEquals(messages.get(0), playlist.getNextItem().getMessage());

        // Only the heard and the deleted message remain.
        playlist.setMessages(messages.subList(1, 3)); // nothing left to hear
        assertEquals(Resources2.Raw.end_chime, rawId(playlist.getNextItem()));
        playlist.setResponsePromptEnabled(true);
        // With the response prompt on, it replaces the end chime as the next item.
        assertEquals(Resources2.Raw.send_response_prompt, rawId(playlist.getNextItem()));
    }

    /** count unheard voice messages from OTHER, sent now, each with its audio downloaded. */
    private static List<Message> received(int count) throws Exception {
        List<Message> messages = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // nanoTime keeps ids, and so file names, apart across calls.
            String id = "m" + i + "-" + System.nanoTime();
            File audio = AudioFileManager.getInstance().getAudioFileName(id);
            // Three bytes are enough for the file to exist; nothing is played from it.
            Files.write(audio.toPath(), new byte[] {1, 2, 3});
            messages.add(new Message(id, id, "https://pop-audio/" + id + ".m4a", TimeFormatter.nowUtcTimestamp(),
                    OTHER, "00:02", 3, "conversation", null, null, null, 1, null));
        }
        return messages;
    }

    private static int rawId(AudioItem item) {
        // Assumes the item's source is an ExtractorMediaSource whose URI ends in a numeric
        // resource id.
        return Integer.parseInt(((ExtractorMediaSource) item.getMediaSource()).getUri().getLastPathSegment());
    }
}

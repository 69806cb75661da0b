/*
 * Tests receiving media in an open conversation. setUp signs in, connects a test device to a
 * LocalBackend, creates a peer and a server conversation, stores that conversation locally and
 * opens its screen. Each test uploads files to the backend's attachment bucket through stored.
 * receive then publishes a message carrying them on this device's topic and waits until every file
 * exists locally and a photo row is visible. The photo test compares bytes and the intent sent to
 * the photo feed; the video test checks the intent sent to the player and plays the downloaded
 * clip.
 */
package ai.pop.talk.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.pop.talk.ConversationScreen;
import ai.pop.talk.HostMediaMetadataRetriever;
import ai.pop.talk.R;
import ai.pop.talk.RegisteredUser;
import ai.pop.talk.TestDevice;
import ai.pop.talk.TestMedia;
import ai.pop.talk.model.Attachment;
import ai.pop.talk.model.Attachments;
import ai.pop.talk.model.Message;
import ai.pop.talk.utils.MediaStorage;
import ai.pop.talk.utils.MediaUrls;
import ai.pop.talk.utils.TimeFormatter;
import ai.pop.talk.utils.json.JsonUtils;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.aldevan.AppResources;
import com.aldevan.internal.ui.PhotoFeedViewScreen;
import com.aldevan.internal.ui.VideoPlayerActivity;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;

import java.awt.Color;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import localbackend.LocalBackend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Photos and videos sent from the other device: fetched from the bucket store into the Pop folders,
 * shown in the conversation and opened from it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi", instrumentedPackages = RegisteredUser.SANDBOX,
        shadows = HostMediaMetadataRetriever.class)
public class ReceivedMediaTest {

    /**
     * Set in setUp and shared by the helpers: the backend, the peer's id, the server-made
     * conversation id and the open screen.
     */
    private LocalBackend backend;
    private String peer;
    private String conversationId;
    private ConversationScreen screen;

    @Before
    public void setUp() throws Exception {
        RegisteredUser.signIn();
        backend = TestDevice.connect();
        peer = TestDevice.newPeer();
        // The server's id is reused for the local conversation and the screen, so the published
        // message's conversationId matches what is shown.
        conversationId = TestDevice.createConversationOnServer(backend, peer);
        RegisteredUser.conversation(conversationId, "Pat Peer", peer, "20240102T090000.000Z", "look at this");
        screen = ConversationScreen.open(conversationId);
    }

    @Test
    public void twoPhotosFromTheOtherDeviceAreDownloadedShownAndOpened() throws Exception {
        // Different colors and orientations make the two files' bytes differ, so the per-file byte
        // comparisons below fail if the files are swapped.
        byte[] red = jpeg(Color.RED, 640, 480);
        byte[] blue = jpeg(Color.BLUE, 480, 640);
        List<Attachment> photos = new ArrayList<>();
        photos.add(stored(red, "image/jpeg", "jpg"));
        photos.add(stored(blue, "image/jpeg", "jpg"));

        // receive returns only after both files are on disk and a row with a visible photo exists.
        View row = receive(photos);

        // The downloaded file must equal the uploaded bytes exactly, so any re-encoding on the way
        // would fail this.
        assertArrayEquals(red, Files.readAllBytes(MediaStorage.getAttachmentFile(photos.get(0)).toPath()));
        assertArrayEquals(blue, Files.readAllBytes(MediaStorage.getAttachmentFile(photos.get(1)).toPath()));
        // Tapping the row's photo starts the feed screen; Robolectric records the intent instead
        // of launching it.
        row.findViewById(R.id.selected_photo).performClick();
        Intent opened = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(PhotoFeedViewScreen.class.getName(), opened.getComponent().getClassName());
        assertEquals("display_attachments", opened.getAction());
        // The feed gets file URIs for the local copies in attachment order, the red photo first
        // and then the blue.
        ArrayList<Uri> shown = opened.getParcelableArrayListExtra("extra_result_selection");
        assertEquals(Uri.fromFile(MediaStorage.getAttachmentFile(photos.get(0))), shown.get(0));
        assertEquals(Uri.fromFile(MediaStorage.getAttachmentFile(photos.get(1))), shown.get(1));
        // Building the feed from the recorded intent shows that it accepts the intent and lists
        // both items.
        PhotoFeedViewScreen feed = Robolectric.buildActivity(PhotoFeedViewScreen.class, opened).setup().get();
        RecyclerView list = feed.findViewById(AppResources.IdRes.selectedPhotosFeedRecycler);
        assertEquals(2, list.getAdapter().getItemCount());
    }

    @Test
    public void aReceivedVideoPlays() throws Exception {
        // A three-second clip; its length is compared with the player's duration at the end.
        File clip = TestMedia.video(File.createTempFile("clip", ".mp4"), 3);
        Attachment video = stored(Files.readAllBytes(clip.toPath()), "video/mp4", "mp4");

        View row = receive(java.util.Collections.singletonList(video));
        row.findViewById(R.id.selected_photo).performClick();

        Intent opened = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), opened.getComponent().getClassName());
        File downloaded = MediaStorage.getAttachmentFile(video);
        assertEquals(Uri.fromFile(downloaded).toString(), opened.getStringExtra("KEY_VIDEO_URL"));
        // Robolectric's media player needs media info registered for a data source, so the
        // duration read from the downloaded file is registered before the player is built.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(downloaded.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo((int) TestMedia.durationMillis(downloaded), 0));
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, opened).setup().get();
        Player playing = ((PlayerView) player.findViewById(AppResources.IdRes.exoplayer)).getPlayer();
        // Moving the main looper one second lets the player reach ready and play, so its position
        // is about 1000 ms, within 100 ms, of about 3000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Player.STATE_READY, playing.getPlaybackState());
        assertTrue(playing.getPlayWhenReady());
        assertEquals(1000, playing.getCurrentPosition(), 100);
        assertEquals(3000, playing.getDuration(), 100);
    }

    /** An attachment of the other device whose file is in the bucket store. */
    private Attachment stored(byte[] data, String contentType, String extension) throws Exception {
        // A random id keeps objects apart in the bucket; the object key is the id plus the
        // extension, the same as the attachment's name.
        String id = UUID.randomUUID().toString();
        backend.putObject(MediaUrls.getAttachmentBucketName(), id + "." + extension, data, contentType);
        // The size is the byte count, and the URL points at the bucket and key just uploaded;
        // receive replaces the message id "pending" with the real one.
        return new Attachment("pending", id, id + "." + extension, contentType, data.length,
                TimeFormatter.nowUtcTimestamp(), null, "http://" + MediaUrls.getAttachmentBucketName() + "/" + id + "." + extension);
    }

    /**
     * The other device sends a message with the attachments; returns its row once all its files
     * are on this device.
     */
    private View receive(List<Attachment> attachments) throws Exception {
        // A new id for each call serves as both ids of the message and as each attachment's
        // message id.
        String messageId = UUID.randomUUID().toString();
        List<Attachment> items = new ArrayList<>();
        for (Attachment attachment : attachments) {
            // Copies of the inputs carry the real message id; the later file lookups in the tests
            // use the originals.
            items.add(new Attachment(messageId, attachment.getId(), attachment.getName(), attachment.getContentType(),
                    attachment.getSize(), attachment.getAttachmentTime(), null, attachment.getUrl()));
        }
        // The message is marked as sent by the peer, with state 0, in this conversation.
        Message message = new Message(messageId, messageId, null, TimeFormatter.nowUtcTimestamp(), peer, null, 0,
                conversationId, null, new Attachments(items), null, 1);
        // As the backend routes it to this device.
        backend.publish("popchat/device/" + RegisteredUser.ME, JsonUtils.getGson().toJson(message));
        // Both waits must pass: first every file must be downloaded, then a visible photo row must
        // exist.
        TestDevice.await("the files", () -> MediaStorage.allAttachmentsExist(attachments));
        View[] row = new View[1];
        // The one-element array lets the lambda hand the found row out, since a lambda may only
        // capture effectively final locals.
        TestDevice.await("the message row", () -> (row[0] = lastPhotoRow()) != null);
        return row[0];
    }

    private View lastPhotoRow() {
        RecyclerView thread = screen.thread();
        // Scans from the bottom, so the lowest attached row with a visible photo wins; rows whose
        // photo view is absent or hidden are skipped.
        for (int i = thread.getChildCount() - 1; i >= 0; i--) {
            View photo = thread.getChildAt(i).findViewById(R.id.selected_photo);
            if (photo != null && photo.getVisibility() == View.VISIBLE) {
                return thread.getChildAt(i);
            }
        }
        return null;
    }

    private static byte[] jpeg(Color color, int width, int height) throws Exception {
        // The JPEG goes to a temp file, and its bytes are returned for stored to upload.
        File file = TestMedia.jpeg(File.createTempFile("photo", ".jpg"), width, height, color);
        return Files.readAllBytes(file.toPath());
    }
}

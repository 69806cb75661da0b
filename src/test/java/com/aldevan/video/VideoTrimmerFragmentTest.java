/*
 * Drives the video trimmer end to end under Robolectric. Each test signs in, connects a local
 * backend with a new peer and conversation, then reaches the trimmer in one of two ways: through
 * the attachment picker, or by opening the conversation with shared file URIs. The helpers wait
 * for a trimmer fragment that has a view and click its buttons by their text. A separate helper
 * measures the video the backend received by reading it back from the attachment bucket. Lengths
 * are compared against 30 seconds with a 500 ms tolerance.
 */
package com.aldevan.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import ai.pop.talk.ConversationScreen;
import ai.pop.talk.HostMediaMetadataRetriever;
import ai.pop.talk.R;
import ai.pop.talk.RegisteredUser;
import ai.pop.talk.TestDevice;
import ai.pop.talk.TestMedia;
import ai.pop.talk.model.MediaFileInfo;
import ai.pop.talk.utils.MediaUrls;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.aldevan.AppResources;
import com.aldevan.GalleryProvider;
import com.aldevan.MediaPicker;
import com.aldevan.PickerScreen;
import com.google.gson.JsonArray;

import java.awt.Color;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import localbackend.LocalBackend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/**
 * Videos over 30 seconds are trimmed before they are sent (with Debian's ffmpeg standing in for
 * the one the app ships): in the picker, and in the conversation for videos shared into the app.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi", instrumentedPackages = RegisteredUser.SANDBOX,
        shadows = HostMediaMetadataRetriever.class)
public class VideoTrimmerFragmentTest {

    /**
     * DCIM/Camera is where the test videos are written, and the first test also asserts that the
     * trimmed copy lands in this same folder.
     */
    private final File camera = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
    /**
     * These are set in setUp before every test. The backend and peer are later used by
     * sentVideoMillis to wait for delivery and to fetch the stored attachment.
     */
    private LocalBackend backend;
    private String peer;
    private String conversationId;

    @Before
    public void setUp() throws Exception {
        // The order matters: the server conversation needs the connected backend and the new peer,
        // and it is then registered for the signed-in user under the id the server returned.
        RegisteredUser.signIn();
        backend = TestDevice.connect();
        peer = TestDevice.newPeer();
        conversationId = TestDevice.createConversationOnServer(backend, peer);
        RegisteredUser.conversation(conversationId, "Pat Peer", peer, "20240102T090000.000Z", "the race?");
    }

    @Test
    public void aFortySecondVideoIsTrimmedToThirtySecondsAndSent() throws Exception {
        // A 40-second MP4 is added to the gallery with a 40_000 ms duration. That is over the
        // 30-second limit, so picking it must bring up the trimmer.
        File race = TestMedia.video(new File(camera, "VID_race.mp4"), 40);
        GalleryProvider.install().add(race, "video/mp4", 40_000);
        ConversationScreen screen = ConversationScreen.open(conversationId);
        screen.chooseAttachmentOption(R.string.photo_and_video_library);
        // The request intent is kept for two uses: it opens the picker, and it is passed back
        // through deliverResult so the conversation treats the picker's result as the answer to
        // its own request.
        ShadowActivity.IntentForResult pickerStart = screen.startedForResult();
        PickerScreen picker = PickerScreen.open(pickerStart.intent, 1);
        picker.tap(0);
        picker.next();

        // The trimmer here lives in the picker activity's fragment manager. trimmer() blocks until
        // it exists with a view.
        VideoTrimmerFragment trimmer = trimmer(picker.activity.getSupportFragmentManager());
        assertEquals(View.VISIBLE, picker.activity.findViewById(AppResources.IdRes.video_trim_layout).getVisibility());
        tap(trimmer, "Save");
        // Save does not finish the picker within the click, so the test polls isFinishing before
        // reading the result; reading earlier could miss the trimmed file.
        RegisteredUser.waitFor("the trimmed video", picker.activity::isFinishing);

        List<MediaFileInfo> picked = MediaPicker.obtainResult(picker.result(Activity.RESULT_OK));
        assertEquals(1, picked.size());
        File trimmed = new File(picked.get(0).getMediaFilePath());
        assertEquals(camera, trimmed.getParentFile());
        // The trimmed video is a new file named VIDEO_ followed by eight digits, an underscore and
        // six digits. It does not replace VID_race.mp4.
        assertTrue(trimmed.getName(), trimmed.getName().matches("VIDEO_\\d{8}_\\d{6}\\.mp4"));
        assertEquals(30_000, TestMedia.durationMillis(trimmed), 500);
        // The source video is left untouched and still measures 40 seconds after trimming.
        assertEquals(40_000, TestMedia.durationMillis(race), 500);

        // Delivering the OK result makes the conversation send the attachment. sentVideoMillis
        // then checks that the copy the backend holds is also 30 seconds.
        screen.deliverResult(pickerStart, Activity.RESULT_OK, picker.result(Activity.RESULT_OK));
        assertEquals(30_000, sentVideoMillis(), 500);
    }

    @Test
    public void cancellingTheTrimDropsOnlyThatVideo() throws Exception {
        // The gallery gets a 64x64 red photo and a 35-second video. The video is only 5 seconds
        // over the limit, which is still enough to require trimming.
        GalleryProvider gallery = GalleryProvider.install();
        File photo = TestMedia.jpeg(new File(camera, "IMG_1.jpg"), 64, 64, Color.RED);
        gallery.add(photo, "image/jpeg", 0);
        gallery.add(TestMedia.video(new File(camera, "VID_long.mp4"), 35), "video/mp4", 35_000);
        ConversationScreen screen = ConversationScreen.open(conversationId);
        screen.chooseAttachmentOption(R.string.photo_and_video_library);
        PickerScreen picker = PickerScreen.open(screen.startedForResult().intent, 2);
        // Both gallery items are selected, so the result can show the photo surviving when the
        // video's trim is cancelled.
        picker.tap(1);
        picker.tap(0);
        picker.next();

        // Cancel removes only the video from the selection, and the picker still finishes with
        // RESULT_OK.
        tap(trimmer(picker.activity.getSupportFragmentManager()), "Cancel");
        RegisteredUser.waitFor("the picker to finish", picker.activity::isFinishing);

        List<MediaFileInfo> picked = MediaPicker.obtainResult(picker.result(Activity.RESULT_OK));
        assertEquals(1, picked.size());
        // The one remaining item is the photo, at its original path.
        assertEquals(photo.getAbsolutePath(), picked.get(0).getMediaFilePath());
    }

    @Test
    public void aLongVideoSharedIntoTheConversationIsTrimmedThereAndSent() throws Exception {
        // This file sits in Downloads rather than in the gallery, and it reaches the app only
        // through the share extras below.
        File shared = TestMedia.video(new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS), "talk.mp4"), 40);
        ArrayList<Uri> uris = new ArrayList<>();
        uris.add(Uri.fromFile(shared));
        // These extras imitate a share: "dataFromShare" carries the list of file URIs and
        // "insightsContext" names the entry point. In this case the conversation hosts the trimmer
        // itself.
        ConversationScreen screen = ConversationScreen.open(new Intent()
                .putExtra("insightsContext", "Share")
                .putParcelableArrayListExtra("dataFromShare", uris), conversationId);

        // Here the trimmer is a child of the conversation fragment, so it has to be searched for
        // in that fragment's child manager, not the activity's.
        FragmentManager fragments = screen.fragment().getChildFragmentManager();
        VideoTrimmerFragment trimmer = trimmer(fragments);
        View trimLayout = screen.activity.findViewById(R.id.video_trim_layout);
        assertEquals(View.VISIBLE, trimLayout.getVisibility());
        tap(trimmer, "Save");
        // In the conversation no activity finishes, so completion is detected by the trim layout
        // turning GONE.
        RegisteredUser.waitFor("the trimmer to close", () -> trimLayout.getVisibility() == View.GONE);

        assertEquals(30_000, sentVideoMillis(), 500);
    }

    /** The length of the one video sent to peer, as the bucket store holds it. */
    private long sentVideoMillis() throws Exception {
        // This blocks until the backend reports a delivery to the peer, then reads that delivery's
        // attachment items. Exactly one item is expected.
        JsonArray items = TestDevice.awaitDeliveryTo(backend, peer).getAsJsonObject("attachments")
                .getAsJsonArray("items");
        assertEquals(1, items.size());
        String url = items.get(0).getAsJsonObject().get("url").getAsString();
        // The object key is the text after the last slash of the attachment URL; for example, a
        // URL ending in /abc.mp4 gives the key abc.mp4 in the attachment bucket.
        byte[] stored = backend.object(MediaUrls.getAttachmentBucketName(), url.substring(url.lastIndexOf('/') + 1));
        assertNotNull(url, stored);
        // The bytes are copied to a temp file because TestMedia.durationMillis measures a File.
        File copy = File.createTempFile("sent", ".mp4");
        Files.write(copy.toPath(), stored);
        return TestMedia.durationMillis(copy);
    }

    /**
     * This polls until a usable trimmer appears, then looks it up again to return it.
     */
    private static VideoTrimmerFragment trimmer(FragmentManager fragments) {
        RegisteredUser.waitFor("the trimmer", () -> findTrimmer(fragments) != null);
        return findTrimmer(fragments);
    }

    private static VideoTrimmerFragment findTrimmer(FragmentManager fragments) {
        for (Fragment fragment : fragments.getFragments()) {
            // A trimmer fragment without a view is skipped, so one that is registered but not yet
            // created, or already torn down, is not returned.
            if (fragment instanceof VideoTrimmerFragment && fragment.getView() != null) {
                return (VideoTrimmerFragment) fragment;
            }
        }
        return null;
    }

    /** Taps the trimmer's button with the given text. */
    private static void tap(VideoTrimmerFragment trimmer, String text) {
        // This assumes the trimmer's root view is a ViewGroup. A missing button fails the test
        // with its text in the message.
        Button button = button((ViewGroup) trimmer.getView(), text);
        assertNotNull("no " + text + " button", button);
        button.performClick();
    }

    /**
     * This is a depth-first search of the view tree. It returns the first Button whose text equals
     * the given text exactly, or null when no button matches.
     */
    private static Button button(ViewGroup group, String text) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof Button && text.contentEquals(((Button) child).getText())) {
                return (Button) child;
            }
            if (child instanceof ViewGroup) {
                Button found = button((ViewGroup) child, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}

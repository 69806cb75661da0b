package com.aldevan.internal.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.pop.talk.ConversationScreen;
import ai.pop.talk.R;
import ai.pop.talk.RegisteredUser;
import ai.pop.talk.TestDevice;
import ai.pop.talk.TestMedia;
import ai.pop.talk.model.MediaFileInfo;
import ai.pop.talk.utils.MediaUrls;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import com.aldevan.AppResources;
import com.aldevan.GalleryProvider;
import com.aldevan.MediaPicker;
import com.aldevan.PickerScreen;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import localbackend.LocalBackend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Photos and videos picked in the conversation: from the gallery through the picker and its
 * preview, or from the camera, to the other device through the backend's bucket store.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi", instrumentedPackages = RegisteredUser.SANDBOX)
public class PopMediaPickerActivityTest {

    private final File camera = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
    private LocalBackend backend;
    private String peer;
    private ConversationScreen screen;

    @Before
    public void setUp() throws Exception {
        RegisteredUser.signIn();
        backend = TestDevice.connect();
        peer = TestDevice.newPeer();
        String conversationId = TestDevice.createConversationOnServer(backend, peer);
        RegisteredUser.conversation(conversationId, "Pat Peer", peer, "20240102T090000.000Z", "send me the photos");
        screen = ConversationScreen.open(conversationId);
    }

    @Test
    public void twoGalleryImagesArePickedPreviewedAndSentToTheOtherDevice() throws Exception {
        GalleryProvider gallery = GalleryProvider.install();
        gallery.add(TestMedia.video(new File(camera, "VID_1.mp4"), 2), "video/mp4", 2000);
        File beach = TestMedia.jpeg(new File(camera, "IMG_beach.jpg"), 640, 480, Color.CYAN);
        gallery.add(beach, "image/jpeg", 0);
        File dog = TestMedia.jpeg(new File(camera, "IMG_dog.jpg"), 480, 640, Color.ORANGE);
        gallery.add(dog, "image/jpeg", 0);

        screen.chooseAttachmentOption(R.string.photo_and_video_library);
        ShadowActivity.IntentForResult pickerStart = screen.startedForResult();
        PickerScreen picker = PickerScreen.open(pickerStart.intent, 3);
        picker.tap(1); // the beach, then the dog (the grid shows the newest first)
        picker.tap(0);
        assertEquals(2, picker.activity.getSelectionState().count());
        picker.next();

        Intent previewStart = shadowOf(picker.activity).getNextStartedActivity();
        assertEquals("display_preview", previewStart.getAction());
        PhotoFeedViewScreen preview = Robolectric.buildActivity(PhotoFeedViewScreen.class, previewStart).setup().get();
        preview.findViewById(AppResources.IdRes.send).performClick();
        shadowOf(picker.activity).receiveResult(previewStart, Activity.RESULT_OK, shadowOf(preview).getResultIntent());
        screen.deliverResult(pickerStart, Activity.RESULT_OK, picker.result(Activity.RESULT_OK));

        JsonArray sent = deliveryTo(peer, 1).getAsJsonObject("attachments").getAsJsonArray("items");
        assertEquals(2, sent.size());
        assertPhotoStored(sent.get(0).getAsJsonObject(), beach);
        assertPhotoStored(sent.get(1).getAsJsonObject(), dog);
    }

    @Test
    public void pickingNothingReturnsNothing() throws Exception {
        GalleryProvider.install().add(TestMedia.jpeg(new File(camera, "IMG_1.jpg"), 64, 64, Color.RED), "image/jpeg", 0);
        int rows = screen.thread().getAdapter().getItemCount();

        // Next with nothing ticked only says so.
        screen.chooseAttachmentOption(R.string.photo_and_video_library);
        ShadowActivity.IntentForResult pickerStart = screen.startedForResult();
        PickerScreen picker = PickerScreen.open(pickerStart.intent, 1);
        picker.next();
        assertEquals("No photo selected", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(picker.activity).getNextStartedActivity());
        assertFalse(picker.activity.isFinishing());

        // Back returns nothing, and so does a camera result the picker lost while it was away
        // (it was recreated meanwhile).
        picker.activity.onBackPressed();
        screen.deliverResult(pickerStart, Activity.RESULT_CANCELED, picker.result(Activity.RESULT_CANCELED));
        screen.chooseAttachmentOption(R.string.photo_and_video_library);
        pickerStart = screen.startedForResult();
        ActivityController<PopMediaPickerActivity> recreated =
                Robolectric.buildActivity(PopMediaPickerActivity.class, pickerStart.intent).setup().recreate();
        shadowOf(recreated.get()).callOnActivityResult(24, Activity.RESULT_OK, null); // the camera's
        Intent lost = shadowOf(recreated.get()).getResultIntent();
        assertTrue(MediaPicker.obtainResult(lost).isEmpty());
        screen.deliverResult(pickerStart, shadowOf(recreated.get()).getResultCode(), lost);

        RegisteredUser.waitFor("the thread", () -> true);
        assertEquals(rows, screen.thread().getAdapter().getItemCount());
        assertTrue(backend.routed().toString(), routedTo(peer).isEmpty());
    }

    @Test
    public void cameraPhotoIsTakenThroughTheFileProviderAndSent() throws Exception {
        installFileProvider();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES).mkdirs();
        ResolveInfo cameraApp = new ResolveInfo();
        cameraApp.activityInfo = new ActivityInfo();
        cameraApp.activityInfo.packageName = "com.android.camera";
        cameraApp.activityInfo.name = "com.android.camera.Camera";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), cameraApp);
        GalleryProvider.install().add(TestMedia.jpeg(new File(camera, "IMG_1.jpg"), 64, 64, Color.RED), "image/jpeg", 0);

        // The picker's camera button.
        screen.chooseAttachmentOption(R.string.photo_and_video_library);
        ShadowActivity.IntentForResult pickerStart = screen.startedForResult();
        PickerScreen picker = PickerScreen.open(pickerStart.intent, 1);
        picker.activity.findViewById(AppResources.IdRes.button_capture).performClick();
        Intent capture = shadowOf(picker.activity).getNextStartedActivity();
        File pickerPhoto = takePhoto(capture, Color.GREEN);
        shadowOf(picker.activity).receiveResult(capture, Activity.RESULT_OK, null);
        List<MediaFileInfo> taken = MediaPicker.obtainResult(picker.result(Activity.RESULT_OK));
        assertEquals(1, taken.size());
        assertEquals(pickerPhoto.getAbsolutePath(), taken.get(0).getMediaFilePath());
        assertEquals("Camera", taken.get(0).getAttachmentSource());
        screen.deliverResult(pickerStart, Activity.RESULT_OK, picker.result(Activity.RESULT_OK));
        assertPhotoStored(only(deliveryTo(peer, 1)), pickerPhoto);

        // The conversation's own "Take picture".
        screen.chooseAttachmentOption(R.string.take_picture);
        ShadowActivity.IntentForResult cameraStart = screen.startedForResult();
        File conversationPhoto = takePhoto(cameraStart.intent, Color.BLUE);
        screen.deliverResult(cameraStart, Activity.RESULT_OK, null);
        assertPhotoStored(only(deliveryTo(peer, 2)), conversationPhoto);
    }

    /**
     * Plays the camera app: writes a photo to the intent's output Uri, which must be one of the
     * app's FileProvider ("ai.pop.talk"); returns the file behind it.
     */
    private static File takePhoto(Intent capture, Color color) throws Exception {
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", output.getScheme());
        assertEquals("ai.pop.talk", output.getAuthority());
        File photo = TestMedia.jpeg(File.createTempFile("camera", ".jpg"), 800, 600, color);
        try (OutputStream out = RuntimeEnvironment.getApplication().getContentResolver().openOutputStream(output)) {
            out.write(Files.readAllBytes(photo.toPath()));
        }
        // The path the provider maps the Uri to.
        File written = new File(Environment.getExternalStorageDirectory(), output.getPath().substring("/external/".length()));
        assertTrue(written.getPath(), written.length() == photo.length());
        return written;
    }

    /** The manifest's FileProvider, created as Android creates it when the process starts. */
    private static void installFileProvider() throws PackageManager.NameNotFoundException {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        ProviderInfo info = pm.getProviderInfo(new ComponentName(RuntimeEnvironment.getApplication(),
                FileProvider.class), PackageManager.GET_META_DATA);
        Robolectric.buildContentProvider(FileProvider.class).create(info);
    }

    /** The attachment's object in the bucket store is the photo, as a JPEG of its size. */
    private void assertPhotoStored(JsonObject attachment, File photo) throws Exception {
        String url = attachment.get("url").getAsString();
        String key = url.substring(url.lastIndexOf('/') + 1);
        assertTrue(url, url.startsWith("http://" + MediaUrls.getAttachmentBucketName() + "/"));
        byte[] stored = backend.object(MediaUrls.getAttachmentBucketName(), key);
        assertNotNull("nothing stored under " + key, stored);
        java.awt.image.BufferedImage image = ImageIO.read(new java.io.ByteArrayInputStream(stored));
        java.awt.image.BufferedImage original = ImageIO.read(photo);
        assertEquals(original.getWidth(), image.getWidth());
        assertEquals(original.getHeight(), image.getHeight());
    }

    private static JsonObject only(JsonObject message) {
        JsonArray items = message.getAsJsonObject("attachments").getAsJsonArray("items");
        assertEquals(1, items.size());
        return items.get(0).getAsJsonObject();
    }

    /** The count-th message the backend routed to user's device, once it has. */
    private JsonObject deliveryTo(String user, int count) throws InterruptedException {
        TestDevice.await("message " + count + " routed to " + user, () -> routedTo(user).size() >= count);
        return routedTo(user).get(count - 1);
    }

    private List<JsonObject> routedTo(String user) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject delivery : backend.routed()) {
            if (("popchat/device/" + user).equals(delivery.get("topic").getAsString())) {
                found.add(delivery.getAsJsonObject("payload"));
            }
        }
        return found;
    }
}

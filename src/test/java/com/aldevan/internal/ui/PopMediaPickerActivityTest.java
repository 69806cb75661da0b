/*
 * Carries photos and videos from a conversation to the other device. setUp signs in and connects a
 * test device to the local backend. It then creates a conversation with a new peer and opens its
 * screen. Robolectric only records activity starts, so the test plays every hop itself. It
 * captures each started intent, builds the picker, preview or camera step from it, and hands each
 * result back by hand: preview to picker, then picker to conversation through deliverResult.
 * Outcomes are read from what the backend routed to the peer, with the stored objects checked by
 * assertPhotoStored. For MMS, the outcome is read from the parts that MmsStore, an in-memory
 * provider, receives.
 */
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
import ai.pop.talk.sms.DeviceMessages;
import ai.pop.talk.utils.MediaUrls;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.telephony.SmsManager;
import android.text.TextUtils;

import com.aldevan.AppResources;
import com.aldevan.GalleryProvider;
import com.aldevan.MediaPicker;
import com.aldevan.PickerScreen;
import com.google.gson.JsonArray;
import com.klinker.android.send_message.MmsFileProvider;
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
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowToast;

/**
 * Photos and videos picked in the conversation: from the gallery through the picker and its
 * preview, or from the camera, to the other device through the backend's bucket store.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi", instrumentedPackages = RegisteredUser.SANDBOX)
public class PopMediaPickerActivityTest {

    /**
     * The gallery files in these tests are written under DCIM/Camera in the public directory.
     */
    private final File camera = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
    private LocalBackend backend;
    private String peer;
    private ConversationScreen screen;

    @Before
    public void setUp() throws Exception {
        // Order matters here: the conversation is created on the server, then stored locally under
        // the same id, and only then is the screen opened on it.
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
        // The video is listed in the gallery alongside the photos but is never tapped.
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
        // Both taps are expected to add to the selection, not toggle one item.
        assertEquals(2, picker.activity.getSelectionState().count());
        // With a selection, Next is expected to start the preview instead of finishing.
        picker.next();

        Intent previewStart = shadowOf(picker.activity).getNextStartedActivity();
        assertEquals("display_preview", previewStart.getAction());
        // Built from the captured intent because Robolectric did not launch it.
        PhotoFeedViewScreen preview = Robolectric.buildActivity(PhotoFeedViewScreen.class, previewStart).setup().get();
        preview.findViewById(AppResources.IdRes.send).performClick();
        // The preview's result is fed back as the answer to previewStart, and the picker is
        // expected to set its own result from it.
        shadowOf(picker.activity).receiveResult(previewStart, Activity.RESULT_OK, shadowOf(preview).getResultIntent());
        screen.deliverResult(pickerStart, Activity.RESULT_OK, picker.result(Activity.RESULT_OK));

        // Waits for the first message routed to the peer and takes its attachment list.
        JsonArray sent = deliveryTo(peer, 1).getAsJsonObject("attachments").getAsJsonArray("items");
        assertEquals(2, sent.size());
        // Attachments are expected in pick order: the beach was tapped first, so it is item 0.
        assertPhotoStored(sent.get(0).getAsJsonObject(), beach);
        assertPhotoStored(sent.get(1).getAsJsonObject(), dog);
    }

    @Test
    public void pickingNothingReturnsNothing() throws Exception {
        GalleryProvider.install().add(TestMedia.jpeg(new File(camera, "IMG_1.jpg"), 64, 64, Color.RED), "image/jpeg", 0);
        // Row count before the attempt, so the test can check later that nothing was added to the
        // thread.
        int rows = screen.thread().getAdapter().getItemCount();

        // Next with nothing ticked only says so.
        screen.chooseAttachmentOption(R.string.photo_and_video_library);
        ShadowActivity.IntentForResult pickerStart = screen.startedForResult();
        PickerScreen picker = PickerScreen.open(pickerStart.intent, 1);
        picker.next();
        assertEquals("No photo selected", ShadowToast.getTextOfLatestToast());
        // No preview is started and the picker stays open.
        assertNull(shadowOf(picker.activity).getNextStartedActivity());
        assertFalse(picker.activity.isFinishing());

        // Back returns nothing, and so does a camera result the picker lost while it was away
        // (it was recreated meanwhile).
        picker.activity.onBackPressed();
        // After Back, the conversation receives a cancelled result.
        screen.deliverResult(pickerStart, Activity.RESULT_CANCELED, picker.result(Activity.RESULT_CANCELED));
        screen.chooseAttachmentOption(R.string.photo_and_video_library);
        pickerStart = screen.startedForResult();
        ActivityController<PopMediaPickerActivity> recreated =
                Robolectric.buildActivity(PopMediaPickerActivity.class, pickerStart.intent).setup().recreate();
        shadowOf(recreated.get()).callOnActivityResult(24, Activity.RESULT_OK, null); // the camera's
        Intent lost = shadowOf(recreated.get()).getResultIntent();
        // The result the rebuilt picker sets must read as an empty list, not as a failure.
        assertTrue(MediaPicker.obtainResult(lost).isEmpty());
        screen.deliverResult(pickerStart, shadowOf(recreated.get()).getResultCode(), lost);

        RegisteredUser.waitFor("the thread", () -> true);
        assertEquals(rows, screen.thread().getAdapter().getItemCount());
        // The routed list is put in the failure message, so an unexpected delivery shows what was
        // sent.
        assertTrue(backend.routed().toString(), TestDevice.routedTo(backend, peer).isEmpty());
    }

    @Test
    public void cameraPhotoIsTakenThroughTheFileProviderAndSent() throws Exception {
        // The camera step writes through the content resolver to a FileProvider Uri, so the
        // provider must be running first.
        installFileProvider();
        // As on a phone, the public folders (Pictures, DCIM) are in the external storage.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Creates the Pictures folder under external storage before the camera step runs.
        new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES).mkdirs();
        // The phone's camera app.
        ComponentName cameraApp = new ComponentName("com.android.camera", "com.android.camera.Camera");
        // An implicit activity start only matches filters that include CATEGORY_DEFAULT, so the
        // filter needs it for the capture intent to resolve.
        IntentFilter takesPhotos = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        takesPhotos.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(cameraApp);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(cameraApp, takesPhotos);
        // One gallery photo so the picker has something in its grid.
        GalleryProvider.install().add(TestMedia.jpeg(new File(camera, "IMG_1.jpg"), 64, 64, Color.RED), "image/jpeg", 0);

        // The picker's camera button.
        screen.chooseAttachmentOption(R.string.photo_and_video_library);
        ShadowActivity.IntentForResult pickerStart = screen.startedForResult();
        PickerScreen picker = PickerScreen.open(pickerStart.intent, 1);
        picker.activity.findViewById(AppResources.IdRes.button_capture).performClick();
        Intent capture = shadowOf(picker.activity).getNextStartedActivity();
        File pickerPhoto = takePhoto(capture, Color.GREEN);
        // The result carries no data; the photo is found from EXTRA_OUTPUT, which takePhoto has
        // already filled.
        shadowOf(picker.activity).receiveResult(capture, Activity.RESULT_OK, null);
        // The picker's result must name the file behind the output Uri and mark its source as the
        // camera.
        List<MediaFileInfo> taken = MediaPicker.obtainResult(picker.result(Activity.RESULT_OK));
        assertEquals(1, taken.size());
        assertEquals(pickerPhoto.getAbsolutePath(), taken.get(0).getMediaFilePath());
        assertEquals("Camera", taken.get(0).getAttachmentSource());
        screen.deliverResult(pickerStart, Activity.RESULT_OK, picker.result(Activity.RESULT_OK));
        // The first message routed to the peer carries just this photo.
        assertPhotoStored(only(deliveryTo(peer, 1)), pickerPhoto);

        // The conversation's own "Take picture".
        screen.chooseAttachmentOption(R.string.take_picture);
        ShadowActivity.IntentForResult cameraStart = screen.startedForResult();
        // The conversation's own capture intent must also use a FileProvider Uri, as takePhoto
        // asserts.
        File conversationPhoto = takePhoto(cameraStart.intent, Color.BLUE);
        screen.deliverResult(cameraStart, Activity.RESULT_OK, null);
        // Each send is a separate message, so this photo arrives as the second.
        assertPhotoStored(only(deliveryTo(peer, 2)), conversationPhoto);
    }

    @Test
    public void aPhotoForSomeoneWithoutTheAppGoesAsMms() throws Exception {
        // The app is the phone's SMS app, and the other person has not joined.
        DeviceMessages.install();
        DeviceMessages.installSmsService();
        // The send writes the MMS into this provider, and that is where the test reads the image
        // part back.
        MmsStore mms = MmsStore.install();
        // Registered under the authority given here, so that the MMS part data can be read through
        // a content Uri.
        Robolectric.setupContentProvider(MmsFileProvider.class, "ai.pop.talk.MmsFileProvider");
        // Makes this app the default SMS app.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(RuntimeEnvironment.getApplication().getPackageName());
        GalleryProvider.install().add(TestMedia.jpeg(new File(camera, "IMG_1.jpg"), 320, 240, Color.MAGENTA), "image/jpeg", 0);
        int rows = screen.thread().getAdapter().getItemCount();

        screen.chooseAttachmentOption(R.string.photo_and_video_library);
        ShadowActivity.IntentForResult pickerStart = screen.startedForResult();
        PickerScreen picker = PickerScreen.open(pickerStart.intent, 1);
        picker.tap(0);
        picker.next();
        screen.deliverResult(pickerStart, Activity.RESULT_OK, picker.result(Activity.RESULT_OK));

        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        // Waits until the SMS manager shadow has recorded an MMS send.
        TestDevice.await("the MMS", () -> sms.getLastSentMultimediaMessageParams() != null);
        String[] photo = null;
        // Keeps the last part whose type is image/jpeg.
        for (String[] part : mms.parts()) {
            if ("image/jpeg".equals(part[1])) {
                photo = part;
            }
        }
        assertNotNull(photo);
        java.awt.image.BufferedImage sent = ImageIO.read(new File(photo[2]));
        // The sent image must keep the gallery photo's 320x240 size.
        assertEquals(320, sent.getWidth());
        assertEquals(240, sent.getHeight());
        RegisteredUser.waitFor("its row", () -> screen.thread().getAdapter().getItemCount() > rows);
        // The photo goes only by MMS; nothing is routed through the backend.
        assertTrue(TestDevice.routedTo(backend, peer).isEmpty());
    }

    /**
     * Plays the camera app: writes a photo to the intent's output Uri, which must be one of the
     * app's FileProvider ("ai.pop.talk"); returns the file behind it.
     */
    private static File takePhoto(Intent capture, Color color) throws Exception {
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The file location comes from EXTRA_OUTPUT, as it would for a real camera app.
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", output.getScheme());
        assertEquals("ai.pop.talk", output.getAuthority());
        // Writes an 800x600 JPEG to a temporary file first; its bytes are then copied through the
        // resolver.
        File photo = TestMedia.jpeg(File.createTempFile("camera", ".jpg"), 800, 600, color);
        // Writing through the content resolver makes the Uri resolve through the installed
        // FileProvider rather than through a direct file path.
        try (OutputStream out = RuntimeEnvironment.getApplication().getContentResolver().openOutputStream(output)) {
            out.write(Files.readAllBytes(photo.toPath()));
        }
        // The path the provider maps the Uri to.
        File written = new File(Environment.getExternalStorageDirectory(), output.getPath().substring("/external/".length()));
        // Equal lengths show that the mapping found the file the provider actually wrote.
        assertTrue(written.getPath(), written.length() == photo.length());
        return written;
    }

    /** The manifest's FileProvider, created as Android creates it when the process starts. */
    private static void installFileProvider() throws PackageManager.NameNotFoundException {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // GET_META_DATA is needed because FileProvider reads its path configuration from the
        // provider's meta-data.
        ProviderInfo info = pm.getProviderInfo(new ComponentName(RuntimeEnvironment.getApplication(),
                FileProvider.class), PackageManager.GET_META_DATA);
        // create(info) gives the provider the authority and meta-data from the manifest entry.
        Robolectric.buildContentProvider(FileProvider.class).create(info);
    }

    /** The attachment's object in the bucket store is the photo, as a JPEG of its size. */
    private void assertPhotoStored(JsonObject attachment, File photo) throws Exception {
        String url = attachment.get("url").getAsString();
        // The object key is the last path segment of the url.
        String key = url.substring(url.lastIndexOf('/') + 1);
        // The url must point at the attachment bucket's host.
        assertTrue(url, url.startsWith("http://" + MediaUrls.getAttachmentBucketName() + "/"));
        byte[] stored = backend.object(MediaUrls.getAttachmentBucketName(), key);
        assertNotNull("nothing stored under " + key, stored);
        java.awt.image.BufferedImage image = ImageIO.read(new java.io.ByteArrayInputStream(stored));
        java.awt.image.BufferedImage original = ImageIO.read(photo);
        // Only width and height are compared, so a re-encoded copy of the same size passes.
        assertEquals(original.getWidth(), image.getWidth());
        assertEquals(original.getHeight(), image.getHeight());
    }

    private static JsonObject only(JsonObject message) {
        JsonArray items = message.getAsJsonObject("attachments").getAsJsonArray("items");
        // Exactly one attachment is expected per message.
        assertEquals(1, items.size());
        return items.get(0).getAsJsonObject();
    }

    /** The count-th message the backend routed to user's device, once it has. */
    private JsonObject deliveryTo(String user, int count) throws InterruptedException {
        // Waits until at least count messages have been routed, then takes the one at index
        // count-1; for example, count 2 gives index 1, the second message.
        TestDevice.await("message " + count + " routed to " + user, () -> TestDevice.routedTo(backend, user).size() >= count);
        return TestDevice.routedTo(backend, user).get(count - 1);
    }

    /**
     * The phone's MMS store as android-smsmms writes an outgoing MMS into it (Robolectric has
     * none): messages, their addresses and parts, and the parts' data in files.
     */
    public static class MmsStore extends ContentProvider {
        /**
         * An in-memory database, so it is empty for each provider install.
         */
        private SQLiteDatabase db;

        static MmsStore install() {
            return Robolectric.setupContentProvider(MmsStore.class, "mms");
        }

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE pdu (_id INTEGER PRIMARY KEY AUTOINCREMENT, msg_box INTEGER, thread_id INTEGER,"
                    + " m_type INTEGER, sub TEXT, date INTEGER, read INTEGER, seen INTEGER, ct_t TEXT, m_size INTEGER)");
            db.execSQL("CREATE TABLE addr (_id INTEGER PRIMARY KEY AUTOINCREMENT, msg_id INTEGER, address TEXT, type INTEGER, charset INTEGER)");
            db.execSQL("CREATE TABLE part (_id INTEGER PRIMARY KEY AUTOINCREMENT, mid INTEGER, seq INTEGER, ct TEXT,"
                    + " name TEXT, chset INTEGER, cd TEXT, fn TEXT, cid TEXT, cl TEXT, ctt_s INTEGER, ctt_t TEXT, text TEXT, _data TEXT)");
            // All three tables are created before any insert or query can arrive.
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            List<String> path = uri.getPathSegments();
            ContentValues row = new ContentValues();
            if (path.size() == 2 && "part".equals(path.get(1))) {
                row.put("mid", Long.parseLong(path.get(0)));
                copy(values, row, "part");
                // The data path can only be set after the insert, because it is named by the new
                // row's id.
                long id = db.insert("part", null, row);
                ContentValues file = new ContentValues();
                // Each part gets its own cache file, and openFile later opens this path for the
                // part's bytes.
                file.put("_data", new File(getContext().getCacheDir(), "mms-part-" + id).getAbsolutePath());
                db.update("part", file, "_id=?", new String[]{String.valueOf(id)});
                // The returned Uri ends in the part id, which is what openFile and query look up.
                return Uri.parse("content://mms/part/" + id);
            }
            if (path.size() == 2 && "addr".equals(path.get(1))) {
                row.put("msg_id", Long.parseLong(path.get(0)));
                copy(values, row, "addr");
                // Address rows are tied to their message through msg_id, taken from the Uri.
                return Uri.parse("content://mms/" + path.get(0) + "/addr/" + db.insert("addr", null, row));
            }
            // Any other Uri is treated as a new message row.
            copy(values, row, "pdu");
            return Uri.parse("content://mms/" + db.insert("pdu", null, row));
        }

        private void copy(ContentValues from, ContentValues to, String table) {
            try (Cursor columns = db.rawQuery("PRAGMA table_info(" + table + ")", null)) {
                while (columns.moveToNext()) {
                    String column = columns.getString(1);
                    // _id is never copied, so SQLite always assigns the id.
                    if (from.containsKey(column) && !"_id".equals(column)) {
                        Object value = from.get(column);
                        // Values are stored as strings; SQLite's INTEGER affinity turns numeric
                        // text back into numbers.
                        to.put(column, value == null ? null : String.valueOf(value));
                    }
                }
            }
        }

        /** The parts of one message: (id, content type, data). */
        List<String[]> parts() {
            List<String[]> parts = new ArrayList<>();
            // Returns the parts of every message in the store, in insertion order.
            try (Cursor cursor = db.query("part", new String[]{"_id", "ct", "_data"}, null, null, null, null, "_id")) {
                while (cursor.moveToNext()) {
                    parts.add(new String[]{cursor.getString(0), cursor.getString(1), cursor.getString(2)});
                }
            }
            return parts;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            try (Cursor cursor = db.query("part", new String[]{"_data"}, "_id=?",
                    new String[]{uri.getLastPathSegment()}, null, null, null)) {
                if (!cursor.moveToFirst()) {
                    // An id with no row gives FileNotFoundException instead of a null descriptor.
                    throw new java.io.FileNotFoundException(uri.toString());
                }
                // parseMode turns the mode string into flags; for example, "w" includes create and
                // truncate, so the first write creates the file.
                return ParcelFileDescriptor.open(new File(cursor.getString(0)), ParcelFileDescriptor.parseMode(mode));
            }
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            List<String> path = uri.getPathSegments();
            // The table is chosen by a path segment: part, addr, or otherwise pdu.
            String table = path.contains("part") ? "part" : path.contains("addr") ? "addr" : "pdu";
            String id = uri.getLastPathSegment();
            if (id != null && TextUtils.isDigitsOnly(id)) {
                selection = (table.equals("addr") ? "msg_id" : "_id") + "=" + id + (selection == null ? "" : " AND (" + selection + ")");
            }
            return db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            // Reports one row changed without writing anything.
            return 1;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            // Reports that nothing was deleted, and deletes nothing.
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }
}

/*
 * Exercises AttachmentManager and its helpers (MediaStorage, ImageCompressor, BitmapResizer) on
 * real files made by TestMedia in Robolectric's storage, with a LocalBackend for uploads and
 * HostMediaMetadataRetriever as the metadata shadow. Sending tests build attachments from
 * MediaFileInfo entries, call saveAttachmentsLocally and wait on its callback, which these asserts
 * read as "files saved" on success and null on failure. Receiving tests build a Message with one
 * attachment and watch the subject that passes it on, or Timber logs for failures. Failures are
 * forced by putting a folder or a plain file where the output must go.
 */
package ai.pop.talk.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ai.pop.talk.HostMediaMetadataRetriever;
import ai.pop.talk.TestMedia;
import ai.pop.talk.conversation2.MessageDbUpdater;
import ai.pop.talk.model.Attachment;
import ai.pop.talk.model.Attachments;
import ai.pop.talk.model.MediaFileInfo;
import ai.pop.talk.model.Message;
import ai.pop.talk.statemachine.receiver.ReceiverMessage;

import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;

import io.reactivex.disposables.Disposable;

import java.awt.Color;
import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import localbackend.LocalBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import timber.log.Timber;

/**
 * The rules under sending and receiving attachments: saving copies into the Pop folders, what
 * goes to the bucket store, failed compressions, and received attachments that have no file.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostMediaMetadataRetriever.class)
public class AttachmentManagerTest {

    /**
     * JUnit makes a new instance for each test, so nothing carries over through this field; the
     * static fields of AttachmentManager do carry over.
     */
    private final AttachmentManager manager = new AttachmentManager();

    @Test
    public void savingCopiesEveryFileOnceKeepsGalleryOriginalsAndReportsWhenAllAreSaved() throws Exception {
        // Photos under DCIM/Camera are gallery originals, which saving must leave in place.
        File camera = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        File photo = TestMedia.jpeg(new File(camera, "IMG_1.jpg"), 2000, 1500, Color.RED);
        File clip = TestMedia.video(new File(camera, "clip.v2.mp4"), 2);
        // A file shared in from another app is a temporary copy in the app's cache.
        File shared = TestMedia.jpeg(new File(new File(RuntimeEnvironment.getApplication().getCacheDir(), "shared"),
                "shared.png"), 300, 200, Color.BLUE);
        // Ids and urls are fixed here, before anything is saved; each url ends in the attachment
        // id plus the extension it will be sent with.
        Attachments attachments = manager.buildAttachments("message-1", infos(photo, clip, shared));
        List<Attachment> items = attachments.getItems();

        assertTrue(items.get(0).getUrl().endsWith("/" + items.get(0).getId() + ".jpg"));
        assertTrue(items.get(1).getUrl().endsWith("/" + items.get(1).getId() + ".mp4"));
        // Photos are all sent as JPEG.
        assertTrue(items.get(2).getUrl().endsWith("/" + items.get(2).getId() + ".jpg"));

        // Thread-safe lists because the callback may run on another thread; the latch lets the
        // test wait for the first "files saved".
        List<String> reports = new CopyOnWriteArrayList<>();
        List<Boolean> allSavedAtReport = new CopyOnWriteArrayList<>();
        CountDownLatch done = new CountDownLatch(1);
        manager.saveAttachmentsLocally(items, result -> {
            reports.add(String.valueOf(result));
            if ("files saved".equals(result)) {
                // Records whether every saved file exists at the moment of the report, so an early
                // report would show up as false.
                allSavedAtReport.add(MediaStorage.allAttachmentsExist(items));
                done.countDown();
            }
        });
        assertTrue(done.await(20, TimeUnit.SECONDS));
        Thread.sleep(200); // a second "files saved" would come now

        // Exactly one report is allowed: a duplicate callback or an extra failure report would
        // make this list longer.
        assertEquals(Arrays.asList("files saved"), reports);
        assertEquals(Arrays.asList(true), allSavedAtReport);
        assertTrue(photo.exists());
        assertTrue(clip.exists());
        // The shared cache copy is removed after saving, unlike the two gallery files.
        assertFalse(shared.exists());
        BitmapFactory.Options bounds = decodeBounds(MediaStorage.getAttachmentFile(items.get(0)));
        // A 2000x1500 photo scaled to a width of 1080 keeps its 4:3 ratio: 1500 × 1080 / 2000 =
        // 810.
        assertEquals(1080, bounds.outWidth);
        assertEquals(810, bounds.outHeight);
    }

    @Test
    public void nearlySquarePhotosAreScaledWithinBothLimits() throws Exception {
        File camera = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        // 1150x1250 is taller than wide; fitting the width to 1080 gives a height of 1080 × 1250 /
        // 1150 ≈ 1174, and the checks only require both sides within their limits with the ratio
        // within 0.01 of about 1.087.
        File photo = TestMedia.jpeg(new File(camera, "IMG_2.jpg"), 1150, 1250, Color.GREEN);
        File saved = new File(RuntimeEnvironment.getApplication().getCacheDir(), "saved.jpg");

        ImageCompressor.compressImage(photo, saved);

        BitmapFactory.Options bounds = decodeBounds(saved);
        assertTrue(bounds.outWidth + "x" + bounds.outHeight, bounds.outWidth <= 1080 && bounds.outHeight <= 1200);
        assertEquals(1250 / 1150.0, bounds.outHeight / (double) bounds.outWidth, 0.01);
    }

    @Test
    public void uploadSendsTheSavedCopyAndMarksTheAttachmentUploaded() throws Exception {
        // Started before the upload so the bucket store is there to receive it.
        LocalBackend backend = LocalBackend.start();
        File camera = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        File photo = TestMedia.jpeg(new File(camera, "IMG_3.jpg"), 2400, 1800, Color.ORANGE);
        Attachment attachment = manager.buildAttachments("message-3", infos(photo)).getItems().get(0);
        CountDownLatch saved = new CountDownLatch(1);
        // The upload sends the saved copy, so saving must finish first; the report's value is not
        // checked here.
        manager.saveAttachmentsLocally(Arrays.asList(attachment), result -> saved.countDown());
        assertTrue(saved.await(20, TimeUnit.SECONDS));

        // The stored bytes must equal the saved copy in the Pop folders, not the camera original.
        assertTrue(manager.uploadPendingAttachments(new Attachments(Arrays.asList(attachment))));

        assertTrue(attachment.isUploaded());
        byte[] stored = backend.object(MediaUrls.getAttachmentBucketName(), attachment.getAttachmentFileName());
        assertNotNull(stored);
        assertArrayEquals(org.apache.commons.io.FileUtils.readFileToByteArray(MediaStorage.getAttachmentFile(attachment)), stored);
    }

    @Test
    public void failedVideoCompressionIsReportedAndKeepsTheSource() throws Exception {
        File camera = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        File video = TestMedia.video(new File(camera, "long.mp4"), 2);
        // Over 30 MiB, so it is compressed: the playable clip followed by padding.
        try (RandomAccessFile file = new RandomAccessFile(video, "rw")) {
            // 31 MiB is 32505856 bytes, just over the 30 MiB line.
            file.setLength(31L * 1024 * 1024);
        }
        Attachment attachment = manager.buildAttachments("message-4", infos(video)).getItems().get(0);
        // ffmpeg cannot write its output where a folder stands.
        MediaStorage.createDirectories();
        // createDirectories first gives the parent folders; the directory then made at the
        // attachment's own path leaves the output unwritable.
        assertTrue(MediaStorage.getAttachmentFile(attachment).mkdirs());

        // One report, the string "null" that String.valueOf makes of a null result; the 30-second
        // timeout leaves time for the compression attempt.
        assertEquals(Arrays.asList("null"), reportsOfSaving(attachment, 30));
        assertTrue(video.exists());
        // The source keeps its full padded length, so it was neither deleted nor cut.
        assertEquals(31L * 1024 * 1024, video.length());
    }

    @Test
    public void failedImageCopyIsReportedAndKeepsTheSharedSource() throws Exception {
        // Small enough to be copied, not compressed.
        File shared = TestMedia.jpeg(new File(new File(RuntimeEnvironment.getApplication().getCacheDir(), "shared"),
                "small.png"), 300, 200, Color.MAGENTA);
        Attachment attachment = manager.buildAttachments("message-6", infos(shared)).getItems().get(0);
        // The copy cannot be written where a plain file stands in for the images folder.
        org.apache.commons.io.FileUtils.deleteDirectory(MediaStorage.imagesDir);
        MediaStorage.popDir.mkdirs();
        assertTrue(MediaStorage.imagesDir.createNewFile());
        try {
            assertEquals(Arrays.asList("null"), reportsOfSaving(attachment, 20));
            assertTrue(shared.exists());
        } finally {
            // Restored in finally, because while imagesDir is a plain file, copying into it fails,
            // as this test shows.
            assertTrue(MediaStorage.imagesDir.delete());
        }
    }

    @Test
    public void receivedTranscriptAlreadyOnDiskIsPassedOn() throws Exception {
        // A transcript whose file is already in place needs no download.
        Message message = receivedWith("message-7", "transcript-7", "text/transcript",
                "http://example.invalid/transcript-7.transcript");
        Attachment transcript = message.getAttachments().getItems().get(0);
        MediaStorage.createDirectories();
        File existing = MediaStorage.getTranscriptionFile(transcript);
        assertTrue(existing.createNewFile());
        List<String> passedOn = new CopyOnWriteArrayList<>();
        // Subscribed before the call, since the message is passed on during downloadAttachment;
        // disposed in finally so that the static subject keeps no listener.
        Disposable subscription = AttachmentManager.receivedMessageSubject.subscribe(
                received -> passedOn.add(received.getMessageId()));
        try {
            // downloadAttachment returns the existing transcription file itself.
            assertEquals(existing, manager.downloadAttachment(message));
        } finally {
            subscription.dispose();
        }

        assertEquals(Arrays.asList("message-7"), passedOn);
        // pendingParentMessageIds is static and shared by all tests, so each received-message test
        // checks only its own id.
        assertFalse(AttachmentManager.pendingParentMessageIds.contains("message-7"));
    }

    @Test
    public void receivedLinkHasNoFileToFetchAndIsPassedOn() throws Exception {
        // A text/html attachment is a link with no file, so processing must hand the message to
        // MessageDbUpdater's subject without fetching anything.
        Message message = receivedWith("message-5", "link-5", "text/html", "http://example.invalid/page");
        List<String> passedOn = new CopyOnWriteArrayList<>();
        CountDownLatch done = new CountDownLatch(1);
        Disposable subscription = MessageDbUpdater.receiverMessageSubject.subscribe(received -> {
            passedOn.add(received.getMessageId());
            done.countDown();
        });
        try {
            manager.processReceivedMessage(new ReceiverMessage(message));
            assertTrue(done.await(10, TimeUnit.SECONDS));
        } finally {
            subscription.dispose();
        }

        assertEquals(Arrays.asList("message-5"), passedOn);
        assertFalse(AttachmentManager.pendingParentMessageIds.contains("message-5"));
    }

    @Test
    public void receivedPhotoThatFailsToDownloadIsNoLongerPending() throws Exception {
        Message message = receivedWith("message-8", "photo-8", "image/jpeg", "https://pop-attachments/photo-8.jpg");
        CountDownLatch failed = new CountDownLatch(1);
        // The failure is seen only through Timber: this tree counts down on a log that carries a
        // Throwable and mentions handleReceivedMessage.
        Timber.Tree failures = new Timber.Tree() {
            @Override
            protected void log(int priority, String tag, String text, Throwable t) {
                if (t != null && text.contains("handleReceivedMessage")) {
                    failed.countDown();
                }
            }
        };
        Timber.plant(failures);
        try {
            manager.processReceivedMessage(new ReceiverMessage(message));
            // Up to 60 seconds, to cover however long the failed fetch takes before it is logged.
            assertTrue(failed.await(60, TimeUnit.SECONDS));
        } finally {
            // Uprooted in finally so that the tree does not outlive the test.
            Timber.uproot(failures);
        }

        // A later bind of the row asks for it again.
        assertFalse(AttachmentManager.pendingParentMessageIds.contains("message-8"));
    }

    @Test
    public void photoThatCannotBeOpenedIsNotResized() {
        File missing = new File(RuntimeEnvironment.getApplication().getCacheDir(), "missing.jpg");
        // A file that does not exist gives null instead of a bitmap.
        assertNull(BitmapResizer.decodeResized(RuntimeEnvironment.getApplication(), Uri.fromFile(missing)));
    }

    /** A message from another phone with one attachment, named by its id. */
    private static Message receivedWith(String messageId, String attachmentId, String contentType, String url) {
        // Size 0 and one fixed timestamp, which the message below uses too.
        Attachment attachment = new Attachment(messageId, attachmentId, attachmentId, contentType, 0,
                "20240102T090000.000Z", null, url);
        // The fifth argument, where the sender test passes TestDevice.ME, here is another number,
        // so the message is from another phone.
        return new Message(messageId, messageId, null, "20240102T090000.000Z", "14155559999", null, 0,
                "conversation-1", null,
                new Attachments(Arrays.asList(attachment)), null, 1);
    }

    /** Saves the attachment and returns its reports, including any that follows the first. */
    private List<String> reportsOfSaving(Attachment attachment, long timeoutSeconds) throws InterruptedException {
        // The latch waits only for the first report; the sleep then catches any second one, which
        // the callers' single-element asserts would reject.
        List<String> reports = new CopyOnWriteArrayList<>();
        CountDownLatch reported = new CountDownLatch(1);
        manager.saveAttachmentsLocally(Arrays.asList(attachment), result -> {
            reports.add(String.valueOf(result));
            reported.countDown();
        });
        assertTrue(reported.await(timeoutSeconds, TimeUnit.SECONDS));
        Thread.sleep(200); // a later report would come now
        return reports;
    }

    private static List<MediaFileInfo> infos(File... files) throws Exception {
        List<MediaFileInfo> infos = new ArrayList<>();
        for (File file : files) {
            // Each file is given as a URL, an absolute path and a file Uri, all of the same file,
            // with the source "Library".
            infos.add(new MediaFileInfo(file.toURI().toURL(), file.getAbsolutePath(), Uri.fromFile(file), "Library"));
        }
        return infos;
    }

    private static BitmapFactory.Options decodeBounds(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, only the width and height are read into options and no
        // pixels are decoded.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        return options;
    }
}

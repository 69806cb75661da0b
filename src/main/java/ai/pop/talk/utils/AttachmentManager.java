/*
 * Moves message attachments between the device and remote storage. Outgoing media is turned into
 * Attachment records, copied or compressed into the app's image and video folders, and uploaded.
 * Incoming images and videos are fetched into those folders, and transcript files are fetched,
 * decrypted, written and later parsed from the transcriptions folder. While incoming files are
 * fetched, the parent message id sits in the shared pendingParentMessageIds list; when the work
 * ends the id is removed and the message is pushed on to listeners. Every path built from an
 * attachment's file name goes through resolveInDirectory, which refuses names that land outside
 * their folder.
 */
package ai.pop.talk.utils;

import ai.pop.talk.app2.AppGlobals;
import ai.pop.talk.app2.TaskRunner;
import ai.pop.talk.app2.ValueCallback;
import ai.pop.talk.conversation2.MessageDbUpdater;
import ai.pop.talk.model.Attachment;
import ai.pop.talk.model.Attachments;
import ai.pop.talk.model.MediaFileInfo;
import ai.pop.talk.model.Message;
import ai.pop.talk.model.TranscriptedData;
import ai.pop.talk.statemachine.receiver.ReceiverMessage;
import ai.pop.talk.statemachine.sender.SenderMessage;
import ai.pop.talk.utils.json.JsonUtils;
import ai.pop.talk.video.VideoTools;

import android.media.MediaScannerConnection;

import logging.core.Logger2;

import com.appscope.prefs.AppContextHolder;
import com.amazonaws.util.IOUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class AttachmentManager {
    /**
     * Emits a ReceiverMessage each time downloadAttachment ends, whether the file was already
     * there, was written, or could not be fetched. As a PublishSubject it delivers only to
     * observers subscribed at that moment.
     */
    public static final io.reactivex.subjects.PublishSubject<ReceiverMessage> receivedMessageSubject = io.reactivex.subjects.PublishSubject.create();
    /**
     * Parent ids of received messages whose attachments are being fetched. An id is added before
     * the work starts and removed when it ends, on success or failure. Copy-on-write lets other
     * threads read the list while tasks change it. A duplicate add is kept as a second entry, and
     * each remove takes out only one occurrence.
     */
    public static List<String> pendingParentMessageIds = new CopyOnWriteArrayList<>();

    /**
     * Puts one outgoing attachment into the image or video folder under its attachment file name
     * and reports "file saved". Any other attachment type does nothing and never calls the
     * callback. An image is compressed into place. A video over the size limit is compressed and
     * reports later through notifyVideoSaved. A smaller video is copied as is. An existing image,
     * or an existing small video, counts as saved without being rewritten.
     */
    private void saveAttachmentToStorage(Attachment attachment, ValueCallback<String> callback) throws Exception {
        MediaStorage.createDirectories();
        final File mediaFile = new File(attachment.getFilePath());

        if (attachment.getAttachmentType() == Attachment.AttachmentType.IMAGE) {
            File compressedImageFile = resolveInDirectory(MediaStorage.imagesDir, attachment.getAttachmentFileName());
            Logger2.info("saving ...image..file.." + compressedImageFile.getAbsolutePath());
            if (compressedImageFile.exists()) {
                Logger2.debug("file is existed in local folder");
                if (callback != null) {
                    callback.execute("file saved");
                }
                return;
            }
            ImageCompressor.compressImage(mediaFile, compressedImageFile);

            // Both sizes are read after compressImage returns, so the log line compares the
            // original with the written output.
            final long sourceFileSize = mediaFile.length();
            final long compressedFileSize = compressedImageFile.length();

            String logMessage = "Compression : ";
            logMessage += "Source file [" + String.format("Size : %s", MediaStorage.formatFileSize(sourceFileSize));
            logMessage += "]  Compressed file [" + String.format("Size : %s", MediaStorage.formatFileSize(compressedFileSize));
            Logger2.info(logMessage);
            if (callback != null) {
                callback.execute("file saved");
            }
        } else if (attachment.getAttachmentType() == Attachment.AttachmentType.VIDEO) {
            File file = resolveInDirectory(MediaStorage.videosDir, attachment.getAttachmentFileName());
            if (isLargeFile(mediaFile)) {
                VideoTools.compressVideo(AppGlobals.application, mediaFile, file, isSuccess -> notifyVideoSaved(callback, mediaFile, isSuccess));
            } else {
                Logger2.info("saving ...video..file.." + file.getAbsolutePath());
                if (file.exists()) {
                    Logger2.debug("file is existed in local folder");
                    if (callback != null) {
                        callback.execute("file saved");
                    }
                    return;
                }
                copyFile(mediaFile, file);
                if (callback != null) {
                    callback.execute("file saved");
                }
            }
        }
    }

    /**
     * A failed compression reports null. The source is kept: it may be the user's own video.
     */
    private static void notifyVideoSaved(ValueCallback callback, File mediaFile, boolean isSuccess) {
        if (callback != null) {
            callback.execute(isSuccess ? "file saved" : null);
        }
    }

    private static File resolveInDirectory(String directory, String fileName) throws IOException {
        return resolveInDirectory(new File(directory), fileName);
    }

    /**
     * Builds directory/fileName and refuses it unless its canonical path lies under the
     * directory's canonical path. Canonical form resolves ".", ".." and symbolic links first, so a
     * name such as "../clip.mp4" is refused.
     */
    private static File resolveInDirectory(File directory, String fileName) throws IOException {
        File file = new File(directory, fileName);
        String basePath = directory.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        // The separator is added to the base before the prefix test. With a base of /data/images,
        // a name resolving to /data/imagesX/a.jpg would otherwise pass on the shared prefix. The
        // name "." resolves to the directory itself, which lacks the trailing separator and is
        // refused too.
        if (!filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator)) {
            throw new IOException("Attachment file name resolves outside of its directory: " + fileName);
        }
        return file;
    }

    private boolean isLargeFile(File mediaFile) {
        // Integer division truncates at each step, so the size must reach 31 MiB (31 × 1024 × 1024
        // bytes) before this is true. A 30.9 MiB file gives 30 and is not large. A null file, or
        // one that does not exist (length 0), is never large.
        return mediaFile != null && mediaFile.length() / 1024 / 1024 > 30;
    }

    /**
     * Copies in 1 KiB chunks until read() returns -1. Both streams are closed even if an
     * exception occurs.
     */
    public static void copyFile(File inputFile, File outputFile) throws IOException {
        try (InputStream in = new FileInputStream(inputFile);
             OutputStream out = new FileOutputStream(outputFile)) {
            byte[] buffer = new byte[1024];
            int length;
            while ((length = in.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }
        }
    }

    /**
     * Fetches each incoming image or video into its folder and registers it with the media scanner
     * so it shows up in the device's media store. Files already on disk are skipped, so a retry
     * fetches only what is missing. An exception stops the loop and propagates, and the files
     * written before it stay in place.
     */
    private void copyAttachmentsToFolder(List<Attachment> attachmentList) throws Exception {
        MediaStorage.createDirectories();

        for (Attachment attachment : attachmentList) {
            InputStream inputStream;
            File outputFile = null;

            if (attachment.getAttachmentType() == Attachment.AttachmentType.IMAGE) {
                outputFile = resolveInDirectory(MediaStorage.imagesDir, attachment.getAttachmentFileName());
            } else if (attachment.getAttachmentType() == Attachment.AttachmentType.VIDEO) {
                outputFile = resolveInDirectory(MediaStorage.videosDir, attachment.getAttachmentFileName());
            }

            if (outputFile == null) {
                // Only images and videos have a file to fetch (a link, for example, has none).
                continue;
            }
            if (outputFile.exists()) {
                Logger2.debug("file is existed in local folder");
                continue;
            }

            inputStream = S3Transfer.getAttachmentStream(attachment);
            Logger2.info("saving ...image..file.." + outputFile.getAbsolutePath());
            MediaStorage.copyStream(inputStream, new FileOutputStream(outputFile));
            // The attachment's content type is passed as the MIME type for the scan. The null
            // listener means the scan is not awaited.
            MediaScannerConnection.scanFile(AppContextHolder.getContext(), new String[]{outputFile.getAbsolutePath()}, new String[]{attachment.getContentType()}, null);
        }
    }

    /**
     * Fetches the first attachment of a received message into the transcriptions folder, decrypts
     * it through AttachmentCipher using the attachment id, and returns the file. It returns null
     * when the name is refused or the fetch, decryption or write fails. Every outcome removes the
     * parent id from the pending list and emits the message on receivedMessageSubject, so
     * listeners hear about failures too.
     */
    public File downloadAttachment(Message receiverMessage) {
        pendingParentMessageIds.add(receiverMessage.getParentMessageId());

        Attachment attachment = receiverMessage.getAttachments().getItems().get(0);
        MediaStorage.createDirectories();
        File file;
        try {
            file = resolveInDirectory(MediaStorage.transcriptionsDir, attachment.getAttachmentFileName());
        } catch (IOException e) {
            Logger2.error(e);
            pendingParentMessageIds.remove(receiverMessage.getParentMessageId());
            receivedMessageSubject.onNext(new ReceiverMessage(receiverMessage));
            return null;
        }

        if (file.exists()) {
            Logger2.debug("file is existed in local folder");
            pendingParentMessageIds.remove(receiverMessage.getParentMessageId());
            receivedMessageSubject.onNext(new ReceiverMessage(receiverMessage));
            return file;
        }

        // The whole download is read into memory before decryption, so memory use grows with the
        // attachment's size. The stream is closed before the catch and finally blocks run.
        try (InputStream inputStream = S3Transfer.getAttachmentStream(attachment)) {
            byte[] downloadedData = IOUtils.toByteArray(inputStream);
            byte[] decryptedData = AttachmentCipher.decrypt(attachment.getId(), downloadedData);

            file.createNewFile();
            try (FileOutputStream fos = new FileOutputStream(file)) {
                fos.write(decryptedData);
                fos.flush();
            }
        } catch (Exception e) {
            Logger2.error(e);
            // A partly written file is deleted so that the exists() check above does not later
            // take it for a finished download.
            file.delete();
            return null;
        } finally {
            pendingParentMessageIds.remove(receiverMessage.getParentMessageId());
            receivedMessageSubject.onNext(new ReceiverMessage(receiverMessage));
        }
        return file;
    }

    /**
     * Writes the transcript as Gson JSON to a new file named by a random UUID with a .transcript
     * suffix. It returns an Attachment of type text/transcript with the file's size, its absolute
     * path and a remote URL built from the same UUID. It returns null if the write fails.
     */
    public Attachment createTranscriptAttachment(Message message, TranscriptedData transcriptedData) {
        MediaStorage.createDirectories();

        String data = JsonUtils.getGson().toJson(transcriptedData);
        String attachmentGuid = UUID.randomUUID().toString();
        File file = new File(MediaStorage.transcriptionsDir, attachmentGuid + ".transcript");
        String timestamp = TimeFormatter.nowUtcTimestamp();

        try {
            try (OutputStream stream = new BufferedOutputStream(new FileOutputStream(file))) {
                // getBytes uses the platform default charset.
                stream.write(data.getBytes());
                stream.flush();
            }
        } catch (IOException e) {
            Logger2.error(e);
            return null;
        }

        // The size is taken after the buffered stream is closed, so it counts every flushed byte.
        long fileSize = org.apache.commons.io.FileUtils.sizeOf(file);

        return new Attachment(message.getMessageId(), attachmentGuid, attachmentGuid,
                "text/transcript", fileSize, timestamp, file.getAbsolutePath(), MediaUrls.attachmentUrl(attachmentGuid, "transcript"));
    }

    /**
     * Describes one local media file as an outgoing Attachment. The name, MIME type and size come
     * from the file behind the media URL. The id comes from TalkUtils.computeFileUuid over the
     * file, and the remote URL pairs that id with an extension chosen from the MIME type and the
     * name. The stored local path is the MediaFileInfo's path, not one derived from the URL.
     */
    private Attachment createAttachmentFromMedia(String messageId, MediaFileInfo mediaFileInfo) throws Exception {
        File file = new File(mediaFileInfo.getMediaFileUrl().toURI());
        String fileName = file.getName();
        String mime = TalkUtils.getMimeType(file);
        long fileSize = org.apache.commons.io.FileUtils.sizeOf(file);
        // The extension hint is the text after the last dot. For example, "clip.v2.mp4" passes
        // "mp4", and a name without a dot passes "".
        String extension = TalkUtils.getFileExtension(mime, org.apache.commons.io.FilenameUtils.getExtension(fileName));
        String attachmentGuid = TalkUtils.computeFileUuid(file);
        String nowTimestamp = TimeFormatter.nowUtcTimestamp();

        return new Attachment(messageId, attachmentGuid, fileName, mime,
                fileSize, nowTimestamp, mediaFileInfo.getMediaFilePath(), MediaUrls.attachmentUrl(attachmentGuid, extension));
    }

    /**
     * Uploads the message's first attachment in encrypted form. Only if that does not throw does
     * it log an analytics event with the given progress and index. Any failure is logged and
     * swallowed.
     */
    public void reportUploadProgress(SenderMessage message, float progress, int currentAttachmentIndex) {
        Attachment attachment = message.getAttachments().getItems().get(0);
        try {
            S3Transfer.uploadEncryptedAttachment(attachment);
            AnalyticsEvents.logAttachTranscript(message.getConversationId(), progress, currentAttachmentIndex, message.getMessageId());
        } catch (Exception e) {
            Logger2.error(e);
        }
    }

    public void uploadAttachments(SenderMessage senderMessage) throws Exception {
        uploadPendingAttachments(senderMessage.getAttachments());
    }

    /**
     * Uploads, one at a time, each attachment not yet marked as uploaded. Each success is marked
     * both on the object and in the database. Returns false if any upload gave a null URL,
     * otherwise true, including for an empty or already fully uploaded list. An exception stops
     * the loop and leaves the earlier items marked.
     */
    boolean uploadPendingAttachments(Attachments tileAttachments) throws Exception {
        boolean uploadedAll = true;

        // Counts successful uploads only for the log line.
        int numOf = 0;
        for (Attachment tileAttachment : tileAttachments.getItems()) {
            if (!tileAttachment.isUploaded()) {
                String url = S3Transfer.uploadAttachment(tileAttachment);
                if (url != null) {
                    tileAttachment.setUploaded(true);
                    MessageDbUpdater.updateAttachmentStatus(true, tileAttachment.getId());
                    numOf++;
                    Logger2.warn("upload attachment " + tileAttachment.getId() + " (" + numOf + ")");
                } else {
                    uploadedAll = false;
                }
            }
        }

        return uploadedAll;
    }

    public void processReceivedMessage(ReceiverMessage receiverMessage) {
        // Runs on a background task, so the caller returns before any file is fetched.
        TaskRunner.execute("uploading attachments", () -> this.handleReceivedMessage(receiverMessage));
    }

    /**
     * On an exception the parent id is no longer pending, so a later bind tries again, and the
     * message is not forwarded.
     */
    private void handleReceivedMessage(ReceiverMessage receiverMessage) {
        try {
            pendingParentMessageIds.add(receiverMessage.getParentMessageId());
            copyAttachmentsToFolder(receiverMessage.getAttachments().getItems());
            pendingParentMessageIds.remove(receiverMessage.getParentMessageId());
            // The message goes on to the database updater only after all its image and video files
            // are on disk.
            MessageDbUpdater.receiverMessageSubject.onNext(receiverMessage);
        } catch (Exception e) {
            pendingParentMessageIds.remove(receiverMessage.getParentMessageId());
            Logger2.debug(e);
        }
    }

    /**
     * Builds one Attachment per media file, in list order. The first file that fails aborts the
     * whole build with its exception.
     */
    public Attachments buildAttachments(String messageId, List<MediaFileInfo> filesDataList) throws Exception {
        List<Attachment> attachments = new ArrayList<>();
        for (MediaFileInfo mediaFileInfo : filesDataList) {
            Attachment attachment = createAttachmentFromMedia(messageId, mediaFileInfo);
            attachments.add(attachment);
        }

        return new Attachments(attachments);
    }

    /**
     * Each attachment is saved on its own task. The counter starts at the number of attachments,
     * before any task runs, and "files saved" fires once, when the last one is saved. A failed
     * attachment reports null instead, and "files saved" then never fires.
     */
    public void saveAttachmentsLocally(List<Attachment> attachmentIds, ValueCallback<String> callback) {
        // For three attachments the count starts at 3 and each successful save takes one off, so
        // the third success brings it to 0. An empty list starts no task and never calls back.
        AtomicInteger count = new AtomicInteger(attachmentIds.size());
        for (Attachment attachment : attachmentIds) {
            TaskRunner.execute("saveAttachmentsIntoStorage to local folder", () -> saveOneAttachment(count, attachment, callback));
        }
    }

    /**
     * Runs on a task thread. An exception while starting the save reports null here. A compression
     * failure inside the video path arrives later as a null result instead.
     */
    private void saveOneAttachment(AtomicInteger count, Attachment attachment, ValueCallback callback) {
        try {
            saveAttachmentToStorage(attachment, result -> onAttachmentSaved(count, callback, attachment, result));
        } catch (Exception e) {
            Logger2.warn(e, "Error while copying file into local folder");
            callback.execute(null);
        }
    }

    /**
     * After a success, the source at the attachment's file path is deleted, and that same path is
     * then handed to the media scanner. "files saved" is sent before this cleanup, so the callback
     * can run while the last source file still exists.
     */
    private static void onAttachmentSaved(AtomicInteger count, ValueCallback callback, Attachment attachment, String s) {
        if (s == null) {
            callback.execute(null);
            return;
        }
        if (count.decrementAndGet() == 0) {
            callback.execute("files saved");
        }
        boolean isTempFileDeleted = ShareFileHelper.deleteFile(attachment.getFilePath());
        Logger2.info("#### isTempFileDeleted %s ", isTempFileDeleted);
        MediaScannerConnection.scanFile(AppContextHolder.getContext(), new String[]{attachment.getFilePath()}, new String[]{attachment.getContentType()}, null);
    }

    /**
     * Reads the transcript file named by the message's first attachment and parses it from JSON.
     * Returns null when the name is refused or the file cannot be read. The lock covers only this
     * method on this instance.
     */
    public synchronized TranscriptedData loadTranscript(Message message) {
        Attachment attachment = message.getAttachments().getItems().get(0);

        String json = null;
        try {
            File file = resolveInDirectory(MediaStorage.transcriptionsDir, attachment.getAttachmentFileName());
            try (FileInputStream stream = new FileInputStream(file)) {
                json = IOUtils.toString(stream);
            }
        } catch (IOException e) {
            Logger2.error(e);
            return null;
        }

        return JsonUtils.getGson().fromJson(json, TranscriptedData.class);
    }

    /**
     * Wraps HTML text as a single attachment of type text/html, with size 0 and no local path. The
     * html string goes in the argument position that the other builders fill with a remote URL.
     */
    public Attachments createHtmlAttachments(String messageId, String html) {
        List<Attachment> attachments = new ArrayList<>();
        String attachmentGuid = UUID.randomUUID().toString();
        String timestamp = TimeFormatter.nowUtcTimestamp();

        Attachment attachment = new Attachment(messageId, attachmentGuid, attachmentGuid, "text/html",
                0, timestamp, null, html);
        attachments.add(attachment);
        return new Attachments(attachments);
    }
}

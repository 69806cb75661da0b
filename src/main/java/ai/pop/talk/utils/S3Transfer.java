package ai.pop.talk.utils;

import ai.pop.talk.app2.AppGlobals;
import ai.pop.talk.app2.TaskRunner;
import ai.pop.talk.app2.ValueCallback;
import ai.pop.talk.model.Attachment;
import ai.pop.talk.model.Message;

import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.PutObjectResult;

import org.apache.commons.io.FilenameUtils;

import logging.core.Logger2;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;

/**
 * Moves media between the device and the bucket store (S3 API, path-style, at the server
 * environment's storage endpoint, signed with its credentials). Every call blocks on the network,
 * so none may run on the main thread; uploadGroupIcon moves itself to a background task.
 *
 * Object keys are file names: audio is "<messageId>.m4a" in the audio bucket, attachments are
 * their attachment file name ("<guid>.<ext>") in the attachment bucket, group icons their file
 * name in the group icon bucket.
 */
public final class S3Transfer {

    private static AmazonS3Client client;

    private S3Transfer() {
    }

    /**
     * Built on first use, once AppGlobals.serverEnv is known.
     */
    public static synchronized AmazonS3Client getClient() {
        if (client == null) {
            AmazonS3Client s3 = new AmazonS3Client(AppGlobals.serverEnv.getCredentials(),
                    Region.getRegion(Regions.US_EAST_1));
            s3.setEndpoint(AppGlobals.serverEnv.getStorageEndpoint());
            s3.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
            client = s3;
        }
        return client;
    }

    /**
     * Uploads the recorded audio of a message. Returns null when the file is missing; upload
     * errors are thrown.
     */
    public static PutObjectResult uploadAudioMessage(Message message, File audioFile) {
        if (audioFile == null || !audioFile.isFile()) {
            Logger2.warn("No audio file to upload for message %s", message.getMessageId());
            return null;
        }
        String key = message.getMessageId() + ".m4a";
        PutObjectResult result = putFile(MediaUrls.getAudioFileBucketName(), key, audioFile, "audio/mp4");
        Logger2.debug("Uploaded audio %s (%d bytes)", key, audioFile.length());
        return result;
    }

    /**
     * Uploads an attachment's file: the copy AttachmentManager saved in the media folders (images
     * compressed to JPEG, large videos scaled down), or the picked file while there is no such
     * copy. Returns the attachment's url, or null when there is no file or the upload fails.
     */
    public static String uploadAttachment(Attachment attachment) {
        File file = MediaStorage.getAttachmentFile(attachment);
        if (!file.isFile()) {
            String path = attachment.getFilePath();
            file = path == null ? null : new File(path);
        }
        if (file == null || !file.isFile()) {
            Logger2.warn("No local file to upload for attachment %s", attachment.getId());
            return null;
        }
        try {
            putFile(MediaUrls.getAttachmentBucketName(), attachment.getAttachmentFileName(), file,
                    attachment.getContentType());
            return attachment.getUrl();
        } catch (RuntimeException e) {
            Logger2.warn(e, "Upload of attachment %s failed", attachment.getId());
            return null;
        }
    }

    /**
     * Uploads an attachment's local file encrypted with AttachmentCipher under the attachment's id,
     * which is what the receiver decrypts with. Errors are thrown.
     */
    public static PutObjectResult uploadEncryptedAttachment(Attachment attachment) throws Exception {
        byte[] encrypted = AttachmentCipher.encrypt(attachment.getId(), new File(attachment.getFilePath()));
        ObjectMetadata metadata = new ObjectMetadata();
        metadata.setContentLength(encrypted.length);
        metadata.setContentType("application/octet-stream");
        return getClient().putObject(MediaUrls.getAttachmentBucketName(), attachment.getAttachmentFileName(),
                new ByteArrayInputStream(encrypted), metadata);
    }

    private static PutObjectResult putFile(String bucket, String key, File file, String contentType) {
        PutObjectRequest request = new PutObjectRequest(bucket, key, file);
        ObjectMetadata metadata = new ObjectMetadata();
        metadata.setContentType(contentType);
        request.setMetadata(metadata);
        return getClient().putObject(request);
    }

    /**
     * The stored bytes of an attachment, as uploaded (still encrypted for encrypted ones). The
     * caller closes the stream. Errors are thrown.
     */
    public static InputStream getAttachmentStream(Attachment attachment) {
        return getObjectStream(MediaUrls.getAttachmentBucketName(), attachment.getAttachmentFileName());
    }

    /**
     * The bytes of one stored object; the caller closes the stream. Errors are thrown.
     */
    public static InputStream getObjectStream(String bucket, String key) {
        return getClient().getObject(bucket, key).getObjectContent();
    }

    /**
     * Uploads a group icon in the background, then calls back, on that background thread, with
     * the icon's url, or with null when the upload failed.
     */
    public static void uploadGroupIcon(File iconFile, ValueCallback<String> callback) {
        TaskRunner.execute("uploadGroupIcon", () -> {
            String url = null;
            try {
                putFile(MediaUrls.getGroupProfileIconBucketName(), iconFile.getName(), iconFile, "image/jpeg");
                url = MediaUrls.groupProfileIconUrl(FilenameUtils.getBaseName(iconFile.getName()),
                        FilenameUtils.getExtension(iconFile.getName()));
            } catch (Exception e) {
                Logger2.warn(e, "Upload of group icon %s failed", iconFile);
            }
            callback.execute(url);
        });
    }
}

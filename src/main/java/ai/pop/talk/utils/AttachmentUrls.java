package ai.pop.talk.utils;

/**
 * Urls of attachments in the attachment bucket.
 */
public final class AttachmentUrls {

    private AttachmentUrls() {
    }

    /**
     * "http://<attachment bucket>/<fileName>.<extension>"; the extension without a leading dot.
     * The last path segment is the attachment's file name and so its key in the bucket.
     */
    public static String attachmentUrl(String fileName, String extension) {
        return MediaUrls.attachmentUrl(fileName, extension);
    }
}

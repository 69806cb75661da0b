/*
 * Describes one attachment of a message: its id, name, content type, size, url, time, optional
 * local file path, pixel size and category. AttachmentType maps a MIME content type to a coarse
 * category by prefix, and each instance caches that category on first use in getAttachmentType.
 * When a file path is given, the main constructor reads width and height from the file. That step
 * already calls getAttachmentType to decide whether the file is a video. Equality and hashing use
 * only the id.
 */
package ai.pop.talk.model;

import ai.pop.talk.utils.Asserts;
import ai.pop.talk.utils.TalkUtils;

import android.text.TextUtils;

import org.apache.commons.io.FilenameUtils;

public class Attachment {

    public enum AttachmentType {
        NONE(""),
        IMAGE("image/"),
        VIDEO("video/"),
        WEBLINK("text/");

        private final String name;

        AttachmentType(final String name) {
            this.name = name;
        }

        public String getName() {
            return this.name;
        }

        /**
         * Computes the AttachmentType of an attachment based on its contentType.
         */
        public static AttachmentType getAttachmentType(final String contentType) {
            // Starts from NONE, so null, empty or unmatched types such as "audio/mpeg" return it.
            // Prefixes are tried in IMAGE, VIDEO, WEBLINK order.
            AttachmentType attachmentType = AttachmentType.NONE;

            if (!TextUtils.isEmpty(contentType)) {
                if (contentType.startsWith(AttachmentType.IMAGE.getName())) {
                    attachmentType = AttachmentType.IMAGE;
                } else if (contentType.startsWith(AttachmentType.VIDEO.getName())) {
                    attachmentType = AttachmentType.VIDEO;
                } else if (contentType.startsWith(AttachmentType.WEBLINK.getName())) {
                    // weblink could be text/plain or text/html
                    String[] types = contentType.split("/");
                    // Only an exact two-part type qualifies: "text/html" gives WEBLINK, while
                    // "text/html; charset=utf-8" splits into "text" and "html; charset=utf-8" and
                    // stays NONE, as do "text/css" and "text/plain/x".
                    if (types.length == 2) {
                        if (types[1].equals("plain") ||
                                types[1].equals("html")) {
                            attachmentType = AttachmentType.WEBLINK;
                        }
                    }
                }
            }

            return attachmentType;
        }
    }

    private final String messageId;  // The id of the message that this attachment belongs to

    private final String id;
    private final String name;
    private final String contentType;
    private final long size;
    private final String attachmentTime;

    private String url;
    /**
     * Marked transient, so Java serialization skips the local path.
     */
    private transient String filePath;

    /**
     * Caches the result of getAttachmentType(); it stays null until that method is first called.
     */
    private AttachmentType attachmentType;

    /**
     * Width and height stay 0 unless the constructor receives a non-empty file path.
     */
    private int width = 0;
    private int height = 0;

    private boolean uploaded = false;

    public Attachment(final String messageId, final String id, final String name, final String contentType,
                      final long size, final String attachmentTime, final String filePath, final String url) {
        Asserts.assertNotNull(messageId);
        Asserts.assertNotNull(id);
        Asserts.assertNotNull(name);
        Asserts.assertNotNull(contentType);
        Asserts.assertNotNull(url);

        this.messageId = messageId;
        this.id = id;
        this.name = name;
        this.contentType = contentType;
        this.size = size;
        this.attachmentTime = attachmentTime;
        this.url = url;
        this.filePath = filePath;

        if (!TextUtils.isEmpty(filePath)) {
            // If attachment has filePath, calculate height and width from the file, otherwise, leave default 0
            int[] size1 = TalkUtils.getImageOrVideoSize(filePath, getAttachmentType() == AttachmentType.VIDEO);
            width = size1[0];
            height = size1[1];
        }
    }

    public Attachment(final String id, final String contentType,
                      final String name, final long size, final String messageId, boolean uploaded, String url, final String attachmentTime) throws Exception {
        // Passes an empty file path, so no size is measured and width and height remain 0.
        this(messageId, id, name, contentType, size, attachmentTime, "", url);
        this.uploaded = uploaded;
        this.url = url;
    }

    public String getId() {
        return id;
    }

    public boolean isUploaded() {
        return uploaded;
    }

    public void setUploaded(boolean uploaded) {
        this.uploaded = uploaded;
    }

    public String getContentType() {
        return contentType;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getName() {
        return name;
    }

    public long getSize() {
        return size;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final Attachment that = (Attachment) o;
        // Two attachments with the same id are equal whatever their url, upload state or other
        // fields, so hash sets and maps keep only one of them.
        return this.id.equals(that.id);
    }

    @Override
    public int hashCode() {
        return this.id.hashCode();
    }

    public String getUrl() {
        return url;
    }

    public String getAttachmentTime() {
        return attachmentTime;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getAttachmentFileName() {
        // An id containing a dot, such as "a1.jpg", is used directly as the file name.
        if (this.id.contains(".")) {
            return this.id;
        }

        // Otherwise the last path segment of the url is used, so ".../media/b2.png" gives
        // "b2.png".
        final String fileName = FilenameUtils.getName(this.url);
        return fileName;
    }

    private boolean isTypeImage() {
        return contentType.startsWith("image");
    }

    /**
     * Check if the attachment is not of a supported type.
     */
    public boolean isUnSupportedType() {
        // Checks the raw prefix "image" with no slash, independently of getAttachmentType, so
        // "video/mp4" and "text/html" both count as unsupported.
        return !isTypeImage(); // Types other than "image" are not supported.
    }

    public AttachmentType getAttachmentType() {
        if (this.attachmentType == null) {
            this.attachmentType = AttachmentType.getAttachmentType(contentType);
        }
        return this.attachmentType;
    }
}

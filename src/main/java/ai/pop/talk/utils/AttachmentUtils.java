package ai.pop.talk.utils;

import ai.pop.talk.model.Attachment;

import android.net.Uri;

import java.util.List;

/**
 * Local state of received attachments.
 */
public final class AttachmentUtils {

    private AttachmentUtils() {
    }

    /**
     * True when every attachment's file is in the media directories (also for an empty list).
     */
    public static boolean allAttachmentsExist(List<Attachment> attachments) {
        return MediaStorage.allAttachmentsExist(attachments);
    }

    /**
     * Same as allAttachmentsExist: the attachments were saved to the device.
     */
    public static boolean areAllSaved(List<Attachment> attachments) {
        return allAttachmentsExist(attachments);
    }

    /**
     * A file Uri of the attachment's saved copy, or null while it is not on the device.
     */
    public static Uri getAttachmentUri(Attachment attachment) {
        return MediaStorage.getAttachmentUri(attachment);
    }

    /**
     * The attachment type as analytics names it: "photo", "video", "weblink" or "unknown".
     */
    public static String getAnalyticsType(Attachment attachment) {
        switch (attachment.getAttachmentType()) {
            case IMAGE:
                return "photo";
            case VIDEO:
                return "video";
            case WEBLINK:
                return "weblink";
            default:
                return "unknown";
        }
    }
}

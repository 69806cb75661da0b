package ai.pop.talk.utils;

import ai.pop.talk.model.Attachment;

/**
 * Attachment helpers.
 */
public final class AttachmentUtils {

    private AttachmentUtils() {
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

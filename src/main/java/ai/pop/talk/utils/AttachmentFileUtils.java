package ai.pop.talk.utils;

import ai.pop.talk.model.Attachment;

import android.text.TextUtils;

import java.io.File;

/**
 * Where an attachment's file is on the device.
 */
public final class AttachmentFileUtils {

    private AttachmentFileUtils() {
    }

    /**
     * The local file the attachment was made from, when it still exists; otherwise its place in
     * the media directories (images and videos by type, see MediaStorage.getAttachmentFile), which
     * may not exist yet.
     */
    public static File attachmentFile(Attachment attachment) {
        String path = attachment.getFilePath();
        if (!TextUtils.isEmpty(path) && new File(path).exists()) {
            return new File(path);
        }
        return MediaStorage.getAttachmentFile(attachment);
    }
}

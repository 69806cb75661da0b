package ai.pop.talk.utils;

import ai.pop.talk.model.Attachment;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * File Uris of attachments on the device, for viewers.
 */
public final class AttachmentUriHelper {

    private AttachmentUriHelper() {
    }

    /**
     * One file Uri per attachment, in order (see AttachmentFileUtils.attachmentFile).
     */
    public static ArrayList<Uri> toUris(List<Attachment> attachments) {
        ArrayList<Uri> uris = new ArrayList<>();
        for (Attachment attachment : attachments) {
            uris.add(Uri.fromFile(AttachmentFileUtils.attachmentFile(attachment)));
        }
        return uris;
    }
}

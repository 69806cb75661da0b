package ai.pop.talk.model;

import ai.pop.talk.model.Attachment.AttachmentType;

import java.util.List;

/**
 * Wraps the given list by reference without copying it; the list may be null.
 */
public class Attachments {

    private final List<Attachment> items;

    public Attachments(List<Attachment> items) {
        this.items = items;
    }

    public List<Attachment> getItems() {
        return this.items;
    }

    /**
     * Returns {imageCount, videoCount}; NONE and WEBLINK are not counted. Two images, one video
     * and one weblink give {2, 1}, and a null list gives {0, 0}.
     */
    public int[] getPhotoVideoCounts() {
        int[] photoVideoCnt = new int[2];

        if (this.items != null) {
            for (Attachment attachment : this.items) {
                if (attachment.getAttachmentType() != null && attachment.getAttachmentType() != AttachmentType.NONE) {
                    if (attachment.getAttachmentType() == AttachmentType.IMAGE) {
                        photoVideoCnt[0]++;
                    } else if (attachment.getAttachmentType() == AttachmentType.VIDEO) {
                        photoVideoCnt[1]++;
                    }
                }
            }
        }
        return photoVideoCnt;
    }

    /**
     * Returns true if there is at least one VIDEO attachment, false otherwise.
     *
     * @return Returns true if there is at least one VIDEO attachment, false otherwise.
     */
    public boolean hasVideoAttachment() {
        if (items != null) {
            for (Attachment item : items) {
                if (item.getAttachmentType() == AttachmentType.VIDEO) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Checks to see it the message is a weblink message.
     *
     * @return Returns true if this is a weblink message, false otherwise.
     */
    public boolean isWebLinkAttachment() {
        // True only for exactly one attachment that is a weblink; a weblink plus an image gives
        // false.
        return items != null && items.size() == 1 && items.get(0).getAttachmentType() == AttachmentType.WEBLINK;
    }
}

/*
 * Holds one piece of a multipart message. It is either text, or an image given as a decoded bitmap
 * with an id, or as an id alone.
 */
package ai.pop.talk.sms;

import android.graphics.Bitmap;

public class MessagePart {

    public enum PartType {TEXT, IMAGE}

    private final PartType type;
    private final String text;
    private final Bitmap bitmap;
    private final String imageId;

    public MessagePart(String text) {
        this.type = PartType.TEXT;
        this.text = text;
        this.bitmap = null;
        this.imageId = null;
    }

    public MessagePart(Bitmap bitmap, String imageId) {
        this.type = PartType.IMAGE;
        this.text = null;
        this.bitmap = bitmap;
        this.imageId = imageId;
    }

    /**
     * Builds an image part with only an id; the first argument is ignored. Callers pass a null
     * cast to String so this overload wins over the Bitmap one.
     */
    public MessagePart(String unused, String imageId) {
        this.type = PartType.IMAGE;
        this.text = null;
        this.bitmap = null;
        this.imageId = imageId;
    }

    public PartType getType() {
        return type;
    }

    public String getText() {
        return text;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public String getImageId() {
        return imageId;
    }
}

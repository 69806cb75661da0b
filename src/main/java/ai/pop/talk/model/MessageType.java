/*
 * Lists message kinds, each with the lower-case string its toString returns, and assigns a Message
 * one of these labels through getType.
 */
package ai.pop.talk.model;

public enum MessageType {
    INVITE_ACCEPT("inviteAccept"),
    CONTROL_MESSAGE("controlMessage"),
    AUDIO_MESSAGE("audio"),
    SMART_RESPONSE("smartResponse"),
    LINK("link"),
    PHOTO_MESSAGE("photo"),
    TEXT_MESSAGE("text");
    private final String name;

    MessageType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * The checks run in order. A control message yields its ControlMessageType constant name, not
     * one of these strings. Text wins over audio, so a message with both is labelled "text".
     * Attachments give "link" for a web link and "photo" otherwise, and a message matching none of
     * these gets null.
     */
    public static String getType(Message message) {
        if (message.isControlMessage()) {
            return message.getType().name();
        } else if (message.isTextMessage()) {
            return TEXT_MESSAGE.toString();
        } else if (message.isAudioMessage()) {
            return AUDIO_MESSAGE.toString();
        } else if (message.hasAttachments()) {
            if (message.getAttachments().isWebLinkAttachment()) {
                return LINK.toString();
            } else {
                return PHOTO_MESSAGE.toString();
            }
        } else if (message.getType() != null) {
            return message.getType().name();
        }
        return null;
    }
}

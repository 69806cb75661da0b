/*
 * Gives the service settings and media addresses of the current server environment. Each getter
 * reads the shared AppGlobals.serverEnv on every call, so its values follow whatever environment
 * that field holds at the time. The URL builders join a scheme, a bucket host taken from those
 * getters, a name and an extension, and they do no checking or encoding of their inputs.
 */
package ai.pop.talk.utils;

import ai.pop.talk.app2.AppGlobals;
import ai.pop.talk.model.Message;

public class MediaUrls {


    public static String getAudioFileBucketName() {
        return AppGlobals.serverEnv.getAudioFileBucketName();
    }

    public static String getAmplitudeKey() {
        return AppGlobals.serverEnv.getAmplitudeKey();
    }
    public static String getMqttAddress() {
        return AppGlobals.serverEnv.getMqttAddress();
    }

    public static String getProfilesBucketName() {
        return AppGlobals.serverEnv.getProfilesBucketName();
    }

    public static String getSmsEndpoint() {
        return AppGlobals.serverEnv.getSMSEndpoint();
    }

    public static String getUrlShortenerEndpoint() {
        return AppGlobals.serverEnv.getUrlShortenerEndpoint();
    }

    public static String getInviteEndpoint() { return AppGlobals.serverEnv.getInviteEndpoint(); }

    public static String getPopRebrandlyDomain() {
        return AppGlobals.serverEnv.getPopRebrandlyDomain();
    }

    public static String getAttachmentBucketName() {
        return AppGlobals.serverEnv.getAttachmentBucketName();
    }

    public static String getThumbnailBucketName() {
        return AppGlobals.serverEnv.getThumbnailBucketName();
    }

    /**
     * For example, bucket host b and id 42 give scheme http, host b and path 42.jpg; a null id
     * becomes the text null in the path.
     */
    public static String profileImageUrl(String profileId) {
        return "http://" + MediaUrls.getProfilesBucketName() + "/" + profileId + ".jpg";
    }

    public static String getGroupProfileIconBucketName() {
        return AppGlobals.serverEnv.getGroupProfileIconBucketName();
    }

    /**
     * fileType goes after the dot as given, so it must not carry a dot of its own.
     */
    static String groupProfileIconUrl(String groupId, String fileType) throws Exception {
        return "http://" + MediaUrls.getGroupProfileIconBucketName() + "/" + groupId + "." + fileType;
    }

    /**
     * This follows the same pattern as the group icon URL, with the extension given by the caller.
     */
    static String attachmentUrl(String filename, String extension) {
        return  "http://" + MediaUrls.getAttachmentBucketName() + "/" + filename + "." + extension;
    }

    /**
     * Audio uses https, unlike the http builders above, and the file name is the message id with
     * an m4a extension.
     */
    public static String audioUrl(Message message) {
        return "https://" + MediaUrls.getAudioFileBucketName() + "/" + message.getMessageId() + ".m4a";
    }

    /**
     * The int resource id is appended in decimal after the drawable scheme.
     */
    public static String drawableUri(int drawable) {
        return "drawable://" + drawable;
    }
}

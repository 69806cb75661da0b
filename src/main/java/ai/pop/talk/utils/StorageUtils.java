package ai.pop.talk.utils;

/**
 * Bucket store names and urls for views.
 */
public final class StorageUtils {

    private StorageUtils() {
    }

    public static String getThumbnailBucketName() {
        return MediaUrls.getThumbnailBucketName();
    }

    /**
     * "http://<profiles bucket>/<userId>.jpg".
     */
    public static String profileImageUrl(String userId) {
        return MediaUrls.profileImageUrl(userId);
    }
}

package ai.pop.talk.model;

import com.amazonaws.auth.BasicAWSCredentials;

/**
 * Where the app's servers are. Every endpoint is derived from one setting, the server host (the
 * system property "pop.server.host", 127.0.0.1 when unset): the REST API, the invite, SMS and
 * short-link endpoints and the bucket store are served over HTTP on port 8080 of that host, the
 * MQTT broker listens on port 1883, the speech recognition service on 8443.
 */
public enum ServerEnv {
    PROD("pop");

    public static final int HTTP_PORT = 8080;
    public static final int MQTT_PORT = 1883;
    /** The speech recognition service (Cloud Speech v1 API, gRPC over plain-text HTTP/2). */
    public static final int SPEECH_PORT = 8443;

    private final String bucketPrefix;

    ServerEnv(String bucketPrefix) {
        this.bucketPrefix = bucketPrefix;
    }

    /** The one setting: the host that runs the app's servers. */
    public static String getServerHost() {
        return System.getProperty("pop.server.host", "127.0.0.1");
    }

    private static String httpBase() {
        return "http://" + getServerHost() + ":" + HTTP_PORT;
    }

    /** REST API base, without a trailing slash (request paths start with "/"). */
    public String getApiEndpoint() {
        return httpBase();
    }

    /** The MQTT broker as host:port. */
    public String getMqttAddress() {
        return getServerHost() + ":" + MQTT_PORT;
    }

    /** The keys the app signs its MQTT and bucket requests with; the local servers accept these. */
    public BasicAWSCredentials getCredentials() {
        return new BasicAWSCredentials("pop-local-access-key", "pop-local-secret-key");
    }

    public String getAmplitudeKey() {
        return "pop-local-amplitude-key";
    }

    /** The base of invite links (query parameters are added by the caller). */
    public String getInviteEndpoint() {
        return httpBase() + "/invite";
    }

    public String getSMSEndpoint() {
        return httpBase() + "/sms/";
    }

    /** Base URL of the short-link service (ends with "/", as Retrofit needs). */
    public String getUrlShortenerEndpoint() {
        return httpBase() + "/shortener/";
    }

    /** The domain short links are made under. */
    public String getPopRebrandlyDomain() {
        return getServerHost() + ":" + HTTP_PORT;
    }

    /** S3-compatible bucket store endpoint (path-style) holding the buckets below. */
    public String getStorageEndpoint() {
        return httpBase() + "/s3";
    }

    public String getAudioFileBucketName() {
        return bucketPrefix + "-audio";
    }

    public String getAttachmentBucketName() {
        return bucketPrefix + "-attachments";
    }

    public String getThumbnailBucketName() {
        return bucketPrefix + "-thumbnails";
    }

    public String getProfilesBucketName() {
        return bucketPrefix + "-profiles";
    }

    public String getGroupProfileIconBucketName() {
        return bucketPrefix + "-group-icons";
    }
}

package ai.pop.talk.customglide;

/**
 * A Glide model for an object in the bucket store: a file name (the object key) in a bucket,
 * e.g. new DownloadKey("4155550100.jpg", profilesBucket). Loaded by DownloadKeyLoader.
 *
 * Glide keys its memory and disk caches on the model, through equals/hashCode and toString, so
 * all three depend only on the bucket and the file name.
 */
public final class DownloadKey {
    private final String fileName;
    private final String bucket;

    public DownloadKey(String fileName, String bucket) {
        this.fileName = fileName;
        this.bucket = bucket;
    }

    public String getFileName() {
        return fileName;
    }

    public String getBucket() {
        return bucket;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DownloadKey)) {
            return false;
        }
        DownloadKey that = (DownloadKey) o;
        return (fileName == null ? that.fileName == null : fileName.equals(that.fileName))
                && (bucket == null ? that.bucket == null : bucket.equals(that.bucket));
    }

    @Override
    public int hashCode() {
        int result = fileName == null ? 0 : fileName.hashCode();
        return 31 * result + (bucket == null ? 0 : bucket.hashCode());
    }

    /**
     * "bucket/fileName"; also the disk cache key.
     */
    @Override
    public String toString() {
        return bucket + "/" + fileName;
    }
}

/*
 * Result callback for a metadata fetch: onSuccess with the parsed metadata, or onError with the
 * failure.
 */
package ai.pop.talk.richpreview.richlinkpreview;

public interface LinkMetaDataCallback {
    public void onSuccess(LinkMetaData metaData);
    public void onError(Exception e);
}

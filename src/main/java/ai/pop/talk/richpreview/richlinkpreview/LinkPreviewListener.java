package ai.pop.talk.richpreview.richlinkpreview;

/**
 * A {@link LinkLoadCallback} whose onLoaded is called onResult.
 */
public interface LinkPreviewListener extends LinkLoadCallback {
    void onResult(boolean success);

    @Override
    default void onLoaded(boolean success) {
        onResult(success);
    }
}

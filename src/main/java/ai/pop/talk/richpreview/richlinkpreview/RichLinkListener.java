package ai.pop.talk.richpreview.richlinkpreview;

/**
 * A {@link LinkLoadCallback} whose onLoaded is called onSuccess.
 */
public interface RichLinkListener extends LinkLoadCallback {
    void onSuccess(boolean success);

    @Override
    default void onLoaded(boolean success) {
        onSuccess(success);
    }
}

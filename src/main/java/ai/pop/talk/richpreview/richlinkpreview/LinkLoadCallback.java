package ai.pop.talk.richpreview.richlinkpreview;

/**
 * Hears how RichLinkView.loadPreview went: onLoaded(true) once metadata with a title is shown,
 * onLoaded(false) when the fetched page has no title, onError when it could not be fetched.
 */
public interface LinkLoadCallback {
    void onLoaded(boolean success);

    void onError(Exception e);
}

package ai.pop.talk.richpreview.richlinkpreview;

/**
 * Hears how RichLinkView.loadPreview went: onLoaded once fetched metadata with a title is shown,
 * onError when the page could not be fetched.
 */
public interface LinkLoadCallback {
    void onLoaded(boolean success);

    void onError(Exception e);
}

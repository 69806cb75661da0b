/*
 * Runs LinkMetaDataFetcher against pages served by LoopbackPages. The fetch helper clears the
 * result fields, starts a fetch and polls until the callback answers. The callback stores either
 * the metadata or the error, plus the thread it ran on, and the tests then assert on those fields.
 * While polling, the main looper is idled each round, so a callback posted to it can run.
 */
package ai.pop.talk.richpreview.richlinkpreview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** How a page's preview is read, and how a page that cannot be fetched is reported. */
@RunWith(RobolectricTestRunner.class)
public class LinkMetaDataFetcherTest {

    /**
     * Set by onSuccess; reset to null before each fetch so an earlier result can't satisfy the
     * wait.
     */
    private LinkMetaData metaData;
    private Exception error;
    /**
     * Records which thread delivered the latest callback, to check that results come on the main
     * looper thread.
     */
    private Thread calledOn;

    @Test
    public void titleAndImageComeFromOpenGraphThenTwitterThenThePageTitle() throws Exception {
        try (LoopbackPages pages = LoopbackPages.start()) {
            // Twitter and page titles come before og:title in the markup, so document order can't
            // decide. og wins, its entities decode to "Tom & Jerry's", and the relative og:image
            // (content before property, single-quoted) resolves against the page's URL.
            String openGraph = pages.put("/og", "<html><head><title>Page</title>"
                    + "<meta name=\"twitter:title\" content=\"Twitter title\">"
                    + "<meta property=\"og:title\" content=\"Tom &amp; Jerry&#39;s\">"
                    + "<meta content='/img/cover.png' property='og:image'></head><body></body></html>");
            // Attribute values are unquoted here, and the Twitter image URL is absolute, so it
            // comes back unchanged.
            String twitter = pages.put("/tw", "<head><title>Page</title><meta name=twitter:title content=\"Only Twitter\">"
                    + "<meta name=twitter:image content=https://cdn.example/x.jpg></head>");
            // Upper-case tag, with its line breaks and runs of spaces collapsed to single spaces:
            // "\n  Plain   page\n" becomes "Plain page".
            String plain = pages.put("/plain", "<head><TITLE>\n  Plain   page\n</TITLE></head>");

            fetch(openGraph);
            assertEquals("Tom & Jerry's", metaData.getTitle());
            assertEquals(pages.url("/img/cover.png"), metaData.getImageUrl());
            assertEquals(openGraph, metaData.getUrl());

            fetch(twitter);
            assertEquals("Only Twitter", metaData.getTitle());
            assertEquals("https://cdn.example/x.jpg", metaData.getImageUrl());

            fetch(plain);
            assertEquals("Plain page", metaData.getTitle());
            // A page with no image yields an empty string, not null.
            assertEquals("", metaData.getImageUrl());
        }
    }

    @Test
    public void aPageThatCannotBeFetchedIsAnErrorOnTheMainThread() throws Exception {
        try (LoopbackPages pages = LoopbackPages.start()) {
            // "/missing" was never put, so the server answers 404. fetch waits for the answer
            // before the server is closed.
            fetch(pages.url("/missing"));
        }

        assertNull(metaData);
        assertTrue(error instanceof IOException);
        assertTrue(error.getMessage(), error.getMessage().contains("404"));
        // The error arrives on the main looper's thread, the same one a UI callback would need.
        assertSame(Looper.getMainLooper().getThread(), calledOn);
    }

    private void fetch(String url) throws InterruptedException {
        metaData = null;
        error = null;
        new LinkMetaDataFetcher(new LinkMetaDataCallback() {
            @Override
            public void onSuccess(LinkMetaData data) {
                metaData = data;
                calledOn = Thread.currentThread();
            }

            @Override
            public void onError(Exception e) {
                error = e;
                calledOn = Thread.currentThread();
            }
        }).fetch(url);
        // Ten-second deadline; the loop ends as soon as either field is set.
        long end = System.currentTimeMillis() + 10_000;
        while (metaData == null && error == null && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            // A callback posted to the main looper runs only when it is idled here, since the test
            // holds that looper.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails with the URL if neither callback came before the deadline.
        assertTrue("no answer for " + url, metaData != null || error != null);
    }
}

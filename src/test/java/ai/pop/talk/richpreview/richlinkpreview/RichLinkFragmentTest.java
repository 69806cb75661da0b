/*
 * End-to-end tests of pasting a link into a conversation. Before each test a user signs in, the
 * device connects to a LocalBackend, a peer and a server conversation are created and stored on
 * the device, and the conversation screen opens. A test copies text to the clipboard and picks the
 * paste-link option. It waits for a RichLinkFragment among the conversation fragment's children
 * and checks its views. Where a link is sent, it taps send and reads the first attachment that the
 * backend delivered to the peer. preview() returns null once the fragment has gone.
 */
package ai.pop.talk.richpreview.richlinkpreview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ai.pop.talk.ConversationScreen;
import ai.pop.talk.R;
import ai.pop.talk.RegisteredUser;
import ai.pop.talk.TestDevice;
import ai.pop.talk.TestMedia;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.io.File;
import java.nio.file.Files;

import localbackend.LocalBackend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** A link pasted in the conversation: its preview, then the link message to the other device. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi", instrumentedPackages = RegisteredUser.SANDBOX)
public class RichLinkFragmentTest {

    private LocalBackend backend;
    private String peer;
    private ConversationScreen screen;

    @Before
    public void setUp() throws Exception {
        RegisteredUser.signIn();
        backend = TestDevice.connect();
        peer = TestDevice.newPeer();
        String conversationId = TestDevice.createConversationOnServer(backend, peer);
        // Stores the conversation on the device with the peer's display name, a timestamp and a
        // last message, so the screen below can open it.
        RegisteredUser.conversation(conversationId, "Pat Peer", peer, "20240102T090000.000Z", "where to?");
        screen = ConversationScreen.open(conversationId);
    }

    @Test
    public void aPastedLinkShowsThePageTitleAndImageAndIsSentAsALinkMessage() throws Exception {
        try (LoopbackPages pages = LoopbackPages.start()) {
            // A real 200 by 100 blue JPEG in the app cache, served as image/jpeg so the preview
            // loads an actual picture.
            File jpeg = TestMedia.jpeg(new File(RuntimeEnvironment.getApplication().getCacheDir(), "lisbon.jpg"), 200, 100, java.awt.Color.BLUE);
            String image = pages.put("/lisbon.jpg", Files.readAllBytes(jpeg.toPath()), "image/jpeg");
            String url = pages.put("/lisbon", "<html><head><title>travel site</title>"
                    + "<meta property=\"og:title\" content=\"A weekend in Lisbon\">"
                    + "<meta property=\"og:image\" content=\"" + image + "\"></head><body>...</body></html>");
            copy(url);

            screen.chooseAttachmentOption(R.string.paste_link);
            // Waits for the og:title rather than the page's <title>, which shows that og wins in
            // the fragment too.
            RegisteredUser.waitFor("the preview", () -> preview() != null
                    && "A weekend in Lisbon".equals(text(preview(), R.id.rich_link_title)));
            // The URL line shows only the host, here the loopback address.
            assertEquals("127.0.0.1", text(preview(), R.id.rich_link_url));
            ImageView picture = preview().getView().findViewById(R.id.rich_link_image);
            RegisteredUser.waitFor("the page's image", () -> picture.getVisibility() == View.VISIBLE && picture.getDrawable() != null);
            // Shows that the picture was fetched from the server.
            assertTrue(pages.asked.contains("/lisbon.jpg"));
            preview().getView().findViewById(R.id.send).performClick();

            // The message delivered to the peer carries the link as its first attachment item.
            JsonObject link = TestDevice.awaitDeliveryTo(backend, peer).getAsJsonObject("attachments")
                    .getAsJsonArray("items").get(0).getAsJsonObject();
            assertEquals("text/html", link.get("contentType").getAsString());
            assertEquals(url, link.get("url").getAsString());
            RegisteredUser.waitFor("the link row", () -> RegisteredUser.texts(screen.thread()).contains("A weekend in Lisbon"));
            // Sending closes the preview, so no child fragment with a view remains.
            assertNull(preview());
        }
    }

    @Test
    public void aPageWithoutATitleEndsTheProgressAndItsLinkCanStillBeSent() throws Exception {
        try (LoopbackPages pages = LoopbackPages.start()) {
            // No head and no title, so the fetch ends without a page title.
            String url = pages.put("/plain", "<html><body>no head here</body></html>");
            copy(url);

            screen.chooseAttachmentOption(R.string.paste_link);
            RegisteredUser.waitFor("the page asked for", () -> pages.asked.contains("/plain") && preview() != null);
            // A hidden progress bar means the fetch has ended even though no title was found.
            RegisteredUser.waitFor("the progress to end",
                    () -> preview().getView().findViewById(R.id.progress_bar).getVisibility() == View.GONE);
            // Without a title the default view shows the full URL.
            assertEquals(url, text(preview(), R.id.weblink_default_view));
            preview().getView().findViewById(R.id.send).performClick();

            assertEquals(url, TestDevice.awaitDeliveryTo(backend, peer).getAsJsonObject("attachments")
                    .getAsJsonArray("items").get(0).getAsJsonObject().get("url").getAsString());
        }
    }

    @Test
    public void aLinkThatCannotBePreviewedOrIsNoWebAddressIsNotSent() throws Exception {
        // Row count before any paste, compared at the end.
        int rows = screen.thread().getAdapter().getItemCount();
        try (LoopbackPages pages = LoopbackPages.start()) {
            // "/gone" was never put, so the page answers 404 and the preview closes by itself.
            copy(pages.url("/gone"));
            screen.chooseAttachmentOption(R.string.paste_link);
            RegisteredUser.waitFor("the failed preview to close", () -> preview() == null);
        }

        // Plain text that is no web address gets a toast and opens no preview.
        copy("see you at 8");
        screen.chooseAttachmentOption(R.string.paste_link);
        assertEquals("Copy a valid url", ShadowToast.getTextOfLatestToast());
        assertNull(preview());

        RegisteredUser.waitFor("the thread", () -> true);
        // Neither paste added a row to the thread or routed anything to the peer.
        assertEquals(rows, screen.thread().getAdapter().getItemCount());
        assertTrue(TestDevice.routedTo(backend, peer).isEmpty());
    }

    private static void copy(String text) {
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("copied", text));
    }

    private RichLinkFragment preview() {
        // Only fragments that still have a view count, so a preview that was removed or not yet
        // created reads as null.
        for (Fragment fragment : screen.fragment().getChildFragmentManager().getFragments()) {
            if (fragment instanceof RichLinkFragment && fragment.getView() != null) {
                return (RichLinkFragment) fragment;
            }
        }
        return null;
    }

    private static String text(Fragment fragment, int id) {
        TextView view = fragment.getView().findViewById(id);
        // Null if the id is not in the fragment's layout; a fragment without a view throws
        // instead.
        return view == null ? null : view.getText().toString();
    }
}

/*
 * Follows a tap in the photo feed through to the full-screen browser. Three JPEGs are written to
 * external storage, and the feed is opened on their Uris with the "display_attachments" action. A
 * tap on the second photo must start BrowseAttachmentsActivity. The test builds that activity from
 * the captured intent and expects it to open on page 1; a 3x zoom there must fall back to 1x once
 * the pager moves on. The helpers find a page's image by its "args_item" argument and drive the
 * main looper so that posted and loading work runs.
 */
package com.aldevan.internal.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import ai.pop.talk.TestMedia;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import com.aldevan.AppResources;
import com.aldevan.internal.model.ReceiverContactInfo;
import com.aldevan.internal.ui.widget.CenteredToolbar;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import java.awt.Color;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Browsing several photos: the feed opens the browser at the photo tapped; paging resets zoom. */
@RunWith(RobolectricTestRunner.class)
public class BrowseAttachmentsActivityTest {

    @Test
    public void thePhotoTappedInTheFeedOpensAndPagingOnResetsItsZoom() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "Pop/Pop Images");
        ArrayList<Uri> photos = new ArrayList<>();
        for (Color color : new Color[]{Color.RED, Color.GREEN, Color.BLUE}) {
            // Each file is named after its colour's RGB int, so the three colours give three
            // distinct file names.
            photos.add(Uri.fromFile(TestMedia.jpeg(new File(folder, color.getRGB() + ".jpg"), 640, 480, color)));
        }
        Intent feedIntent = new Intent(RuntimeEnvironment.getApplication(), PhotoFeedViewScreen.class)
                .setAction("display_attachments")
                .putParcelableArrayListExtra("extra_result_selection", photos)
                .putExtra("receiver_contact_info", new ReceiverContactInfo("Ann Lee", "14155551211", null, null));
        // visible() attaches the activity to a window, so the list lays out and the view holder at
        // position 1 exists for the lookup below.
        PhotoFeedViewScreen feed = Robolectric.buildActivity(PhotoFeedViewScreen.class, feedIntent).setup().visible().get();
        // Without a profile image the header shows the contact placeholder.
        ImageView header = feed.findViewById(AppResources.IdRes.imgHeaderProfile);
        // The drawable is identified by the resource id it was created from.
        assertEquals(AppResources.DrawableRes.contact, shadowOf(header.getDrawable()).getCreatedFromResId());

        RecyclerView list = feed.findViewById(AppResources.IdRes.selectedPhotosFeedRecycler);
        // Position 1 is the second photo, so the browser is expected to start on page 1.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(AppResources.IdRes.photo_item).performClick();
        // Robolectric records the start instead of launching, so the browser is built by hand from
        // this intent.
        Intent browseIntent = shadowOf(feed).getNextStartedActivity();
        assertEquals(BrowseAttachmentsActivity.class.getName(), browseIntent.getComponent().getClassName());

        BrowseAttachmentsActivity browser = Robolectric.buildActivity(BrowseAttachmentsActivity.class, browseIntent)
                .setup().visible().get();
        ViewPager pager = browser.findViewById(AppResources.IdRes.pager);
        assertEquals(1, pager.getCurrentItem());
        ImageViewTouch second = photoOf(browser, photos.get(1));
        // The zoom is applied only after the photo's drawable is in, so the scale checked is that
        // of the loaded photo.
        awaitImage(second);
        // A duration of 0 applies the zoom at once instead of animating it.
        second.zoomTo(3f, 0);
        // Runs any main-thread work the zoom posted before the scale is read.
        idle();
        assertEquals(3f, second.getScale(), 0.01f);

        pager.setCurrentItem(2);
        // Paging to the third photo is what is expected to reset the second page's scale; that
        // page's view is still reachable through its fragment.
        idle();

        assertEquals(1f, second.getScale(), 0.01f);

        // The browser's toolbar also takes a title from a layout.
        CenteredToolbar titled = new CenteredToolbar(browser, Robolectric.buildAttributeSet()
                .addAttribute(android.support.v7.appcompat.R.attr.title, "Photos").build());
        // The title text is expected in the toolbar's last child view.
        assertEquals("Photos", ((TextView) titled.getChildAt(titled.getChildCount() - 1)).getText().toString());
    }

    /** The zoomable image of the page showing uri. */
    private static ImageViewTouch photoOf(BrowseAttachmentsActivity browser, Uri uri) {
        // Pages are matched by the Uri in their arguments, not by pager position, because the
        // fragment list order is not the page order.
        for (Fragment page : browser.getSupportFragmentManager().getFragments()) {
            if (uri.equals(page.getArguments().getParcelable("args_item"))) {
                return page.getView().findViewById(AppResources.IdRes.photo_item);
            }
        }
        // Fails the test when no page holds uri, rather than returning null.
        throw new AssertionError("no page for " + uri);
    }

    private static void awaitImage(ImageView image) throws InterruptedException {
        // Allows 10 seconds of real time; each round sleeps 10 ms so work off the main thread can
        // progress, then runs 500 ms of main-looper time so its callbacks are delivered.
        long end = System.currentTimeMillis() + 10_000;
        while (image.getDrawable() == null && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            idle();
        }
        // Fails if the image was still empty at the deadline.
        assertNotNull(image.getDrawable());
    }

    private static void idle() {
        // Advances the main looper's clock by 500 ms, running every task that falls due within
        // that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }
}

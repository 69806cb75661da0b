/*
 * Signs in, writes two JPEG attachments of one received message to disk, and shows that message
 * through PhotosFragment inside a bare FragmentActivity. The test waits until both strip rows show
 * images and checks that the message's state became heard. It then long-presses the first photo,
 * checks the EnlargedPhotoFragment that appears, and removes it. The helpers find a strip row's
 * image view by adapter position, and the enlarged fragment by type among the activity's
 * fragments.
 */
package ai.pop.talk.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import ai.pop.talk.R;
import ai.pop.talk.RegisteredUser;
import ai.pop.talk.TestMedia;
import ai.pop.talk.model.Attachment;
import ai.pop.talk.model.Attachments;
import ai.pop.talk.model.Message;
import ai.pop.talk.statemachine.receiver.ReceiverMessage;
import ai.pop.talk.statemachine.receiver.ReceiverMessageState;
import ai.pop.talk.utils.MediaStorage;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The photo strip of the home screen widget: unheard photos, one of them enlarged on a long press. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi", instrumentedPackages = RegisteredUser.SANDBOX)
public class PhotosFragmentTest {

    @Test
    public void photosOfTheStripAreMarkedHeardAndALongPressEnlargesOne() throws Exception {
        RegisteredUser.signIn();
        RegisteredUser.conversation("strip-ann", "Ann Lee", "14155551288", "20240102T090000.000Z");
        Attachment wide = saved("m-1", "wide", Color.RED, 800, 400);
        Attachment tall = saved("m-1", "tall", Color.BLUE, 400, 800);
        // The message starts as delivery-acknowledged, so the later HEARD assertion can only pass
        // if showing the strip changed its state.
        ReceiverMessage message = new ReceiverMessage(new Message("m-1", "m-1", null, "20240102T100000.000Z",
                "14155551288", null, ReceiverMessageState.DELIVERY_ACKNOWLEDGED.getValue(), "strip-ann", null,
                new Attachments(Arrays.asList(wide, tall)), null, 1));
        List<Message> messages = new ArrayList<>(Arrays.asList(message));

        // setup() drives the activity to resumed, and visible() attaches its window so the
        // fragment's views are laid out and measured.
        FragmentActivity widget = Robolectric.buildActivity(FragmentActivity.class).setup().visible().get();
        // commitNow adds the fragment synchronously, so its view, and the recycler inside it,
        // exist before findViewById below.
        widget.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, PhotosFragment.newInstance(messages, "strip-ann"))
                .commitNow();
        RecyclerView strip = widget.findViewById(R.id.photosDataRecyclerView);
        // Both rows must exist and both images must be decoded before the state is checked, so the
        // check sees the strip fully filled.
        RegisteredUser.waitFor("the strip's photos", () -> strip.getChildCount() == 2
                && photo(strip, 0).getDrawable() != null && photo(strip, 1).getDrawable() != null);
        // No tap has happened yet: only displaying the strip moved the message from
        // delivery-acknowledged to heard.
        assertEquals(ReceiverMessageState.HEARD.getValue(), message.getStatus());

        photo(strip, 0).performLongClick();
        RegisteredUser.waitFor("the enlarged photo", () -> enlarged(widget) != null);
        View enlarged = enlarged(widget).getView();
        ImageView image = enlarged.findViewById(R.id.expanded_image);
        RegisteredUser.waitFor("its image", () -> image.getDrawable() != null);
        // The enlarged image's transition name is the attachment's toString, which ties it to the
        // first photo, the 800 by 400 one.
        assertEquals(wide.toString(), image.getTransitionName());
        // A wide photo gets bands above and below.
        assertEquals(View.VISIBLE, enlarged.findViewById(R.id.enlarged_photo_padding_top).getVisibility());

        // Closing goes through the fragment's static remove with the activity's manager; the wait
        // then confirms that no EnlargedPhotoFragment with a view remains.
        EnlargedPhotoFragment.remove(widget.getSupportFragmentManager());
        RegisteredUser.waitFor("the enlarged photo to close", () -> enlarged(widget) == null);
    }

    /** A received photo attachment whose file is already in the Pop folders. */
    private static Attachment saved(String messageId, String id, Color color, int width, int height) throws Exception {
        // The URL uses the reserved .invalid domain, which never resolves, so the photo must come
        // from the file written below rather than from a download.
        Attachment attachment = new Attachment(messageId, id, id + ".jpg", "image/jpeg", 0, "20240102T100000.000Z",
                null, "http://attachments.invalid/" + id + ".jpg");
        // The path is derived from the attachment itself, so the image lands exactly where the app
        // looks for it.
        File file = MediaStorage.getAttachmentFile(attachment);
        TestMedia.jpeg(file, width, height, color);
        return attachment;
    }

    private static ImageView photo(RecyclerView strip, int position) {
        // findViewHolderForAdapterPosition returns null for a position that is not laid out, so
        // the assertion fails clearly instead of throwing a NullPointerException.
        RecyclerView.ViewHolder holder = strip.findViewHolderForAdapterPosition(position);
        assertNotNull(holder);
        return holder.itemView.findViewById(R.id.photoItemView);
    }

    private static EnlargedPhotoFragment enlarged(FragmentActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // Requiring a view skips a fragment that is added but has no view yet, or whose view
            // is already destroyed, so null means none is on screen.
            if (fragment instanceof EnlargedPhotoFragment && fragment.getView() != null) {
                return (EnlargedPhotoFragment) fragment;
            }
        }
        return null;
    }
}

/*
 * The tests share content into the app through ConversationsSelectionScreen, the screen that
 * receives the system share sheet's SEND and SEND_MULTIPLE intents. The end-to-end test creates a
 * peer and a conversation on the local backend and shares a PNG. It then taps that conversation in
 * the list and checks that the picker starts ConversationDetailsActivity with the conversation's
 * id and finishes. Building that activity sends the picture, and the test then checks the message
 * both on the server and in the local database. The other test checks how the share is limited:
 * only the first 15 of 16 URIs are kept, and a share with no MIME type is refused.
 */
package ai.pop.talk;

import static ai.pop.talk.RegisteredUser.texts;
import static ai.pop.talk.RegisteredUser.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.pop.talk.database.PopDatabaseHelper;
import ai.pop.talk.model.Message;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Parcelable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import localbackend.LocalBackend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * Sharing into the app from the system share sheet: ConversationsSelectionScreen takes what is
 * shared, the user picks a conversation from the list, and the conversation screen sends it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi", instrumentedPackages = RegisteredUser.SANDBOX)
public class ConversationsSelectionScreenTest {

    @Before
    public void setUp() throws Exception {
        RegisteredUser.signIn();
    }

    /**
     * Writes a 64x48 solid blue PNG into the app's files directory and returns its file URI;
     * native graphics mode makes compress write real PNG bytes.
     */
    private static Uri picture(String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    private static ConversationsSelectionScreen share(Intent intent) {
        intent.setClass(RuntimeEnvironment.getApplication(), ConversationsSelectionScreen.class);
        return Robolectric.buildActivity(ConversationsSelectionScreen.class, intent).setup().visible().get();
    }

    @Test
    public void sharedImageLandsInTheChosenConversation() throws Exception {
        LocalBackend backend = TestDevice.connect();
        String peer = TestDevice.newPeer();
        DeviceContacts.install().add("Pat Peer", "+" + peer);
        String conversationId = TestDevice.createConversationOnServer(backend, peer);
        RegisteredUser.conversation(conversationId, "Pat Peer", peer, "20240102T090000.000Z", "send me the photo");

        ConversationsSelectionScreen picker = share(new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, picture("beach.png")));
        RecyclerView list = picker.findViewById(R.id.rvContacts);
        // The list must settle at exactly two rows, and the row at index 1 is the one tapped as
        // the seeded conversation.
        waitFor("the conversations to pick from", () -> list.getChildCount() == 2);
        assertEquals(View.VISIBLE, picker.findViewById(R.id.header_with_search_layout).getVisibility());
        list.getChildAt(1).performClick();

        // This check does not wait, so the tap must start the conversation screen synchronously
        // and finish the picker in the same step.
        Intent opened = shadowOf(picker).getNextStartedActivity();
        assertEquals(conversationId, opened.getStringExtra("conversationId"));
        assertTrue(picker.isFinishing());
        // The shared picture travels inside the opened intent, so the message is sent only once
        // this activity is built from it.
        Robolectric.buildActivity(ConversationDetailsActivity.class, opened).setup().visible();

        JsonObject delivered = TestDevice.awaitDeliveryTo(backend, peer);
        assertEquals(conversationId, delivered.get("conversationId").getAsString());
        // The first item of the delivered attachments must carry an image content type; the exact
        // subtype is not checked.
        JsonObject attachment = delivered.getAsJsonObject("attachments").getAsJsonArray("items").get(0).getAsJsonObject();
        assertTrue(attachment.toString(), attachment.get("contentType").getAsString().startsWith("image/"));
        // The message id reported to the server must also find a local row that belongs to the
        // same conversation and has one attachment.
        Message stored = PopDatabaseHelper.getInstance().getMessageById(delivered.get("messageId").getAsString());
        assertEquals(conversationId, stored.getConversationId());
        assertEquals(1, stored.getAttachments().getItems().size());
    }

    @Test
    public void atMostFifteenItemsAreTakenAndNothingWithoutType() throws Exception {
        ArrayList<Parcelable> uris = new ArrayList<>();
        // There are 16 URIs, one over the limit; they point at nothing, because only the copied
        // extras are checked.
        for (int i = 0; i < 16; i++) {
            uris.add(Uri.parse("content://media/external/images/media/" + i));
        }
        ConversationsSelectionScreen picker = share(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris));
        ArrayList<Parcelable> taken = picker.getIntent().getParcelableArrayListExtra("dataFromShare");
        assertEquals(15, taken.size());
        // Besides the count, the kept URIs must be the first fifteen in their original order.
        assertEquals(uris.subList(0, 15), taken);

        // This intent has no setType, which is the case that must be refused with a toast.
        ConversationsSelectionScreen untyped = share(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uris.get(0)));
        assertEquals("Not able to share this data", ShadowToast.getTextOfLatestToast());
        // After the refusal no fragment is placed in the container, so no picker list is ever
        // shown.
        assertNull(untyped.getSupportFragmentManager().findFragmentById(R.id.container));
    }
}

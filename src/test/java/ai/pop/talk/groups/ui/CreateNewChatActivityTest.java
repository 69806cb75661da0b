/*
 * Tests the contact picker against a LocalBackend and three installed device contacts: a
 * one-to-one chat, creating a group, the checks that refuse a group, an uploaded group icon, and
 * adding members to an existing group. The picker is built from one of three intents: the one
 * MainActivity starts from its new-group button, groupPicker's with is_group set, or
 * addParticipants' with a group id and title. Helpers find contact rows by their text and check
 * results through the backend's stored conversations, stored objects and routed device messages.
 * GraphicsMode NATIVE makes the bitmap drawn and compressed in picture hold real pixels.
 */
package ai.pop.talk.groups.ui;

import static ai.pop.talk.RegisteredUser.texts;
import static ai.pop.talk.RegisteredUser.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.pop.talk.ConversationDetailsActivity;
import ai.pop.talk.DeviceContacts;
import ai.pop.talk.MainActivity;
import ai.pop.talk.R;
import ai.pop.talk.RegisteredUser;
import ai.pop.talk.TestDevice;
import ai.pop.talk.app2.FragmentNavigator;
import ai.pop.talk.conversation2.ConversationCache;
import ai.pop.talk.database.PopDatabaseHelper;
import ai.pop.talk.model.Conversation;
import ai.pop.talk.model.Participant;
import ai.pop.talk.utils.ContactsRepository;
import ai.pop.talk.utils.TalkUtils;
import ai.pop.talk.utils.json.JsonUtils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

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
 * The contact picker (CreateNewChatActivity hosting NewGroupContactsFragment, then
 * CreateGroupFragment): a new chat with one contact, a new group made on the server, and members
 * added to a group.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1200dp-mdpi", instrumentedPackages = RegisteredUser.SANDBOX)
public class CreateNewChatActivityTest {

    /**
     * User ids formed from each contact's number as digits only, country code first, so the
     * server's participant ids can be compared with the contacts picked.
     */
    private static final String ANN = "14155551901";
    private static final String BOB = "14155551902";
    private static final String CY = "14155551903";

    /**
     * A backend started again in each setUp.
     */
    private LocalBackend backend;

    @Before
    public void setUp() throws Exception {
        RegisteredUser.signIn();
        backend = LocalBackend.start();
        // Exactly three contacts; every wait for a contacts size of 3 depends on this count.
        DeviceContacts.install().add("Ann Lee", "+1 415-555-1901").add("Bob Stone", "+1 415-555-1902")
                .add("Cy Young", "+1 415-555-1903");
    }

    /** The main screen, started as the app starts it, with the contacts it loads. */
    private MainActivity mainScreen() {
        // MainActivity loads the contacts itself; the wait makes sure all three are in the
        // repository before its buttons are used.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        waitFor("the contacts", () -> ContactsRepository.getInstance().getContacts().size() == 3);
        return main;
    }

    private static CreateNewChatActivity picker(Intent intent) {
        CreateNewChatActivity activity = Robolectric.buildActivity(CreateNewChatActivity.class, intent).setup().visible().get();
        RecyclerView rows = activity.findViewById(R.id.contactsRecyclerView);
        // Waits until the adapter exists and every item is a laid-out child, so the name checks
        // see all the rows; this needs a screen tall enough to lay out every row.
        waitFor("the contact rows", () -> rows.getAdapter() != null && rows.getChildCount() == rows.getAdapter().getItemCount()
                && rows.getChildCount() > 0);
        return activity;
    }

    /**
     * Matches a row when one of its texts equals the name; otherwise it throws with all the
     * visible texts, so a missing contact is easy to spot.
     */
    private static View row(Activity activity, String name) {
        RecyclerView rows = activity.findViewById(R.id.contactsRecyclerView);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (texts(rows.getChildAt(i)).contains(name)) {
                return rows.getChildAt(i);
            }
        }
        throw new AssertionError(name + " not among " + texts(rows));
    }

    /**
     * Takes the first text of each row in screen order; the tests compare this list with the order
     * they expect.
     */
    private static List<String> names(Activity activity) {
        RecyclerView rows = activity.findViewById(R.id.contactsRecyclerView);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            names.add(texts(rows.getChildAt(i)).get(0));
        }
        return names;
    }

    @Test
    public void pickingOneContactOpensAChatWithThem() {
        MainActivity main = mainScreen();
        // The new-group button starts the picker; the started intent is read from the shadow and
        // the picker is built from it by hand.
        main.findViewById(R.id.newGroup).performClick();
        CreateNewChatActivity picker = picker(shadowOf(main).getNextStartedActivity());
        // In this mode the first row is the New group entry, followed by the contacts in the order
        // asserted.
        assertEquals(Arrays.asList("New group", "Ann Lee", "Bob Stone", "Cy Young"), names(picker));

        // One tap on a contact opens the chat directly, with no confirmation step.
        row(picker, "Cy Young").performClick();

        // A contact without a conversation gets one on the server first.
        Intent[] opened = new Intent[1];
        // getNextStartedActivity consumes the intent, so the lambda stores it on the poll that
        // finds it.
        waitFor("the chat", () -> (opened[0] = shadowOf(picker).getNextStartedActivity()) != null);
        assertEquals(ConversationDetailsActivity.class.getName(), opened[0].getComponent().getClassName());
        assertEquals("New Chat", opened[0].getStringExtra("insightsContext"));
        // The intent's conversation id is looked up on the backend; its participants must be
        // exactly the signed-in user and the tapped contact.
        JsonObject stored = backend.conversation(opened[0].getStringExtra("conversationId"));
        assertEquals(new HashSet<>(Arrays.asList(RegisteredUser.ME, CY)), members(stored));
    }

    @Test
    public void groupOfTwoContactsIsCreatedOnTheServerAndEveryMemberIsTold() throws Exception {
        // The creator's own device must be connected for the later check that the group reaches
        // its list.
        TestDevice.connect();
        MainActivity main = mainScreen();
        main.findViewById(R.id.newGroup).performClick();
        CreateNewChatActivity chooser = picker(shadowOf(main).getNextStartedActivity());
        // The New group row is tapped on its inner searchListItemLayout rather than on the row
        // view itself.
        row(chooser, "New group").findViewById(R.id.searchListItemLayout).performClick();
        Intent groupIntent = shadowOf(chooser).getNextStartedActivity();
        // That row starts a second picker, with is_group set in its bundle.
        assertTrue(groupIntent.getBundleExtra("contact_picker").getBoolean("is_group"));
        CreateNewChatActivity picker = picker(groupIntent);
        // In group mode the New group entry is absent.
        assertEquals(Arrays.asList("Ann Lee", "Bob Stone", "Cy Young"), names(picker));

        row(picker, "Ann Lee").performClick();
        row(picker, "Bob Stone").performClick();
        // Each picked contact adds a chip; two chips confirm that both taps registered before Next
        // is pressed.
        waitFor("the chips", () -> ((RecyclerView) picker.findViewById(R.id.chips_list)).getChildCount() == 2);
        picker.findViewById(R.id.next_button).performClick();
        // Next replaces the picker's fragment with CreateGroupFragment in the same activity.
        waitFor("the group screen", () -> FragmentNavigator.getCurrentFragment(picker) instanceof CreateGroupFragment);
        ((EditText) picker.findViewById(R.id.groupNameEdt)).setText("Climbers");
        picker.findViewById(R.id.createGroupBtn).performClick();

        // The activity finishing marks success; the group is then found on the server by its name.
        waitFor("the screen to close", picker::isFinishing);
        JsonObject group = groupNamed("Climbers");
        assertTrue(group.get("group").getAsBoolean());
        assertEquals(new HashSet<>(Arrays.asList(RegisteredUser.ME, ANN, BOB)), members(group));
        String groupId = group.get("conversationId").getAsString();
        // The new group is also in the local cache under the server's id.
        assertNotNull(ConversationCache.getInstance().getConversation(groupId));
        for (String member : Arrays.asList(ANN, BOB)) {
            // Each invited member's device gets a CONVERSATION_CREATED message that names the
            // group.
            JsonObject created = controlMessageTo(member, "CONVERSATION_CREATED", groupId);
            assertEquals("Climbers", created.get("name").getAsString());
        }

        // The creator's device is told too: it stores the group, lists it and can add members to it.
        RecyclerView list = main.findViewById(R.id.rvContacts);
        // The row text is built from the creator and the other members' contact names.
        waitFor("the group in the list", () -> texts(list).contains("You created group with Ann Lee and Bob Stone"));
        // The group's id opens the picker in add mode, the way the group profile opens it.
        CreateNewChatActivity adder = picker(addParticipants(groupId));
        row(adder, "Cy Young").performClick();
        adder.findViewById(R.id.next_button).performClick();
        waitFor("the screen to close", adder::isFinishing);
        // After the addition, the server's participant set holds all four.
        assertEquals(new HashSet<>(Arrays.asList(RegisteredUser.ME, ANN, BOB, CY)), members(backend.conversation(groupId)));
    }

    @Test
    public void groupWithoutNameIsRefused() {
        // groupPicker loads the contacts itself, so no MainActivity is needed.
        CreateNewChatActivity picker = picker(groupPicker());
        row(picker, "Ann Lee").performClick();
        picker.findViewById(R.id.next_button).performClick();
        waitFor("the group screen", () -> FragmentNavigator.getCurrentFragment(picker) instanceof CreateGroupFragment);

        picker.findViewById(R.id.createGroupBtn).performClick();

        // The refusal happens before any server call: the request log has no POST to
        // /conversation, and the screen stays open.
        assertEquals("Please enter group name", ShadowToast.getTextOfLatestToast());
        assertFalse(picker.isFinishing());
        assertTrue(backend.requests().stream().noneMatch(request -> request.startsWith("POST /conversation")));
    }

    @Test
    public void groupTheServerRefusesIsReportedAndTheScreenStays() {
        CreateNewChatActivity picker = picker(groupPicker());
        row(picker, "Bob Stone").performClick();
        picker.findViewById(R.id.next_button).performClick();
        waitFor("the group screen", () -> FragmentNavigator.getCurrentFragment(picker) instanceof CreateGroupFragment);
        ((EditText) picker.findViewById(R.id.groupNameEdt)).setText("Runners");
        // Every POST to /conversation answers 500 until the failures are cleared; the finally
        // block clears them even if an assertion fails.
        backend.failRequests("POST", "/conversation", 500);
        try {
            picker.findViewById(R.id.createGroupBtn).performClick();

            // Waits for the toast, since the refusal comes back from the server call
            // asynchronously.
            waitFor("the failure", () -> "Unable to create group".equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(picker.isFinishing());
            // The user stays on the naming step instead of being sent back to the picker.
            assertTrue(FragmentNavigator.getCurrentFragment(picker) instanceof CreateGroupFragment);
        } finally {
            backend.clearFailures();
        }
    }

    @Test
    public void nextWithoutContactsStaysOnThePicker() {
        CreateNewChatActivity picker = picker(groupPicker());

        // Next with no contact chosen shows a toast and keeps NewGroupContactsFragment in place.
        picker.findViewById(R.id.next_button).performClick();

        assertEquals("Please select at least one contact", ShadowToast.getTextOfLatestToast());
        assertTrue(FragmentNavigator.getCurrentFragment(picker) instanceof NewGroupContactsFragment);
    }

    @Test
    public void croppedIconIsUploadedWithTheGroup() throws Exception {
        CreateNewChatActivity picker = picker(groupPicker());
        row(picker, "Cy Young").performClick();
        picker.findViewById(R.id.next_button).performClick();
        waitFor("the group screen", () -> FragmentNavigator.getCurrentFragment(picker) instanceof CreateGroupFragment);

        picker.findViewById(R.id.pickFromGalleryLayout).performClick();
        // Choosing from the gallery starts an ACTION_GET_CONTENT request for a result; the test
        // answers it with the file URI of the PNG.
        Intent pick = shadowOf(picker).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(picker).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture()));
        ((EditText) picker.findViewById(R.id.groupNameEdt)).setText("Painters");
        picker.findViewById(R.id.createGroupBtn).performClick();

        waitFor("the screen to close", picker::isFinishing);
        // The last path segment of the group's imageUrl is the key in the group icon bucket;
        // imageUrl also serves as the failure message.
        String imageUrl = groupNamed("Painters").get("imageUrl").getAsString();
        String key = imageUrl.substring(imageUrl.lastIndexOf('/') + 1);
        assertNotNull(imageUrl, backend.object(ai.pop.talk.utils.MediaUrls.getGroupProfileIconBucketName(), key));
    }

    @Test
    public void addingMembersUpdatesTheGroupAndLeavesCurrentMembersOut() {
        // The existing group holds the user with role 'o' and one contact with role 'u'; the
        // picker must leave current members out.
        Conversation group = new Conversation(null, "Hikers", null, "20240102T090000.000Z", true, new ArrayList<>(Arrays.asList(
                new Participant(RegisteredUser.ME, 'o', RegisteredUser.ME), new Participant(ANN, 'u', RegisteredUser.ME))));
        String groupId = backend.putConversation(JsonUtils.getGson().toJson(group)).get("conversationId").getAsString();
        group.setConversationId(groupId);
        // Stored locally under the server's id, where the picker reads the group's current
        // members.
        PopDatabaseHelper.getInstance().saveConversation(TalkUtils.updateLocalConversation(group));
        // No MainActivity runs in this test, so the contacts are loaded directly.
        ContactsRepository.getInstance().loadContacts();
        waitFor("the contacts", () -> ContactsRepository.getInstance().getContacts().size() == 3);

        CreateNewChatActivity picker = picker(addParticipants(groupId));
        // Only contacts who are not yet members are offered.
        assertEquals(Arrays.asList("Bob Stone", "Cy Young"), names(picker));

        row(picker, "Bob Stone").performClick();
        // In add mode, Next applies the change at once, with no naming step.
        picker.findViewById(R.id.next_button).performClick();

        waitFor("the screen to close", picker::isFinishing);
        assertEquals(new HashSet<>(Arrays.asList(RegisteredUser.ME, ANN, BOB)), members(backend.conversation(groupId)));
        Set<String> local = new HashSet<>();
        // The locally cached conversation must list the same members as the server.
        for (Participant participant : ConversationCache.getInstance().getConversation(groupId).getParticipants()) {
            local.add(participant.getUserId());
        }
        assertEquals(new HashSet<>(Arrays.asList(RegisteredUser.ME, ANN, BOB)), local);
        for (String member : Arrays.asList(ANN, BOB)) {
            JsonObject added = controlMessageTo(member, "PARTICIPANT_ADDED", groupId);
            // Both the existing member and the added one are told, and the first participant
            // listed in the message is the added user.
            assertEquals(BOB, added.getAsJsonArray("participants").get(0).getAsJsonObject().get("userId").getAsString());
        }
    }

    /** The control message of this type about the group that the server routed to the member's device. */
    private JsonObject controlMessageTo(String member, String type, String groupId) {
        // The one-element array carries the match out of the lambda.
        JsonObject[] found = new JsonObject[1];
        waitFor(type + " for " + member, () -> {
            for (JsonObject delivery : backend.routed()) {
                JsonObject payload = delivery.getAsJsonObject("payload");
                // A delivery matches on topic, payload type and conversationId; payloads without a
                // type are skipped, so get is never called on a missing key.
                if (delivery.get("topic").getAsString().equals("popchat/device/" + member)
                        && payload.has("type") && type.equals(payload.get("type").getAsString())
                        && groupId.equals(payload.get("conversationId").getAsString())) {
                    found[0] = payload;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** The picker as the group's profile opens it. */
    private static Intent addParticipants(String groupId) {
        // The same keys the group profile uses: title and conversation_id inside a contact_picker
        // bundle.
        Bundle args = new Bundle();
        args.putString("title", "Add participants");
        args.putString("conversation_id", groupId);
        return new Intent(RuntimeEnvironment.getApplication(), CreateNewChatActivity.class).putExtra("contact_picker", args);
    }

    private static Intent groupPicker() {
        Bundle args = new Bundle();
        args.putBoolean("is_group", true);
        // Loads the contacts and waits for all three, since without MainActivity nothing else
        // loads them.
        ContactsRepository.getInstance().loadContacts();
        waitFor("the contacts", () -> ContactsRepository.getInstance().getContacts().size() == 3);
        return new Intent(RuntimeEnvironment.getApplication(), CreateNewChatActivity.class).putExtra("contact_picker", args);
    }

    private JsonObject groupNamed(String name) {
        JsonObject[] found = new JsonObject[1];
        waitFor("the group " + name + " on the server", () -> {
            // Conversations without a name are skipped, and the first one with a matching name is
            // returned.
            for (JsonObject conversation : backend.conversations()) {
                if (conversation.has("name") && name.equals(conversation.get("name").getAsString())) {
                    found[0] = conversation;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /**
     * Collects participant user ids into a set, so order and duplicates do not affect the
     * comparisons.
     */
    private static Set<String> members(JsonObject conversation) {
        Set<String> ids = new HashSet<>();
        for (JsonElement participant : conversation.getAsJsonArray("participants")) {
            ids.add(participant.getAsJsonObject().get("userId").getAsString());
        }
        return ids;
    }

    private static Uri picture() throws Exception {
        // A 300 by 200 red bitmap, written to the cache directory as PNG at quality 100; with
        // native graphics, the file holds real image data.
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "icon.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }
}

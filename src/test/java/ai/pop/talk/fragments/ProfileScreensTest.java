/*
 * Tests what the conversation screen's header button opens, for a signed-in user with installed
 * device contacts. Each test builds a ConversationDetailsActivity for a stored conversation
 * through open and clicks the header's profile button. For a one-to-one chat that shows a
 * ProfileFragment nested in ConversationFragment's child fragment manager; for a group it starts
 * GroupProfileActivity. The group test also seeds the conversation on a LocalBackend and in the
 * local database, then drives the member list, the add row and the language picker. The last test
 * shows ProfileImageDialog in two contexts and compares its new-chat button.
 */
package ai.pop.talk.fragments;

import static ai.pop.talk.RegisteredUser.texts;
import static ai.pop.talk.RegisteredUser.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.pop.talk.ConversationDetailsActivity;
import ai.pop.talk.DeviceContacts;
import ai.pop.talk.GroupProfileActivity;
import ai.pop.talk.R;
import ai.pop.talk.RegisteredUser;
import ai.pop.talk.conversation2.ConversationCache;
import ai.pop.talk.database.PopDatabaseHelper;
import ai.pop.talk.fragments.profile.ProfileFragment;
import ai.pop.talk.groups.ui.CreateNewChatActivity;
import ai.pop.talk.language.SpeechLanguage;
import ai.pop.talk.model.Conversation;
import ai.pop.talk.model.Participant;
import ai.pop.talk.utils.TalkUtils;
import ai.pop.talk.utils.json.JsonUtils;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import localbackend.LocalBackend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Profiles opened from the conversation screen's header: a contact's (ProfileFragment) and a
 * group's (GroupProfileActivity, with its members and the transcript language), and the large
 * avatar dialog (ProfileImageDialog).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp-mdpi", instrumentedPackages = RegisteredUser.SANDBOX)
public class ProfileScreensTest {

    @Before
    public void setUp() throws Exception {
        // Each test starts signed in, and the conversations it creates belong to that user.
        RegisteredUser.signIn();
    }

    /**
     * Builds the screen as an intent with a conversationId extra starts it; setup() resumes it and
     * visible() attaches its window so clicks reach views.
     */
    private static ConversationDetailsActivity open(String conversationId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConversationDetailsActivity.class)
                .putExtra("conversationId", conversationId);
        return Robolectric.buildActivity(ConversationDetailsActivity.class, intent).setup().visible().get();
    }

    @Test
    public void contactProfileOpensFromTheHeaderAndCloses() throws Exception {
        DeviceContacts.install().add("Ann Lee", "+1 415-555-1401");
        RegisteredUser.conversation("profile-ann", "Ann Lee", "14155551401", "20240102T090000.000Z", "hi");
        ConversationDetailsActivity screen = open("profile-ann");

        // For a one-to-one conversation this button adds a ProfileFragment inside the conversation
        // fragment instead of starting an activity.
        screen.findViewById(R.id.profile_settings).performClick();
        waitFor("the profile", () -> profile(screen) != null && profile(screen).getView() != null);
        View profile = profile(screen).getView();
        // The container layout is visible while the profile is open and gone after it closes, as
        // checked below.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.profile_fragment_layout).getVisibility());
        assertEquals("Ann Lee", ((TextView) profile.findViewById(R.id.nameTxt)).getText().toString());
        // Nothing in this test chooses a language, so this is the value shown with no stored
        // choice for the conversation.
        assertEquals("English (United States)", ((TextView) profile.findViewById(R.id.transcript_language_value)).getText().toString());

        profile.findViewById(R.id.profile_header_back).performClick();
        // The helper returns null only once the fragment is removed from the child manager; merely
        // hiding it would not end this wait.
        waitFor("the profile to close", () -> profile(screen) == null);
        assertEquals(View.GONE, screen.findViewById(R.id.profile_fragment_layout).getVisibility());
    }

    private static ProfileFragment profile(ConversationDetailsActivity screen) {
        // The profile lives in ConversationFragment's child fragment manager, so searching the
        // activity's own fragments would miss it; the cast assumes the container holds a
        // ConversationFragment.
        ConversationFragment conversation = (ConversationFragment) screen.getSupportFragmentManager().findFragmentById(R.id.container);
        for (android.support.v4.app.Fragment child : conversation.getChildFragmentManager().getFragments()) {
            if (child instanceof ProfileFragment) {
                return (ProfileFragment) child;
            }
        }
        return null;
    }

    @Test
    public void groupProfileListsMembersAndSetsTranscriptLanguage() throws Exception {
        LocalBackend backend = LocalBackend.start();
        DeviceContacts.install().add("Ann Lee", "+1 415-555-1411").add("Bob Stone", "+1 415-555-1412");
        // The conversation id is null until the backend assigns one; the creator has role 'o' and
        // both contacts role 'u', all added by the signed-in user.
        Conversation group = new Conversation(null, "Climbers", null, "20240102T090000.000Z", true, new ArrayList<>(Arrays.asList(
                new Participant(RegisteredUser.ME, 'o', RegisteredUser.ME), new Participant("14155551411", 'u', RegisteredUser.ME),
                new Participant("14155551412", 'u', RegisteredUser.ME))));
        // The backend's reply carries the assigned conversationId, which is copied into the object
        // before it is saved, so the server and the local database agree on the id.
        String groupId = backend.putConversation(JsonUtils.getGson().toJson(group)).get("conversationId").getAsString();
        group.setConversationId(groupId);
        PopDatabaseHelper.getInstance().saveConversation(TalkUtils.updateLocalConversation(group));
        ConversationDetailsActivity screen = open(groupId);

        screen.findViewById(R.id.profile_settings).performClick();
        // For a group the button starts an activity instead; Robolectric only records started
        // activities, so the intent is read from the shadow and the activity is built from it by
        // hand.
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(GroupProfileActivity.class.getName(), opened.getComponent().getClassName());
        GroupProfileActivity profile = Robolectric.buildActivity(GroupProfileActivity.class, opened).setup().visible().get();
        RecyclerView members = profile.findViewById(R.id.conversation_list);
        // The member rows come from the server, so the test waits for a member's name before it
        // reads the whole list once.
        waitFor("the members fetched from the server", () -> texts(members).contains("Bob Stone"));
        List<String> shown = texts(members);
        // The signed-in user's label, both contacts and the group name must all be among the row
        // texts; the shown list becomes the failure message.
        assertTrue(shown.toString(), shown.contains("You") && shown.contains("Ann Lee") && shown.contains("Climbers"));

        // The add row opens the contact picker for this group.
        View addRow = null;
        // Picks the attached child whose adapter position is 1, the add row; if that row is not
        // attached, addRow stays null.
        for (int i = 0; i < members.getChildCount(); i++) {
            if (members.getChildAdapterPosition(members.getChildAt(i)) == 1) {
                addRow = members.getChildAt(i);
            }
        }
        addRow.performClick();
        Intent picker = shadowOf(profile).getNextStartedActivity();
        assertEquals(CreateNewChatActivity.class.getName(), picker.getComponent().getClassName());
        // The picker's arguments travel as one Bundle under contact_picker, holding the group id
        // and the title; CreateNewChatActivityTest builds the same bundle in addParticipants.
        Bundle pickerArgs = picker.getBundleExtra("contact_picker");
        assertEquals(groupId, pickerArgs.getString("conversation_id"));
        assertEquals("Add participants", pickerArgs.getString("title"));

        profile.findViewById(R.id.transcript_layout).performClick();
        RecyclerView languages = profile.findViewById(R.id.transcription_recycler);
        // More than one child is needed because the test taps the second entry.
        waitFor("the language list", () -> languages.getVisibility() == View.VISIBLE && languages.getChildCount() > 1);
        languages.getChildAt(1).performClick();
        // The rows are expected in the enum's declaration order: tapping child 1 chooses
        // values()[1].
        SpeechLanguage chosen = SpeechLanguage.values()[1];
        assertEquals(chosen.getLocalizedName(), ((TextView) profile.findViewById(R.id.transcript_language_value)).getText().toString());
        // The choice is stored as the locale code, keyed by the group's id.
        assertEquals(chosen.getLocaleCode(), TalkUtils.getLocaleForKey(groupId));
    }

    @Test
    public void profileImageOpensChatExceptFromTheConversationItself() throws Exception {
        DeviceContacts.install().add("Ann Lee", "+1 415-555-1421");
        Conversation ann = RegisteredUser.conversation("image-ann", "Ann Lee", "14155551421", "20240102T090000.000Z", "hi");
        ConversationDetailsActivity screen = open("image-ann");
        // Drains any start that was already recorded, so the intent read at the end comes from the
        // dialog's bottom bar.
        shadowOf(screen).getNextStartedActivity();

        // With the conversation context, the dialog hides the new-chat icon and disables the
        // bottom bar, since the chat is already open.
        ProfileImageDialog.newInstance(ann, "profileConversationContext").show(screen.getSupportFragmentManager(), "inside");
        waitFor("the dialog", () -> screen.getSupportFragmentManager().findFragmentByTag("inside") != null);
        View inside = ((ProfileImageDialog) screen.getSupportFragmentManager().findFragmentByTag("inside")).getView();
        assertEquals(View.GONE, inside.findViewById(R.id.newChatImg).getVisibility());
        assertTrue(!inside.findViewById(R.id.bottomBar).isEnabled());

        // With the contacts context the icon shows, and a tap on the bottom bar starts the chat
        // for this conversation.
        ProfileImageDialog.newInstance(ann, "profileContactsContext").show(screen.getSupportFragmentManager(), "outside");
        waitFor("the dialog", () -> screen.getSupportFragmentManager().findFragmentByTag("outside") != null);
        View outside = ((ProfileImageDialog) screen.getSupportFragmentManager().findFragmentByTag("outside")).getView();
        assertEquals(View.VISIBLE, outside.findViewById(R.id.newChatImg).getVisibility());
        outside.findViewById(R.id.bottomBar).performClick();
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals("image-ann", opened.getStringExtra("conversationId"));
        // insightsContext records where the chat was opened from.
        assertEquals("ProfilePick", opened.getStringExtra("insightsContext"));
    }
}

/*
 * Robolectric tests for the main screen's conversation list. Every test starts from a signed-in
 * user with four device contacts and two stored conversations. startMainScreen builds the activity
 * and waits for the header plus two rows. The tests then drive the screen through its filter
 * field, local broadcasts and touch events sent to the list, and read the results with texts, the
 * intents started and the dialog fragments shown. One test calls ConversationCache from several
 * threads at once, with no screen involved.
 */
package ai.pop.talk.fragments;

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
import ai.pop.talk.TestMedia;
import ai.pop.talk.conversation2.ConversationCache;
import ai.pop.talk.database.PopDatabaseHelper;
import ai.pop.talk.model.Conversation;
import ai.pop.talk.model.Message;
import ai.pop.talk.sms.DeviceMessages;
import ai.pop.talk.statemachine.sender.SenderMessageState;
import ai.pop.talk.utils.MediaUrls;
import ai.pop.talk.utils.TalkUtils;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.provider.Telephony;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import localbackend.LocalBackend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The main screen's conversation list (MainActivity hosting ConversationListFragment): rows from
 * the database, the search filter, the refresh broadcasts and the taps on a row and its avatar.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi", instrumentedPackages = RegisteredUser.SANDBOX)
public class ConversationListFragmentTest {

    private MainActivity activity;
    private RecyclerView list;

    @Before
    public void registeredUserWithTwoConversations() throws Exception {
        RegisteredUser.signIn();
        DeviceContacts.install().add("Ann Lee", "+1 415-555-1201").add("Bob Stone", "+1 415-555-1202")
                .add("Cy Young", "+1 415-555-1203").add("Di Ross", "+1 415-555-1204");
        RegisteredUser.conversation("list-ann", "Ann Lee", "14155551201", "20240102T100000.000Z", "see you at 5");
        RegisteredUser.conversation("list-bob", "Bob Stone", "14155551202", "20240102T090000.000Z", "ok", "thanks");
    }

    private void startMainScreen() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        list = activity.findViewById(R.id.rvContacts);
        // Three children: the section header and one row per stored conversation.
        waitFor("the conversation rows", () -> list.getAdapter() != null && list.getChildCount() == 3);
    }

    @Test
    public void registeredUserSeesTwoConversationsAndFiltersThemByName() {
        startMainScreen();

        // Each row reads as name, time, last message text and a count. The second conversation was
        // seeded with two messages, so its last text is the second one and its count is 2.
        assertEquals(Arrays.asList("Recents",
                        "Ann Lee", "Jan 2, 2024 10:00 AM", "see you at 5", "1",
                        "Bob Stone", "Jan 2, 2024 9:01 AM", "thanks", "2"),
                texts(list));

        // The filter field is used only after the search area has been tapped open.
        activity.findViewById(R.id.search_layout).performClick();
        EditText search = activity.findViewById(R.id.contactsFilterEdit);
        search.setText("ann");
        waitFor("the filtered rows", () -> list.getChildCount() == 1);
        assertEquals("Ann Lee", texts(list).get(0));
    }

    @Test
    public void emptySearchShowsAllRows() {
        startMainScreen();
        activity.findViewById(R.id.search_layout).performClick();
        EditText search = activity.findViewById(R.id.contactsFilterEdit);

        // A number matches the other participant's id; an empty query brings back every row.
        search.setText("1202");
        waitFor("the row found by number", () -> list.getChildCount() == 1);
        assertEquals("Bob Stone", texts(list).get(0));
        search.setText("");
        waitFor("all rows again", () -> list.getChildCount() == 3);
        // Index 5 is the second row's name: the header gives one text and the first row four, so
        // the second row starts at index 5.
        assertEquals(Arrays.asList("Recents", "Ann Lee", "Bob Stone"),
                Arrays.asList(texts(list).get(0), texts(list).get(1), texts(list).get(5)));
    }

    @Test
    public void contactsFromTheDeviceLogsAreSuggestedUnderTheirOwnHeader() {
        // Of these contacts, only the third has no conversation; the SMS logs hold messages from
        // it and from the first contact.
        DeviceContacts.install().add("Ann Lee", "+1 415-555-1201").add("Bob Stone", "+1 415-555-1202")
                .add("Eve Park", "+1 415-555-1205");
        DeviceMessages messages = DeviceMessages.install();
        messages.addSms("+1 415-555-1205", "are you coming?", System.currentTimeMillis(), Telephony.Sms.MESSAGE_TYPE_INBOX, true);
        messages.addSms("+1 415-555-1201", "see you at 5", System.currentTimeMillis(), Telephony.Sms.MESSAGE_TYPE_INBOX, true);

        activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        list = activity.findViewById(R.id.rvContacts);
        // Five children: the Recents header, the two conversation rows, the Suggested header and
        // one suggestion.
        waitFor("the suggestions", () -> list.getChildCount() == 5);

        // Ann has a conversation already, so only Eve is suggested.
        List<String> shown = texts(list);
        assertEquals(Arrays.asList("Recents", "Ann Lee"), shown.subList(0, 2));
        assertEquals(Arrays.asList("Suggested", "Eve Park"), Arrays.asList(texts(list.getChildAt(3)).get(0),
                texts(list.getChildAt(4)).get(0)));

        // A suggestion has no conversation yet: one is made on the server, then opened.
        LocalBackend backend = LocalBackend.start();
        tap(list.getChildAt(4).findViewById(R.id.tvContactName));
        Intent[] opened = new Intent[1];
        // Starting the activity waits on the server call, so the started intent is polled for
        // rather than read once.
        waitFor("the new conversation", () -> (opened[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertTrue(backend.conversation(opened[0].getStringExtra("conversationId")).toString().contains("14155551205"));
    }

    @Test
    public void broadcastsRefreshTheList() {
        startMainScreen();
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(activity);

        RegisteredUser.conversation("list-cy", "Cy Young", "14155551203", "20240102T110000.000Z", "new here");
        // The plain "refresh" action reloads the list from the database. The new conversation has
        // the latest time, so it lands first, just under the header.
        broadcasts.sendBroadcast(new Intent("refresh"));
        waitFor("the new conversation's row", () -> list.getChildCount() == 4);
        assertEquals("Cy Young", texts(list).get(1));

        // A status other than sent, received or failed upload leaves the list as it is.
        RegisteredUser.conversation("list-di", "Di Ross", "14155551204", "20240102T120000.000Z", "hi");
        Message queued = new Message("list-di-out", null, null, "20240102T120500.000Z", RegisteredUser.ME, null,
                SenderMessageState.CREATED.getValue(), "list-di", null, null, null, 1, "queued");
        // A CREATED status is not sent, received or failed upload, so the list does not change.
        broadcasts.sendBroadcast(new Intent("status_message").putExtra("message", queued));
        // The condition is always true, so this only gives the broadcast a pass through the wait
        // helper before the unchanged count is checked.
        waitFor("the broadcast", () -> true);
        assertEquals(4, list.getChildCount());

        // "refresh_conversation" for a conversation not listed yet reloads the whole list.
        broadcasts.sendBroadcast(new Intent("refresh_conversation").putExtra("conversationId", "list-di"));
        // Di's conversation was stored earlier but was never listed, so the whole list is
        // reloaded, with that conversation first as the newest.
        waitFor("the refreshed list", () -> list.getChildCount() == 5);
        assertEquals("Di Ross", texts(list).get(1));
    }

    @Test
    public void textWithAnUnknownImageTagIsShownAsItWasWritten() {
        // The row draws a text's [img src=name/] tags as images; this name has no drawable.
        RegisteredUser.conversation("list-cy", "Cy Young", "14155551203", "20240102T110000.000Z", "[img src=no_such_icon/] hi");
        activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        list = activity.findViewById(R.id.rvContacts);
        // Header plus three rows, the new conversation first because it is newest.
        waitFor("the three conversation rows", () -> list.getAdapter() != null && list.getChildCount() == 4);

        // A tag that names no drawable is left as text, and the row's last-message text equals the
        // stored text exactly.
        assertEquals(Arrays.asList("Cy Young", "Jan 2, 2024 11:00 AM", "[img src=no_such_icon/] hi", "1"),
                texts(list.getChildAt(1)));
    }

    @Test
    public void callersAskingAtOnceForANewNumbersConversationAllGetTheSameOne() throws Exception {
        // The list's SMS query and the SMS receiver ask for an arriving number's conversation on
        // different threads at the same moment.
        CountDownLatch start = new CountDownLatch(1);
        // Collects each caller's conversation id; the set keeps duplicates out, so its size is the
        // number of distinct conversations made.
        Set<String> ids = ConcurrentHashMap.newKeySet();
        ExecutorService callers = Executors.newFixedThreadPool(8);
        for (int i = 0; i < 8; i++) {
            callers.submit(() -> {
                // All eight tasks block on the latch, so the countDown below releases them
                // together and their calls overlap.
                start.await();
                return ids.add(ConversationCache.getInstance()
                        .getOrCreateConversation("14155551204", "Di Ross", null, null).getConversationId());
            });
        }
        start.countDown();
        callers.shutdown();
        // The pool shuts down after its queued tasks finish; awaitTermination is true only if all
        // of them end within 30 seconds.
        assertTrue(callers.awaitTermination(30, TimeUnit.SECONDS));
        // Exactly one id means every concurrent caller got the same conversation, and the
        // contact-key lookup must return that same one.
        assertEquals(ids.toString(), 1, ids.size());
        assertEquals(ids.iterator().next(),
                ConversationCache.getInstance().getConversationByContactKey("14155551204").getConversationId());
    }

    @Test
    public void tapOnRowOpensConversationAndTouchOnAvatarShowsProfileImage() throws Exception {
        // Ann's picture is in the profile bucket.
        File picture = TestMedia.jpeg(new File(RuntimeEnvironment.getApplication().getCacheDir(), "ann.jpg"), 64, 64, java.awt.Color.RED);
        LocalBackend.start().putObject(MediaUrls.getProfilesBucketName(), "14155551201.jpg", Files.readAllBytes(picture.toPath()), "image/jpeg");
        Conversation ann = PopDatabaseHelper.getInstance().getConversationById("list-ann");
        ann.setImageUrl(MediaUrls.profileImageUrl("14155551201"));
        // Storing the conversation with the profile image URL makes the row load that picture when
        // the list binds.
        PopDatabaseHelper.getInstance().saveConversation(TalkUtils.updateLocalConversation(ann));
        startMainScreen();
        View annRow = list.getChildAt(1);
        ImageView avatar = annRow.findViewById(R.id.noti_profile_pic);
        waitFor("Ann's picture", () -> avatar.getDrawable() instanceof BitmapDrawable);
        Bitmap shown = ((BitmapDrawable) avatar.getDrawable()).getBitmap();
        int centre = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
        // The thresholds leave room for JPEG loss and scaling; only clear red at the centre pixel
        // passes.
        assertTrue(Integer.toHexString(centre), Color.red(centre) > 200 && Color.green(centre) < 60 && Color.blue(centre) < 60);

        tap(annRow.findViewById(R.id.tvContactName));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConversationDetailsActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("list-ann", opened.getStringExtra("conversationId"));
        // A tap on the name opens the conversation and sets the insights context to the list's
        // section.
        assertEquals("Recents", opened.getStringExtra("insightsContext"));

        // The tap on the avatar shows ProfileImageDialog, found by its fragment tag, with the
        // contact's name in its view.
        tap(annRow.findViewById(R.id.noti_profile_pic));
        ProfileImageDialog dialog = (ProfileImageDialog) activity.getSupportFragmentManager()
                .findFragmentByTag("ProfileImageFragment");
        assertNotNull(dialog);
        assertTrue(texts(dialog.getView()).contains("Ann Lee"));
        // The touch on the avatar is not also taken for a tap on the row.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    /** A finger down and up on the view, delivered to the list as the screen would. */
    private void tap(View view) {
        int[] at = new int[2];
        int[] origin = new int[2];
        view.getLocationInWindow(at);
        list.getLocationInWindow(origin);
        float x = at[0] - origin[0] + view.getWidth() / 2f;
        float y = at[1] - origin[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        waitFor("the tap", () -> true);
    }
}

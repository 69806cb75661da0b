/*
 * Robolectric tests for the contact search screen. setUp signs in, puts three contacts on the
 * device and waits until the contacts repository holds them, then starts the search activity. It
 * then walks the window's views until it finds a SearchView and the list shows three rows. The
 * tests set queries on that SearchView and read the rows back through the shared texts helper,
 * using waitFor before each check because the list updates asynchronously. The repository has to
 * be loaded before the activity is built, because the activity's list shows whatever the
 * repository holds when it binds.
 */
package ai.pop.talk.fragments;

import static ai.pop.talk.RegisteredUser.texts;
import static ai.pop.talk.RegisteredUser.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.pop.talk.ConversationDetailsActivity;
import ai.pop.talk.DeviceContacts;
import ai.pop.talk.R;
import ai.pop.talk.RegisteredUser;
import ai.pop.talk.SearchActivity;
import ai.pop.talk.utils.ContactsRepository;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Contact search (SearchActivity hosting ContactSearchFragment, opened from the main screen's
 * search item): the search field opens at once, a query narrows the contacts, a tap opens a chat.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi", instrumentedPackages = RegisteredUser.SANDBOX)
public class ContactSearchFragmentTest {

    private SearchActivity activity;
    private RecyclerView results;
    /**
     * Not looked up by id; it is assigned inside setUp's wait condition, so it is non-null once
     * setUp returns.
     */
    private SearchView search;

    @Before
    public void setUp() throws Exception {
        RegisteredUser.signIn();
        DeviceContacts.install().add("Ann Lee", "+1 415-555-1801").add("Bob Stone", "+1 415-555-1802")
                .add("Joanna Ng", "+1 415-555-1803");
        ContactsRepository.getInstance().loadContacts();
        // loadContacts may finish later, so this poll keeps the activity from binding an empty or
        // partial list.
        waitFor("the contacts", () -> ContactsRepository.getInstance().getContacts().size() == 3);
        activity = Robolectric.buildActivity(SearchActivity.class).setup().visible().get();
        results = activity.findViewById(R.id.conversationList);
        // The assignment runs on every poll, because find returns null until the SearchView is in
        // the view tree.
        waitFor("the search field and the contacts", () -> (search = find(activity.getWindow().getDecorView())) != null
                && results.getChildCount() == 3);
    }

    @Test
    public void queryNarrowsTheContactsAndTapOpensAChat() throws Exception {
        // The field must open expanded, without a tap on the search icon.
        assertFalse(search.isIconified());

        // The query is upper case and two names contain it in different places, so the match
        // ignores case and matches inside a name, not just at its start. The rows stay in the
        // repository's order.
        search.setQuery("ANN", false);
        waitFor("the narrowed list", () -> results.getChildCount() == 2);
        assertEquals(Arrays.asList("Ann Lee", "Joanna Ng"), Arrays.asList(texts(results.getChildAt(0)).get(0),
                texts(results.getChildAt(1)).get(0)));
        // Filtering leaves the device contacts the other screens read as they were.
        assertEquals(3, ContactsRepository.getInstance().getContacts().size());

        // A query made only of digits matches a contact's number. Of the three numbers, only the
        // second ends in these digits.
        search.setQuery("1802", false);
        waitFor("the contact found by number", () -> results.getChildCount() == 1);
        assertEquals("Bob Stone", texts(results.getChildAt(0)).get(0));

        // The conversation is stored before the tap so that the opened intent can carry its id.
        RegisteredUser.conversation("search-bob", "Bob Stone", "14155551802", "20240102T090000.000Z", "yo");
        results.getChildAt(0).findViewById(R.id.searchListItemLayout).performClick();
        // The tap does not start the activity; it records the intent that a real run would have
        // started, and the assertions check that intent.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConversationDetailsActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("search-bob", opened.getStringExtra("conversationId"));
    }

    @Test
    public void emptyQueryShowsEveryContactAndClosingTheFieldClosesTheScreen() {
        search.setQuery("zz", false);
        waitFor("no match", () -> results.getChildCount() == 0);
        // A query of only spaces counts as empty and brings back all three contacts, including
        // after a query that matched nothing.
        search.setQuery("  ", false);
        waitFor("every contact", () -> results.getChildCount() == 3);

        android.support.v7.widget.Toolbar bar = activity.findViewById(android.support.v7.appcompat.R.id.action_bar);
        // Collapsing the search item in the toolbar menu finishes the activity, so closing the
        // field closes the whole screen.
        bar.getMenu().findItem(R.id.action_search).collapseActionView();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void contactWithoutANameIsListedByItsNumber() {
        // A device contact may have a number and no display name.
        DeviceContacts.install().add(null, "+1 415-555-1804");
        // Reloading replaces the three contacts from setUp, as the wait for exactly one contact
        // shows.
        ContactsRepository.getInstance().reloadContacts();
        waitFor("the nameless contact", () -> ContactsRepository.getInstance().getContacts().size() == 1);

        // A fresh activity is built after the reload, so its list binds the repository's single
        // nameless contact.
        SearchActivity nameless = Robolectric.buildActivity(SearchActivity.class).setup().visible().get();
        RecyclerView rows = nameless.findViewById(R.id.conversationList);
        waitFor("its row", () -> rows.getChildCount() == 1);
        // The row holds one text, the number in the form it was given, standing in for the missing
        // name.
        assertEquals(Arrays.asList("+1 415-555-1804"), texts(rows.getChildAt(0)));
    }

    /**
     * Depth-first, parent before children, it returns the first SearchView it meets, or null if
     * the tree has none. A View that is not a ViewGroup and not a SearchView ends its branch.
     */
    private static SearchView find(View view) {
        if (view instanceof SearchView) {
            return (SearchView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                SearchView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}

package ai.pop.talk.utils;

import static ai.pop.talk.RegisteredUser.waitFor;
import static org.junit.Assert.assertEquals;

import ai.pop.talk.DeviceContacts;
import ai.pop.talk.MainActivity;
import ai.pop.talk.RegisteredUser;
import ai.pop.talk.model.Contact;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The device's contacts as the app caches them (ContactsRepository, loaded when the main screen
 * starts and reloaded when the address book changes) and the number rules they rest on
 * (PhoneContactHelper).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi", instrumentedPackages = RegisteredUser.SANDBOX)
public class ContactsRepositoryTest {

    private DeviceContacts addressBook;

    @Before
    public void setUp() throws Exception {
        RegisteredUser.signIn();
        addressBook = DeviceContacts.install()
                .add("bob stone", "(415) 555-1702")
                .add("Ann Lee", "+1 415-555-1701")
                .add("Annie (work)", "+1 (415) 555-1701")
                .add("Me myself", "+" + RegisteredUser.ME)
                .add("Voicemail", "voicemail")
                .add("Cy Young", "+44 20 7946 0958");
    }

    @Test
    public void contactsFromTheProviderAppearSortedAndDeduplicated() {
        Robolectric.buildActivity(MainActivity.class).setup().visible();
        List<Contact> contacts = ContactsRepository.getInstance().getContactsReadOnly();
        // Sorted by name ignoring case; one entry per number (the first name in order wins);
        // the user's own number and numbers that are not valid are left out. The load sorts after
        // it has added every row, so the test waits for the order, not the count.
        List<String> expected = Arrays.asList("Ann Lee", "bob stone", "Cy Young");
        waitFor("the contacts", () -> names(contacts).equals(expected));
        assertEquals(expected, names(contacts));
        assertEquals("+1 415-555-1701", contacts.get(0).getContactNumber());

        addressBook.add("Al Adams", "415 555 1703");
        List<String> reloaded = Arrays.asList("Al Adams", "Ann Lee", "bob stone", "Cy Young");
        waitFor("the reloaded contacts", () -> names(contacts).equals(reloaded));
        assertEquals(reloaded, names(contacts));
    }

    @Test
    public void reloadsInQuickSuccessionListEachContactOnce() throws Exception {
        List<Contact> contacts = ContactsRepository.getInstance().getContactsReadOnly();
        ContactsRepository.getInstance().reloadContacts();
        ContactsRepository.getInstance().reloadContacts();

        List<String> expected = Arrays.asList("Ann Lee", "bob stone", "Cy Young");
        waitFor("the contacts", () -> names(contacts).equals(expected));
        Thread.sleep(500); // a second load would add its rows now
        assertEquals(expected, names(contacts));
    }

    @Test
    public void numbersBecomeUserIdsInTheUsersRegion() {
        assertEquals("14155551701", PhoneContactHelper.toUserId("(415) 555-1701"));
        assertEquals("14155551701", PhoneContactHelper.toUserId("+1 415-555-1701"));
        assertEquals("442079460958", PhoneContactHelper.toUserId("+44 20 7946 0958"));
        assertEquals("", PhoneContactHelper.toUserId("not a number"));
        assertEquals("Ann Lee", PhoneContactHelper.getDisplayName("14155551701"));
        assertEquals("You", PhoneContactHelper.getDisplayName(RegisteredUser.ME));
        assertEquals("14155559999", PhoneContactHelper.getDisplayName("14155559999"));
    }

    private static List<String> names(List<Contact> contacts) {
        List<String> names = new ArrayList<>();
        // By index: the list is read while the load may still be filling and sorting it.
        for (int i = 0; i < contacts.size(); i++) {
            names.add(contacts.get(i).getContactName());
        }
        return names;
    }
}

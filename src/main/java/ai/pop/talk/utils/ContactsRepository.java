/*
 * Keeps one in-memory list of device contacts with a valid phone number. The list is read from the
 * phone provider on a background task, sorted by name, and linked to any existing conversation.
 * loadContacts schedules the read, which fills the list only when it is empty. reloadContacts
 * first empties the list and the phone helper caches, so the next read starts fresh. Changes to
 * the list happen under this object's lock, but both getters hand out the live list, not copies.
 */
package ai.pop.talk.utils;

import ai.pop.talk.amplitude.UserPropertiesTracker;
import ai.pop.talk.app2.PreferenceKeys;
import ai.pop.talk.app2.TaskRunner;
import ai.pop.talk.conversation2.ConversationCache;
import ai.pop.talk.model.Contact;
import ai.pop.talk.model.Conversation;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;

import logging.core.Logger2;

import com.appscope.prefs.AppContextHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class ContactsRepository {

    private static final ContactsRepository instance = new ContactsRepository();

    /**
     * Filled only by the background read. Because that read checks for emptiness, a load adds
     * nothing while entries remain.
     */
    private final List<Contact> contacts = new ArrayList<>();
    /**
     * Set when a load is scheduled, and used for the duration log when the read finishes.
     */
    private long lastLoadTimeMillis;

    private ContactsRepository() {
    }

    public static ContactsRepository getInstance() {
        return instance;
    }

    /**
     * Returns at once. The read runs later on a TaskRunner task that takes this object's lock, so
     * it waits for any synchronized call still running, including the reloadContacts call that
     * scheduled it.
     */
    public synchronized void loadContacts() {
        lastLoadTimeMillis = System.currentTimeMillis();

        Logger2.error("Loading started for readContacts");
        TaskRunner.execute("# readContacts", new Runnable() {
            @Override
            public void run() {
                synchronized (ContactsRepository.this) {
                    if (contacts.isEmpty()) {
                        ContentResolver cr = AppContextHolder.getContext().getContentResolver();
                        String[] projection = new String[]{Phone._ID, Phone.DISPLAY_NAME, Phone.PHOTO_URI,
                                Phone.NUMBER, Phone.CONTACT_ID, Phone.NUMBER};
                        Uri contactsUri = Phone.CONTENT_URI;
                        // Only rows whose contact has at least one phone number.
                        final String TYPE_FILTER_SELECTION = Phone.HAS_PHONE_NUMBER + " > 0";
                        final String SORT_ORDER = Phone.DISPLAY_NAME + " ASC";

                        String loggedInUserId = AppContextHolder.get(PreferenceKeys.userId);

                        Cursor cursor = cr.query(contactsUri, projection, TYPE_FILTER_SELECTION, null, SORT_ORDER);
                        try {
                            if (cursor != null && cursor.getCount() > 0) {
                                // Normalized user ids already added. Numbers that normalize to the
                                // same id give one entry, the first in display-name order.
                                Set<String> phoneNumbers = new HashSet<>();
                                Logger2.error("# total contacts to be processed: %s", cursor.getCount());
                                while (cursor.moveToNext()) {
                                    Contact contact = new Contact();
                                    String phoneNumber = cursor.getString(cursor.getColumnIndex(Phone.NUMBER));

                                    String phoneNumberFilter = PhoneContactHelper.toUserId(phoneNumber);
                                    String displayName = cursor.getString(cursor.getColumnIndex(Phone.DISPLAY_NAME));

                                    // A row is kept only if its number normalizes to a non-empty
                                    // id, differs from the logged-in user's id (ignoring case),
                                    // and parses as a valid phone number.
                                    if (!TextUtils.isEmpty(phoneNumberFilter)
                                            && !phoneNumberFilter.equalsIgnoreCase(loggedInUserId)
                                            && PhoneContactHelper.parsePhoneNumber(phoneNumber).isValid()) {
                                        if (!phoneNumbers.contains(phoneNumberFilter)) {
                                            contact.setContactName(displayName);
                                            contact.setContactNumber(phoneNumber);
                                            contact.setContactImage(cursor.getString(cursor.getColumnIndex(Phone.PHOTO_URI)));
                                            phoneNumbers.add(phoneNumberFilter);

                                            // The conversation is looked up by the raw number as
                                            // stored on the contact.
                                            Conversation conversation = ConversationCache.getInstance().getConversationByContactKey(contact.getContactNumber());
                                            if (conversation != null) {
                                                contact.setConversationId(conversation.getConversationId());
                                            }

                                            contacts.add(contact);
                                        }
                                    }
                                }
                            }

                            Logger2.error("# total contacts before sorting: %s", contacts.size());
                        } catch (Exception e) {
                            Logger2.error(new RuntimeException("### error in readContacts"));
                        } finally {
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                        Collections.sort(contacts, (contact, contact2) -> compareContactNames(contact, contact2));
                        Logger2.error("Loading completed for readContacts with duration: %s", System.currentTimeMillis() - lastLoadTimeMillis);
                        UserPropertiesTracker.getInstance().refresh();
                    }
                }
            }

            // A contact without a name sorts first.
            private static int compareContactNames(Contact contact, Contact contact2) {
                if (contact.getContactName() == null || contact2.getContactName() == null) {
                    // With both names null this gives 0 - 0 = 0, and with only the first null it
                    // gives 0 - 1 = -1.
                    return (contact.getContactName() == null ? 0 : 1) - (contact2.getContactName() == null ? 0 : 1);
                }
                return contact.getContactName().compareToIgnoreCase(contact2.getContactName());
            }
        });
    }

    /**
     * Runs under the lock, so the clear cannot interleave with a running read. The read scheduled
     * at the end then finds an empty list and loads again.
     */
    public synchronized void reloadContacts() {
        contacts.clear();
        PhoneContactHelper.clearCaches();
        loadContacts();
    }

    public List<Contact> getContactsReadOnly() {
        // A read-only view over the same list, so it reflects later loads rather than being a
        // snapshot.
        return Collections.unmodifiableList(contacts);
    }

    public List<Contact> getContacts() {
        // The live list itself; a caller's changes are seen by every other user.
        return contacts;
    }
}

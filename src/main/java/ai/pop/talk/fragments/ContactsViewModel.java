/*
 * Keeps a LiveData contact list that is filled on a background task. With no conversation it posts
 * one of two lists. In the greeting case it is the repository's contact list as is. Otherwise the
 * same list is headed by a synthetic new-group entry. With a conversation it posts every
 * repository contact whose number does not map to a participant's user id. Nothing is posted when
 * contacts permission is missing.
 */
package ai.pop.talk.fragments;

import ai.pop.talk.R;
import ai.pop.talk.app2.TaskRunner;
import ai.pop.talk.model.Contact;
import ai.pop.talk.model.Conversation;
import ai.pop.talk.model.Participant;
import ai.pop.talk.utils.ContactsRepository;
import ai.pop.talk.utils.MediaUrls;
import ai.pop.talk.utils.PermissionUtils;
import ai.pop.talk.utils.ResourceUtils;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.ViewModel;

import timber.log.Timber;

import com.appscope.prefs.AppContextHolder;

import java.util.ArrayList;
import java.util.List;

public final class ContactsViewModel extends ViewModel {
    /**
     * Updated with postValue because updates run off the main thread; observers receive the latest
     * posted list.
     */
    private final android.arch.lifecycle.MutableLiveData<List<Contact>> contacts = new android.arch.lifecycle.MutableLiveData<>();

    public LiveData<List<Contact>> getContacts() {
        return contacts;
    }

    public void loadContacts(boolean greetingConversation, Conversation conversation) {
        TaskRunner.run("# onCreateView, getAudioFileFor contacts ",
                () -> updateContacts(conversation, greetingConversation));
    }

    private void updateContacts(Conversation conversation, boolean greetingConversation) {
        // Without permission no value is posted, so observers keep whatever list they already had,
        // or none.
        if (!PermissionUtils.hasContactsPermission(AppContextHolder.getContext())) {
            // as permission not approved, ignore this
            return;
        }

        if (conversation == null) {
            if (greetingConversation) {
                contacts.postValue(ContactsRepository.getInstance().getContactsReadOnly());
                return;
            }

            // The new-group row is a synthetic Contact built from the localized new_group text and
            // drawable. It sits at index 0, ahead of the repository contacts.
            List<Contact> newContactList = new ArrayList<>();
            // first entry is for creating a new group
            String name = ResourceUtils.getFormattedString(R.string.new_group);
            String photoUrl = MediaUrls.drawableUri(R.drawable.new_group);
            newContactList.add(0, new Contact(photoUrl, name, name));
            newContactList.addAll(ContactsRepository.getInstance().getContactsReadOnly());
            contacts.postValue(newContactList);
        } else {
            List<Contact> updatedContactList = new ArrayList<>();

            List<String> participantUserIds =
                    getParticipantUserIds(conversation.getParticipants());

            // A contact is dropped when its number maps to a participant user id. For example,
            // participants A and B, with contacts mapping to A and C, give the list [C].
            for (Contact contact : ContactsRepository.getInstance().getContacts()) {
                if (participantUserIds.contains(ai.pop.talk.utils.PhoneContactHelper.toUserId(contact.getContactNumber()))) continue;
                updatedContactList.add(contact);
            }
            Timber.i("updatedContactList size: %d", updatedContactList.size());
            contacts.postValue(updatedContactList);
        }
    }

    /**
     * Collects ids in participant order, keeping duplicates; the list is only used for the
     * contains checks above.
     */
    private List<String> getParticipantUserIds(List<Participant> participants) {
        List<String> userIds = new ArrayList<>();
        for (Participant participant : participants) {
            userIds.add(participant.getUserId());
        }
        return userIds;
    }
}

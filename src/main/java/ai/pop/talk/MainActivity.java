package ai.pop.talk;

import ai.pop.talk.app2.FragmentNavigator;
import ai.pop.talk.fragments.ConversationListFragment;
import ai.pop.talk.utils.ContactsRepository;
import ai.pop.talk.utils.PermissionUtils;

import android.content.Intent;
import android.os.Bundle;

/**
 * The main screen: HomeActivity showing the conversation list in R.id.container, the same way
 * ConversationsSelectionScreen shows it. It is singleTop, so callers that bring it forward with
 * CLEAR_TOP | SINGLE_TOP reuse the running instance.
 */
public class MainActivity extends HomeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a re-creation the fragment manager restores the list itself.
        if (savedInstanceState == null) {
            FragmentNavigator.replaceFragment(this, ConversationListFragment.class.getName(), Bundle.EMPTY);
        }
        // The device contacts that search, the picker and the suggestions read are loaded once
        // here, in the background; a contact change reloads them (ConversationListFragment).
        if (PermissionUtils.hasContactsPermission(this)) {
            ContactsRepository.getInstance().loadContacts();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The list reads the activity's intent (e.g. "insightsContext"), so keep the newest one.
        setIntent(intent);
    }
}

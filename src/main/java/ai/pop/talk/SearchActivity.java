package ai.pop.talk;

import ai.pop.talk.app2.FragmentNavigator;
import ai.pop.talk.fragments.ContactSearchFragment;

import android.os.Bundle;

/**
 * Contact search, opened from HomeActivity's search menu item. ContactSearchFragment fills
 * R.id.container and builds the search menu itself (its f() is true), expanding the search field
 * at once; collapsing the field or pressing back closes this screen.
 */
public class SearchActivity extends HomeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            FragmentNavigator.replaceFragment(this, ContactSearchFragment.class.getName(), Bundle.EMPTY);
        }
    }
}

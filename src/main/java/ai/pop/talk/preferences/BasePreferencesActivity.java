/*
 * Hosts one preference fragment, supplied by a subclass through openSearch, as the whole content
 * view. It also shows an up arrow in the action bar, which simply finishes the activity.
 */
package ai.pop.talk.preferences;

import ai.pop.talk.HomeActivity;

import android.app.Fragment;
import android.os.Bundle;

/**
 * This activity is a preference panel.
 */
public abstract class BasePreferencesActivity extends HomeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getFragmentManager().beginTransaction().replace(android.R.id.content, openSearch()).commit();
    }


    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    protected abstract Fragment openSearch();


}

/*
 * Shows the labs preference screen from its XML resource inside the shared host activity. The
 * fragment registers a change listener while resumed and removes it on pause, and that listener
 * ignores every change.
 */
package ai.pop.talk.preferences;

import ai.pop.talk.R;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceFragment;

public class LabsPreferencesActivity extends BasePreferencesActivity{

    @Override
    protected Fragment openSearch() {
        return new LabsPreferencesFragment();
    }

    public static class LabsPreferencesFragment extends PreferenceFragment {

        private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.labs_preferences);
            // Stored in a field so the same instance goes to register and unregister.
            // SharedPreferences holds listeners weakly, so the field also keeps it alive.
            preferenceListener = LabsPreferencesFragment::onPreferenceChanged;
        }

        /**
         * called when a shared preference is switched
         * @param key key of the preference
         */
        private static void onPreferenceChanged(SharedPreferences sharedPreferences, String key){
        }

        @Override
        public void onResume() {
            super.onResume();
            // Registration lasts only while the fragment is resumed, matching the unregister in
            // onPause.
            getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(preferenceListener);
        }

        @Override
        public void onPause() {
            super.onPause();
            getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(preferenceListener);
        }
    }
}

/*
 * Shows notification settings and keeps the smartResponseKey switch in step with the value held in
 * AppContextHolder. On create, the app value is copied into SharedPreferences before the XML is
 * inflated, so the switch opens showing it. While the fragment is resumed, each change to that key
 * is written back to AppContextHolder.
 */
package ai.pop.talk.preferences;

import ai.pop.talk.R;
import ai.pop.talk.app2.PreferenceKeys;

import com.appscope.prefs.AppContextHolder;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceFragment;

public class NotificationsPreferencesActivity extends BasePreferencesActivity{

    @Override
    protected Fragment openSearch() {
        return new NotificationsPreferencesFragment();
    }

    public static class NotificationsPreferencesFragment extends PreferenceFragment {

        private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Must run before addPreferencesFromResource so the switch reads the copied value
            // rather than an older stored one.
            getPreferenceManager().getSharedPreferences().edit()
                    .putBoolean("smartResponseKey", AppContextHolder.get(PreferenceKeys.smartResponse)).apply();

            addPreferencesFromResource(R.xml.notifications_preferences);

            // Kept in a field so register and unregister get the same instance, and so the weakly
            // held listener stays reachable.
            preferenceListener = NotificationsPreferencesFragment::onPreferenceChanged;
        }

        /**
         * called when a shared preference is switched
         * @param key key of the preference
         */
        private static void onPreferenceChanged(SharedPreferences sharedPreferences, String key){
            // Other keys are ignored; the false default applies only if the key has been removed.
            if (key.equals("smartResponseKey")) {
                boolean enabled = sharedPreferences.getBoolean(key, false);
                AppContextHolder.put(PreferenceKeys.smartResponse, enabled);
            }
        }

        @Override
        public void onResume() {
            super.onResume();
            getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(preferenceListener);
        }

        @Override
        public void onPause() {
            super.onPause();
            // Unregistering here pairs with onResume so the listener is never registered twice.
            getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(preferenceListener);
        }
    }
}

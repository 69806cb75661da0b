/*
 * Reacts to a refreshed Firebase messaging token by passing a user built from the stored user name
 * to FcmTokenUpdater. It does this only when a user id is stored in preferences and the feature
 * check passes. Any exception from building the user or sending the update is logged and
 * swallowed.
 */
package ai.pop.talk.firebase;

import ai.pop.talk.app2.PreferenceKeys;
import ai.pop.talk.utils.FcmTokenUpdater;
import ai.pop.talk.utils.UserUtils;

import android.text.TextUtils;

import timber.log.Timber;

import com.appscope.prefs.AppContextHolder;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class AppFirebaseInstanceIDService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        Timber.d("# onTokenRefresh");
        super.onTokenRefresh();

        // retrieve the stored user id
        String username = (String) AppContextHolder.get(PreferenceKeys.userId);

        // An empty or missing stored id means no registered user, so there is nothing to update.
        if (TextUtils.isEmpty(username)) {
            Timber.d("# user is not registered");
            return;
        }

        try {
            if (UserUtils.isFeatureEnabled()) {
                FcmTokenUpdater.updateFcmId(UserUtils.buildUser(UserUtils.getUserName()));
            }
        } catch (Exception e) {
            Timber.i(e, "# onTokenRefresh, ");
        }
    }

}

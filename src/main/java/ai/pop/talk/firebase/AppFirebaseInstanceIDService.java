package ai.pop.talk.firebase;

import ai.pop.talk.app2.PreferenceKeys;
import ai.pop.talk.utils.FcmTokenUpdater;
import ai.pop.talk.utils.UserUtils;

import android.text.TextUtils;

import c.a.a_2;

import com.a.a.b_2;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class AppFirebaseInstanceIDService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        a_2.b("# onTokenRefresh");
        super.onTokenRefresh();

        // retrieve the stored user id
        String username = (String) b_2.a(PreferenceKeys.userId);

        // Without a stored user id there is no registered user to attach the new token to, so the
        // refresh is ignored.
        if (TextUtils.isEmpty(username)) {
            a_2.b("# user is not registered");
            return;
        }

        // An update failure is logged here and does not propagate out of the callback.
        try {
            if (UserUtils.isFeatureEnabled()) {
                FcmTokenUpdater.updateFcmId(UserUtils.buildUser(UserUtils.getUserName()));
            }
        } catch (Exception e) {
            a_2.c(e, "# onTokenRefresh, ");
        }
    }

}

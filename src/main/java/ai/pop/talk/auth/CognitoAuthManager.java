package ai.pop.talk.auth;

import ai.pop.talk.app2.PreferenceKeys;

import android.text.TextUtils;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUser;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool;
import com.amazonaws.regions.Regions;
import com.appscope.prefs.AppContextHolder;

import timber.log.Timber;

/**
 * Registers the signed-in phone number as a user of the app's user pool.
 *
 * Sign-in services are not rebuilt here: this is a plain stand-in that makes no network call. The
 * pool is a local CognitoUserPool object and registerUser hands back the pool's user for the stored
 * user id (PreferenceKeys.userId), or null when no user id is stored or the user cannot be built.
 */
public class CognitoAuthManager {

    /**
     * Receives the registered user, or null when registration failed. It is called on the thread
     * that called registerUser.
     */
    public interface RegistrationCallback {
        void onResult(CognitoUser user);
    }

    private static final String USER_POOL_ID = "us-east-1_popLocal";
    private static final String APP_CLIENT_ID = "pop-local-app-client";

    private static final CognitoAuthManager instance = new CognitoAuthManager();

    private CognitoUserPool userPool;

    private CognitoAuthManager() {
    }

    public static CognitoAuthManager getInstance() {
        return instance;
    }

    public void registerUser(RegistrationCallback callback) {
        CognitoUser user = null;
        try {
            String userId = AppContextHolder.get(PreferenceKeys.userId);
            if (!TextUtils.isEmpty(userId)) {
                user = getUserPool().getUser(userId);
            } else {
                Timber.w("registerUser: no user id stored");
            }
        } catch (Exception e) {
            Timber.w(e, "registerUser failed");
            user = null;
        }
        callback.onResult(user);
    }

    private synchronized CognitoUserPool getUserPool() {
        if (userPool == null) {
            userPool = new CognitoUserPool(AppContextHolder.getContext(), USER_POOL_ID, APP_CLIENT_ID, null, Regions.US_EAST_1);
        }
        return userPool;
    }
}

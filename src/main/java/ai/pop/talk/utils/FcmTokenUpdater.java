/*
 * Pushes the user's details to the backend on a background task in two cases: the current Firebase
 * token differs from the one stored under "saved_fcm_id", or the stored app version code differs
 * from AppGlobals.mode. Failures of both the token fetch and the push are logged and swallowed.
 */
package ai.pop.talk.utils;

import ai.pop.talk.app2.AppGlobals;
import ai.pop.talk.app2.PreferenceKeys;
import ai.pop.talk.app2.TaskRunner;
import ai.pop.talk.model.User;
import ai.pop.talk.utils.json.JsonUtils;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.appscope.prefs.AppContextHolder;
import com.google.firebase.iid.FirebaseInstanceId;

import timber.log.Timber;

public class FcmTokenUpdater {
	public static void updateFcmId(final User user) {
		Timber.d("# updateFCMID for user: %s", JsonUtils.getGson().toJson(user));
		// shouldUpdateFcmId runs first and fetches the token, so the version check runs only when
		// the token is unchanged or missing.
		if (shouldUpdateFcmId() || needsFcmRegistration()) {
			TaskRunner.execute("update fcm id",() -> pushFcmId(user));
		}
	}

	private static void pushFcmId(User user) {
		try {
			UserUtils.updateUserDetails(user);
		} catch (Exception e) {
			Timber.i(e, "# updateFCMID");
		}
	}

	private static boolean needsFcmRegistration() {
		// An absent stored value reads as -1, so this reports true until a version code equal to
		// AppGlobals.mode has been saved.
		return AppContextHolder.get(PreferenceKeys.appVersionCodeLastValue, Integer.valueOf(-1)).intValue() != AppGlobals.mode;
	}

	private static boolean shouldUpdateFcmId() {
		SharedPreferences sharedPreferences = UserUtils.getUserPrefs(AppContextHolder.getContext());
		String oldFCMId = sharedPreferences.getString("saved_fcm_id", null);
		String currentFcmId = getFcmToken();
		// A null or empty current token counts as up to date, so nothing is pushed while Firebase
		// has no token yet.
		if (TextUtils.isEmpty(currentFcmId) || currentFcmId.equals(oldFCMId)) {
			Timber.d("# shouldUpdateFCMId, fcm Id is up to date");
			return false;
		}
		Timber.d("# shouldUpdateFCMId, currentFcmId [" + currentFcmId + "] oldFCMId [" + oldFCMId + "]");
		return true;
	}

	public static String getFcmToken() {
		String fcmId = null;
		try {
			fcmId =  FirebaseInstanceId.getInstance().getToken();
		} catch (Exception e) {
			Timber.w(e);
		}
		return fcmId;
	}
}

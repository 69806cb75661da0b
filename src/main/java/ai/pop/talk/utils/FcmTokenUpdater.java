package ai.pop.talk.utils;

import ai.pop.talk.app2.AppGlobals;
import ai.pop.talk.app2.PreferenceKeys;
import ai.pop.talk.app2.TaskRunner;
import ai.pop.talk.model.User;
import ai.pop.talk.utils.json.JsonUtils;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.a.a.b_2;
import com.google.firebase.iid.FirebaseInstanceId;

import c.a.a_2;

public class FcmTokenUpdater {
	public static void updateFcmId(final User user) {
		a_2.b("# updateFCMID for user: %s", JsonUtils.getGson().toJson(user));
		if (shouldUpdateFcmId() || needsFcmRegistration()) {
			TaskRunner.execute("update fcm id",() -> pushFcmId(user));
		}
	}

	private static void pushFcmId(User user) {
		try {
			UserUtils.updateUserDetails(user);
		} catch (Exception e) {
			a_2.c(e, "# updateFCMID");
		}
	}

	private static boolean needsFcmRegistration() {
		return b_2.a(PreferenceKeys.appVersionCodeLastValue, Integer.valueOf(-1)).intValue() != AppGlobals.mode;
	}

	private static boolean shouldUpdateFcmId() {
		SharedPreferences sharedPreferences = UserUtils.getUserPrefs(b_2.a());
		String oldFCMId = sharedPreferences.getString("saved_fcm_id", null);
		String currentFcmId = getFcmToken();
		if (TextUtils.isEmpty(currentFcmId) || currentFcmId.equals(oldFCMId)) {
			a_2.b("# shouldUpdateFCMId, fcm Id is up to date");
			return false;
		}
		a_2.b("# shouldUpdateFCMId, currentFcmId [" + currentFcmId + "] oldFCMId [" + oldFCMId + "]");
		return true;
	}

	public static String getFcmToken() {
		String fcmId = null;
		try {
			fcmId =  FirebaseInstanceId.getInstance().getToken();
		} catch (Exception e) {
			a_2.d(e);
		}
		return fcmId;
	}
}

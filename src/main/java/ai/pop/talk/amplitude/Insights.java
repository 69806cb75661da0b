/*
 * Provides the process-wide analytics entry point: getInstance lazily creates, under a class lock,
 * an anonymous subclass that forwards both abstract operations to one AmplitudeInsights. It also
 * builds the user-property JSON that AmplitudeInsights sends. That JSON gathers device sensors,
 * stored permission flags, acquisition data, invitee counts, remote-config values and the cached
 * UserProperties counters from app preferences. reset drops the instance and immediately builds a
 * new one, which reruns the Amplitude initialization.
 */
package ai.pop.talk.amplitude;

import ai.pop.talk.app2.AppGlobals;
import ai.pop.talk.app2.PreferenceKeys;
import ai.pop.talk.model.AcquirerInfo;
import ai.pop.talk.telephony.DeviceIdentity;
import ai.pop.talk.utils.FcmTokenUpdater;
import ai.pop.talk.utils.PermissionUtils;
import ai.pop.talk.utils.RemoteConfigManager;
import ai.pop.talk.utils.TalkUtils;
import ai.pop.talk.utils.UserUtils;
import ai.pop.talk.utils.json.JsonUtils;

import com.appscope.prefs.AppContextHolder;

import logging.core.Logger2;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Insights {
  private static Insights instance;

  public static Insights getInstance() {
    synchronized (Insights.class) {
      // The null check sits inside the lock, so concurrent first calls create only one wrapper and
      // one AmplitudeInsights.
      if (instance == null) {
        // Delegates every call to the Amplitude implementation.
        instance = new Insights() {

          // Constructing this initializes the SDK client and sends user properties, so that work
          // runs during the first getInstance call.
          private final AmplitudeInsights amplitudeInsights = new AmplitudeInsights();

          @Override
          public void updateUserProperties() {
            amplitudeInsights.updateUserProperties();
          }


          @Override
          protected void sendEvent(EventBuilder event) {
            amplitudeInsights.sendEvent(event);
          }

        };
      }

    }
    return instance;

  }

  /**
   * AmplitudeInsights uses this id both to initialize the client and for each setUserId call.
   */
  String getUserId() {
    return UserUtils.getUniqueId();
  }

  static JSONObject buildUserProperties() throws JSONException {
    JSONObject eventData = new JSONObject();

    eventData.put("fcm_id", FcmTokenUpdater.getFcmToken());
    // Without phone-state permission the isDualSIM key is left out entirely rather than sent as
    // false.
    if (PermissionUtils.hasPhoneStatePermission(AppContextHolder.getContext())) {
      eventData.put("isDualSIM", DeviceIdentity.isDualSimReady());
    }
    eventData.put("userInstallDate", AppContextHolder.get(PreferenceKeys.userInstallDate));
    eventData.put("isGyroscopeSensorAvailable", TalkUtils.hasGyroscope());
    eventData.put("isAccelerometerSensorAvailable", TalkUtils.hasAccelerometer());
    eventData.put("isProximitySensorAvailable", TalkUtils.hasProximitySensor());
    eventData.put("ABTestRaiseToEarML", AppContextHolder.get(PreferenceKeys.gestureDetectionAlgorithm));
    eventData.put("appVersion", AppGlobals.mode);
    eventData.put("ABTestFavoriteInvitesPromptMinimumInvites", RemoteConfigManager.getInstance().getLong("invite_screen_minimum_invites"));
    eventData.put("AllowsPermissionMicrophone",AppContextHolder.get(PreferenceKeys.permissionAllowedMicrophone));
    eventData.put("AllowsPermissionPhone", AppContextHolder.get(PreferenceKeys.permissionAllowedPhone));
    eventData.put("AllowsPermissionContacts", AppContextHolder.get(PreferenceKeys.permissionAllowedContacts));
    eventData.put("AllowsPermissionSms", AppContextHolder.get(PreferenceKeys.permissionAllowedSms));
    eventData.put("AllowsPermissionStorage", AppContextHolder.get(PreferenceKeys.permissionAllowedStorage));
    AcquirerInfo acquirerInfo = AppContextHolder.get(PreferenceKeys.acquirerInfo);
    // The four acquisition keys appear together or not at all, depending on whether acquirer info
    // was saved in preferences.
    if (null != acquirerInfo) {
      eventData.put("acquisitionChannel", acquirerInfo.getAcquirerChannel());
      eventData.put("acquirerId", acquirerInfo.getAcquirerId());
      eventData.put("generation",  UserUtils.getNextGeneration());
      eventData.put("acquirerInviteOriginationTime", acquirerInfo.getAcquirerOriginationTime());
    }
    Map<String, ?> uniqueInvitees = AppContextHolder.get(PreferenceKeys.uniqueInvitees);
    // A missing or empty invitee map omits uniqueInviteesCount instead of sending 0.
    if (null != uniqueInvitees && (!uniqueInvitees.isEmpty())) {
      Logger2.debug("### invitees count %s ", uniqueInvitees.size());
      eventData.put("uniqueInviteesCount", uniqueInvitees.size());
    }
    // The counters saved by UserPropertiesTracker are serialized with Gson and merged in, so their
    // field names, such as invitesCount, become property keys.
    if (AppContextHolder.contains(PreferenceKeys.userProperties)) {
      UserProperties userProperties = AppContextHolder.get(PreferenceKeys.userProperties);
      String userPropertiesString = JsonUtils.getGson().toJson(userProperties);
      JSONObject userPropertiesJson = new JSONObject(userPropertiesString);
      eventData = JsonUtils.mergeJson(eventData, userPropertiesJson);
    }

    // Put after the merge, so this is the last write of this key in the built object.
    eventData.put("ABTestSmsWidget",  AppContextHolder.get(PreferenceKeys.smsWidgetAbTest));

    return eventData;
  }

  /**
   * An instance method that clears the static singleton; the replacement constructs a new
   * AmplitudeInsights, which re-checks the feature gate.
   */
  public void reset(){
    instance = null;
    getInstance();
  }


  public abstract void updateUserProperties();


  /**
   * Protected, so code outside the package and subclasses reaches it through EventBuilder.send.
   */
  protected abstract void sendEvent(EventBuilder event);

}

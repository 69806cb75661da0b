/*
 * Sends analytics to the Amplitude SDK through its shared default client, gated by
 * UserUtils.isFeatureEnabled(). The constructor initializes the client with the server
 * environment's key and the user's unique id, turns on foreground tracking, then pushes user
 * properties; if the gate is closed, nothing is initialized. updateUserProperties and sendEvent
 * re-check the gate on every call and catch any exception into the log, so analytics failures do
 * not reach their callers.
 */
package ai.pop.talk.amplitude;

import ai.pop.talk.app2.AppGlobals;
import ai.pop.talk.utils.UserUtils;
import ai.pop.talk.utils.json.JsonUtils;

import com.amplitude.api.Amplitude;
import com.amplitude.api.AmplitudeClient;
import com.appscope.prefs.AppContextHolder;

import logging.core.Logger2;

import org.json.JSONObject;

public final class AmplitudeInsights extends Insights {
    private static AmplitudeClient amplitudeClient = Amplitude.getInstance();


    AmplitudeInsights() {

        if (UserUtils.isFeatureEnabled()) {
            String uniqueId = getUserId();
            // initialize is called only here, so if the gate opens after construction this object
            // never initializes; Insights.reset builds a fresh one that checks again.
            amplitudeClient.initialize(AppContextHolder.getContext(), AppGlobals.serverEnv.getAmplitudeKey(), uniqueId).enableForegroundTracking(AppGlobals.application);
            updateUserProperties();

            Logger2.info("# init with uniqueId: " + getUserId() + " # initialized with uniqueId: " + amplitudeClient.getUserId());
        } else {
            Logger2.debug("Terms of service not agreed");
        }
    }


    @Override
    public void updateUserProperties() {


        try {
            if (UserUtils.isFeatureEnabled()) {
                JSONObject eventData = buildUserProperties();
                amplitudeClient.setUserProperties(eventData);

                Logger2.info("AmplitudeInsights::setUserProperties: " + JsonUtils.getGson().toJson(eventData));
                // setUserId runs after the properties are sent and re-applies the current unique
                // id, which can differ from the id given at initialization.
                amplitudeClient.setUserId(this.getUserId());
            } else {
                Logger2.debug("User registration not finished, so do not update user properties");
            }
        } catch (Exception e) {
            Logger2.info(e, "setUserProperties");
        }
    }

    @Override
    public void sendEvent(EventBuilder event) {
        try {

            // The name is read before the gate check so the skip log can still name the event; the
            // whole map, including the eventname entry itself, becomes the logged properties.
            String eventName = (String) event.getProperties().get("eventname");
            if (UserUtils.isFeatureEnabled()) {
                JSONObject eventProperties = new JSONObject(event.getProperties());
                amplitudeClient.logEvent(eventName, eventProperties);
                Logger2.info("AmplitudeInsights::sendEvent: " + eventName + ", " + eventProperties.toString() + "\n Amplitude userid: " + amplitudeClient.getUserId());
            } else {
                Logger2.info("Terms of service not accepted, so not able to log %s event ", eventName);
            }
        } catch (Exception e) {
            Logger2.warn(e, "Amplitude event failed");
        }


    }


}

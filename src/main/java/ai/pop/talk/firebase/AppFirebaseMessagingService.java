/*
 * Receives Firebase push messages and routes their data payload. A payload with a referrer key
 * goes to the referrer handler. Any other non-empty payload becomes a ReceiverMessage, is
 * dispatched through a PushNotificationReceiver, and is recorded as a NotificationReceived event.
 * Messages with an empty data map are ignored.
 */
package ai.pop.talk.firebase;

import ai.pop.talk.amplitude.EventBuilder;
import ai.pop.talk.model.MessageType;
import ai.pop.talk.statemachine.receiver.PushNotificationReceiver;
import ai.pop.talk.statemachine.receiver.ReceiverEventDispatcher;
import ai.pop.talk.statemachine.receiver.ReceiverMessage;
import ai.pop.talk.utils.ChatUiUtils;
import ai.pop.talk.utils.UserUtils;
import ai.pop.talk.utils.json.JsonUtils;

import timber.log.Timber;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class AppFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        // The data payload is read below, so a null message has to stop here.
        if (remoteMessage == null) return;
        Timber.d("# messageReceived and Json received is: : %s", JsonUtils.getGson().toJson(remoteMessage));
        Map<String, String> data = remoteMessage.getData();
        // An empty data map leaves nothing to route, so the message is dropped without further
        // work.
        if (data.size() > 0) {
            Timber.d("# Data Payload: %s", data.toString());

            //referrer: check if 'referrer' key present
            if (data.containsKey("referrer")) {
                String rawReferrer = data.get("referrer");
                UserUtils.handleRawReferrer(rawReferrer);
            } else {
                try {
                    handleDataMessage(data);
                } catch (Exception e) {
                    Timber.i(e, "# error in onMessageReceived");
                }
            }
        }
    }

    /**
     * Turns the string map into a JSON object and lets Gson bind it to ReceiverMessage, so map
     * keys are matched against that class's fields. Every exception is caught and logged here, so
     * the caller's catch gets nothing from this path.
     */
    private void handleDataMessage(Map<String, String> dataMap) {
        try {
            Timber.d("###  Message arrived, data is: %s", dataMap);

            ReceiverMessage receiverMessage = JsonUtils.getGson().fromJson(ChatUiUtils.mapToJsonObject(dataMap), ReceiverMessage.class);

            ReceiverEventDispatcher.dispatch(new PushNotificationReceiver(), receiverMessage);
            // The event is sent only after dispatch returns normally; an exception from dispatch
            // skips it.
            new EventBuilder().setEventName("NotificationReceived")
                    .setEventType(MessageType.getType(receiverMessage))
                    .send();
        } catch (Exception e) {
            Timber.i(e, "# handleDataMessage");
        }
    }

}

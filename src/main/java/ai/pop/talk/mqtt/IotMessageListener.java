/*
 * Receives raw MQTT payloads from the AWS IoT client and decodes them as UTF-8 JSON into a
 * ReceiverMessage using the shared Gson instance. It then hands that message to
 * ReceiverEventDispatcher together with a new MqttMessageReceiver.
 */
package ai.pop.talk.mqtt;

import ai.pop.talk.statemachine.receiver.MqttMessageReceiver;
import ai.pop.talk.statemachine.receiver.ReceiverEventDispatcher;
import ai.pop.talk.statemachine.receiver.ReceiverMessage;
import ai.pop.talk.utils.json.JsonUtils;

import com.amazonaws.mobileconnectors.iot.AWSIotMqttNewMessageCallback;

public class IotMessageListener implements AWSIotMqttNewMessageCallback {
    @Override
    public void onMessageArrived(String topic, byte[] data) {
        try {
            String message = new String(data, "UTF-8");
            timber.log.Timber.d("### Message arrived: %s", message);

            ReceiverMessage receiverMessage = JsonUtils.getGson().fromJson(message, ReceiverMessage.class);

            ReceiverEventDispatcher.dispatch(new MqttMessageReceiver(), receiverMessage);
        } catch (Exception e) {
            // Any exception from decoding, parsing or dispatch is logged here and goes no further
            // than onMessageArrived.
            timber.log.Timber.i(e, "# Message encoding error for message");
        }
    }
}

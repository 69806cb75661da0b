/*
 * Handles status updates that arrive over MQTT. The UTF-8 payload is parsed into a StatusMessage,
 * completed by postCreate, and then routed by its status code. A DELETED status is forwarded by
 * message id to MessageRouter. A status that maps to a SenderMessageState with an event is
 * applied, through TaskRunner, to the locally stored SenderMessage via SenderMessageDispatcher.
 * Any other status goes to StatusMessageHandler.
 */
package ai.pop.talk.mqtt;

import ai.pop.talk.app2.MessageRouter;
import ai.pop.talk.app2.TaskRunner;
import ai.pop.talk.conversation2.StatusMessageHandler;
import ai.pop.talk.database.PopDatabaseHelper;
import ai.pop.talk.model.StatusMessage;
import ai.pop.talk.statemachine.receiver.ReceiverMessageState;
import ai.pop.talk.statemachine.sender.SenderMessage;
import ai.pop.talk.statemachine.sender.SenderMessageDispatcher;
import ai.pop.talk.statemachine.sender.SenderMessageHandler;
import ai.pop.talk.statemachine.sender.SenderMessageState;
import ai.pop.talk.utils.json.JsonUtils;

import com.amazonaws.mobileconnectors.iot.AWSIotMqttNewMessageCallback;

import com.google.gson.JsonParseException;

import java.io.UnsupportedEncodingException;

public class StatusMessageListener implements AWSIotMqttNewMessageCallback {

    @Override
    public void onMessageArrived(String topic, byte[] data) {
        try {
            String message = new String(data, "UTF-8");
            timber.log.Timber.d("### StatusMessage arrived");

            StatusMessage statusMessage = JsonUtils.getGson().fromJson(message, StatusMessage.class);
            // Gson returns null for an empty payload, and this check keeps postCreate from being
            // called on null.
            if (statusMessage == null) {
                timber.log.Timber.i("# StatusMessage payload is empty.");
                return;
            }
            statusMessage.postCreate();

            handleStatusMessage(statusMessage);
        } catch (UnsupportedEncodingException e) {
            // The encoding error is caught here; a Gson parse error is caught below.
            timber.log.Timber.i(e, "# StatusMessage Message encoding error.");
        } catch (JsonParseException e) {
            timber.log.Timber.i(e, "# StatusMessage Message parse error.");
        }
    }

    private void handleStatusMessage(StatusMessage statusMessage) {
        // The DELETED check comes first, so a deleted status never reaches the sender-state lookup
        // below.
        if (statusMessage.getStatus() == ReceiverMessageState.DELETED.getValue()) {
            MessageRouter.getInstance().forwardMessage(statusMessage.getMessageId());
        } else {
            // A null event means this status has no sender transition (or is unknown), so the
            // message goes to StatusMessageHandler instead.
            SenderMessageState state = SenderMessageState.valueOf(statusMessage.getStatus());
            SenderMessageHandler event = state == null ? null : state.getEvent();
            if (event != null) {
                // The database lookup and dispatch are handed to TaskRunner under the name
                // "transitionMessageState" instead of running inline in this callback.
                TaskRunner.run("transitionMessageState", () -> transitionMessageState(statusMessage, event));
            } else {
                StatusMessageHandler.getInstance().onStatusMessage(statusMessage);
            }
        }
    }

    /**
     * Finds the stored SenderMessage this status refers to and dispatches the event on it. If no
     * such message is stored, the status is only logged and no transition happens.
     */
    private static void transitionMessageState(StatusMessage statusMessage, SenderMessageHandler event) {
        SenderMessage localSenderMessage = PopDatabaseHelper.getInstance().getSenderMessageForParent(statusMessage);
        if (localSenderMessage != null) {
            SenderMessageDispatcher.dispatch(event, localSenderMessage);
        } else {
            timber.log.Timber.d("localSenderMessage is null in transitionMessageState for statusmessage");
        }
    }
}

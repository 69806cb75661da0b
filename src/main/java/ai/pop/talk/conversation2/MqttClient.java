/*
 * Wraps an AWS IoT MQTT manager for the signed-in user. The manager is created lazily from the
 * stored user id and connected with onConnectionStateChanged as its state callback. On each
 * Connected state it subscribes to the device reply topic, the client status topic and one status
 * topic per stored conversation, then emits true on connectionSubject and starts an asynchronous
 * data sync; a Disconnected state emits false. publish maps delivery results onto a
 * PublishCallback. Manager creation, connecting, reconnect checks and subscriptions are
 * synchronized on the instance, so they cannot interleave with each other.
 */
package ai.pop.talk.conversation2;

import ai.pop.talk.app2.AppGlobals;
import ai.pop.talk.app2.PreferenceKeys;
import ai.pop.talk.database.PopDatabaseHelper;
import ai.pop.talk.model.Conversation;
import ai.pop.talk.mqtt.IotMessageListener;
import ai.pop.talk.mqtt.StatusMessageListener;
import ai.pop.talk.utils.AnalyticsEvents;
import ai.pop.talk.utils.MediaUrls;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.AWSCredentialsProviderChain;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.internal.StaticCredentialsProvider;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttLastWillAndTestament;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttManager;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttMessageDeliveryCallback;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttNewMessageCallback;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttQos;
import com.amazonaws.mobileconnectors.iot.MqttManagerConnectionState;

import java.util.List;

public class MqttClient {

  protected AWSIotMqttManager mqttManager;
  private AWSCredentialsProvider credentialsProvider;
  /**
   * A PublishSubject does not replay, so a subscriber only learns of connection changes that
   * happen after it subscribes.
   */
  public final io.reactivex.subjects.PublishSubject<Boolean> connectionSubject = io.reactivex.subjects.PublishSubject.create();
  private String clientId;
  protected boolean initialized = false;
  private AWSIotMqttNewMessageCallback deviceCallback;
  private AWSIotMqttNewMessageCallback statusCallback;

  public MqttClient() {
    this(new IotMessageListener(), new StatusMessageListener(), true);
  }

  /**
   * With trigger false, the instance keeps the callbacks and credentials but stays unconnected
   * until connect or attemptReconnect runs. Any exception here is logged, which can leave the
   * manager null.
   */
  protected MqttClient(AWSIotMqttNewMessageCallback deviceCallback, AWSIotMqttNewMessageCallback statusCallback,
                       boolean trigger) {
    try {

      this.deviceCallback = deviceCallback;
      this.statusCallback = statusCallback;
      credentialsProvider = createCredentialsProvider();
      if (trigger) {
        connect();
      }
    } catch (Exception e){
      timber.log.Timber.i(e, "Error creating mqtt manager");
    }
  }

  /**
   * Creates the manager at most once and reuses it afterwards. While no user id is stored it
   * returns without creating one, so connect does nothing until registration has saved the id. If
   * the AWSIotMqttManager constructor throws, the field stays null. If a setter throws, the
   * manager is kept but only partly configured.
   */
  private synchronized void initMqttManager() {
    if (mqttManager != null) {
      return;
    }
    if (!com.appscope.prefs.AppContextHolder.contains(PreferenceKeys.userId)) {
      return;
    }
    clientId = com.appscope.prefs.AppContextHolder.get(PreferenceKeys.userId);
    try {

      mqttManager = new AWSIotMqttManager(clientId, MediaUrls.getMqttAddress(), credentialsProvider);

      // The last-will message is published to the lwt topic with QOS1 when the broker loses this
      // client, and it names the client id with a disconnected event.
      String disconnectionPayload = "{\"clientId\":\"" + clientId + "\",\"eventType\":\"disconnected\"}";
      AWSIotMqttLastWillAndTestament lastWill = new AWSIotMqttLastWillAndTestament("popchat/devices/lwt", disconnectionPayload, AWSIotMqttQos.QOS1);

      // Set keepalive to 5 seconds
      mqttManager.setKeepAlive(5);

      // Set max connection attempts to 200
      mqttManager.setMaxAutoReconnectAttepts(200);

      // Set reconnect cooldown time to 2 to 30sec
      mqttManager.setReconnectRetryLimits(2, 30);

      // Set the last will and testament
      mqttManager.setMqttLastWillAndTestament(lastWill);

      //set offline buffer to false
      mqttManager.setOfflinePublishQueueEnabled(false);
      // Automatic reconnect is off, so reconnecting here depends on attemptReconnect calling
      // connect again.
      mqttManager.setAutoReconnect(false);
    } catch (Exception e) {
      timber.log.Timber.i(e, "Failed to initialize mqtt");
    }

  }

  protected synchronized void connect() {
    if (mqttManager == null) {
      initMqttManager();
    }

    if (mqttManager == null) {
      return;
    }

    mqttManager.connect(MqttClient.this::onConnectionStateChanged);

  }

  private void onConnectionStateChanged(MqttManagerConnectionState status, Throwable t) {
    timber.log.Timber.i("MQTT Status callback: %s Exception: %s ", status, t==null ? "<none>" : t.getMessage());
    // Connecting states are left out of analytics; only the other states and their error are
    // reported.
    if (status != MqttManagerConnectionState.Connecting) {
      AnalyticsEvents.logMqttStatus(status.name(), t);
    }
    if (t != null) {
      timber.log.Timber.i(t);
    }
    switch (status) {
      case Connected:
        // Subscriptions are made on every Connected callback, including after a reconnect, instead
        // of once when the manager is created.
        subscribeToTopics();
        subscribeToConversations();

        try {
          MqttClient.this.connectionSubject.onNext(true);
          MessageDbUpdater.syncDataAsync("MqttConnected");

        } catch (Exception e) {
          timber.log.Timber.i(e);
        }

        break;

      case Disconnecting:
        // On a Disconnecting state the manager is told to disconnect and reinitialize itself.
        mqttManager.disconnectAndInitialize();
        break;

      case Disconnected:
        connectionSubject.onNext(false);
        break;

      default:
        break;

    }
  }

  /**
   * Returns at once when already ready to publish. Otherwise it logs the current state and calls
   * connect, which also creates the manager if needed.
   */
  public synchronized void attemptReconnect() {
    if (isReadyToPublish()) {
      return;
    }
    if (mqttManager != null) {
      timber.log.Timber.i("MQTT Status attemptReconnect called: %s", mqttManager.isReadyToPublish());
    } else {
      timber.log.Timber.i("IoqtMqttManager is not ready");
    }
    reconnect();
  }

  /**
   * Any exception from connect is logged and swallowed, so callers of attemptReconnect never see
   * it.
   */
  protected void reconnect() {
    try {
      connect();
    } catch (Exception e) {
      timber.log.Timber.i(e, "Detected error while publishing. Will reset and reconnect.");
    }
  }

  /**
   * Initialize the credentials provider.
   */
  private AWSCredentialsProvider createCredentialsProvider() {
    // Create a new chain of credential providers.
    BasicAWSCredentials awsCreds = AppGlobals.serverEnv.getCredentials();
    // The chain holds a single static provider built from the server environment's basic
    // credentials.
    return new AWSCredentialsProviderChain(new StaticCredentialsProvider(awsCreds));
  }

  /**
   * Both topics end in the client id, which is the stored user id. A failure is rethrown as a
   * RuntimeException inside the connection callback.
   */
  private synchronized void subscribeToTopics() {
    try {
      String deviceReplyTopic = "popchat/device/" + clientId;
      mqttManager.subscribeToTopic(deviceReplyTopic, AWSIotMqttQos.QOS1, deviceCallback);

      String statusTopic = "popchat/client/status/" + clientId;
      mqttManager.subscribeToTopic(statusTopic, AWSIotMqttQos.QOS1, statusCallback);
      timber.log.Timber.i("MQTT Status: Subscribing to topics");

    } catch (Exception e) {
      throw new RuntimeException("Subscription error.", e);
    }
  }

  /**
   * Subclasses must implement onSuccess; onFailure defaults to doing nothing.
   */
  public static abstract class PublishCallback {
    public abstract void onSuccess();
    public void onFailure() {};
  }

  /**
   * Throws if the manager was never created. An AmazonClientException from publishString is logged
   * and reported through callback.onFailure().
   */
  public void publish(String topic, String payload, Object userData, PublishCallback callback) {
    if (mqttManager == null) {
      throw new AmazonClientException("mqtt not initialized yet");
    }
    try {
      // userData is handed to the delivery callback, but onPublishResult ignores it. Only an
      // AmazonClientException thrown synchronously is caught and reported as a failure.
      mqttManager.publishString(payload, topic, AWSIotMqttQos.QOS1, (status, userData1) -> MqttClient.onPublishResult(callback, status, userData1), userData);

    } catch (AmazonClientException e) {
      timber.log.Timber.d(e);
      callback.onFailure();
    }
  }

  /**
   * Delivery statuses other than Success and Fail are ignored, so the callback is not invoked for
   * them.
   */
  private static void onPublishResult(PublishCallback callback, AWSIotMqttMessageDeliveryCallback.MessageDeliveryStatus status, Object userData) {
    switch (status) {
      case Success:
        callback.onSuccess();
        break;
      case Fail:
        callback.onFailure();
        break;
      default:
        break;
    }
  }

  public synchronized boolean isReadyToPublish() {
    // Returns false while no manager exists, so attemptReconnect goes ahead and tries to connect.
    return mqttManager != null && mqttManager.isReadyToPublish();

  }

  private synchronized void subscribeToConversations() {
    // Subscribes one status topic per conversation stored in the local database. A null or empty
    // list subscribes nothing.
    List<Conversation> conversations = PopDatabaseHelper.getInstance().getConversations();
    if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(conversations)) {
      for (Conversation conversation : conversations) {
        subscribeToConversation(conversation.getConversationId());
      }
    }


  }

  /**
   * Package-private so other classes in the package can add a topic for one conversation. Messages
   * on it go to statusCallback. Any failure is logged rather than thrown, including a null manager
   * before the first connect.
   */
  synchronized void subscribeToConversation(String conversationId) {
    String topic = "popchat/status/conversation/" + conversationId;
    try {
      mqttManager.subscribeToTopic(topic, AWSIotMqttQos.QOS1, statusCallback);
    } catch (Exception e) {
      timber.log.Timber.d(e, "Failed to subscribe to topic");
    }
  }
}

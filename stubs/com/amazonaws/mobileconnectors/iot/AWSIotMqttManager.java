// Stand-in for com.amazonaws.mobileconnectors.iot.AWSIotMqttManager from aws-android-sdk-iot, which
// no registry here serves, in the (patched) form the app calls: a constructor that takes the
// credentials provider, connect(callback) reporting MqttManagerConnectionState, a public
// isReadyToPublish() and disconnectAndInitialize(). The MQTT work is handed on to Eclipse Paho
// (org.eclipse.paho.client.mqttv3 1.2.5).
//
// Differences from the AWS library: the endpoint is an MQTT server, not an AWS IoT account
// endpoint ("tcp://host:port", "ssl://...", "ws://..." are used as given, "host:port" means
// tcp://host:port and a bare host means tcp://host:1883); no SigV4 WebSocket signing is done, so
// the credentials provider is kept but never sent. There is no auto-reconnect and no offline
// publish queue (the app turns both off before connecting): setAutoReconnect,
// setOfflinePublishQueueEnabled, setMaxAutoReconnectAttepts and setReconnectRetryLimits are accepted
// and ignored, a failed or lost connection ends Disconnected, and publishing while not connected
// throws AmazonClientException.
package com.amazonaws.mobileconnectors.iot;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.AWSCredentialsProvider;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttTopic;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AWSIotMqttManager {
    private static final Logger LOG = Logger.getLogger("AWSIotMqttManager");
    private static final long SUBSCRIBE_WAIT_MILLIS = 10000;

    private final String clientId;
    private final String serverUri;
    @SuppressWarnings("unused")
    private final AWSCredentialsProvider credentialsProvider;

    // Defaults of the AWS library.
    private int keepAliveSeconds = 300;
    private AWSIotMqttLastWillAndTestament lastWill;

    /** Topic filter to its subscription; requested again on every connect. */
    private final Map<String, Subscription> subscriptions = new LinkedHashMap<>();

    private MqttAsyncClient client;
    private MqttManagerConnectionCallback connectionCallback;
    private MqttManagerConnectionState state = MqttManagerConnectionState.Disconnected;

    /** Connection callbacks run here, in order and outside this object's lock. */
    private final ExecutorService callbackExecutor = Executors.newSingleThreadExecutor(r -> daemon(r, "AWSIotMqttManager-callback"));

    public AWSIotMqttManager(String mqttClientId, String endpoint, AWSCredentialsProvider credentialsProvider) {
        if (mqttClientId == null || mqttClientId.isEmpty()) {
            throw new IllegalArgumentException("mqttClientId is null or empty");
        }
        if (endpoint == null || endpoint.isEmpty()) {
            throw new IllegalArgumentException("endpoint is null or empty");
        }
        this.clientId = mqttClientId;
        this.serverUri = toServerUri(endpoint);
        this.credentialsProvider = credentialsProvider;
    }

    public void setKeepAlive(int keepAliveSeconds) {
        if (keepAliveSeconds < 0) {
            throw new IllegalArgumentException("Keep alive must be >= 0");
        }
        this.keepAliveSeconds = keepAliveSeconds;
    }

    /** The AWS library's own (misspelt) name for setMaxAutoReconnectAttempts. Checked, then ignored. */
    public void setMaxAutoReconnectAttepts(int attempts) {
        if (attempts <= 0 && attempts != -1) {
            throw new IllegalArgumentException("Max reconnection attempts must be positive or -1 (unlimited)");
        }
    }

    /** Checked, then ignored (no auto-reconnect). */
    public void setReconnectRetryLimits(int minTimeout, int maxTimeout) {
        if (minTimeout > maxTimeout) {
            throw new IllegalArgumentException("Minimum reconnect time needs to be less than Maximum.");
        }
    }

    public void setMqttLastWillAndTestament(AWSIotMqttLastWillAndTestament lastWill) {
        this.lastWill = lastWill;
    }

    /** Ignored: there is no offline publish queue. */
    public void setOfflinePublishQueueEnabled(boolean enabled) {
    }

    /** Ignored: there is no auto-reconnect. */
    public void setAutoReconnect(boolean enabled) {
    }

    /**
     * Starts connecting unless a connection is already up or being made; each state change goes to
     * the callback (Connecting, then Connected or Disconnected).
     */
    public void connect(MqttManagerConnectionCallback callback) {
        if (callback == null) {
            throw new IllegalArgumentException("callback is null");
        }
        synchronized (this) {
            connectionCallback = callback;
            if (state == MqttManagerConnectionState.Connecting || state == MqttManagerConnectionState.Connected) {
                return;
            }
        }
        startConnect();
    }

    /**
     * Drops the current connection (if any) and the Paho client, so that the next connect starts
     * from a fresh client. Stored subscriptions are kept.
     */
    public void disconnectAndInitialize() {
        MqttAsyncClient old;
        synchronized (this) {
            old = client;
            client = null;
            state = MqttManagerConnectionState.Disconnected;
        }
        closeQuietly(old);
    }

    /**
     * Remembers the subscription and requests it now when connected; otherwise it is requested on
     * the next connect. A subscription requested now is waited for (up to SUBSCRIBE_WAIT_MILLIS)
     * until the broker grants it, so a message published right afterwards reaches it; on Paho's own
     * threads it is not waited for, since the grant is handed over on them.
     */
    public void subscribeToTopic(String topic, AWSIotMqttQos qos, AWSIotMqttNewMessageCallback callback) {
        if (topic == null || topic.isEmpty()) {
            throw new IllegalArgumentException("topic is null or empty");
        }
        if (qos == null) {
            throw new IllegalArgumentException("QoS cannot be null.");
        }
        MqttAsyncClient connected;
        synchronized (this) {
            subscriptions.put(topic, new Subscription(qos, callback));
            connected = state == MqttManagerConnectionState.Connected ? client : null;
        }
        if (connected != null) {
            IMqttToken token;
            try {
                token = connected.subscribe(topic, qos.asInt());
            } catch (MqttException e) {
                throw new AmazonClientException("Client error when subscribing.", e);
            }
            if (!Thread.currentThread().getName().startsWith("MQTT ")) {
                try {
                    token.waitForCompletion(SUBSCRIBE_WAIT_MILLIS);
                } catch (MqttException e) {
                    LOG.log(Level.WARNING, "subscription not granted yet: " + topic, e);
                }
            }
        }
    }

    /**
     * Publishes str (UTF-8) to topic; the callback hears Success once the broker has it (QoS 1:
     * acknowledged) or Fail. When not connected this throws AmazonClientException.
     */
    public void publishString(String str, String topic, AWSIotMqttQos qos,
                              AWSIotMqttMessageDeliveryCallback callback, Object userData) {
        if (str == null) {
            throw new IllegalArgumentException("publish string is null");
        }
        if (topic == null || topic.isEmpty()) {
            throw new IllegalArgumentException("topic is null or empty");
        }
        if (qos == null) {
            throw new IllegalArgumentException("QoS cannot be null.");
        }
        PendingPublish publish = new PendingPublish(str.getBytes(StandardCharsets.UTF_8), topic, qos, callback, userData);
        MqttAsyncClient connected;
        synchronized (this) {
            connected = (state == MqttManagerConnectionState.Connected && client != null && client.isConnected()) ? client : null;
            if (connected == null) {
                throw new AmazonClientException("Client is disconnected or not yet connected.");
            }
        }
        send(connected, publish);
    }

    public synchronized boolean isReadyToPublish() {
        return state == MqttManagerConnectionState.Connected && client != null && client.isConnected();
    }

    // ---------------------------------------------------------------------------------------------

    private void startConnect() {
        MqttAsyncClient c;
        synchronized (this) {
            state = MqttManagerConnectionState.Connecting;
            try {
                if (client == null) {
                    client = newClient();
                }
            } catch (MqttException e) {
                state = MqttManagerConnectionState.Disconnected;
                report(MqttManagerConnectionState.Disconnected, e);
                return;
            }
            c = client;
        }
        report(MqttManagerConnectionState.Connecting, null);
        try {
            c.connect(connectOptions(), null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken token) {
                    onConnected(c);
                }

                @Override
                public void onFailure(IMqttToken token, Throwable exception) {
                    onConnectionFailed(c, exception);
                }
            });
        } catch (MqttException e) {
            onConnectionFailed(c, e);
        }
    }

    private MqttAsyncClient newClient() throws MqttException {
        MqttAsyncClient c = new MqttAsyncClient(serverUri, clientId, new MemoryPersistence());
        c.setCallback(new MqttCallback() {
            @Override
            public void connectionLost(Throwable cause) {
                onConnectionFailed(c, cause);
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) {
                deliver(topic, message.getPayload());
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
                // Publish outcomes are reported through each publish's own listener.
            }
        });
        return c;
    }

    private synchronized MqttConnectOptions connectOptions() {
        MqttConnectOptions options = new MqttConnectOptions();
        options.setCleanSession(true);
        options.setKeepAliveInterval(keepAliveSeconds);
        options.setAutomaticReconnect(false);
        options.setMaxInflight(100);
        if (lastWill != null) {
            options.setWill(lastWill.getTopic(), lastWill.getMessage().getBytes(StandardCharsets.UTF_8),
                    lastWill.getQos().asInt(), false);
        }
        return options;
    }

    private void onConnected(MqttAsyncClient c) {
        Map<String, Subscription> toSubscribe;
        synchronized (this) {
            if (c != client) {
                closeQuietly(c);
                return;
            }
            state = MqttManagerConnectionState.Connected;
            toSubscribe = new LinkedHashMap<>(subscriptions);
        }
        for (Map.Entry<String, Subscription> entry : toSubscribe.entrySet()) {
            try {
                c.subscribe(entry.getKey(), entry.getValue().qos.asInt());
            } catch (MqttException e) {
                LOG.log(Level.WARNING, "resubscribe failed: " + entry.getKey(), e);
            }
        }
        report(MqttManagerConnectionState.Connected, null);
    }

    /** A failed connect or a lost connection of client c. */
    private void onConnectionFailed(MqttAsyncClient c, Throwable cause) {
        boolean lost;
        synchronized (this) {
            if (c != client) {
                return;
            }
            lost = state == MqttManagerConnectionState.Connected;
            state = MqttManagerConnectionState.Disconnected;
        }
        if (lost) {
            report(MqttManagerConnectionState.Disconnecting, cause);
        }
        report(MqttManagerConnectionState.Disconnected, cause);
    }

    private void send(MqttAsyncClient c, PendingPublish publish) {
        try {
            c.publish(publish.topic, publish.data, publish.qos.asInt(), false, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken token) {
                    publish.complete(AWSIotMqttMessageDeliveryCallback.MessageDeliveryStatus.Success);
                }

                @Override
                public void onFailure(IMqttToken token, Throwable exception) {
                    publish.complete(AWSIotMqttMessageDeliveryCallback.MessageDeliveryStatus.Fail);
                }
            });
        } catch (MqttException e) {
            LOG.log(Level.WARNING, "publish failed on " + publish.topic, e);
            publish.complete(AWSIotMqttMessageDeliveryCallback.MessageDeliveryStatus.Fail);
        }
    }

    /** Hands a message to every subscription whose filter matches its topic. */
    private void deliver(String topic, byte[] payload) {
        List<AWSIotMqttNewMessageCallback> targets = new ArrayList<>();
        synchronized (this) {
            for (Map.Entry<String, Subscription> entry : subscriptions.entrySet()) {
                if (entry.getValue().callback != null && MqttTopic.isMatched(entry.getKey(), topic)) {
                    targets.add(entry.getValue().callback);
                }
            }
        }
        for (AWSIotMqttNewMessageCallback callback : targets) {
            try {
                callback.onMessageArrived(topic, payload);
            } catch (RuntimeException e) {
                // An exception escaping into Paho would drop the connection.
                LOG.log(Level.WARNING, "message callback failed for " + topic, e);
            }
        }
    }

    private void report(MqttManagerConnectionState reported, Throwable cause) {
        MqttManagerConnectionCallback callback;
        synchronized (this) {
            callback = connectionCallback;
        }
        if (callback == null) {
            return;
        }
        callbackExecutor.execute(() -> {
            try {
                callback.onConnectionStateChanged(reported, cause);
            } catch (RuntimeException e) {
                LOG.log(Level.WARNING, "connection callback failed for " + reported, e);
            }
        });
    }

    private static void closeQuietly(MqttAsyncClient c) {
        if (c == null) {
            return;
        }
        try {
            if (c.isConnected()) {
                c.disconnectForcibly(0, 1000);
            }
        } catch (MqttException ignored) {
        }
        try {
            c.close(true);
        } catch (MqttException ignored) {
        }
    }

    static String toServerUri(String endpoint) {
        if (endpoint.contains("://")) {
            return endpoint;
        }
        if (endpoint.contains(":")) {
            return "tcp://" + endpoint;
        }
        return "tcp://" + endpoint + ":1883";
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    private static final class Subscription {
        final AWSIotMqttQos qos;
        final AWSIotMqttNewMessageCallback callback;

        Subscription(AWSIotMqttQos qos, AWSIotMqttNewMessageCallback callback) {
            this.qos = qos;
            this.callback = callback;
        }
    }

    private static final class PendingPublish {
        final byte[] data;
        final String topic;
        final AWSIotMqttQos qos;
        final AWSIotMqttMessageDeliveryCallback callback;
        final Object userData;

        PendingPublish(byte[] data, String topic, AWSIotMqttQos qos, AWSIotMqttMessageDeliveryCallback callback, Object userData) {
            this.data = data;
            this.topic = topic;
            this.qos = qos;
            this.callback = callback;
            this.userData = userData;
        }

        void complete(AWSIotMqttMessageDeliveryCallback.MessageDeliveryStatus status) {
            if (callback != null) {
                try {
                    callback.statusChanged(status, userData);
                } catch (RuntimeException e) {
                    LOG.log(Level.WARNING, "delivery callback failed for " + topic, e);
                }
            }
        }
    }
}

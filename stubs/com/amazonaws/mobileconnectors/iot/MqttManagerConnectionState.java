// Stand-in for com.amazonaws.mobileconnectors.iot.MqttManagerConnectionState from the (patched)
// aws-android-sdk-iot the app was built with; the library is not served here. The states that
// AWSIotMqttManager reports to its connection callback.
package com.amazonaws.mobileconnectors.iot;

public enum MqttManagerConnectionState {
    /** A connection attempt has started. */
    Connecting,
    /** Connected, and the stored subscriptions have been requested again. */
    Connected,
    /** The connection was lost and a reconnect attempt is scheduled (auto reconnect only). */
    Reconnecting,
    /** The connection was lost; the manager should be reset with disconnectAndInitialize(). */
    Disconnecting,
    /** Not connected: a connect attempt failed, or the connection is gone for good. */
    Disconnected
}

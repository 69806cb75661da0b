// Stand-in for the connection callback of the (patched) aws-android-sdk-iot the app was built with
// (not served here): AWSIotMqttManager.connect reports each connection state change, with the
// cause of a failure or loss, or null.
package com.amazonaws.mobileconnectors.iot;

public interface MqttManagerConnectionCallback {
    void onConnectionStateChanged(MqttManagerConnectionState state, Throwable throwable);
}

// Stand-in for com.amazonaws.mobileconnectors.iot.AWSIotMqttNewMessageCallback from aws-android-sdk-iot
// (not served here): called with the topic and payload of each message that arrives on a subscribed topic.
package com.amazonaws.mobileconnectors.iot;

public interface AWSIotMqttNewMessageCallback {
    void onMessageArrived(String topic, byte[] data);
}

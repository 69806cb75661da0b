// Stand-in for com.amazonaws.mobileconnectors.iot.AWSIotMqttMessageDeliveryCallback from
// aws-android-sdk-iot (not served here): the outcome of one publish (for QoS 1, whether the broker
// acknowledged it), with the user data given to publishString.
package com.amazonaws.mobileconnectors.iot;

public interface AWSIotMqttMessageDeliveryCallback {

    enum MessageDeliveryStatus {
        Success,
        Fail
    }

    void statusChanged(MessageDeliveryStatus status, Object userData);
}

// Stand-in for com.amazonaws.mobileconnectors.iot.AWSIotMqttQos from aws-android-sdk-iot, which no
// registry here serves: the MQTT quality-of-service levels, handed on to Eclipse Paho as 0 and 1.
package com.amazonaws.mobileconnectors.iot;

public enum AWSIotMqttQos {
    QOS0(0),
    QOS1(1);

    private final int value;

    AWSIotMqttQos(int value) {
        this.value = value;
    }

    public int asInt() {
        return value;
    }
}

// Stand-in for com.amazonaws.mobileconnectors.iot.AWSIotMqttLastWillAndTestament from
// aws-android-sdk-iot (not served here): the message the broker publishes for a client that drops
// without a clean disconnect. AWSIotMqttManager hands it to Paho's MqttConnectOptions.setWill.
package com.amazonaws.mobileconnectors.iot;

public class AWSIotMqttLastWillAndTestament {
    private final String topic;
    private final String message;
    private final AWSIotMqttQos qos;

    public AWSIotMqttLastWillAndTestament(String topic, String message, AWSIotMqttQos qos) {
        if (topic == null || topic.isEmpty()) {
            throw new IllegalArgumentException("topic is null or empty");
        }
        if (message == null) {
            throw new IllegalArgumentException("message is null");
        }
        if (qos == null) {
            throw new IllegalArgumentException("qos is null");
        }
        this.topic = topic;
        this.message = message;
        this.qos = qos;
    }

    String getTopic() {
        return topic;
    }

    String getMessage() {
        return message;
    }

    AWSIotMqttQos getQos() {
        return qos;
    }
}

package ai.pop.talk.app2;

import ai.pop.talk.conversation2.MqttClient;
import ai.pop.talk.model.Conversation;
import ai.pop.talk.model.ServerEnv;
import ai.pop.talk.mqtt.sender.MqttSender;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;

/**
 * App level global utilities.
 */
public class AppGlobals {
    @SuppressLint("StaticFieldLeak")
    public static Activity activity;
    public static String userId;
    public static Conversation conversation;
    public static ServerEnv serverEnv;
    public static Application application;
    public static int mode;
    public static boolean inCall;
    public static String sessionToken;

    private static MqttClient speechHandler;
    private static MqttSender sender;

    /**
     * Created on first call and reused afterwards; each later call returns the same instance while
     * the field stays non-null. Synchronized, as callers on two threads would otherwise make two
     * clients under one client id, which the broker keeps disconnecting in turn.
     */
    public static synchronized MqttClient getSpeechHandler() {
        if (speechHandler == null) {
            speechHandler = TaskRunner.call(MqttClient::new);
        }
        return speechHandler;
    }

    public static synchronized MqttSender getSender() {
        if (sender == null) {
            sender = TaskRunner.call(AppGlobals::createSender);
        }
        return sender;
    }

    /**
     * The sender wraps the shared speech handler, so asking for the sender also creates that
     * handler if it does not exist yet.
     */
    private static MqttSender createSender() throws Exception {
        return new MqttSender(getSpeechHandler());
    }
}

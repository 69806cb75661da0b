/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (firebase-messaging is not
 * served here), with the host's side of it: a push reaches the app as a start of this service
 * with the intent action "com.google.firebase.MESSAGING_EVENT" (the one the manifest's filter
 * names), whose extras are the push's data. As the library does, each such start is handed on,
 * as a RemoteMessage, to onMessageReceived on a background thread, one at a time, and the service
 * stops itself when none is left. Whoever delivers a push (Android, or a test) starts the service
 * with that intent; nothing here talks to Google's servers.
 */
package com.google.firebase.messaging;

import android.content.Intent;

import com.google.firebase.iid.IntentHandlingService;

public class FirebaseMessagingService extends IntentHandlingService {
    static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";

    public FirebaseMessagingService() {
        super("Firebase-Messaging-Intent-Handle", START_REDELIVER_INTENT);
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    protected final void handleIntent(Intent intent) {
        if (intent != null && ACTION_MESSAGING_EVENT.equals(intent.getAction())) {
            onMessageReceived(new RemoteMessage(intent.getExtras()));
        }
    }
}

/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (not served here). Push delivery
 * is not rebuilt: whoever delivers a push (Android, or a test) calls onMessageReceived.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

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

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FirebaseMessagingService extends Service {
    static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";

    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "Firebase-Messaging-Intent-Handle");
        thread.setDaemon(true);
        return thread;
    });
    private int lastStartId;
    private int running;

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        synchronized (this) {
            lastStartId = startId;
            running++;
        }
        executor.execute(() -> {
            try {
                if (intent != null && ACTION_MESSAGING_EVENT.equals(intent.getAction())) {
                    onMessageReceived(new RemoteMessage(intent.getExtras()));
                }
            } finally {
                finishCommand();
            }
        });
        return START_REDELIVER_INTENT;
    }

    private synchronized void finishCommand() {
        if (--running == 0) {
            stopSelfResult(lastStartId);
        }
    }

    @Override
    public void onDestroy() {
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }
}

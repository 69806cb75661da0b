/*
 * Stand-in for the FirebaseInstanceIdService of older firebase-iid releases (the served 19.0.0 no
 * longer has it), with the host's side of it: a new push token is announced as a start of this
 * service with the intent action "com.google.firebase.INSTANCE_ID_EVENT" (the one the manifest's
 * filter names); as the library does, each such start runs onTokenRefresh on a background thread,
 * one at a time, and the service stops itself when none is left. Whoever refreshes the token
 * (Android, or a test) starts the service with that intent.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FirebaseInstanceIdService extends Service {
    static final String ACTION_INSTANCE_ID_EVENT = "com.google.firebase.INSTANCE_ID_EVENT";

    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "Firebase-InstanceId-Intent-Handle");
        thread.setDaemon(true);
        return thread;
    });
    private int lastStartId;
    private int running;

    public void onTokenRefresh() {
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        synchronized (this) {
            lastStartId = startId;
            running++;
        }
        executor.execute(() -> {
            try {
                if (intent != null && ACTION_INSTANCE_ID_EVENT.equals(intent.getAction())) {
                    onTokenRefresh();
                }
            } finally {
                finishCommand();
            }
        });
        return START_NOT_STICKY;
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

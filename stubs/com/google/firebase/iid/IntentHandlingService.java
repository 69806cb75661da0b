/*
 * Stand-in for the base that the Firebase services below share (the library's own is not public):
 * each start of the service hands its intent to handleIntent on one background thread, one start at
 * a time, and the service stops itself when none is left.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class IntentHandlingService extends Service {
    private final ExecutorService executor;
    private final int startMode;
    private int lastStartId;
    private int running;

    protected IntentHandlingService(String threadName, int startMode) {
        this.startMode = startMode;
        executor = Executors.newSingleThreadExecutor(r -> {
            Thread thread = new Thread(r, threadName);
            thread.setDaemon(true);
            return thread;
        });
    }

    /** Runs on the background thread; intent may be null. */
    protected abstract void handleIntent(Intent intent);

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        synchronized (this) {
            lastStartId = startId;
            running++;
        }
        executor.execute(() -> {
            try {
                handleIntent(intent);
            } finally {
                finishCommand();
            }
        });
        return startMode;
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

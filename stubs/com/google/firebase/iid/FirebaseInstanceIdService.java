/*
 * Stand-in for the FirebaseInstanceIdService of older firebase-iid releases (the served 19.0.0 no
 * longer has it), with the host's side of it: a new push token is announced as a start of this
 * service with the intent action "com.google.firebase.INSTANCE_ID_EVENT" (the one the manifest's
 * filter names); as the library does, each such start runs onTokenRefresh on a background thread,
 * one at a time, and the service stops itself when none is left. Whoever refreshes the token
 * (Android, or a test) starts the service with that intent.
 */
package com.google.firebase.iid;

import android.content.Intent;

public class FirebaseInstanceIdService extends IntentHandlingService {
    static final String ACTION_INSTANCE_ID_EVENT = "com.google.firebase.INSTANCE_ID_EVENT";

    public FirebaseInstanceIdService() {
        super("Firebase-InstanceId-Intent-Handle", START_NOT_STICKY);
    }

    public void onTokenRefresh() {
    }

    @Override
    protected final void handleIntent(Intent intent) {
        if (intent != null && ACTION_INSTANCE_ID_EVENT.equals(intent.getAction())) {
            onTokenRefresh();
        }
    }
}

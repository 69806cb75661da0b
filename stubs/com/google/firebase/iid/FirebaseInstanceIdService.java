/*
 * Stand-in for the FirebaseInstanceIdService of older firebase-iid releases (the served 19.0.0 no
 * longer has it). Token delivery is not rebuilt: whoever refreshes the token calls onTokenRefresh.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

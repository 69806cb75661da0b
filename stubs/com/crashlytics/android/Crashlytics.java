// Stand-in for com.crashlytics.android.Crashlytics (Fabric Crashlytics crash-reporting SDK), which no
// registry here serves. A crash-reporting service isn't rebuilt: keys set on it are kept in memory and
// reported exceptions are written, with those keys, to the device log through android.util.Log.
package com.crashlytics.android;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Crashlytics {

    private static final String TAG = "Crashlytics";

    private static final Map<String, Object> keys = new LinkedHashMap<>();

    private Crashlytics() {
    }

    public static void setInt(String key, int value) {
        synchronized (keys) {
            keys.put(key, value);
        }
    }

    public static void setString(String key, String value) {
        synchronized (keys) {
            keys.put(key, value);
        }
    }

    public static void logException(Throwable throwable) {
        if (throwable == null) {
            return;
        }
        String snapshot;
        synchronized (keys) {
            snapshot = keys.toString();
        }
        Log.e(TAG, "Non-fatal exception, keys " + snapshot, throwable);
    }
}

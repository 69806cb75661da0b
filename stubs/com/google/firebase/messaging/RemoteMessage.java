/*
 * Stand-in for Firebase Cloud Messaging's RemoteMessage (not served here): a push's data payload.
 * Built, as in the library, from the extras of the push's intent: every string extra is data
 * except the keys the library keeps for itself ("from", "message_type", "collapse_key" and those
 * starting with "google." or "gcm.").
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data;

    public RemoteMessage(Bundle extras) {
        this.data = new HashMap<>();
        if (extras == null) {
            return;
        }
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            if (value instanceof String && !key.startsWith("google.") && !key.startsWith("gcm.")
                    && !key.equals("from") && !key.equals("message_type") && !key.equals("collapse_key")) {
                data.put(key, (String) value);
            }
        }
    }

    public Map<String, String> getData() {
        return data;
    }
}

package com.appscope.prefs.sync;

import android.util.Log;

import com.amplitude.api.AmplitudeClient;
import com.amplitude.api.Identify;
import com.appscope.prefs.PrefKey;
import com.appscope.prefs.PrefListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mirrors every key that carries the given tag to an Amplitude user property of the same name:
 * a put sets the property, a removal unsets it. Keys without the tag are ignored.
 */
public class AmplitudeStore implements PrefListener {
    private static final String TAG = "AmplitudeStore";

    private final AmplitudeClient client;
    private final String tag;

    public AmplitudeStore(AmplitudeClient client, String tag) {
        this.client = client;
        this.tag = tag;
    }

    @Override
    public <T> void onPut(PrefKey<T> key, T value) {
        if (!key.hasTag(tag)) return;
        try {
            final JSONObject properties = new JSONObject();
            properties.put(key.getName(), toPropertyValue(value));
            client.setUserProperties(properties);
        } catch (JSONException e) {
            Log.w(TAG, "Cannot mirror " + key.getName() + " to Amplitude", e);
        }
    }

    @Override
    public void onRemove(PrefKey<?> key) {
        if (!key.hasTag(tag)) return;
        client.identify(new Identify().unset(key.getName()));
    }

    private static Object toPropertyValue(Object value) {
        if (value == null) return JSONObject.NULL;
        if (value instanceof Enum) return ((Enum<?>) value).name();
        final Object wrapped = JSONObject.wrap(value);
        return wrapped != null ? wrapped : String.valueOf(value);
    }
}

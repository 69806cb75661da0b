package com.appscope.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.util.LruCache;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A typed store over one SharedPreferences file. Boolean, Integer, Long, Float and String values
 * are stored natively; anything else is stored as Gson JSON and read back through the key's
 * Class or TypeToken. A missing Boolean reads as false; any other missing value reads as null
 * (or the default passed to get(key, def)).
 */
public class PrefStore {
    private static final String TAG = "PrefStore";

    private final SharedPreferences prefs;
    private final Gson gson;
    /** Decoded JSON values by key name, each with the JSON it was decoded from. */
    private final LruCache<String, Decoded> cache;
    private final List<PrefListener> listeners = new CopyOnWriteArrayList<>();

    public PrefStore(Context context, Gson gson, String file, int cacheSize) {
        this.prefs = context.getSharedPreferences(file, Context.MODE_PRIVATE);
        this.gson = gson != null ? gson : new Gson();
        this.cache = new LruCache<>(Math.max(1, cacheSize));
    }

    public void register(PrefListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /** The stored value, false for a missing Boolean, otherwise null when missing. */
    @SuppressWarnings("unchecked")
    public <T> T get(PrefKey<T> key) {
        if (!prefs.contains(key.getName()) && key.getRawType() == Boolean.class) {
            return (T) Boolean.FALSE;
        }
        return get(key, null);
    }

    /** The stored value, or def when the key is missing or its value cannot be read. */
    @SuppressWarnings("unchecked")
    public <T> T get(PrefKey<T> key, T def) {
        final String name = key.getName();
        if (!prefs.contains(name)) {
            return def;
        }
        final Class<?> raw = key.getRawType();
        try {
            if (raw == Boolean.class) return (T) Boolean.valueOf(prefs.getBoolean(name, false));
            if (raw == Integer.class) return (T) Integer.valueOf(prefs.getInt(name, 0));
            if (raw == Long.class) return (T) Long.valueOf(prefs.getLong(name, 0L));
            if (raw == Float.class) return (T) Float.valueOf(prefs.getFloat(name, 0f));
            final String stored = prefs.getString(name, null);
            if (raw == String.class || stored == null) return (T) stored;
            final Decoded cached = cache.get(name);
            if (cached != null && stored.equals(cached.json)) {
                return (T) cached.value;
            }
            final T value = gson.fromJson(stored, key.getType());
            if (value == null) return def;
            cache.put(name, new Decoded(stored, value));
            return value;
        } catch (ClassCastException | JsonParseException e) {
            Log.w(TAG, "Cannot read preference " + key + ", using the default", e);
            return def;
        }
    }

    public <T> T get(String name, Class<T> type) {
        return get(new PrefKey<>(name, type));
    }

    /** Stores value under the key (null removes it) and tells the registered listeners. */
    public <T> void put(PrefKey<T> key, T value) {
        if (value == null) {
            remove(key);
            return;
        }
        final String name = key.getName();
        final SharedPreferences.Editor editor = prefs.edit();
        if (value instanceof Boolean) {
            editor.putBoolean(name, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(name, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(name, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(name, (Float) value);
        } else if (value instanceof String) {
            editor.putString(name, (String) value);
        } else {
            final String json = gson.toJson(value, key.getType());
            editor.putString(name, json);
            cache.put(name, new Decoded(json, value));
        }
        editor.apply();
        for (PrefListener listener : listeners) {
            listener.onPut(key, value);
        }
    }

    public <T> void put(String name, Class<T> type, T value) {
        put(new PrefKey<>(name, type), value);
    }

    public boolean contains(PrefKey<?> key) {
        return prefs.contains(key.getName());
    }

    public void remove(PrefKey<?> key) {
        cache.remove(key.getName());
        prefs.edit().remove(key.getName()).apply();
        for (PrefListener listener : listeners) {
            listener.onRemove(key);
        }
    }

    private static final class Decoded {
        final String json;
        final Object value;

        Decoded(String json, Object value) {
            this.json = json;
            this.value = value;
        }
    }
}

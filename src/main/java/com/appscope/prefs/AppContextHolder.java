package com.appscope.prefs;

import android.content.Context;

import com.google.gson.Gson;

/**
 * Static facade over the application Context and the app's main PrefStore. init must run (from
 * the Application, via TalkUtils.initAnalytics) before anything else here is used.
 */
public final class AppContextHolder {
    private static volatile Context context;
    private static volatile PrefStore store;

    private AppContextHolder() {
    }

    public static synchronized void init(Context ctx, Gson gson, String file, int cacheSize) {
        final Context app = ctx.getApplicationContext();
        context = app != null ? app : ctx;
        store = new PrefStore(context, gson, file, cacheSize);
    }

    public static Context getContext() {
        final Context ctx = context;
        if (ctx == null) {
            throw new IllegalStateException("AppContextHolder.init has not been called");
        }
        return ctx;
    }

    public static PrefStore getStore() {
        final PrefStore s = store;
        if (s == null) {
            throw new IllegalStateException("AppContextHolder.init has not been called");
        }
        return s;
    }

    public static void register(PrefListener listener) {
        getStore().register(listener);
    }

    /** The stored value; a missing Boolean reads as false, anything else missing as null. */
    public static <T> T get(PrefKey<T> key) {
        return getStore().get(key);
    }

    public static <T> T get(PrefKey<T> key, T def) {
        return getStore().get(key, def);
    }

    public static <T> T get(String name, Class<T> type) {
        return getStore().get(name, type);
    }

    public static <T> void put(PrefKey<T> key, T value) {
        getStore().put(key, value);
    }

    public static <T> void put(String name, Class<T> type, T value) {
        getStore().put(name, type, value);
    }

    public static boolean contains(PrefKey<?> key) {
        return getStore().contains(key);
    }

    public static void remove(PrefKey<?> key) {
        getStore().remove(key);
    }
}

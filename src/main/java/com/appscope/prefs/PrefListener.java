package com.appscope.prefs;

/**
 * Told about every write and removal made through a PrefStore it is registered with
 * (see PrefStore.register and AppContextHolder.register).
 */
public interface PrefListener {
    <T> void onPut(PrefKey<T> key, T value);

    void onRemove(PrefKey<?> key);
}

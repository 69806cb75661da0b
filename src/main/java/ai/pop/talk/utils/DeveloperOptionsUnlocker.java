package ai.pop.talk.utils;

import android.os.SystemClock;

import logging.core.Logger2;

/**
 * Hidden developer options (e.g. the stress test) open after seven quick taps on the app icon in
 * the conversation list, each within 1.5 s of the previous one. They stay open until the process
 * ends.
 */
public final class DeveloperOptionsUnlocker {

    private static final int TAPS_TO_UNLOCK = 7;
    private static final long MAX_TAP_GAP_MILLIS = 1500;

    private static final DeveloperOptionsUnlocker INSTANCE = new DeveloperOptionsUnlocker();

    private int taps;
    private long lastTapMillis;
    private boolean unlocked;

    private DeveloperOptionsUnlocker() {
    }

    public static DeveloperOptionsUnlocker getInstance() {
        return INSTANCE;
    }

    public synchronized void registerTap() {
        if (unlocked) {
            return;
        }
        long now = SystemClock.elapsedRealtime();
        taps = now - lastTapMillis <= MAX_TAP_GAP_MILLIS ? taps + 1 : 1;
        lastTapMillis = now;
        if (taps >= TAPS_TO_UNLOCK) {
            unlocked = true;
            Logger2.info("Developer options unlocked");
        }
    }

    public synchronized boolean isUnlocked() {
        return unlocked;
    }
}

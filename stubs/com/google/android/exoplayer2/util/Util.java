// Stand-in for com.google.android.exoplayer2.util.Util from ExoPlayer 2.x (not served here): only
// getUserAgent, as ExoPlayer builds it ("app/version (Linux;Android release) ExoPlayerLib/version").
package com.google.android.exoplayer2.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public final class Util {
    private static final String LIBRARY_VERSION = "2.9.6";

    private Util() {
    }

    public static String getUserAgent(Context context, String applicationName) {
        String versionName;
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            versionName = "?";
        }
        return applicationName + "/" + versionName + " (Linux;Android " + Build.VERSION.RELEASE + ") ExoPlayerLib/" + LIBRARY_VERSION;
    }
}

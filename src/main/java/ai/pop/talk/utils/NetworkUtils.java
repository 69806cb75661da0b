/*
 * Reports whether the device has a connected active network, read from the ConnectivityManager of
 * the app-wide context.
 */
package ai.pop.talk.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {

    /**
     * Whether an active network connection exists.
     */
    public static boolean isNetworkConnected() {

        ConnectivityManager connectivityManager = (ConnectivityManager)
                com.appscope.prefs.AppContextHolder
                .getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();

        // With no active network, the info is null and counts as disconnected.
        return activeNetwork != null && activeNetwork.isConnected();
    }
}

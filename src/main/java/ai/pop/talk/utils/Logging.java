/*
 * Supplies one Timber tree, created on first request and then reused, that forwards only
 * high-priority log calls to Crashlytics as non-fatal exceptions. Priority, tag and message are
 * set as custom keys before each report, so every report carries them.
 */
package ai.pop.talk.utils;

import android.util.Log;

import com.crashlytics.android.Crashlytics;

public class Logging {

    private static timber.log.Timber.Tree logTree;

    public static timber.log.Timber.Tree getLogTree(){
        if(logTree == null){
            logTree = new CrashlyticsTree();
        }
        return logTree;
    }

    private static class CrashlyticsTree extends timber.log.Timber.Tree {

        @Override
        protected void log(final int pPriority, final String pTag, final String pMessage, final Throwable pTerminal) {

            // Verbose, debug and info calls stop here; warnings pass this filter but are still
            // dropped by the priority check in reportToCrashlytics.
            if (pPriority == Log.VERBOSE || pPriority == Log.DEBUG || pPriority == Log.INFO) {
                return;
            }

            reportToCrashlytics(pPriority, pTag, pMessage, pTerminal);

        }

    }

    private static void reportToCrashlytics(final int pPriority, final String pTag, final String pMessage, final Throwable pTerminal) {
        // Only ERROR and ASSERT rank above WARN, so those two alone are reported.
        if (pPriority > Log.WARN) {
            Crashlytics.setInt("priority", pPriority);
            Crashlytics.setString("tag", pTag);
            Crashlytics.setString("message", pMessage);
            if(pTerminal == null){
                Crashlytics.logException(new Exception(formatLogMessage(pTag, pMessage)));
            } else {
                Crashlytics.logException(new Exception(formatLogMessage(pTag, pMessage), pTerminal));
            }

        }
    }
    private static String formatLogMessage(String tag, String message){
        return tag+"\n "+message;
    }
}

package ai.pop.talk.utils;

import android.util.Log;

import com.crashlytics.android.Crashlytics;

public class Logging {

    private static c.a.a_2.a_3 logTree;

    /**
     * Created lazily on first call and reused afterwards.
     */
    public static c.a.a_2.a_3 getLogTree(){
        if(logTree == null){
            logTree = new CrashlyticsTree();
        }
        return logTree;
    }

    private static class CrashlyticsTree extends c.a.a_2.a_3 {

        @Override
        protected void a(final int pPriority, final String pTag, final String pMessage, final Throwable pTerminal) {

            // Verbose, debug and info are dropped here. WARN passes this check but not the next,
            // so only ERROR and ASSERT reach Crashlytics.
            if (pPriority == Log.VERBOSE || pPriority == Log.DEBUG || pPriority == Log.INFO) {
                return;
            }

            reportToCrashlytics(pPriority, pTag, pMessage, pTerminal);

        }

    }

    private static void reportToCrashlytics(final int pPriority, final String pTag, final String pMessage, final Throwable pTerminal) {
        if (pPriority > Log.WARN) {
            Crashlytics.setInt("priority", pPriority);
            Crashlytics.setString("tag", pTag);
            Crashlytics.setString("message", pMessage);
            if(pTerminal == null){
                // Tag and message are wrapped in an exception so they appear in the report; the
                // original throwable, when present, becomes its cause.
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

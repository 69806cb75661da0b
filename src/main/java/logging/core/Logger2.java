/*
 * Maps many logging method names onto Timber, each method making one call at a fixed Android
 * priority and adding nothing of its own. verbose, debug, info, warn, error and fatal use VERBOSE,
 * DEBUG, INFO, WARN, ERROR and ASSERT for all three forms; warning, d and e repeat warn, debug and
 * error. The exception- and failure-style names always log at ERROR. log, logMessage, logFormatted
 * and logEvent log a plain message at DEBUG or INFO but anything with a Throwable at ERROR. The
 * last three methods call Timber's tag, e and d instead of Timber.log.
 */
package logging.core;

import android.util.Log;

import timber.log.Timber;

/**
 * Static logging facade used across the app. Every call is forwarded to Timber, so output goes to
 * whatever trees are planted (e.g. the debug tree, or the crash-reporting tree from utils.Logging).
 *
 * Each name has the three Timber forms: (fmt, args), (throwable) and (throwable, fmt, args).
 * Messages use String.format semantics; args are only applied when present.
 */
public final class Logger2 {

    private Logger2() {
    }

    /**
     * VERBOSE is Android's lowest log priority.
     */
    public static void verbose(String fmt, Object... args) {
        Timber.log(Log.VERBOSE, fmt, args);
    }

    /**
     * The Throwable-only form lets Timber build the message from the throwable's stack trace.
     */
    public static void verbose(Throwable t) {
        Timber.log(Log.VERBOSE, t);
    }

    /**
     * With both, Timber appends the stack trace to the formatted message.
     */
    public static void verbose(Throwable t, String fmt, Object... args) {
        Timber.log(Log.VERBOSE, t, fmt, args);
    }

    public static void debug(String fmt, Object... args) {
        Timber.log(Log.DEBUG, fmt, args);
    }

    public static void debug(Throwable t) {
        Timber.log(Log.DEBUG, t);
    }

    public static void debug(Throwable t, String fmt, Object... args) {
        Timber.log(Log.DEBUG, t, fmt, args);
    }

    public static void info(String fmt, Object... args) {
        Timber.log(Log.INFO, fmt, args);
    }

    public static void info(Throwable t) {
        Timber.log(Log.INFO, t);
    }

    public static void info(Throwable t, String fmt, Object... args) {
        Timber.log(Log.INFO, t, fmt, args);
    }

    /**
     * warn and warning below are interchangeable.
     */
    public static void warn(String fmt, Object... args) {
        Timber.log(Log.WARN, fmt, args);
    }

    public static void warn(Throwable t) {
        Timber.log(Log.WARN, t);
    }

    public static void warn(Throwable t, String fmt, Object... args) {
        Timber.log(Log.WARN, t, fmt, args);
    }

    /**
     * A second name for warn: same priority, same arguments.
     */
    public static void warning(String fmt, Object... args) {
        Timber.log(Log.WARN, fmt, args);
    }

    public static void warning(Throwable t) {
        Timber.log(Log.WARN, t);
    }

    public static void warning(Throwable t, String fmt, Object... args) {
        Timber.log(Log.WARN, t, fmt, args);
    }

    /**
     * error, e and the exception-style names below all share this ERROR priority.
     */
    public static void error(String fmt, Object... args) {
        Timber.log(Log.ERROR, fmt, args);
    }

    public static void error(Throwable t) {
        Timber.log(Log.ERROR, t);
    }

    public static void error(Throwable t, String fmt, Object... args) {
        Timber.log(Log.ERROR, t, fmt, args);
    }

    /**
     * Fatal maps to ASSERT, the highest Android priority.
     */
    public static void fatal(String fmt, Object... args) {
        Timber.log(Log.ASSERT, fmt, args);
    }

    public static void fatal(Throwable t) {
        Timber.log(Log.ASSERT, t);
    }

    public static void fatal(Throwable t, String fmt, Object... args) {
        Timber.log(Log.ASSERT, t, fmt, args);
    }

    /**
     * Short alias for debug.
     */
    public static void d(String fmt, Object... args) {
        Timber.log(Log.DEBUG, fmt, args);
    }

    public static void d(Throwable t) {
        Timber.log(Log.DEBUG, t);
    }

    public static void d(Throwable t, String fmt, Object... args) {
        Timber.log(Log.DEBUG, t, fmt, args);
    }

    /**
     * Short alias for error.
     */
    public static void e(String fmt, Object... args) {
        Timber.log(Log.ERROR, fmt, args);
    }

    public static void e(Throwable t) {
        Timber.log(Log.ERROR, t);
    }

    public static void e(Throwable t, String fmt, Object... args) {
        Timber.log(Log.ERROR, t, fmt, args);
    }

    /**
     * From here through logFailure every form logs at ERROR, whatever the name.
     */
    public static void exception(String fmt, Object... args) {
        Timber.log(Log.ERROR, fmt, args);
    }

    public static void exception(Throwable t) {
        Timber.log(Log.ERROR, t);
    }

    public static void exception(Throwable t, String fmt, Object... args) {
        Timber.log(Log.ERROR, t, fmt, args);
    }

    public static void report(String fmt, Object... args) {
        Timber.log(Log.ERROR, fmt, args);
    }

    public static void report(Throwable t) {
        Timber.log(Log.ERROR, t);
    }

    public static void report(Throwable t, String fmt, Object... args) {
        Timber.log(Log.ERROR, t, fmt, args);
    }

    public static void reportException(String fmt, Object... args) {
        Timber.log(Log.ERROR, fmt, args);
    }

    public static void reportException(Throwable t) {
        Timber.log(Log.ERROR, t);
    }

    public static void reportException(Throwable t, String fmt, Object... args) {
        Timber.log(Log.ERROR, t, fmt, args);
    }

    public static void logException(String fmt, Object... args) {
        Timber.log(Log.ERROR, fmt, args);
    }

    public static void logException(Throwable t) {
        Timber.log(Log.ERROR, t);
    }

    public static void logException(Throwable t, String fmt, Object... args) {
        Timber.log(Log.ERROR, t, fmt, args);
    }

    public static void logThrowable(String fmt, Object... args) {
        Timber.log(Log.ERROR, fmt, args);
    }

    public static void logThrowable(Throwable t) {
        Timber.log(Log.ERROR, t);
    }

    public static void logThrowable(Throwable t, String fmt, Object... args) {
        Timber.log(Log.ERROR, t, fmt, args);
    }

    public static void logFailure(String fmt, Object... args) {
        Timber.log(Log.ERROR, fmt, args);
    }

    public static void logFailure(Throwable t) {
        Timber.log(Log.ERROR, t);
    }

    public static void logFailure(Throwable t, String fmt, Object... args) {
        Timber.log(Log.ERROR, t, fmt, args);
    }

    /**
     * The message form logs at DEBUG, but both Throwable forms below log at ERROR, so one name
     * gives two priorities.
     */
    public static void log(String fmt, Object... args) {
        Timber.log(Log.DEBUG, fmt, args);
    }

    public static void log(Throwable t) {
        Timber.log(Log.ERROR, t);
    }

    public static void log(Throwable t, String fmt, Object... args) {
        Timber.log(Log.ERROR, t, fmt, args);
    }

    /**
     * Same split as log: the message at DEBUG, the Throwable forms at ERROR.
     */
    public static void logMessage(String fmt, Object... args) {
        Timber.log(Log.DEBUG, fmt, args);
    }

    public static void logMessage(Throwable t) {
        Timber.log(Log.ERROR, t);
    }

    public static void logMessage(Throwable t, String fmt, Object... args) {
        Timber.log(Log.ERROR, t, fmt, args);
    }

    /**
     * Same split as log: the message at DEBUG, the Throwable forms at ERROR.
     */
    public static void logFormatted(String fmt, Object... args) {
        Timber.log(Log.DEBUG, fmt, args);
    }

    public static void logFormatted(Throwable t) {
        Timber.log(Log.ERROR, t);
    }

    public static void logFormatted(Throwable t, String fmt, Object... args) {
        Timber.log(Log.ERROR, t, fmt, args);
    }

    /**
     * A plain event logs at INFO; the Throwable forms log at ERROR.
     */
    public static void logEvent(String fmt, Object... args) {
        Timber.log(Log.INFO, fmt, args);
    }

    public static void logEvent(Throwable t) {
        Timber.log(Log.ERROR, t);
    }

    public static void logEvent(Throwable t, String fmt, Object... args) {
        Timber.log(Log.ERROR, t, fmt, args);
    }

    /** Error with an explicit tag and a plain (unformatted) message. */
    public static void logError(String tag, String msg, Throwable t) {
        // Passing msg as the argument of "%s" logs it as it is, so a message like "100% done" is
        // not read as a format string. The tag applies to this one call only.
        Timber.tag(tag).e(t, "%s", msg);
    }

    public static void logError(Throwable t) {
        // Same as error(Throwable): ERROR priority with no message.
        Timber.e(t);
    }

    /** Debug message under an explicit tag. */
    public static void logWithTag(String tag, String fmt, Object... args) {
        // The tag covers only this call; args are formatted as in the other message forms.
        Timber.tag(tag).d(fmt, args);
    }
}

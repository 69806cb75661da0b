/*
 * An enum of three classifications: not silent, silent, or corrupted.
 */
package ai.pop.talk.utils;

public class MessageValidator {
    public enum Classification {
        NOT_SILENT,
        SILENT,
        CORRUPTED,
    }
}

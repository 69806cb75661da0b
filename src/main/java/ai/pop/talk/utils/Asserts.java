/*
 * Throws AssertionError, with an optional message, when a condition is false or a reference is
 * null; unlike the assert keyword, these checks run whether or not assertions are enabled.
 */
package ai.pop.talk.utils;

public final class Asserts {

    public static void assertTrue(boolean condition) {
        if (!condition) {
            throw new AssertionError();
        }
    }

    public static void assertNotNull(Object object) {
        if (object == null) {
            throw new AssertionError();
        }
    }

    public static void assertNotNullWithMessage(Object object, String message) {
        if (object == null) {
            throw new AssertionError(message);
        }
    }
}

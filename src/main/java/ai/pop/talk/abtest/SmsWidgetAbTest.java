/*
 * Names the three arms of an SMS widget A/B test and maps an integer choice onto one of them, with
 * boolean helpers that tell which arm is active.
 */
package ai.pop.talk.abtest;

/**
 * SMS Widget A/B test choices.
 */
public enum SmsWidgetAbTest {
    CONTROL,
    BRANDING,
    NO_WIDGET;

    /**
     * Choices 0, 1 and 2 map in declaration order, and any other value, including negatives,
     * throws AssertionError instead of returning null.
     */
    public static SmsWidgetAbTest select(int choice) {
        switch (choice) {
            case 0:
                return CONTROL;
            case 1:
                return BRANDING;
            case 2:
                return NO_WIDGET;
            default:
                throw new AssertionError("bad choice: " + choice);
        }
    }

    public boolean isControl() {
        return (this == CONTROL);
    }

    public boolean isBranding() {
        return (this == BRANDING);
    }

    public boolean isNoWidget() {
        return (this == NO_WIDGET);
    }
}

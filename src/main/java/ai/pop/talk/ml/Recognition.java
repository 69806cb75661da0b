package ai.pop.talk.ml;

import android.graphics.RectF;

/**
 * An immutable result returned by a Classifier describing what was recognized.
 */
public class Recognition {
    /**
     * A unique identifier for what has been recognized. Specific to the class, not the instance of
     * the object.
     */
    private final String label;

    /**
     * Display name for the recognition.
     */
    private final String title;

    /**
     * A sortable score for how good the recognition is relative to others. Higher should be better.
     */
    private final Float confidence;

    /**
     * Optional location of the recognized object.
     */
    private RectF location;

    /**
     * location may be null.
     */
    public Recognition(
            final String label, final String title, final Float confidence, final RectF location) {
        this.label = label;
        this.title = title;
        this.confidence = confidence;
        this.location = location;
    }

    /**
     * Positive only for label "1", which GestureClassifier produces for outputs above 0.5.
     */
    public boolean isPositive() {
        return "1".equals(label);
    }

    public Float getConfidence() {
        return confidence;
    }

    @Override
    public String toString() {
        // Label "1", title "1", confidence 0.73 and no location gives "[1.1 (73.0%)"; the closing
        // bracket only appears with a location.
        String resultString = "";
        if (label != null) {
            resultString += "[" + label + ".";
        }

        if (title != null) {
            resultString += title + " ";
        }

        if (confidence != null) {
            resultString += String.format("(%.1f%%) ", confidence * 100.0f);
        }

        if (location != null) {
            resultString += location + "]";
        }

        return resultString.trim();
    }
}

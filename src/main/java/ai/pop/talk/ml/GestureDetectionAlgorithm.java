/*
 * Names the gesture detection variants. Every constant yields a 40 ms sampling interval and 15
 * samples, so all of them resolve to the same model file and vector size.
 */
package ai.pop.talk.ml;

public enum GestureDetectionAlgorithm {
    ML_GENERIC,
    PROGRAMMATIC,
    ML_1500,
    ML_750,;

    private static final int ML_SAMPLE_SIZE = 9;

    public int getSamplingIntervalMillis() {
        switch (this) {
            case ML_1500:
                return 40;
            case ML_GENERIC:
            case ML_750:
            case PROGRAMMATIC:
            default:
                return 40;
        }
    }

    public int getSampleCount() {
        switch (this) {
            case ML_1500:
                return 15;
            case ML_GENERIC:
            case ML_750:
            case PROGRAMMATIC:
            default:
                return 15;
        }
    }

    /**
     * Nine floats per sample, three from each of three sensors: 15 × 9 = 135.
     */
    public int getMlVectorSize() {
        return getSampleCount() * ML_SAMPLE_SIZE;
    }

    public String getModelFile() {
        return "file:///android_asset/output_graph_" + getSampleCount() + "_" + getSamplingIntervalMillis() + ".pb";
    }
}

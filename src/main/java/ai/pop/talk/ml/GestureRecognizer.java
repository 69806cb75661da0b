/*
 * Builds a GestureClassifier from the gesture algorithm saved in preferences and forwards
 * recognize and close to it. The model file and input size are read once, in the constructor, so a
 * later change to the preference needs a new instance.
 */
package ai.pop.talk.ml;

import ai.pop.talk.app2.PreferenceKeys;

import com.appscope.prefs.AppContextHolder;

public class GestureRecognizer {
    private final GestureClassifier classifier;

    public GestureRecognizer() {
        String modelFilename = AppContextHolder.get(PreferenceKeys.gestureDetectionAlgorithm).getModelFile();
        int inputSize = AppContextHolder.get(PreferenceKeys.gestureDetectionAlgorithm).getMlVectorSize();
        classifier = new GestureClassifier(AppContextHolder.getContext().getAssets(), modelFilename, "retrained_labels.txt", inputSize, "dense_1_input", "gesture_0");
    }

    public Recognition recognize(float[] features) {
        return classifier.recognize(features);
    }

    public void close() {
        classifier.close();
    }
}

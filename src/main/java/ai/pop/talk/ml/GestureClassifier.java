/*
 * Wraps a TensorFlow graph loaded from app assets as a binary gesture classifier. The constructor
 * reads the labels file, loads the model and sizes the output buffer from the graph. recognize
 * feeds one row of features, runs the graph up to the configured output node and thresholds the
 * first output value. close releases the native resources and must be the last call.
 */
package ai.pop.talk.ml;

import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

public class GestureClassifier {
    private final org.tensorflow.contrib.android.TensorFlowInferenceInterface inferenceInterface;
    private final String inputName;
    private final String outputName;
    private final int inputSize;
    private final String[] outputNames;
    /**
     * Sized to the output node's class count and reused by every recognize call.
     */
    private final float[] outputBuffer;

    private final boolean debugEnabled = false;

    private Vector<String> labels;

    public GestureClassifier(AssetManager assetManager, String modelFilename, String labelsFilename, int inputSize, String inputName, String outputName) {
        this.inputName = inputName;
        this.outputName = outputName;

        labels = readLabels(assetManager, labelsFilename);
        inferenceInterface = new org.tensorflow.contrib.android.TensorFlowInferenceInterface(assetManager, modelFilename);
        // Dimension 1 of the output's shape is taken as the class count, with dimension 0 as the
        // batch.
        int numClasses = (int) inferenceInterface.graphOperation(outputName).output(0).shape().size(1);
        this.inputSize = inputSize;
        this.outputNames = new String[]{outputName};
        outputBuffer = new float[numClasses];
    }

    /**
     * Returns one label per line, in file order. An IOException while opening or reading becomes
     * an unchecked RuntimeException.
     */
    public static Vector<String> readLabels(AssetManager am, String fileName) {
        Vector<String> labels = new Vector<String>();
        String line;

        try (InputStream stream = am.open(fileName);
             BufferedReader br = new BufferedReader(new InputStreamReader(stream))) {
            while ((line = br.readLine()) != null) {
                labels.add(line);
            }
        } catch (IOException ex) {
            throw new RuntimeException("Problem reading file!", ex);
        }

        return labels;
    }

    public Recognition recognize(final float[] features) {
        // Features are shaped as one row of inputSize values, so the array should hold exactly
        // inputSize floats.
        inferenceInterface.feed(inputName, features, 1, inputSize);
        inferenceInterface.run(outputNames, debugEnabled);
        inferenceInterface.fetch(outputName, outputBuffer);
        Recognition recognition;
        if (outputBuffer.length != 0) {
            float value = outputBuffer[0];
            // Only the first output is used. A value above 0.5 gives "1", which
            // Recognition.isPositive treats as positive, and exactly 0.5 gives "0". The raw value
            // becomes the confidence.
            String prediction = value > 0.5 ? "1" : "0";
            recognition = new Recognition(prediction, prediction, value, null);
            return recognition;
        }
        // Reached only when the graph reports zero output classes.
        return null;
    }

    /**
     * Releases the native graph and session; the classifier must not be used afterwards.
     */
    public void close() {
        inferenceInterface.close();
    }
}

// Stand-in for TensorFlow Mobile's org.tensorflow.contrib.android.TensorFlowInferenceInterface (not served
// here; its native runtime loads only on Android devices), with the members the app calls: construct from a
// model in the assets, graphOperation(name).output(0).shape(), feed, run and fetch.
// The app's trained raise-to-ear graph (output_graph_15_40.pb) is not in the tree and no graph can run here,
// so whatever model is named, this stand-in evaluates one fixed rule over the same input and output layout
// the app uses: input [1, 9 * steps] floats, each step accelerometer x/y/z, gravity x/y/z, rotation vector
// x/y/z; output [1, 1], the likelihood (0..1) that the phone was just raised to the ear. The rule: the phone
// moved during the window (largest acceleration beyond gravity, 0.5..2 m/s^2 scaled to 0..1) and ends held
// upright rather than flat (share of gravity along the screen's normal, 0.85..0.5 scaled to 0..1); the
// likelihood is the product of the two.
package org.tensorflow.contrib.android;

import android.content.res.AssetManager;

import org.tensorflow.Operation;

import java.util.HashMap;
import java.util.Map;

public class TensorFlowInferenceInterface {
    private static final int STEP_SIZE = 9;

    private final String modelName;
    private final Map<String, float[]> inputs = new HashMap<>();
    private final Map<String, float[]> outputs = new HashMap<>();

    public TensorFlowInferenceInterface(AssetManager assetManager, String model) {
        this.modelName = model;
    }

    /** Every operation of the stand-in graph has one output of shape [1, 1]. */
    public Operation graphOperation(String operationName) {
        return new Operation(operationName, 1, 1);
    }

    public void feed(String inputName, float[] src, long... dims) {
        inputs.put(inputName, src.clone());
    }

    public void run(String[] outputNames, boolean enableStats) {
        float[] features = inputs.isEmpty() ? new float[0] : inputs.values().iterator().next();
        float likelihood = raisedToEarLikelihood(features);
        for (String name : outputNames) {
            outputs.put(name, new float[] {likelihood});
        }
    }

    public void fetch(String outputName, float[] dst) {
        float[] value = outputs.get(outputName);
        if (value == null) {
            throw new IllegalArgumentException("Output " + outputName + " of " + modelName + " was not run");
        }
        System.arraycopy(value, 0, dst, 0, Math.min(value.length, dst.length));
    }

    /** Drops the fed inputs and fetched outputs; the stand-in holds no native graph or session. */
    public void close() {
        inputs.clear();
        outputs.clear();
    }

    private static float raisedToEarLikelihood(float[] f) {
        int steps = f.length / STEP_SIZE;
        if (steps == 0) {
            return 0f;
        }
        float motion = 0f;
        for (int s = 0; s < steps; s++) {
            int i = s * STEP_SIZE;
            float lx = f[i] - f[i + 3];
            float ly = f[i + 1] - f[i + 4];
            float lz = f[i + 2] - f[i + 5];
            motion = Math.max(motion, (float) Math.sqrt(lx * lx + ly * ly + lz * lz));
        }
        int last = (steps - 1) * STEP_SIZE;
        float gx = f[last + 3];
        float gy = f[last + 4];
        float gz = f[last + 5];
        float g = (float) Math.sqrt(gx * gx + gy * gy + gz * gz);
        if (g < 1e-3f) {
            return 0f;
        }
        float flatness = Math.abs(gz) / g;
        float upright = clamp((0.85f - flatness) / 0.35f);
        float moved = clamp((motion - 0.5f) / 1.5f);
        return upright * moved;
    }

    private static float clamp(float v) {
        return Math.max(0f, Math.min(1f, v));
    }
}

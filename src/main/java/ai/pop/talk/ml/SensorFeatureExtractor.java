/*
 * Turns readings from the accelerometer, gravity and rotation-vector sensors into the flat feature
 * array that the gesture classifier takes. Each sensor feeds its own buffer, which keeps one
 * interpolated sample per 10 ms, up to 150 samples. Callers start the listeners and check
 * hasEnoughSamples, then call extractFeatures, which takes 15 samples spaced by the preferred
 * interval from the newest end of the buffers and writes nine floats per step. stop unregisters
 * the listeners.
 */
package ai.pop.talk.ml;

import ai.pop.talk.app2.PreferenceKeys;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.appscope.prefs.AppContextHolder;

import java.util.List;

public class SensorFeatureExtractor {
    private SensorBufferListener primaryBuffer;
    private SensorBufferListener secondaryBuffer;
    private SensorBufferListener tertiaryBuffer;

    /**
     * Sized once from the preferred algorithm (135 floats) and overwritten in place by each
     * extractFeatures call, so callers get this same array every time.
     */
    private final float[] features;

    public SensorFeatureExtractor(Context context) {
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        primaryBuffer = new SensorBufferListener(sensorManager, Sensor.TYPE_ACCELEROMETER);
        secondaryBuffer = new SensorBufferListener(sensorManager, Sensor.TYPE_GRAVITY);
        tertiaryBuffer = new SensorBufferListener(sensorManager, Sensor.TYPE_ROTATION_VECTOR);

        features = new float[AppContextHolder.get(PreferenceKeys.gestureDetectionAlgorithm).getMlVectorSize()];
    }

    public void start() {
        primaryBuffer.register();
        secondaryBuffer.register();
        tertiaryBuffer.register();
    }

    public void stop() {
        primaryBuffer.unregister();
        secondaryBuffer.unregister();
        tertiaryBuffer.unregister();
    }

    public int getSampleCount() {
        List<TimedSample> primary = primaryBuffer.getSamples();
        List<TimedSample> secondary = secondaryBuffer.getSamples();
        List<TimedSample> tertiary = tertiaryBuffer.getSamples();

        return Math.min(primary.size(), Math.min(secondary.size(), tertiary.size()));
    }

    public boolean hasEnoughSamples() {
        long sampleInterval = AppContextHolder.get(PreferenceKeys.gestureDetectionAlgorithm).getSamplingIntervalMillis();
        int sampleCount = AppContextHolder.get(PreferenceKeys.gestureDetectionAlgorithm).getSampleCount();
        // Buffers hold one sample per 10 ms, so a 40 ms interval means every 4th buffered sample.
        // With 15 samples, the test needs more than 14 × 4 + 1 = 57 samples in each buffer.
        final int SENSOR_SAMPLE_DURATION = (int) (sampleInterval / 10);
        return getSampleCount() > ((sampleCount - 1) * SENSOR_SAMPLE_DURATION + 1);
    }

    public float[] extractFeatures() {
        long sampleInterval = AppContextHolder.get(PreferenceKeys.gestureDetectionAlgorithm).getSamplingIntervalMillis();
        int sampleCount = AppContextHolder.get(PreferenceKeys.gestureDetectionAlgorithm).getSampleCount();
        List<TimedSample> primary = primaryBuffer.getSamples();
        List<TimedSample> secondary = secondaryBuffer.getSamples();
        List<TimedSample> tertiary = tertiaryBuffer.getSamples();

        int samplesAvailable = getSampleCount();
        // If any buffer is empty there is nothing to pad from, so null is returned.
        if (samplesAvailable == 0) {
            return null;
        }
        final int SENSOR_SAMPLE_DURATION = (int) (sampleInterval / 10);
        int end = samplesAvailable - 1;
        // The span covers sampleCount steps ending at the newest sample. With 60 samples, end = 59
        // and start = 59 − 60 + 4 = 3, giving positions 3, 7, …, 59, which is 15 steps.
        int start = end - sampleCount * SENSOR_SAMPLE_DURATION + SENSOR_SAMPLE_DURATION;

        int index = 0;
        // The step only lines up with the 10 ms buffer spacing when the interval is a multiple of
        // 10.
        if (sampleInterval % 10 != 0) {
            throw new RuntimeException("ml interval must divide sample interval evenly");
        }
        // Samples from the three buffers are matched by list position, not by timestamp, and are
        // written oldest first.
        for (int i = start; i <= end; i += SENSOR_SAMPLE_DURATION) {
            FloatVector primaryVector;
            FloatVector secondaryVector;
            FloatVector tertiaryVector;
            // Negative positions occur while history is short; with 20 buffered samples, for
            // example, start is −37.
            if (i < 0) {
                // not enough history yet: pad with the oldest sample
                primaryVector = primary.get(0).getVector();
                secondaryVector = secondary.get(0).getVector();
                tertiaryVector = tertiary.get(0).getVector();
            } else {
                primaryVector = primary.get(i).getVector();
                secondaryVector = secondary.get(i).getVector();
                tertiaryVector = tertiary.get(i).getVector();
            }
            index = writeFeatures(primaryVector, secondaryVector, tertiaryVector, index);
        }

        return features;
    }

    /**
     * Writes x, y and z of each vector in primary, secondary, tertiary order, and returns the next
     * free index, which is 9 further on.
     */
    private int writeFeatures(FloatVector primaryVector, FloatVector secondaryVector, FloatVector tertiaryVector, int index) {
        features[index++] = primaryVector.getX();
        features[index++] = primaryVector.getY();
        features[index++] = primaryVector.getZ();
        features[index++] = secondaryVector.getX();
        features[index++] = secondaryVector.getY();
        features[index++] = secondaryVector.getZ();
        features[index++] = tertiaryVector.getX();
        features[index++] = tertiaryVector.getY();
        features[index++] = tertiaryVector.getZ();
        return index;
    }

    private static class SensorBufferListener implements SensorEventListener {
        private final ThrottledSampleBuffer history;
        final SensorManager sensorManager;
        final Sensor sensor;

        SensorBufferListener(SensorManager sensorManager, int sensorType) {
            // 150 samples at one per 10 ms hold about 1.5 seconds of history.
            this.history = new ThrottledSampleBuffer(150, 10);
            this.sensorManager = sensorManager;
            sensor = sensorManager.getDefaultSensor(sensorType);
        }

        void register() {
            // Clearing first keeps a restart from mixing old readings with new ones.
            history.clear();
            // sampling period in microseconds
            sensorManager.registerListener(this, sensor, 1000);
        }

        void unregister() {
            sensorManager.unregisterListener(this);
        }

        List<TimedSample> getSamples() {
            return history.getSamples();
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            // Keeps only the first three values of the event, whatever the sensor type. They are
            // stamped with wall-clock time, not the event's own timestamp.
            FloatVector accelerometerVector = new FloatVector(event.values[0], event.values[1], event.values[2]);
            long timestamp = System.currentTimeMillis();
            history.add(timestamp, accelerometerVector);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    }
}

/*
 * Downsamples an irregular stream of samples to a fixed spacing. The first sample is stored as it
 * comes. After that, a reading is kept only when at least durationMillis have passed since the
 * last stored sample, and it is stored as the point interpolated exactly durationMillis after that
 * sample.
 */
package ai.pop.talk.ml;

public class ThrottledSampleBuffer extends SampleQueue {
    private final long durationMillis;

    /**
     * Routes SampleQueue.add through the throttling; the inner steps call super.addSample to store
     * directly.
     */
    @Override
    public SampleQueue addSample(TimedSample sample) {
        return addSampled(sample);
    }

    public ThrottledSampleBuffer(int historySize, long durationMillis) {
        super(historySize);
        this.durationMillis = durationMillis;
    }

    public ThrottledSampleBuffer addSampled(TimedSample sample) {
        if (isEmpty()) {
            super.addSample(sample);
        } else {
            long timestamp = sample.getTimestamp();
            FloatVector vector = sample.getVector();

            TimedSample lastSample = peekLast();
            long lastSampleTimestamp = lastSample.getTimestamp();
            FloatVector lastSampleVector = lastSample.getVector();

            long intervalSinceLast = timestamp - lastSampleTimestamp;
            if (intervalSinceLast >= durationMillis) {
                FloatVector delta = vector.minus(lastSampleVector);
                // With a duration of 10, a stored value of 0 at t=100 and a new value of 5 at
                // t=125, the scale is 10/25 = 0.4, so the value 2 is stored at t=110. At most one
                // sample is stored per call, so after a long gap stored timestamps can trail real
                // time.
                float scale = (float) durationMillis / (float) intervalSinceLast;
                FloatVector scaledDelta = delta.scale(scale);

                FloatVector slowedVector = lastSampleVector.plus(scaledDelta);
                super.addSample(new TimedSample(lastSampleTimestamp + durationMillis, slowedVector));
            }
        }
        return this;
    }
}

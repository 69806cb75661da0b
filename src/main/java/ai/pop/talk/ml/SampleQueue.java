/*
 * Bounded, time-ordered FIFO of TimedSample values. Each add appends at the tail and, once the
 * size passes the capacity, drops the oldest sample from the head.
 */
package ai.pop.talk.ml;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class SampleQueue {
    private final LinkedList<TimedSample> samples;
    private final int capacity;

    public SampleQueue(int sizeLimit) {
        // Zero is accepted; a queue with capacity 0 discards each sample right after adding it.
        if (sizeLimit < 0) {
            throw new IllegalArgumentException();
        }
        samples = new LinkedList<>();
        capacity = sizeLimit;
    }

    public final TimedSample peekLast() {
        if (isEmpty()) {
            return null;
        }
        return samples.getLast();
    }

    public void clear() {
        samples.clear();
    }

    protected boolean isEmpty() {
        return samples.isEmpty();
    }

    public final SampleQueue add(long timestampMillis, FloatVector vector) {
        return addSample(new TimedSample(timestampMillis, vector));
    }

    public SampleQueue addSample(TimedSample sample) {
        // Timestamps must not decrease, though an equal timestamp is allowed.
        if (!isEmpty() && sample.getTimestamp() < peekLast().getTimestamp()) {
            throw new IllegalArgumentException();
        }
        samples.add(sample);
        if (samples.size() > capacity) {
            samples.pop();
        }
        return this;
    }

    public List<TimedSample> getSamples() {
        // Returns a snapshot list whose TimedSample objects are shared with the queue.
        return new ArrayList<>(samples);
    }
}

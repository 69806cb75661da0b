/*
 * Immutable pairing of a millisecond timestamp with a FloatVector, compared by both.
 */
package ai.pop.talk.ml;

public class TimedSample {

    private final long timestampMillis;
    private final FloatVector vector;
    public TimedSample(long timestampMillis, FloatVector vector) {
        this.timestampMillis = timestampMillis;
        this.vector = vector;
    }

    public FloatVector getVector() {
        return vector;
    }

    public long getTimestamp() {
        return timestampMillis;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TimedSample that = (TimedSample) o;

        if (timestampMillis != that.timestampMillis) return false;
        return vector.equals(that.vector);

    }

    @Override
    public int hashCode() {
        // Folds the 64-bit timestamp into 32 bits the way Long.hashCode does, then mixes in the
        // vector's hash with 31.
        int result = (int) (timestampMillis ^ (timestampMillis >>> 32));
        result = 31 * result + vector.hashCode();
        return result;
    }

}

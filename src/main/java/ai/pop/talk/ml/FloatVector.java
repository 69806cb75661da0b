/*
 * Fixed-length float vector with element-wise arithmetic. plus, minus and scale each build a new
 * vector and leave both operands unchanged, so no method here changes a vector after construction.
 * TimedSample pairs a vector with a timestamp, and ThrottledSampleBuffer interpolates between such
 * vectors.
 */
package ai.pop.talk.ml;

import java.util.Arrays;

public class FloatVector {
    private final float[] values;

    /**
     * Copies the arguments into a fresh zero-filled array, so later changes to a passed array do
     * not reach this vector.
     */
    public FloatVector(float... values) {
        this(values.length);
        System.arraycopy(values, 0, this.values, 0, this.values.length);
    }

    /**
     * getX, getY and getZ read indexes 0, 1 and 2, and throw ArrayIndexOutOfBoundsException on a
     * shorter vector.
     */
    public float getX() {
        return values[0];
    }

    public float getY() {
        return values[1];
    }

    public float getZ() {
        return values[2];
    }

    public FloatVector(int size) {
        this.values = new float[size];
    }

    public int size() {
        return values.length;
    }

    public FloatVector plus(FloatVector other) {
        // Both vectors must have the same length, otherwise IllegalArgumentException without a
        // message.
        if (other.size() != size()) {
            throw new IllegalArgumentException();
        }
        FloatVector result = new FloatVector(size());
        for (int i = 0; i < size(); i++) {
            result.values[i] = this.values[i] + other.values[i];
        }
        return result;
    }

    public FloatVector minus(FloatVector other) {
        if (other.size() != size()) {
            throw new IllegalArgumentException();
        }
        FloatVector result = new FloatVector(size());
        for (int i = 0; i < size(); i++) {
            result.values[i] = this.values[i] - other.values[i];
        }
        return result;
    }

    public FloatVector scale(float scale) {
        FloatVector result = new FloatVector(size());
        for (int i = 0; i < size(); i++) {
            result.values[i] = this.values[i] * scale;
        }
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FloatVector that = (FloatVector) o;

        // Arrays.equals compares floats by bit pattern, so NaN equals NaN while 0.0f and -0.0f
        // differ.
        return Arrays.equals(values, that.values);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(values);
    }

    @Override
    public String toString() {
        // Prints each element to two decimals inside parentheses, separated by commas: (1, 2.5, 3)
        // gives "(1.00,2.50,3.00)".
        StringBuilder sb = new StringBuilder();
        sb.append("(");
        for (int i = 0; i < size() - 1; i++) {
            sb.append(String.format("%.2f", values[i]));
            sb.append(",");
        }
        sb.append(String.format("%.2f", values[size() - 1]));
        sb.append(")");
        return sb.toString();
    }
}

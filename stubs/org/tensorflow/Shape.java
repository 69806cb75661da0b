// Stand-in for TensorFlow's Java API (org.tensorflow, TensorFlow Mobile for Android, not served here):
// Shape, the dimensions of a graph output; only size(i) is called.
package org.tensorflow;

public final class Shape {
    private final long[] dims;

    Shape(long... dims) {
        this.dims = dims.clone();
    }

    /** Size of dimension i; -1 when unknown. */
    public long size(int i) {
        return dims[i];
    }
}

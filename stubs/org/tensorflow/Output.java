// Stand-in for TensorFlow's Java API (org.tensorflow, TensorFlow Mobile for Android, not served here):
// Output, one output of a graph operation; only shape() is called.
package org.tensorflow;

public final class Output<T> {
    private final Shape shape;

    Output(Shape shape) {
        this.shape = shape;
    }

    public Shape shape() {
        return shape;
    }
}

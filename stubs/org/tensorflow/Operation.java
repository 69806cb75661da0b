// Stand-in for TensorFlow's Java API (org.tensorflow, TensorFlow Mobile for Android, not served here):
// Operation, a node of the graph; only output(i) is called.
package org.tensorflow;

public final class Operation {
    private final String name;
    private final Shape outputShape;

    public Operation(String name, long... outputDims) {
        this.name = name;
        this.outputShape = new Shape(outputDims);
    }

    public <T> Output<T> output(int idx) {
        if (idx != 0) {
            throw new IndexOutOfBoundsException("operation " + name + " has one output");
        }
        return new Output<>(outputShape);
    }
}

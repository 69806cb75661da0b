/*
 * One timestamped motion sample: acceleration, gravity and rotation as FloatVector readings, plus
 * a coarse Orientation. MotionInfo holds a list of these, and GestureMotionData wraps that list
 * with device details.
 */
package ai.pop.talk.model.ml;

import ai.pop.talk.ml.FloatVector;

public class MotionData {
    private final FloatVector acceleration;
    private final FloatVector gravity;
    private final Orientation orientation;
    private final FloatVector rotation;
    /**
     * Kept as a String, so any ordering or arithmetic on sample times needs parsing by the caller.
     */
    private final String timestamp;

    public MotionData(FloatVector acceleration, FloatVector gravity, Orientation orientation, FloatVector rotation, String timestamp) {
        this.acceleration = acceleration;
        this.gravity = gravity;
        this.orientation = orientation;
        this.rotation = rotation;
        this.timestamp = timestamp;
    }

    public FloatVector getAcceleration() {
        return this.acceleration;
    }

    public FloatVector getGravity() {
        return this.gravity;
    }

    public Orientation getOrientation() {
        return this.orientation;
    }

    public FloatVector getRotation() {
        return this.rotation;
    }

    public String getTimestamp() {
        return this.timestamp;
    }
}

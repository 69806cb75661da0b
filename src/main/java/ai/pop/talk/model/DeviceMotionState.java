package ai.pop.talk.model;

/**
 * One sample of the device's motion: when it was taken, the gyroscope rotation rates (rad/s) and
 * accelerometer readings (m/s²) on the x, y and z axes, and whether the proximity sensor read
 * "near" at that moment.
 */
public class DeviceMotionState {
    private long timeStamp;
    private float rotationRateX;
    private float rotationRateY;
    private float rotationRateZ;
    private float accelerationX;
    private float accelerationY;
    private float accelerationZ;
    private boolean proximityState;

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public void setRotationRateX(float rotationRateX) {
        this.rotationRateX = rotationRateX;
    }

    public void setRotationRateY(float rotationRateY) {
        this.rotationRateY = rotationRateY;
    }

    public void setRotationRateZ(float rotationRateZ) {
        this.rotationRateZ = rotationRateZ;
    }

    public void setAccelerationX(float accelerationX) {
        this.accelerationX = accelerationX;
    }

    public void setAccelerationY(float accelerationY) {
        this.accelerationY = accelerationY;
    }

    public void setAccelerationZ(float accelerationZ) {
        this.accelerationZ = accelerationZ;
    }

    /**
     * True when the proximity sensor read "near" (something close to the screen, e.g. an ear).
     */
    public boolean isProximityState() {
        return proximityState;
    }

    public void setProximityState(boolean proximityState) {
        this.proximityState = proximityState;
    }
}

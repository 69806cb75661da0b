/*
 * A recorded motion sequence: its MotionData samples, the total duration and the sampling rate,
 * all read-only after construction.
 */
package ai.pop.talk.model.ml;

import java.util.List;

public class MotionInfo {
    private final double duration;
    private final List<MotionData> motionData;
    private final int samplePerSecond;

    public MotionInfo(double duration, List<MotionData> motionData, int samplePerSecond) {
        this.duration = duration;
        // The list reference is stored as passed, so later changes to the caller's list show
        // through getMotionData.
        this.motionData = motionData;
        this.samplePerSecond = samplePerSecond;
    }

    public double getDuration() {
        return this.duration;
    }

    public List<MotionData> getMotionData() {
        return this.motionData;
    }

    public int getSamplePerSecond() {
        return this.samplePerSecond;
    }
}

/*
 * Tags a GestureMotionData payload as either user input or motion data.
 */
package ai.pop.talk.model.ml;

public enum MotionDataType {
    USER_INPUT,
    MOTION_DATA
}

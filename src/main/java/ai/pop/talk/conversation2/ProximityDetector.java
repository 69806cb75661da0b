/*
 * Turns proximity-sensor changes into MOVED_TO and MOVED_AWAY ear events for a listener, and holds
 * a proximity screen-off wake lock while the phone is at the ear. On devices with a gyroscope, the
 * motion sensors keep the latest readings and append entries to a rolling history of at most 200
 * DeviceMotionState entries. A proximity change is then classified by computeEarResult: a
 * near-to-far step counts as moving away, and a far-to-near step counts as a raise only when the
 * feature extractor has enough samples and the GestureRecognizer returns positive. Without a
 * gyroscope, near maps straight to MOVED_TO and far to MOVED_AWAY. registerListeners starts
 * everything; unregisterListeners and release stop the sensors and drop the lock.
 */
package ai.pop.talk.conversation2;

import ai.pop.talk.callstate.CallStateReceiver;
import ai.pop.talk.app2.AppGlobals;
import ai.pop.talk.app2.PreferenceKeys;
import ai.pop.talk.ml.GestureDetectionAlgorithm;
import ai.pop.talk.ml.GestureRecognizer;
import ai.pop.talk.ml.Recognition;
import ai.pop.talk.ml.SensorFeatureExtractor;
import ai.pop.talk.model.DeviceMotionState;
import ai.pop.talk.utils.AnalyticsEvents;
import ai.pop.talk.utils.UiUtils;
import ai.pop.talk.utils.TalkUtils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.PowerManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProximityDetector {
    private static final String TAG = ProximityDetector.class.getName();

    private final SensorManager sensorManager;
    private final PowerManager.WakeLock wakeLock;
    private final Sensor proximitySensor;

    private ProximityListener listener;
    /**
     * The last proximity reading; events that repeat it are ignored, so only transitions are
     * processed.
     */
    private boolean isNear;
    /**
     * The last ear state decided here; in motion mode a MOVED_AWAY is acted on only when this is
     * MOVED_TO.
     */
    private EarState currentEarState = EarState.NONE;
    /**
     * These three arrays are filled element by element by the motion listener, so they stay owned
     * here; updateMotionHistory reads only the accelerometer and gyroscope values.
     */
    private final float[] accelerometerValues = new float[3];
    private final float[] gravityValues = new float[3];
    private final float[] gyroscopeValues = new float[3];
    private float[] magneticValues = new float[3];
    /**
     * Guards against registering the sensor listeners twice; unregisterListeners clears it.
     */
    private boolean registered;
    private boolean useMotionDetection;
    /**
     * Oldest entry at index 0. Both sensor listeners append to it, and justBecameNear and
     * justBecameFar read its last two entries.
     */
    private List<DeviceMotionState> motionHistory = new ArrayList<>();

    private final SensorEventListener proximitySensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() != Sensor.TYPE_PROXIMITY) {
                return;
            }
            // Near means a reading below the sensor's maximum range; for example, with a maximum
            // of 5, a reading of 0 is near and 5 is far.
            boolean newState = event.values[0] < event.sensor.getMaximumRange();
            if (newState == isNear) {
                return;
            }
            isNear = newState;
            // The entry appended here carries the new isNear, while the entry before it still
            // holds the old value. This makes the last two entries show the transition that
            // computeEarResult inspects.
            updateMotionHistory(accelerometerValues, gyroscopeValues);

            String gestureDetectionContextId = AppGlobals.userId;
            if (useMotionDetection) {
                ProximityResult proximityResult = computeEarResult();
                EarState earState = proximityResult.earState;
                // Every classified result is recorded, NONE included.
                MovementHistory.getInstance().recordEvent(gestureDetectionContextId, earState);
                logProximityState(isNear, earState, gestureDetectionContextId,
                        proximityResult.hasEnoughSamples, proximityResult.numSamples);

                // currentEarState becomes MOVED_TO even if onMoveToEar then declines to act
                // because the screen is off, a call is active or the lock is already held.
                if (earState == EarState.MOVED_TO) {
                    timber.log.Timber.d("Moved to ear");
                    currentEarState = EarState.MOVED_TO;
                    AnalyticsEvents.logGestureDetection("RaiseToEar", gestureDetectionContextId,
                            proximityResult.hasEnoughSamples, proximityResult.numSamples);
                    onMoveToEar();
                } else if (earState == EarState.MOVED_AWAY && currentEarState == EarState.MOVED_TO) {
                    timber.log.Timber.d("Moved away from ear");
                    currentEarState = EarState.MOVED_AWAY;
                    AnalyticsEvents.logGestureDetection("MovedAwayFromEar", gestureDetectionContextId,
                            proximityResult.hasEnoughSamples, proximityResult.numSamples);
                    onMoveFromEar();
                    motionHistory.clear();
                }

            } else {
                // Passing null for hasEnoughSamples keeps both sample fields out of the analytics
                // event.
                logProximityState(isNear, null, gestureDetectionContextId, null,0);
                if (isNear) {
                    currentEarState = EarState.MOVED_TO;
                    onMoveToEar();
                } else {
                    currentEarState = EarState.MOVED_AWAY;
                    onMoveFromEar();
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }

        // Builds the analytics properties. A null earState, context id or hasEnoughSamples leaves
        // its key out, and numSamples is written only together with hasEnoughSamples.
        private void logProximityState(boolean isNear, EarState earState, String gestureDetectionContextId,
                                       Boolean hasEnoughSamples, int numSamples) {
            Map<String, String> params = new HashMap<>();
            params.put("state", Boolean.toString(isNear));
            if (earState != null) {
                params.put("earState", earState.toString());
            }
            if (gestureDetectionContextId != null) {
                params.put("gestureDetectionContextId", gestureDetectionContextId);
            }
            if (hasEnoughSamples != null) {
                params.put("hasEnoughSamples", Boolean.toString(hasEnoughSamples));
                params.put("numSamples", Integer.toString(numSamples));
            }

            AnalyticsEvents.logEventWithProperties("ProximityState", params);
        }
    };

    private final SensorEventListener motionSensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // Each event from any of the four motion sensors appends one history entry, so the
            // history grows at the combined rate of all of them.
            int sensorType = event.sensor.getType();
            if (sensorType == Sensor.TYPE_ACCELEROMETER) {
                accelerometerValues[0] = event.values[0];
                accelerometerValues[1] = event.values[1];
                accelerometerValues[2] = event.values[2];
            } else if (sensorType == Sensor.TYPE_GRAVITY) {
                gravityValues[0] = event.values[0];
                gravityValues[1] = event.values[1];
                gravityValues[2] = event.values[2];
            } else if (sensorType == Sensor.TYPE_GYROSCOPE) {
                gyroscopeValues[0] = event.values[0];
                gyroscopeValues[1] = event.values[1];
                gyroscopeValues[2] = event.values[2];
            } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                magneticValues = event.values;
            }
            updateMotionHistory(accelerometerValues, gyroscopeValues);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };
    /**
     * Started in registerListeners and stopped in unregisterListeners; computeEarResult asks it
     * for its sample count, whether it has enough samples, and its extracted features.
     */
    private SensorFeatureExtractor motionRecognizer;
    private final GestureRecognizer earClassifier;

    public ProximityDetector(ProximityListener listener) {
        this.listener = listener;
        sensorManager = (SensorManager) com.appscope.prefs.AppContextHolder.getContext().getSystemService(Context.SENSOR_SERVICE);
        // Motion-based classification is used only when a gyroscope is present; otherwise raw near
        // and far readings drive the events.
        useMotionDetection = TalkUtils.hasGyroscope();
        // Nothing assigns the raise-to-ear algorithm on a fresh install; both readers below need one.
        if (!com.appscope.prefs.AppContextHolder.contains(PreferenceKeys.gestureDetectionAlgorithm)) {
            com.appscope.prefs.AppContextHolder.put(PreferenceKeys.gestureDetectionAlgorithm, GestureDetectionAlgorithm.ML_GENERIC);
        }
        motionRecognizer = new SensorFeatureExtractor(com.appscope.prefs.AppContextHolder.getContext());
        earClassifier = new GestureRecognizer();
        proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        PowerManager powerManager = (PowerManager) com.appscope.prefs.AppContextHolder.getContext().getSystemService(Context.POWER_SERVICE);
        // While held, this lock type lets the system turn the screen off whenever the proximity
        // sensor reports near.
        wakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, TAG);
    }

    /**
     * Emits only when the screen is on, the lock is free and no phone call is active. Acquiring
     * the lock before notifying makes a second MOVED_TO a no-op, and the held lock later shows
     * onMoveFromEar that a raise was delivered.
     */
    private void onMoveToEar() {
        timber.log.Timber.v("Proximity onMoveToEar PopPhoneCallReceiver.isOnCall %s", CallStateReceiver.isInCall());
        if (!UiUtils.isScreenOn()) {
            timber.log.Timber.e("move to ear but screen is off");
            return;
        }
        if (isWakeLockFree() && !CallStateReceiver.isInCall()){
            wakeLock.acquire();
            listener.onEvent(new ProximityEvent(EarState.MOVED_TO));
        }
    }

    /**
     * The held lock is the only record that a MOVED_TO reached the listener, so without it the
     * move away is dropped and the listener only receives paired events.
     */
    private void onMoveFromEar() {
        timber.log.Timber.v("Proximity state onMoveFromEar");
        if (isWakeLockFree()) {
            timber.log.Timber.e("move away from ear but proximity is already off");
            return;
        }
        wakeLock.release();
        listener.onEvent(new ProximityEvent(EarState.MOVED_AWAY));
    }

    public void registerListeners() {
        timber.log.Timber.d("Proximity: register");
        // A stale lock is released before the registered check, so even a repeated call leaves the
        // lock released.
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
        if (registered) {
            timber.log.Timber.d("already registered - should not be called multiple times");
            return;
        }
        registered = true;
        // The proximity listener is always registered; the four motion sensors are registered only
        // when motion detection is enabled.
        sensorManager.registerListener(proximitySensorListener, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
        // The extractor is started even when motion detection is off.
        motionRecognizer.start();
        if (useMotionDetection) {
            sensorManager.registerListener(motionSensorListener,
                    sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
            sensorManager.registerListener(motionSensorListener,
                    sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY), SensorManager.SENSOR_DELAY_NORMAL);
            sensorManager.registerListener(motionSensorListener,
                    sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE), SensorManager.SENSOR_DELAY_NORMAL);
            sensorManager.registerListener(motionSensorListener,
                    sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    /**
     * Can be called when not registered. It resets the flag so registerListeners works again. It
     * also releases the wake lock if it is held.
     */
    public void unregisterListeners() {
        timber.log.Timber.d("Proximity: unregister");
        AnalyticsEvents.logSimpleEvent("ProximityUnRegistered");
        // The single-argument form removes the listener from every sensor it was registered for,
        // so one call covers all four motion sensors.
        sensorManager.unregisterListener(proximitySensorListener);
        sensorManager.unregisterListener(motionSensorListener);
        motionRecognizer.stop();
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
        registered = false;
    }

    /**
     * Unregisters and frees the ear classifier; the detector is not used again afterwards.
     */
    public void release() {
        // Sensors are stopped first so that no callback reaches the classifier after it is closed.
        unregisterListeners();
        earClassifier.close();
    }

    private boolean isWakeLockFree() {
        return !wakeLock.isHeld();
    }

    /**
     * Carries a classified state plus sample information for logging. The boxed Boolean is null
     * when the sample check was skipped because the phone had just moved away.
     */
    private static class ProximityResult {
        private final EarState earState;
        private final Boolean hasEnoughSamples;
        private final int numSamples;

        public ProximityResult(EarState earState, Boolean hasEnoughSamples, int numSamples) {
            this.earState = earState;
            this.hasEnoughSamples = hasEnoughSamples;
            this.numSamples = numSamples;
        }
    }

    /**
     * The payload handed to the listener; this class only creates it with MOVED_TO or MOVED_AWAY.
     */
    public static class ProximityEvent {
        private final EarState state;

        public ProximityEvent(EarState state) {
            this.state = state;
        }

        public EarState getState() {
            return state;
        }
    }

    /**
     * At 200 entries the oldest is removed before the new one is added, so the size stays at 200.
     * Each entry stores the wall-clock time, the gyroscope and accelerometer values, and the
     * current isNear; gravity is not stored.
     */
    private void updateMotionHistory(float[] accelerometer, float[] gyroscopeValues) {
        if (motionHistory.size() == 200) {
            motionHistory.remove(0);
        }
        DeviceMotionState state = new DeviceMotionState();
        state.setTimeStamp(System.currentTimeMillis());
        state.setRotationRateX(gyroscopeValues[0]);
        state.setRotationRateY(gyroscopeValues[1]);
        state.setRotationRateZ(gyroscopeValues[2]);
        state.setAccelerationX(accelerometer[0]);
        state.setAccelerationY(accelerometer[1]);
        state.setAccelerationZ(accelerometer[2]);
        state.setProximityState(isNear);
        motionHistory.add(state);
    }

    /**
     * The far check runs first: a history ending near then far gives MOVED_AWAY without consulting
     * the extractor. Otherwise the result is NONE when samples are short, and the classifier
     * decides when they are enough. numSamples is read in every branch.
     */
    private ProximityResult computeEarResult() {
        EarState result;
        Boolean hasEnoughSamples;
        int numSamples;

        if (justBecameFar()) {
            result = EarState.MOVED_AWAY;
            hasEnoughSamples = null;
        } else {
            hasEnoughSamples = isMotionRecognizerMoved();
            if (hasEnoughSamples) {
                result = detectEarByClassifier();
            } else {
                result = EarState.NONE;
            }
        }
        numSamples = motionRecognizer.getSampleCount();
        return new ProximityResult(result, hasEnoughSamples, numSamples);
    }

    private boolean isMotionRecognizerMoved() {
        return motionRecognizer.hasEnoughSamples();
    }

    /**
     * Returns MOVED_TO only when features exist, the last two entries go from far to near, and the
     * classifier reports positive; every other case returns NONE.
     */
    private EarState detectEarByClassifier() {
        float[] normalizedSamples = motionRecognizer.extractFeatures();
        if (normalizedSamples != null && justBecameNear()) {
            Recognition res = earClassifier.recognize(normalizedSamples);
            timber.log.Timber.d("machine learning movedToEar: %s confidence: %s", res.isPositive(), res.getConfidence());
            if (res.isPositive()) {
                return EarState.MOVED_TO;
            }
        }
        return EarState.NONE;
    }

    /**
     * With fewer than two entries this returns false; for example, a history ending far then near
     * returns true.
     */
    private boolean justBecameNear() {
        if (motionHistory.size() < 2) return false;
        DeviceMotionState state1 = motionHistory.get(motionHistory.size()-1);
        DeviceMotionState state2 = motionHistory.get(motionHistory.size()-2);
        return state1.isProximityState() && !state2.isProximityState();
    }

    /**
     * The mirror of justBecameNear: true for a history ending near then far.
     */
    private boolean justBecameFar() {
        if (motionHistory.size() < 2) return false;
        DeviceMotionState state1 = motionHistory.get(motionHistory.size()-1);
        DeviceMotionState state2 = motionHistory.get(motionHistory.size()-2);
        return !state1.isProximityState() && state2.isProximityState();
    }

    /**
     * NONE means no gesture was decided; it is also the initial value of currentEarState.
     */
    public enum EarState {
        MOVED_TO, MOVED_AWAY, NONE
    }

    /**
     * Receives the events sent by onMoveToEar and onMoveFromEar.
     */
    public interface ProximityListener {
        void onEvent(ProximityEvent event);
    }
}

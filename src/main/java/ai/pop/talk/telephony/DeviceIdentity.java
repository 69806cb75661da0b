/*
 * Lazily builds one process-wide DeviceIdentity that holds up to two device ids and two SIM-ready
 * flags. Each value is first read through the public TelephonyManager API and then, if possible,
 * replaced by per-slot results from reflective calls, trying the "Gemini" method names before the
 * plain ones that take a slot index. The values are read once; later calls to getInstance or load
 * return the cached instance unchanged.
 */
package ai.pop.talk.telephony;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.appscope.prefs.AppContextHolder;

import java.lang.reflect.Method;

/**
 * Use this class to retrieve the device ID
 */
public class DeviceIdentity {

    /**
     * Null until the first load; once set it is never replaced, so a context passed to a later
     * load is ignored.
     */
    private static DeviceIdentity instance;

    /**
     * The device id(s)
     */
    private String deviceId;
    /**
     * Stays null unless one of the reflective per-slot lookups for slot 1 succeeds.
     */
    private String secondDeviceId;
    private boolean simReady;
    private boolean secondSimReady;

    private DeviceIdentity() {
    }

    /**
     * Get the instance of the device id. Loads it with the
     * application context if it was not loaded yet.
     */
    public static DeviceIdentity getInstance() {
        // Without a loaded instance, loading falls back to the context kept by AppContextHolder.
        if (instance == null) {
            return DeviceIdentity.load(AppContextHolder.getContext());
        }
        return instance;
    }

    /**
     * Load the device Id.
     *
     * @return the device identity instance
     */
    public static DeviceIdentity load(Context context) {
        if (instance == null) {
            instance = new DeviceIdentity();

            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            // first get simple one
            instance.deviceId = telephonyManager.getDeviceId();
            // If getDeviceIdGemini(0) succeeds but the call for slot 1 throws, deviceId keeps the
            // slot 0 value and the plain getDeviceId(int) pair is tried next.
            instance.secondDeviceId = null;
            //try to get gemini ID
            try {
                instance.deviceId = invokeStringMethod(context, "getDeviceIdGemini", 0);
                instance.secondDeviceId = invokeStringMethod(context, "getDeviceIdGemini", 1);

            } catch (ReflectionException e) {
                try {
                    // When both pairs fail, each id keeps the last value that was set
                    // successfully.
                    instance.deviceId = invokeStringMethod(context, "getDeviceId", 0);
                    instance.secondDeviceId = invokeStringMethod(context, "getDeviceId", 1);
                } catch (ReflectionException ignored) {

                }
            }

            // Single-SIM default; the second slot counts as not ready unless a reflective call
            // says otherwise.
            instance.simReady = telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY;
            instance.secondSimReady = false;
            try {
                instance.simReady = invokeSimStateMethod(context, "getSimStateGemini", 0);
                instance.secondSimReady = invokeSimStateMethod(context, "getSimStateGemini", 1);
            } catch (ReflectionException e) {
                try {
                    instance.simReady = invokeSimStateMethod(context, "getSimState", 0);
                    instance.secondSimReady = invokeSimStateMethod(context, "getSimState", 1);
                } catch (ReflectionException ignored) {

                }
            }
        }

        return instance;
    }

    /**
     * Wraps any failure of a reflective call, so a method that is missing or throws can be told
     * apart from one that returns null.
     */
    private static class ReflectionException extends Exception {
        public ReflectionException(String methodName) {
            super(methodName);
        }
    }

    private static String invokeStringMethod(Context context, String methodName, int index) throws ReflectionException {

        Method method;
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            // Looks up the runtime class of the manager, and getMethod also finds public methods
            // it inherits.
            Class<?> telephonyManagerClass = Class.forName(telephonyManager.getClass().getName());
            method = telephonyManagerClass.getMethod(methodName, int.class);

            Object ret = method.invoke(telephonyManager, index);

            // A null return passes through as null, not as a failure.
            if (ret != null) {
                return ret.toString();
            } else
                return null;

        } catch (Exception e) {
            throw new ReflectionException(methodName);
        }

    }

    private static boolean invokeSimStateMethod(Context context, String methodName, int index) throws ReflectionException {

        Method method;
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            Class<?> telephonyManagerClass = Class.forName(telephonyManager.getClass().getName());
            method = telephonyManagerClass.getMethod(methodName, int.class);

            Object ret = method.invoke(telephonyManager, index);

            if (ret != null) {
                // The result is compared through its string form, so an Integer equal to
                // SIM_STATE_READY gives true; a non-numeric result throws and becomes a
                // ReflectionException.
                return Integer.parseInt(ret.toString()) == TelephonyManager.SIM_STATE_READY;
            } else
                return false;

        } catch (Exception e) {
            throw new ReflectionException(methodName);
        }
    }

    public boolean isSimReady() { return this.simReady; }
    public boolean isSecondSimReady() { return this.secondSimReady; }

    private boolean bothSimsReady() {
        return this.simReady && this.secondSimReady;
    }

    /**
     * True only when both slots were read as ready; loads the instance first if needed.
     */
    public static boolean isDualSimReady() {
        DeviceIdentity id = DeviceIdentity.getInstance();
        return id != null && id.bothSimsReady();
    }
}

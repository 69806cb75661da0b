package ai.pop.talk;

import com.google.firebase.iid.FirebaseInstanceId;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * The device's push token. The served firebase-iid asks Google's Instance ID service for it
 * through Google Play services, which this host has neither of, so getToken() stays null and the
 * app never builds a valid user. Tests give the device a token here instead:
 * {@code @Config(shadows = ShadowFirebaseInstanceId.class, instrumentedPackages = "com.google.firebase.iid")}
 * and {@link #setToken}.
 */
@Implements(value = FirebaseInstanceId.class, isInAndroidSdk = false)
public class ShadowFirebaseInstanceId {
    private static volatile String token;

    public static void setToken(String newToken) {
        token = newToken;
    }

    /**
     * Its constructors need a configured FirebaseApp, which nothing here has: the object is made
     * without running one, then given its shadow as Robolectric's constructors do ($$robo$init).
     */
    @Implementation
    protected static FirebaseInstanceId getInstance() {
        try {
            Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
            unsafeField.setAccessible(true);
            Object unsafe = unsafeField.get(null);
            FirebaseInstanceId instance = (FirebaseInstanceId) unsafe.getClass()
                    .getMethod("allocateInstance", Class.class).invoke(unsafe, FirebaseInstanceId.class);
            Method roboInit = FirebaseInstanceId.class.getDeclaredMethod("$$robo$init");
            roboInit.setAccessible(true);
            roboInit.invoke(instance);
            return instance;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected String getToken() {
        return token;
    }

    @Resetter
    public static void reset() {
        token = null;
    }
}

package ai.pop.talk;

import android.content.Context;

import com.facebook.soloader.SoLoader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Lets Fresco.initialize (PopApplication) run under Robolectric. SoLoader.init builds its library
 * sources from ApplicationInfo.nativeLibraryDir, which Robolectric leaves null, so it throws; the
 * host has no Android native libraries to load anyway, so init puts SoLoader in its own test mode
 * instead. Installed for every test by robolectric.properties (shadows, instrumentedPackages).
 */
@Implements(SoLoader.class)
public class HostSoLoader {

    @Implementation
    protected static void init(Context context, int flags) {
        SoLoader.setInTestMode();
    }
}

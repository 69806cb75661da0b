/*
 * Wraps FirebaseRemoteConfig in a lazily created, single shared instance. On first access it loads
 * defaults from the bundled XML and turns developer mode off. activateAndFetch makes previously
 * fetched values active and then starts a new background fetch, so values fetched now only take
 * effect at the next activation. The getters read the active values, falling back to the defaults.
 */
package ai.pop.talk.utils;

import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import ai.pop.talk.resources.Resources2;

import logging.core.Logger2;

public class RemoteConfigManager {
    private static final String TAG = "aa";
    private static RemoteConfigManager instance;

    /**
     * synchronized, so concurrent first calls create and initialize only one instance.
     */
    public synchronized static RemoteConfigManager getInstance() {
        if (instance == null) {
            instance = new RemoteConfigManager();
            instance.initialize();
        }
        return instance;
    }
    private FirebaseRemoteConfig remoteConfig;

    private void initialize() {
        remoteConfig = FirebaseRemoteConfig.getInstance();
        remoteConfig.setDefaults(Resources2.Xml.remote_config_defaults);

        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setDeveloperModeEnabled(false)
                .build();

        remoteConfig.setConfigSettings(configSettings);
    }

    public boolean activateAndFetch() {
        // Returns whether a previously fetched set was activated, and that happens before the new
        // fetch starts.
        boolean activated = remoteConfig.activateFetched();
        fetchRemoteConfig();
        return activated;
    }

    private void fetchRemoteConfig() {
        // With developer mode off, a fetch within 43200 seconds of the last one is served from
        // cache.
        long cacheExpiration = remoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled() ? 0 : 43200; // 12 hours in seconds

        // The fetch completes asynchronously, and its outcome is only logged.
        remoteConfig.fetch(cacheExpiration).addOnCompleteListener(task -> logFetchResult(task));
    }

    private static void logFetchResult(Task task) {
        if (task.isSuccessful()) {
            Logger2.info( "fetched new data");
        } else {
            Logger2.logFailure(task.getException(), "failed to fetch new data");
        }
    }

    public String getVersion() {
        return getString("remote_config_version");
    }

    public String getString(String name) {
        return remoteConfig.getString(name);
    }

    public boolean getBoolean(String name) {
        return remoteConfig.getBoolean(name);
    }

    public long getLong(String name) {
        return remoteConfig.getLong(name);
    }
}

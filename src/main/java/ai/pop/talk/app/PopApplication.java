package ai.pop.talk.app;

import ai.pop.talk.AppConfig;
import ai.pop.talk.app2.AppGlobals;
import ai.pop.talk.app2.PreferenceKeys;
import ai.pop.talk.app2.TaskRunner;
import ai.pop.talk.conversation2.AudioProfileWatcher;
import ai.pop.talk.conversation2.MessageDbUpdater;
import ai.pop.talk.foreground.ApplicationObserver;
import ai.pop.talk.utils.Logging;
import ai.pop.talk.utils.TalkUtils;

import android.app.Application;
import android.arch.lifecycle.ProcessLifecycleOwner;
import android.content.pm.PackageManager;

import com.appscope.prefs.AppContextHolder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import timber.log.Timber;

/**
 * The application: fills AppGlobals, opens the preference store, plants the log tree and watches
 * the app going to the foreground and background.
 */
public class PopApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        AppGlobals.application = this;
        AppGlobals.mode = readVersionCode();
        AppGlobals.serverEnv = AppConfig.serverEnv;
        // The only initialisation of the preference store; everything below may read it.
        TalkUtils.initAnalytics(this);
        AppGlobals.userId = AppContextHolder.get(PreferenceKeys.userId);
        if (!Timber.forest().contains(Logging.getLogTree())) {
            Timber.plant(Logging.getLogTree());
        }
        recordInstallTime();
        // Nothing else stores an audio profile before the first play or recording: start on the speaker.
        if (!AppContextHolder.contains(PreferenceKeys.audioProfile)) {
            AppContextHolder.put(PreferenceKeys.audioProfile, AudioProfileWatcher.SPEAKER_PROFILE);
        }
        com.facebook.drawee.backends.pipeline.Fresco.initialize(this); // SimpleDraweeView (GIFs) needs it before any layout uses one
        ai.pop.talk.notification.MessageNotificationReceiver.register(this);
        ai.pop.talk.widget.VoiceWidgetCardActivity.listenForNewMessages(this);
        ProcessLifecycleOwner.get().getLifecycle().addObserver(new ApplicationObserver());
    }

    /**
     * Called once the permissions are granted. Connects to the message server (MQTT) when a user
     * id is stored; the connection uses it as its client id. Then resumes the locally pending
     * messages (MessageDbUpdater.syncDataAsync). Runs off the main thread.
     */
    public void startServicesIfReady() {
        if (!AppContextHolder.contains(PreferenceKeys.userId)) {
            return;
        }
        AppGlobals.userId = AppContextHolder.get(PreferenceKeys.userId);
        TaskRunner.execute("start services", () -> {
            AppGlobals.getSender();
            MessageDbUpdater.syncDataAsync("ServicesStarted");
        });
    }

    private int readVersionCode() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /** The install date and time are written on the first start and kept afterwards. */
    private static void recordInstallTime() {
        if (AppContextHolder.contains(PreferenceKeys.installSystemTimeInMillis)) {
            return;
        }
        long now = System.currentTimeMillis();
        AppContextHolder.put(PreferenceKeys.installSystemTimeInMillis, now);
        AppContextHolder.put(PreferenceKeys.userInstallDate,
                new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(now)));
    }
}

/*
 * Tracks whether the app is in the foreground by flipping a shared flag on lifecycle start and
 * stop callbacks, and exposes it through the companion. On start it also retries the sender
 * connection, saves call history, syncs data, resubmits activity logs and downloads predefined
 * audio when needed.
 */
package ai.pop.talk.foreground

import ai.pop.talk.app2.AppGlobals
import ai.pop.talk.conversation2.MessageDbUpdater
import ai.pop.talk.database.AudioFileManager
import ai.pop.talk.kinesis.PhoneActivityLogger
import ai.pop.talk.utils.AnalyticsEvents
import ai.pop.talk.utils.MessageHelper
import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.LifecycleObserver
import android.arch.lifecycle.OnLifecycleEvent

class ApplicationObserver : LifecycleObserver {

    companion object ForegroundState2 {
        /**
         * Starts false, so queries made before the first ON_START report background.
         */
        private var foreground = false

        fun isForeground(): Boolean {
            return foreground
        }

        fun isBackground(): Boolean {
            return !isForeground()
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    private fun onForeground() {
        // Set before the calls below, so any of them that query isForeground already get true.
        foreground = true
        logging.core.Logger2.log("### app came to foreground")
        AnalyticsEvents.logSimpleEvent("App Foreground")
        AppGlobals.getSender().getHandler().attemptReconnect()
        MessageHelper.saveCallHistory()
        MessageDbUpdater.syncDataAsync("Foreground")
        // submit kinesis activity logs
        PhoneActivityLogger.getInstance().resubmitData()
        AudioFileManager.getInstance().downloadPredefinedAudioIfNeeded()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    private fun onBackground() {
        foreground = false
        logging.core.Logger2.log("### app went to background")
        AnalyticsEvents.logSimpleEvent("App Background")
    }
}

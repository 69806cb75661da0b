/*
 * Holds three broadcast receivers supplied by the caller and attaches them to the activity's
 * LocalBroadcastManager, each under a fixed action string. unregister detaches the same instances
 * again. Callers pair each register with an unregister so the receivers do not stay attached after
 * the activity is done with them.
 */
package ai.pop.talk.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

public class ReceiverRegistry {
    private final Activity activity;
    private final BroadcastReceiver callReceiver;
    private final BroadcastReceiver statusReceiver;
    private final BroadcastReceiver refreshReceiver;

    /**
     * The constructor is package-private, so only code in this package can build a registry.
     */
    ReceiverRegistry(Activity activity,
                     BroadcastReceiver callReceiver,
                     BroadcastReceiver statusReceiver,
                     BroadcastReceiver refreshReceiver) {
        this.activity = activity;
        this.callReceiver = callReceiver;
        this.statusReceiver = statusReceiver;
        this.refreshReceiver = refreshReceiver;
    }

    public void register() {
        // Senders must broadcast locally with the exact actions "status_message", "call_receiver"
        // and "refresh_conversation" to reach these receivers.
        LocalBroadcastManager.getInstance(activity).registerReceiver(statusReceiver,
                new IntentFilter("status_message"));
        LocalBroadcastManager.getInstance(activity).registerReceiver(callReceiver,
                new IntentFilter("call_receiver"));
        LocalBroadcastManager.getInstance(activity).registerReceiver(refreshReceiver,
                new IntentFilter("refresh_conversation"));
    }

    /**
     * Receivers are removed by instance, so the order here does not need to match the order used
     * in register.
     */
    public void unregister() {
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(statusReceiver);
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(refreshReceiver);
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(callReceiver);
    }
}

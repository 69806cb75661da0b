// Stand-in for the com.am.siriview "Siri wave" view library (not served by any registry): UpdaterThread,
// the thread that animates a DrawView. Every refresh period it advances the view one frame and redraws it
// on the activity's UI thread, until it is interrupted.
package com.am.siriview;

import android.app.Activity;

public class UpdaterThread extends Thread {
    private final int refreshMs;
    private final DrawView view;
    private final Activity activity;

    public UpdaterThread(int refreshMs, DrawView view, Activity activity) {
        super("siriview-updater");
        this.refreshMs = Math.max(1, refreshMs);
        this.view = view;
        this.activity = activity;
        setDaemon(true);
    }

    @Override
    public void run() {
        while (!isInterrupted() && view != null) {
            view.nextFrame();
            if (activity != null) {
                activity.runOnUiThread(view::invalidate);
            } else {
                view.postInvalidate();
            }
            try {
                Thread.sleep(refreshMs);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}

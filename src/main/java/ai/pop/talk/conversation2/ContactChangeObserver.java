/*
 * A content observer: on each change reported with a URI, it logs and sends an empty message with
 * what = 1 to the handler it was built with, which also runs its callbacks.
 */
package ai.pop.talk.conversation2;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

import logging.core.Logger2;

public class ContactChangeObserver extends ContentObserver
{

    private final Handler handler;

    public ContactChangeObserver(Handler handler) {
        super(handler);
        this.handler = handler;
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
    }


    /**
     * Returning true lets changes made by this app's own writes reach the handler too.
     */
    @Override
    public boolean deliverSelfNotifications()
    {
        return true;
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        super.onChange(selfChange, uri);

        // notify the handler that the contacts changed
        Logger2.info(" ### Contact App has a change");
        // The receiving handler only sees message code 1, not the URI that changed.
        this.handler.sendEmptyMessage(1);
    }
}

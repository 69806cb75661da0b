package com.aldevan.internal.model;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import com.aldevan.internal.loader.MediaLoaders;

import java.lang.ref.WeakReference;

/**
 * A helper class to load the media cursor and deliver it to a registered callback
 */

public class CursorLoaderHelper implements LoaderManager.LoaderCallbacks<Cursor> {



    private LoaderManager loaderManager;
    private CursorCallback callback;
    private int currentSelection;
    private WeakReference<Context> contextRef;


    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // The context is held only weakly so the helper does not keep the activity alive; once it
        // has been collected, no loader is created.
        Context context = contextRef.get();
        if (context == null) {
            return null;
        }

        return MediaLoaders.createLoader(context);
    }
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        deliverCursor(loader, data);
    }
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        Context context = contextRef.get();
        if (context == null) {
            return;
        }
        CursorCallback callback = this.callback;
        callback.onReset();
    }

    /**
     * Interface used to deliver the cursor to the registered callback
     */
    public interface CursorCallback {
         void onCursorLoaded(Cursor cursor);
         void onReset();
    }

    /**
     * Delivers the cursor to the registered callback
     */
    public void deliverCursor(Loader<Cursor> loader,Cursor cursor) {
        Context context = contextRef.get();
        if (context == null) {
            return;
        }
        CursorCallback callback = this.callback;

        callback.onCursorLoaded(cursor);

    }

    /**
     * Use this to attach your loader and callback
     */
    public void attach(FragmentActivity activity, CursorCallback callback) {
        // attach must run before startLoading or onReset, because those calls use the
        // loaderManager set here.
        this.contextRef = new WeakReference<Context>(activity);
        this.loaderManager = activity.getSupportLoaderManager();
        this.callback = callback;
    }

    /**
     * Restore state
     */
    public void restoreState(Bundle savedInstanceState) {
        // On first launch there is no saved bundle, so currentSelection keeps its current value (0
        // unless set earlier).
        if (savedInstanceState == null) {
            return;
        }
        // This key must match the one written in saveState, or the restored position falls back to
        // 0.
        currentSelection = savedInstanceState.getInt("state_current_selection");
    }

    /**
     * Save state
     */
    public void saveState(Bundle outState) {
        outState.putInt("state_current_selection", currentSelection);
    }

    /**
     * On Destroy
     */
    public void onReset() {
        // Loader id 1 must stay the same as the id used in startLoading.
        loaderManager.destroyLoader(1);
        callback = null;
    }
    public void startLoading() {
        loaderManager.initLoader(1, null, this);
    }

    /**
     * Gets the current selected item position
     */
    public int getCurrentSelection() {
        return currentSelection;
    }

    /**
     * Sets the current selected item position
     */
    public void setCurrentSelection(int currentSelection) {
        this.currentSelection = currentSelection;
    }

}

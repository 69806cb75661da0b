package com.aldevan;

import static ai.pop.talk.RegisteredUser.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.aldevan.internal.ui.PopMediaPickerActivity;

import org.robolectric.Robolectric;

/**
 * The media picker (PopMediaPickerActivity) started with the intent the conversation started it
 * with, once its grid shows the gallery; cells are tapped by their place in the grid (newest
 * first).
 */
public final class PickerScreen {

    public final PopMediaPickerActivity activity;

    private PickerScreen(PopMediaPickerActivity activity) {
        this.activity = activity;
    }

    /** Starts the picker and waits until the grid shows cells items. */
    public static PickerScreen open(Intent intent, int cells) {
        PickerScreen picker = new PickerScreen(
                Robolectric.buildActivity(PopMediaPickerActivity.class, intent).setup().visible().get());
        waitFor("the gallery grid", () -> {
            RecyclerView grid = picker.grid();
            return grid != null && grid.getAdapter().getItemCount() == cells
                    && grid.findViewHolderForAdapterPosition(cells - 1) != null;
        });
        return picker;
    }

    public RecyclerView grid() {
        return find(activity.findViewById(AppResources.IdRes.container));
    }

    public void tap(int position) {
        // A tap rebinds every cell, so the grid is laid out again first.
        waitFor("cell " + position, () -> !grid().isLayoutRequested()
                && grid().findViewHolderForAdapterPosition(position) != null);
        grid().findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    public void next() {
        activity.findViewById(AppResources.IdRes.next_button).performClick();
    }

    /** The picker's result once it has finished. */
    public Intent result(int expectedCode) {
        assertTrue("the picker is still open", activity.isFinishing());
        assertEquals(expectedCode, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent();
    }

    private static RecyclerView find(View view) {
        if (view instanceof RecyclerView) {
            return (RecyclerView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}

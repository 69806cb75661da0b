package com.aldevan.internal.entity;

import android.content.Context;
import android.widget.Toast;

/**
 * Why an item cannot be selected; the user is told with a toast.
 */
public class IncapableCause {

    private final String message;

    public IncapableCause(String message) {
        this.message = message;
    }

    /** Tells the user the cause; a null cause (the item can be selected) does nothing. */
    public static void handleCause(Context context, IncapableCause cause) {
        if (cause == null || context == null) {
            return;
        }
        Toast.makeText(context, cause.message, Toast.LENGTH_SHORT).show();
    }
}
